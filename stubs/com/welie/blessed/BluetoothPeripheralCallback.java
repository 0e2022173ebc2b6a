// Stand-in for com.welie.blessed.BluetoothPeripheralCallback (the BLESSED library is served by no
// registry here).
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BluetoothPeripheralCallback {
    public void onServicesDiscovered(BluetoothPeripheral peripheral) {
    }

    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value,
                                       BluetoothGattCharacteristic characteristic, GattStatus status) {
    }
}
