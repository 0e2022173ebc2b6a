// Stand-in for com.welie.blessed.BluetoothCentralManager (the BLESSED library is served by no
// registry here). There is no radio: a peripheral is one per address, connecting it reports its
// services as discovered, and a scan finds nothing.
package com.welie.blessed;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothCentralManager {
    private final BluetoothCentralManagerCallback callback;
    private final Handler callBackHandler;
    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();

    /**
     * The context is unused here; BLESSED takes the Bluetooth adapter from it.
     */
    public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler handler) {
        this.callback = callback;
        this.callBackHandler = handler;
    }

    public BluetoothPeripheral getPeripheral(String peripheralAddress) {
        return peripherals.computeIfAbsent(peripheralAddress, address -> new BluetoothPeripheral(address, callBackHandler));
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        callBackHandler.post(() -> {
            peripheral.connected(peripheralCallback);
            callback.onConnectedPeripheral(peripheral);
            peripheralCallback.onServicesDiscovered(peripheral);
        });
    }

    public void scanForPeripheralsWithServices(UUID[] serviceUUIDs) {
        // no radio: a scan finds no peripheral
    }

    public void stopScan() {
    }
}
