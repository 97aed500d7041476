package si.valrinia.next.mobile.android.biro.pos.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import si.valrinia.next.mobile.android.ABase;

/**
 * The Bluetooth devices a screen can choose a printer from.
 */
public class BluetoothHandler {

    public static final int REQUEST_ENABLE_BLUETOOTH = 1;

    private final ABase activity;

    public BluetoothHandler(ABase activity) {
        this.activity = activity;
    }

    /**
     * The paired devices, none without Bluetooth. When Bluetooth is off, the user is asked to turn it
     * on and the answer comes to the activity's onActivityResult with REQUEST_ENABLE_BLUETOOTH.
     */
    public List<BluetoothDevice> getPairedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return devices;
        }
        if (!adapter.isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
            return devices;
        }
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (bondedDevices != null) {
            devices.addAll(bondedDevices);
        }
        return devices;
    }
}
