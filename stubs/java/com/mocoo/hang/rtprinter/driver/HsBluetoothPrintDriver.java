// Stand-in for HsBluetoothPrintDriver of the RT printer vendor's Bluetooth driver
// (com.mocoo.hang.rtprinter.driver), which is not served. Only the members ThermalPrinterHandler calls:
// it opens its own RFCOMM socket (SPP UUID) to the printer and prints the QR code as ESC/POS commands.
package com.mocoo.hang.rtprinter.driver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

public class HsBluetoothPrintDriver {

    private static final String TAG = "HsBluetoothPrintDriver";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static final byte[] QR_MODULE_SIZE = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06};
    private static final byte[] QR_PRINT = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30};

    private static HsBluetoothPrintDriver instance;

    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    private HsBluetoothPrintDriver() {
    }

    public static synchronized HsBluetoothPrintDriver getInstance() {
        if (instance == null) {
            instance = new HsBluetoothPrintDriver();
        }
        return instance;
    }

    /**
     * Drops an earlier connection and takes the Bluetooth adapter for the next connect.
     */
    public synchronized void start() {
        stop();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Connects to the printer. A failure is logged and leaves the driver unconnected, so the
     * print calls that follow do nothing.
     */
    public synchronized void connect(BluetoothDevice device) {
        if (adapter == null || !adapter.isEnabled() || device == null) {
            Log.d(TAG, "Bluetooth is off or there is no printer.");
            return;
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            Log.d(TAG, "Could not connect to the printer.", e);
            stop();
        }
    }

    /**
     * QR_CODE is the only type: GS ( k sets the module size, stores the data and prints it.
     */
    public void AddCodePrint(BarcodeType type, String data) {
        byte[] bytes = data.getBytes(Charset.forName("UTF-8"));
        int length = bytes.length + 3;
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(QR_MODULE_SIZE, 0, QR_MODULE_SIZE.length);
        command.write(new byte[]{0x1D, 0x28, 0x6B, (byte) (length % 256), (byte) (length / 256), 0x31, 0x50, 0x30}, 0, 8);
        command.write(bytes, 0, bytes.length);
        command.write(QR_PRINT, 0, QR_PRINT.length);
        write(command.toByteArray());
    }

    public void CR() {
        write(new byte[]{0x0D});
    }

    public void LF() {
        write(new byte[]{0x0A});
    }

    public synchronized void stop() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "Could not close the connection.", e);
        }
        outputStream = null;
        socket = null;
    }

    private synchronized void write(byte[] bytes) {
        if (outputStream == null) {
            Log.d(TAG, "Not connected, nothing printed.");
            return;
        }
        try {
            outputStream.write(bytes);
        } catch (IOException e) {
            Log.d(TAG, "Could not write to the printer.", e);
            stop();
        }
    }
}
