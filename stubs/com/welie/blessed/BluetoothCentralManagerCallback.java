// Stand-in for com.welie.blessed.BluetoothCentralManagerCallback (the BLESSED library is served by
// no registry here).
package com.welie.blessed;

public abstract class BluetoothCentralManagerCallback {
    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
    }
}
