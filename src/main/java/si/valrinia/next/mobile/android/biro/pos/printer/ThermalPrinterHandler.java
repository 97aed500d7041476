/*
 * Prints invoices, settlements and a test page on a paired Bluetooth thermal printer, or hands
 * invoices and settlements to SunmiHandler when BaseApp.IS_SUNMI is set. The static retry methods
 * make up to five attempts, replacing the handler with a new one after each IOException, and show
 * the last error message as a toast if all fail. Each attempt finds the paired device whose
 * address matches the "printer" setting, writes the invoice lines as bytes to an RFCOMM socket,
 * then closes it. A QR code goes through HsBluetoothPrintDriver on its own connection to the same
 * device. The socket, stream and device live in instance fields shared by these steps and by a
 * background thread that reconnects five seconds after each print.
 */
package si.valrinia.next.mobile.android.biro.pos.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.mocoo.hang.rtprinter.driver.BarcodeType;
import com.mocoo.hang.rtprinter.driver.HsBluetoothPrintDriver;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import me.xuender.unidecode.Unidecode;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.ABase;
import si.valrinia.next.mobile.android.api.communication.Responses.DllPOSInvoiceResponse.DllInvoice;
import si.valrinia.next.mobile.android.biro.pos.printer.utils.PrinterCommands;
import si.valrinia.next.mobile.android.biro.pos.printer.utils.sunmi_printer.utils.SunmiHandler;
import si.valrinia.next.mobile.common.BaseApp;

public class ThermalPrinterHandler {

    static final String TAG = "my_BLUETOOTH";

    private BluetoothAdapter bluetoothAdapter;
    private Set<BluetoothDevice> pairedDevices;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when the first socket is
     * opened.
     */
    private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * Opened by testPrinterConnectionForPrintingText and closed by
     * disconnectFromPrinterForPrintingText, but never set back to null.
     */
    private BluetoothSocket socket;
    private OutputStream outputStream;

    /**
     * Resolved once per instance from the paired devices; the "printer" setting is read again only
     * while this is null.
     */
    private BluetoothDevice printer;

    /**
     * Supplies string resources for error messages and launches the request to enable Bluetooth.
     */
    private Activity activity;

    private HsBluetoothPrintDriver hsBluetoothPrintDriver;

    public ThermalPrinterHandler(Activity activity) {
        this.activity = activity;
    }


    /**
     * The handler argument is a local copy, so the caller's reference is never replaced; after a
     * failure the next attempt starts from a new handler with no cached device or socket. Only
     * IOException is retried, and the toast shows the message of the last one.
     */
    public static void printInvoiceWithRetry(DllInvoice dllInvoice, ThermalPrinterHandler thermalPrinterHandler, ABase instance){

        // On Sunmi devices no retry or Bluetooth handling applies; the invoice goes straight to
        // SunmiHandler.
        if (BaseApp.IS_SUNMI){
            // Sunmi code here
            SunmiHandler sunmiHandler = new SunmiHandler(instance);
            sunmiHandler.printInvoice(dllInvoice);
            return;
        }

        Log.d(TAG, "buttonPrintInvoice");
        String text = "";
        boolean success = true;

        // Five attempts in total, retry 0 to 4; the loop stops at the first success, so a working
        // printer prints exactly once.
        for(int retry = 0; retry < 5; retry++) {
            try {
                if (thermalPrinterHandler == null) {
                    thermalPrinterHandler = new ThermalPrinterHandler(instance);
                }
                thermalPrinterHandler.printInvoice(dllInvoice);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, e.getMessage());
                success = false;
                text = e.getMessage();
                thermalPrinterHandler = null;
            }
            if(success)break;
        }

