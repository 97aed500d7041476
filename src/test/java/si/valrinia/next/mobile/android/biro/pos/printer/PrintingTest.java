package si.valrinia.next.mobile.android.biro.pos.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioButton;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.ABase;
import si.valrinia.next.mobile.android.api.communication.Responses.DllPOSInvoiceResponse.DllInvoice;
import si.valrinia.next.mobile.android.api.communication.Responses.DllPOSInvoiceResponse.DllInvoice.InvoiceLine;
import si.valrinia.next.mobile.common.BaseApp;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintingTest.SocketPerCallDevice.class)
public class PrintingTest {

    /** Robolectric hands out one socket for every call; a printer gets a new one per connection. */
    @Implements(BluetoothDevice.class)
    public static class SocketPerCallDevice extends ShadowBluetoothDevice {
        static final List<BluetoothSocket> SOCKETS = new ArrayList<>();

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            SOCKETS.add(socket);
            return socket;
        }
    }

    private static final String MAC = "00:11:22:33:44:55";
    private BluetoothAdapter adapter;
    private APrinterSettings screen;

    @Before
    public void setUp() {
        SocketPerCallDevice.SOCKETS.clear();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice pair(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    private void open(String printer, BluetoothDevice... paired) {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired)));
        screen = Robolectric.buildActivity(APrinterSettings.class).setup().get();
        ABase.settings.set("printer", printer);
    }

    private static String written(int socket) throws Exception {
        InputStream sink = shadowOf(SocketPerCallDevice.SOCKETS.get(socket)).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, "ISO-8859-1");
    }

    private static String qrOf(String data) {
        int length = data.length() + 3;
        return "\u001d(k" + (char) length + "\u00001P0" + data + "\u001d(k\u0003\u00001Q0";
    }

    private DllInvoice invoice() {
        DllInvoice invoice = new DllInvoice();
        invoice.setInvoiceLines(new ArrayList<>(Arrays.asList(
                new InvoiceLine("Račun 7", InvoiceLine.InvoiceLineFont.LARGE, Charset.forName("windows-1250")),
                new InvoiceLine("Plačilo: 3,20 EUR", InvoiceLine.InvoiceLineFont.NORMAL))));
        invoice.setQrCode("12345");
        return invoice;
    }

    private void assertInvoicePrinted() throws Exception {
        assertEquals(2, SocketPerCallDevice.SOCKETS.size());
        String text = written(0);
        assertTrue(text, text.contains("\u001b\u0061\u0000\u001d\u0021\u0001\u001b\u0074\u002dRa\u00e8un 7\n"));
        assertTrue(text, text.contains("\u001d\u0021\u0000Placilo: 3,20 EUR\n\n\n"));
        assertTrue(written(1).contains(qrOf("12345") + "\r\n"));
    }

    @Test
    public void testPrintFromSettingsScreen() throws Exception {
        open("", pair("AA:BB:CC:DD:EE:01", "Slusalke"), pair(MAC, "RPP02"));
        ViewGroup content = (ViewGroup) screen.findViewById(R.id.TitledScreen_Content);
        ViewGroup devices = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < devices.getChildCount(); i++) {
            RadioButton button = (RadioButton) devices.getChildAt(i);
            if (button.getText().toString().equals("RPP02\n" + MAC)) {
                button.performClick();
            }
        }
        assertEquals(MAC, ABase.settings.get("printer", ""));

        content.getChildAt(1).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("TestPrint")) {
                thread.join(20000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, ShadowToast.shownToastCount());
        String text = written(0);
        assertTrue(text, text.contains("TEST"));
        assertTrue(text, text.contains("Default:      sdccz"));
        assertTrue(text, text.contains("\u001b\u0074\u0000IBM437:"));
        assertTrue(text, text.contains("\u001b\u0074\u0012IBM852:       \u00e7\u00d0\u009f\u0086\u00a7"));
        assertTrue(written(1).contains(qrOf("319250611969715048178968355446236339895104977491808291705126")));
    }

    @Test
    public void printsInvoiceWithQrCode() throws Exception {
        open(MAC, pair(MAC, "RPP02"));
        ThermalPrinterHandler.printInvoiceWithRetry(invoice(), null, screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertInvoicePrinted();
    }

    @Test
    public void invoiceWithoutQrCodePrintsItsTextOnce() throws Exception {
        open(MAC, pair(MAC, "RPP02"));
        DllInvoice invoice = invoice();
        invoice.setQrCode(null);
        ThermalPrinterHandler.printInvoiceWithRetry(invoice, null, screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(1, SocketPerCallDevice.SOCKETS.size());
        assertTrue(written(0).contains("Placilo: 3,20 EUR"));
    }

    @Test
    public void noPrinterChosenIsToldOnce() {
        open("", pair(MAC, "RPP02"));
        ThermalPrinterHandler.printInvoiceWithRetry(invoice(), null, screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Tiskalnik ni izbran", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpairedPrinterIsToldOnce() {
        open(MAC, pair("AA:BB:CC:DD:EE:01", "Slusalke"));
        ThermalPrinterHandler.printObracunWithRetry(invoice(), null, screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.no_bluetooth_paired_devices_found), ShadowToast.getTextOfLatestToast());
        assertTrue(SocketPerCallDevice.SOCKETS.isEmpty());
    }

    @Test
    public void sunmiPrintsOnInnerPrinter() throws Exception {
        BaseApp.IS_SUNMI = true;
        try {
            open("");
            ThermalPrinterHandler.printInvoiceWithRetry(invoice(), null, screen);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen.getString(R.string.inner_printer_not_found), ShadowToast.getTextOfLatestToast());

            open("", pair(MAC, "InnerPrinter"));
            ThermalPrinterHandler.printInvoiceWithRetry(invoice(), null, screen);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ShadowToast.shownToastCount());
            assertInvoicePrinted();
        } finally {
            BaseApp.IS_SUNMI = false;
        }
    }
}
