// Stand-in for com.welie.blessed.BluetoothPeripheral (the BLESSED library is served by no registry
// here). A notification reaches the callback only while connected and with notify on for that
// characteristic.
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BluetoothPeripheral {
    private final String address;
    private final Handler callBackHandler;
    private final Set<String> notifying = new HashSet<>();
    private BluetoothPeripheralCallback callback;
    private String name = "";

    BluetoothPeripheral(String address, Handler callBackHandler) {
        this.address = address;
        this.callBackHandler = callBackHandler;
    }

    void connected(BluetoothPeripheralCallback peripheralCallback) {
        callback = peripheralCallback;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public boolean setNotify(UUID serviceUUID, UUID characteristicUUID, boolean enable) {
        if (callback == null) return false;
        // Notify is on at once here, with no onNotificationStateUpdate, unlike BLESSED, which
        // first writes to the device.
        if (enable) notifying.add(key(serviceUUID, characteristicUUID));
        else notifying.remove(key(serviceUUID, characteristicUUID));
        return true;
    }

    private static String key(UUID serviceUUID, UUID characteristicUUID) {
        return serviceUUID + "/" + characteristicUUID;
    }

    // ---- Device side (stand-in only, not in the real library): lets the start and the tests act as
    // the remote device.

    /** The name the device advertises. */
    public void deviceName(String name) {
        this.name = name;
    }

    /** The device sends a notification of a characteristic of one of its services. */
    public void deviceNotify(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        if (callback == null || !notifying.contains(key(serviceUUID, characteristicUUID))) return;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothPeripheralCallback receiver = callback;
        callBackHandler.post(() -> receiver.onCharacteristicUpdate(this, value.clone(), characteristic, GattStatus.SUCCESS));
    }
}