        if(!success)
            instance.showToast(text);
    }

    /**
     * Same retry scheme as printInvoiceWithRetry, but prints through printObracun, which has no QR
     * code step.
     */
    public static void printObracunWithRetry(DllInvoice dllInvoice, ThermalPrinterHandler thermalPrinterHandler, ABase instance){

        if (BaseApp.IS_SUNMI){
            // Sunmi code here
            SunmiHandler sunmiHandler = new SunmiHandler(instance);
            sunmiHandler.printObracun(dllInvoice);
            return;
        }

        Log.d(TAG, "buttonPrintInvoice");
        String text = "";
        boolean success = true;

        for(int retry = 0; retry < 5; retry++) {
            try {
                if (thermalPrinterHandler == null) {
                    thermalPrinterHandler = new ThermalPrinterHandler(instance);
                }
                thermalPrinterHandler.printObracun(dllInvoice);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, e.getMessage());
                success = false;
                text = e.getMessage();
                thermalPrinterHandler = null;
            }
            if(success)break;
        }

        if(!success)
            instance.showToast(text);
    }

    /**
     * Test prints have no Sunmi branch; they always use the Bluetooth path, with the same five
     * attempts.
     */
    public static void printInvoiceTestWithRetry(ThermalPrinterHandler thermalPrinterHandler, ABase instance){

        String text = "";
        boolean success = true;

        for(int retry = 0; retry < 5; retry++) {
            try {
                if (thermalPrinterHandler == null) {
                    thermalPrinterHandler = new ThermalPrinterHandler(instance);
                }
                thermalPrinterHandler.testPrinter();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, e.getMessage());
                success = false;
                text = e.getMessage();
                thermalPrinterHandler = null;
            }
            if(success)break;
        }

        if(!success)
            instance.showToast(text);
    }

    private void printInvoice(DllInvoice dllInvoice) throws IOException {

        Log.d(TAG, "START PRINT INVOICE METHOD");

        // After a previous print the socket is closed but not null, so this check sees it as not
        // connected and reconnects.
        if (socket == null || !socket.isConnected() || outputStream == null) {
            connectToPrinterForPrintingText();
        }

        Log.d(TAG, "CONNECT TO PRINTER FOR PRINTING TEXT");

        printInvoiceText(dllInvoice.getInvoiceLines());

        Log.d(TAG, "PRINT INVOICE TEXT FINISH");

        disconnectFromPrinterForPrintingText();

        // Uses the printer found by the text connection above. An invoice without a QR code
        // prints its text only. An empty one connects but skips the QR print.
        if (dllInvoice.getQrCode() != null) {
            connectToPrinterForPrintingQrCode(dllInvoice.getQrCode());

            if (!dllInvoice.getQrCode().equals("")) {
                printInvoiceQrCode(dllInvoice.getQrCode());
            }
            Log.d(TAG, "PRINT INVOICE QR CODE");

            // The driver is stopped here as well as in printInvoiceQrCode, so the empty-QR case,
            // which skips that method, still ends its connection.
            disconnectFromPrinterForPrintingQrCode();
        }

        // Reconnects in the background after five seconds so the socket and stream are ready for
        // the next print; any failure is swallowed, and the fields it sets are shared with the
        // calling thread.
        new Thread(new Runnable() {
            public void run() {
                SystemClock.sleep(5000);
                try {
                    connectToPrinterForPrintingText();
                } catch (Exception e) {
                }
            }
        }).start();
    }

    private void printObracun(DllInvoice dllInvoice) throws IOException {

        Log.d(TAG, "START PRINT INVOICE METHOD");

        if (socket == null || !socket.isConnected() || outputStream == null) {
            connectToPrinterForPrintingText();
        }

        Log.d(TAG, "CONNECT TO PRINTER FOR PRINTING TEXT");

        printInvoiceText(dllInvoice.getInvoiceLines());

        Log.d(TAG, "PRINT INVOICE TEXT FINISH");

        disconnectFromPrinterForPrintingText();

        new Thread(new Runnable() {
            public void run() {
                SystemClock.sleep(5000);
                try {
                    connectToPrinterForPrintingText();
                } catch (Exception e) {
                }
            }
        }).start();
    }

    private void testPrinter() throws IOException {

        printInvoiceTest();
    }

    /**
     * Adapter, paired devices and printer are cached, so only the socket connection is redone on
     * repeat calls. An empty "printer" setting throws printer_not_set; an address with no matching
     * paired device leaves printer null and throws no_bluetooth_paired_devices_found.
     */
    private void connectToPrinterForPrintingText() throws IOException {

        fetchBluetoothAdapter();
        fetchPairedDevices();

        if (printer == null) {
            String printerMacAddress = ABase.settings.get("printer", "");
            if (printerMacAddress.equals("")) {
                throw new IOException(activity.getResources().getString(R.string.printer_not_set));
            }
            fetchPrinterFromPairedDevices(printerMacAddress);
        }

        if (printer == null) {
            throw new IOException(activity.getResources().getString(R.string.no_bluetooth_paired_devices_found));
        }

        testPrinterConnectionForPrintingText();
        // The stream is taken from whichever socket connectSocket left in the field, which may be
        // the backup socket.
        outputStream = socket.getOutputStream();
    }

    /**
     * Connects the socket if needed, falling back to a backup RFCOMM socket.
     * @return true if the socket is connected, directly or through the backup socket
     */
    private boolean connectSocket() throws IOException {
        // A socket closed by an earlier print cannot connect again, so its connect throws and this
        // branch replaces it with a socket made by calling createRfcommSocket with channel 1
        // through reflection; any failure there is reported as one IOException.
        if (!socket.isConnected()) {
            try {
                socket.connect();
            } catch (IOException e) {
                Log.d("BLUETOOTH", "Socket closed, opening backup socket.");
                try {
                    socket.close();
                    socket = (BluetoothSocket) printer.getClass().getMethod("createRfcommSocket", new Class[]{Integer.TYPE}).invoke(printer, new Object[]{1});
                    socket.connect();
                    return true;
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | IOException e1) {
                    e1.printStackTrace();
                    throw new IOException("Could not connect to bluetooth socket");
                }

            }
        }
        // Reached when the socket was already connected or the first connect succeeded; the caller
        // throws printer_connection_unsuccessful on false.
        return socket.isConnected();
    }

    private void printInvoiceText(ArrayList<DllInvoice.InvoiceLine> invoiceLines) throws IOException {
        // With no stream nothing is written and no error is raised.
        if (outputStream != null) {

            outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
            for(DllInvoice.InvoiceLine line : invoiceLines){

                // An empty line still advances the paper one line, so blank lines in the invoice
                // keep their spacing.
                if(line.isNotEmpty()){
                    setFontStyle(line);
                    printInvoiceLine(outputStream, line);
                    outputStream.write(PrinterCommands.FEED_LINE);
                } else {
                    outputStream.write(PrinterCommands.FEED_LINE);
                }
            }

            // Two more feeds after the last line advance the paper past it.
            outputStream.write(PrinterCommands.FEED_LINE);
            outputStream.write(PrinterCommands.FEED_LINE);
        }
    }

    private void setFontStyle(DllInvoice.InvoiceLine invoiceLine) throws IOException {
        // Only NORMAL and LARGE send a height command; any other font sends none.
        switch (invoiceLine.getFont()) {
            case NORMAL:
                outputStream.write(PrinterCommands.FONT_HEIGHT_DOUBLE_DISABLE);
                break;
            case LARGE:
                outputStream.write(PrinterCommands.FONT_HEIGHT_DOUBLE_ENABLE);
                break;
            default:
                break;
        }
    }

    private void printInvoiceLine(OutputStream outputStream, DllInvoice.InvoiceLine invoiceLine) throws IOException {
        // Without a charset the text is transliterated by Unidecode and encoded with the platform
        // default charset; with one, the line's charset-select command is written first and the
        // text is encoded in that charset.
        if(invoiceLine.getCharset() == null){ //default page
            outputStream.write(Unidecode.decode(invoiceLine.getText()).getBytes()); //write bytes using unidecode
        } else {
            outputStream.write(invoiceLine.getGetCharsetCommand()); //select charset
            outputStream.write(invoiceLine.getText().getBytes(invoiceLine.getCharset())); //write bytes using specific charset
        }
    }

    /**
     * Closes the stream, then the socket; the fields keep the closed objects, so the checks in
     * printInvoice and printObracun later see a socket that is not connected and reconnect.
     */
    private void disconnectFromPrinterForPrintingText() throws IOException {
        if (outputStream != null){
            outputStream.close();
        }
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * A disabled adapter only triggers the enable request with request code 0; the method does not
     * wait for the result, so connecting continues at once.
     */
    private void fetchBluetoothAdapter() throws IOException {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (bluetoothAdapter == null) {
            Log.d("BLUETOOTH", "No bluetooth adapter available");
            throw new IOException("No bluetooth adapter available");
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            activity.startActivityForResult(enableBluetooth, 0);
        }
    }

    /**
     * The three one-second sleeps add about three seconds before printing starts; the driver
     * connects to the device resolved during the text connection.
     */
    private void connectToPrinterForPrintingQrCode(String qrCodeText) throws IOException {

        if (qrCodeText == null) {
            throw new IOException("Empty QR code.");
        }

        hsBluetoothPrintDriver = HsBluetoothPrintDriver.getInstance();
        SystemClock.sleep(1000);
        hsBluetoothPrintDriver.start();
        SystemClock.sleep(1000);
        hsBluetoothPrintDriver.connect(printer);
        SystemClock.sleep(1000);
    }


    /**
     * Four CR and LF pairs feed paper past the code, then the driver is stopped.
     */
    private void printInvoiceQrCode(String qrCodeText) {
        /* Print QR text */
        hsBluetoothPrintDriver.AddCodePrint(BarcodeType.QR_CODE, qrCodeText);
        hsBluetoothPrintDriver.CR();
        hsBluetoothPrintDriver.LF();
        hsBluetoothPrintDriver.CR();
        hsBluetoothPrintDriver.LF();
        hsBluetoothPrintDriver.CR();
        hsBluetoothPrintDriver.LF();
        hsBluetoothPrintDriver.CR();
        hsBluetoothPrintDriver.LF();

        hsBluetoothPrintDriver.stop();
    }

    private void disconnectFromPrinterForPrintingQrCode() {
        hsBluetoothPrintDriver.stop();
    }

    /**
     * Bonded devices are read once per instance; a device paired later is seen only by a new
     * handler, such as the one the retry methods create after a failure.
     */
    private void fetchPairedDevices() {
        if (pairedDevices == null) {
            pairedDevices = bluetoothAdapter.getBondedDevices();
        }
    }

    /**
     * Compares addresses with exact string equality and keeps the first match; with no match
     * printer stays null.
     */
    private void fetchPrinterFromPairedDevices(String printerMacAddress) {
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getAddress().equals(printerMacAddress)) {
                    printer = device;
                    break;
                }
            }
        }
    }

    /**
     * The RFCOMM socket is created only when none exists yet; later replacements come from
     * connectSocket's fallback.
     */
    private void testPrinterConnectionForPrintingText() throws IOException {

        if (socket == null) {
            socket = printer.createRfcommSocketToServiceRecord(uuid);
        }

        if (!connectSocket()) {
            throw new IOException(activity.getResources().getString(R.string.printer_connection_unsuccessful));
        }
    }


    /**
     * Builds a test page that prints the same accented characters through Unidecode and then under
     * several charsets, one line each, so their output can be compared on paper; a fixed QR code
     * string also runs the QR path.
     */
    private void printInvoiceTest() throws IOException {
        DllInvoice dllInvoice = new DllInvoice();
        ArrayList<DllInvoice.InvoiceLine> invoiceLines = new ArrayList<>();

        invoiceLines.add(new DllInvoice.InvoiceLine("              TEST              ", DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL));
        invoiceLines.add(new DllInvoice.InvoiceLine("Default:      šđčćž             ", DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL));
        invoiceLines.add(new DllInvoice.InvoiceLine("IBM437:       šđčćž             ", DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("IBM437")));
        invoiceLines.add(new DllInvoice.InvoiceLine("IBM850:       šđčćž             ", DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("IBM850")));
        invoiceLines.add(new DllInvoice.InvoiceLine("IBM860:       šđčćž             ", DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("IBM860")));
        invoiceLines.add(new DllInvoice.InvoiceLine("IBM863:       šđčćž             ", DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("IBM863")));
        invoiceLines.add(new DllInvoice.InvoiceLine("windows-1252: šđčćž             ", DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("windows-1252")));
        invoiceLines.add(new DllInvoice.InvoiceLine("windows-1253: šđčćž             ", DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("windows-1253")));
        invoiceLines.add(new DllInvoice.InvoiceLine("IBM852:       šđčćž             ", DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("IBM852")));
        invoiceLines.add(new DllInvoice.InvoiceLine("IBM00858:     šđčćž             ", DllInvoice.InvoiceLine.InvoiceLineFont.NORMAL, Charset.forName("IBM00858")));

        dllInvoice.setInvoiceLines(invoiceLines);
        dllInvoice.setQrCode("319250611969715048178968355446236339895104977491808291705126");

        printInvoice(dllInvoice);
    }
}
