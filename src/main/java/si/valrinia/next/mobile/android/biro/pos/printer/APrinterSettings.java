/*
 * Lists the paired Bluetooth devices as radio buttons, checks the one whose address matches the
 * setting "printer", and saves a tapped device's address at once. showPrinters rebuilds the whole
 * content. It runs on creation and again when the user agrees to turn Bluetooth on after
 * BluetoothHandler's request. A test-print button prints through ThermalPrinterHandler on its own
 * thread.
 */
package si.valrinia.next.mobile.android.biro.pos.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.ATitledScreen;

/**
 * Chooses the printer among the paired Bluetooth devices (setting "printer", its address) and
 * test-prints on it.
 */
public class APrinterSettings extends ATitledScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPrinters();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth was turned on at the user's request: the paired devices can be read now.
        if (requestCode == BluetoothHandler.REQUEST_ENABLE_BLUETOOTH && resultCode == RESULT_OK) {
            showPrinters();
        }
    }

    private void showPrinters() {
        // Clearing first lets the second call, after Bluetooth is enabled, replace the list
        // instead of adding to it.
        mainWindow.removeAllViews();
        // While Bluetooth is off this returns an empty list and asks the user to turn it on, and
        // the answer comes back to onActivityResult.
        List<BluetoothDevice> devices = getBluetoothHandler().getPairedDevices();
        // Only the message is added here. The empty radio group and the test button still follow.
        if (devices.isEmpty()) {
            TextView none = new TextView(this);
            none.setText(R.string.no_paired_devices);
            mainWindow.addView(none);
        }

        RadioGroup group = new RadioGroup(this);
        // The default "" matches no device address, so no button starts checked.
        String chosenPrinter = settings.get("printer", "");
        for (final BluetoothDevice device : devices) {
            RadioButton button = new RadioButton(this);
            button.setText(device.getName() + "\n" + device.getAddress());
            button.setChecked(device.getAddress().equals(chosenPrinter));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The address is saved at the tap, with no confirm step. The RadioGroup keeps
                    // only one button checked.
                    settings.set("printer", device.getAddress());
                    settings.save(APrinterSettings.this);
                }
            });
            group.addView(button);
        }
        mainWindow.addView(group);

        // The test button is shown even when the list is empty.
        Button testPrint = new Button(this);
        testPrint.setText(R.string.test_print);
        testPrint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The print waits on the printer, so it runs away from the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        ThermalPrinterHandler.printInvoiceTestWithRetry(null, APrinterSettings.this);
                    }
                }, "TestPrint").start();
            }
        });
        mainWindow.addView(testPrint);
    }
}
