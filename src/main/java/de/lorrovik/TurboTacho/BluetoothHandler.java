/*
 * Keeps one lazily built BluetoothCentralManager whose callbacks run on the main looper. It is
 * reached through the static connectDevice, startScan and stopScan, and each of them creates the
 * handler on first use. A connect hands the peripheral peripheralCallback, so once its services
 * are found every pair in NOTIFICATIONS is switched on. Each later update is matched by
 * characteristic UUID, decoded into an Intent whose action names the kind of reading, stamped with
 * the sender's address and broadcast through the application context.
 */
package de.lorrovik.TurboTacho;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothCentralManagerCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;
import com.welie.blessed.GattStatus;

import java.util.UUID;

import timber.log.Timber;

/**
 * Connects the configured devices, turns their notifications on once the services are discovered,
 * and broadcasts every decoded notification to MainActivity's receivers.
 */
public class BluetoothHandler {
    public static final UUID LEVO_SERVICE_UUID = UUID.fromString("00000003-0000-4b49-4e4f-525441474947");
    public static final UUID LEVO_CHARACTERISTIC_UUID = UUID.fromString("00000013-0000-4b49-4e4f-525441474947");
    /**
     * From here on each UUID is a 16-bit assigned number set into the Bluetooth base UUID, e.g.
     * 0x180D for the heart-rate service.
     */
    public static final UUID HRS_SERVICE_UUID = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    public static final UUID HEARTRATE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");
    public static final UUID BTS_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    public static final UUID HTS_SERVICE_UUID = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    public static final UUID TEMPERATURE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A1C-0000-1000-8000-00805f9b34fb");
    public static final UUID AXS_SERVICE_UUID = UUID.fromString("0000FE51-0000-1000-8000-00805f9b34fb");
    // No published value is at hand for the gear characteristic: this one sits beside the service's.
    public static final UUID AXS_GEAR_CHARACTERISTIC_UUID = UUID.fromString("0000FE52-0000-1000-8000-00805f9b34fb");

    /**
     * Each row holds a service, then its characteristic; all five are asked for on every connected
     * peripheral, whatever it offers.
     */
    private static final UUID[][] NOTIFICATIONS = {
            {LEVO_SERVICE_UUID, LEVO_CHARACTERISTIC_UUID},
            {HRS_SERVICE_UUID, HEARTRATE_MEASUREMENT_CHARACTERISTIC_UUID},
            {BTS_SERVICE_UUID, BATTERY_LEVEL_CHARACTERISTIC_UUID},
            {HTS_SERVICE_UUID, TEMPERATURE_MEASUREMENT_CHARACTERISTIC_UUID},
            {AXS_SERVICE_UUID, AXS_GEAR_CHARACTERISTIC_UUID}};

    private static BluetoothHandler instance = null;
    /**
     * Public so StartRide and the tests can look peripherals up by address.
     */
    public BluetoothCentralManager central;
    /**
     * An application context, as getInstance passes it, so the handler holds no Activity.
     */
    private final Context context;

    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {
        @Override
        public void onServicesDiscovered(BluetoothPeripheral peripheral) {
            for (UUID[] notification : NOTIFICATIONS) {
                peripheral.setNotify(notification[0], notification[1], true);
            }
        }

        @Override
        public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value,
                                           BluetoothGattCharacteristic characteristic, GattStatus status) {
            // A failed read or notify yields no broadcast.
            if (status != GattStatus.SUCCESS) return;
            UUID uuid = characteristic.getUuid();
            Intent intent;
            if (uuid.equals(LEVO_CHARACTERISTIC_UUID)) {
                // The bytes are parsed by calling the method LevoMeasurement on the new object.
                LevoMeasurement measurement = new LevoMeasurement();
                measurement.LevoMeasurement(value);
                // Readings the decoder only renders as text, such as motor temperature, leave
                // hasData false and are not sent.
                if (!measurement.hasData) return;
                intent = new Intent("blessed.measurement.bike");
                // The extra's key is the name of the reading and its type follows the decoded
                // value, so receivers read an Integer with getIntExtra and a Double with
                // getDoubleExtra; e.g. bytes 1, 2, 0xFD, 0 put Speed = 25.3 as a double, while an
                // unknown code puts Default as hex text.
                if (measurement.returnValue instanceof Integer) {
                    intent.putExtra(measurement.returnType, (int) measurement.returnValue);
                } else if (measurement.returnValue instanceof Double) {
                    intent.putExtra(measurement.returnType, (double) measurement.returnValue);
                } else {
                    intent.putExtra(measurement.returnType, String.valueOf(measurement.returnValue));
                }
            } else if (uuid.equals(HEARTRATE_MEASUREMENT_CHARACTERISTIC_UUID)) {
                intent = new Intent("blessed.measurement.heartrate");
                intent.putExtra("blessed.measurement.heartrate.extra", new HeartRateMeasurement(value));
            } else if (uuid.equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                // The belt's level goes with its pulse, any other with the AXS parts.
                intent = new Intent(peripheral.getAddress().equals(MainActivity.HRS_ADDRESS)
                        ? "blessed.measurement.heartrate" : "blessed.measurement.axs");
                // Masked so the byte reads unsigned, 0..255 rather than -128..127.
                intent.putExtra("blessed.measurement.batterylevel", value[0] & 0xFF);
            } else if (uuid.equals(TEMPERATURE_MEASUREMENT_CHARACTERISTIC_UUID)) {
                intent = new Intent("blessed.measurement.temperature");
                intent.putExtra("blessed.measurement.temperature.extra", new TemperatureMeasurement(value));
            } else if (uuid.equals(AXS_GEAR_CHARACTERISTIC_UUID)) {
                intent = new Intent("blessed.measurement.axs");
                intent.putExtra("blessed.measurement.axs.extra", value[0] & 0xFF);
            } else {
                return;
            }
            // Every broadcast carries its sender, which receivers need to tell apart devices that
            // share an action.
            intent.putExtra("blessed.measurement.peripheral", peripheral.getAddress());
            context.sendBroadcast(intent);
        }
    };

    private final BluetoothCentralManagerCallback centralCallback = new BluetoothCentralManagerCallback() {
        @Override
        public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
            Timber.i("connected to '%s'", peripheral.getAddress());
        }
    };

    /**
     * Synchronized so racing first calls build a single instance; later calls ignore their context
     * argument.
     */
    public static synchronized BluetoothHandler getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothHandler(context.getApplicationContext());
        }
        return instance;
    }

    private BluetoothHandler(Context context) {
        this.context = context;
        // Callbacks are posted to the main looper, so StartRide idles that looper before reading
        // the screen.
        central = new BluetoothCentralManager(context, centralCallback, new Handler(Looper.getMainLooper()));
    }

    public static void connectDevice(Context context, String address) {
        BluetoothHandler handler = getInstance(context);
        // getPeripheral gives the object for that address, and passing peripheralCallback is what
        // starts the notifications after discovery.
        handler.central.connectPeripheral(handler.central.getPeripheral(address), handler.peripheralCallback);
    }

    public static void startScan(Context context) {
        // A device matches by advertising any one of these four services; the battery service is
        // not among them.
        getInstance(context).central.scanForPeripheralsWithServices(new UUID[]{LEVO_SERVICE_UUID,
                HRS_SERVICE_UUID, HTS_SERVICE_UUID, AXS_SERVICE_UUID});
    }

    public static void stopScan(Context context) {
        getInstance(context).central.stopScan();
    }
}
