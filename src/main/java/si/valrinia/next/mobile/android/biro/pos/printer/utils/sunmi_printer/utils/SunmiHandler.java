/*
 * Prints an invoice on the paired Bluetooth device named InnerPrinter, in two passes. First it
 * opens an RFCOMM socket, writes every invoice line as ESC/POS bytes and closes the socket. A
 * missing device, or a failed connect or write, shows a toast and stops. Then, for printInvoice
 * only and only when the QR text is not empty, it connects again through HsBluetoothPrintDriver to
 * print the QR code and four line feeds. Toasts go through the ABase screen given to the
 * constructor.
 */
package si.valrinia.next.mobile.android.biro.pos.printer.utils.sunmi_printer.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.mocoo.hang.rtprinter.driver.BarcodeType;
import com.mocoo.hang.rtprinter.driver.HsBluetoothPrintDriver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;

import me.xuender.unidecode.Unidecode;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.ABase;
import si.valrinia.next.mobile.android.api.communication.Responses.DllPOSInvoiceResponse.DllInvoice;
import si.valrinia.next.mobile.android.biro.pos.printer.utils.PrinterCommands;

/**
 * Prints on the built-in printer of a Sunmi device. The device shows it as the paired Bluetooth
 * device "InnerPrinter", which takes ESC/POS over RFCOMM.
 */
public class SunmiHandler {

    static final String TAG = "SunmiHandler";
    private static final String INNER_PRINTER_NAME = "InnerPrinter";
    /**
     * The standard Serial Port Profile UUID, which the socket connects to.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private final ABase instance;

    public SunmiHandler(ABase instance) {
        this.instance = instance;
    }

    public void printInvoice(DllInvoice dllInvoice) {
        print(dllInvoice, true);
    }

    /**
     * As printInvoice, without the QR code.
     */
    public void printObracun(DllInvoice dllInvoice) {
        print(dllInvoice, false);
    }

    private void print(DllInvoice dllInvoice, boolean withQrCode) {
        BluetoothDevice innerPrinter = findInnerPrinter();
        // Covers both no Bluetooth adapter and no paired device with that name.
        if (innerPrinter == null) {
            instance.showToast(instance.getString(R.string.inner_printer_not_found));
            return;
        }

        BluetoothSocket socket = null;
        try {
            socket = innerPrinter.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            OutputStream outputStream = socket.getOutputStream();
            printLines(outputStream, dllInvoice);
            // Closing the stream flushes the written bytes before the socket itself is closed in
            // finally.
            outputStream.close();
        } catch (IOException e) {
            Log.d(TAG, "Printing failed.", e);
            instance.showToast(instance.getString(R.string.printer_connection_unsuccessful));
            // Returning skips the QR pass; finally still closes the socket.
            return;
        } finally {
            // The socket is closed before the QR pass, which opens its own connection to the same
            // device.
            close(socket);
        }

        String qrCode = dllInvoice.getQrCode();
        // A null QR text and an empty one both skip the second pass.
        if (withQrCode && qrCode != null && !qrCode.isEmpty()) {
            HsBluetoothPrintDriver driver = HsBluetoothPrintDriver.getInstance();
            driver.start();
            driver.connect(innerPrinter);
            driver.AddCodePrint(BarcodeType.QR_CODE, qrCode);
            // Four CR and LF pairs after the code.
            for (int i = 0; i < 4; i++) {
                driver.CR();
                driver.LF();
            }
            driver.stop();
        }
    }

    private BluetoothDevice findInnerPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, the device list counts as empty.
        Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                // The first device with exactly this name is used.
                if (INNER_PRINTER_NAME.equals(device.getName())) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Left aligned; each line with its height and code page (none: transliterated to ASCII), an empty
     * line as a feed only, two feeds at the end.
     */
    private void printLines(OutputStream outputStream, DllInvoice dllInvoice) throws IOException {
        // Sent once, before the first line, and left in force for every line.
        outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
        for (DllInvoice.InvoiceLine line : dllInvoice.getInvoiceLines()) {
            // A line with null or empty text gets no font or text bytes, but still gets the feed
            // below, so blank lines keep their space.
            if (line.isNotEmpty()) {
                // The height is set again on every line, so a LARGE line does not carry over; a
                // NORMAL or null font resets to normal height.
                outputStream.write(line.getFont() == DllInvoice.InvoiceLine.InvoiceLineFont.LARGE
                        ? PrinterCommands.FONT_HEIGHT_DOUBLE_ENABLE : PrinterCommands.FONT_HEIGHT_DOUBLE_DISABLE);
                // With no charset, the text is transliterated to ASCII (for example č becomes c)
                // and sent without a code page command.
                if (line.getCharset() == null) {
                    outputStream.write(Unidecode.decode(line.getText()).getBytes(Charset.forName("US-ASCII")));
                } else {
                    // The page command goes first, then the text encoded in that charset. A
                    // charset missing from CODE_PAGES sends no command, and the printer's current
                    // page applies.
                    outputStream.write(line.getGetCharsetCommand());
                    outputStream.write(line.getText().getBytes(line.getCharset()));
                }
            }
            outputStream.write(PrinterCommands.FEED_LINE);
        }
        // Two more feeds after the last line.
        outputStream.write(PrinterCommands.FEED_LINE);
        outputStream.write(PrinterCommands.FEED_LINE);
    }

    private void close(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // A failed close is only logged.
                Log.d(TAG, "Could not close the socket.", e);
            }
        }
    }
}
