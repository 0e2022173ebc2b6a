/*
 * Base for Robolectric tests of MainActivity. Before each test it clears the static device
 * addresses and the BluetoothHandler singleton. A test then launches the activity and drives it
 * with Bluetooth notifications, phone sensor readings and clicks. Each driving step idles the main
 * looper afterwards, so the callbacks that step posted have run before the test asserts. The
 * activity field is set only by launch, so send, text and tap need launch to have been called
 * first.
 */
package de.lorrovik.TurboTacho;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.UUID;

/** Shared steps: a fresh app per test, MainActivity launched as Android does, devices that notify. */
@RunWith(RobolectricTestRunner.class)
public abstract class Rig {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Shadow of the application's SensorManager: tests add phone sensors to it before launch, and
     * readings sent through it reach the listeners registered there.
     */
    final ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));

    @Before
    public void freshProcess() throws Exception {
        // Statics outlive a test in Robolectric's shared class loader, unlike a new app process.
        MainActivity.BIKE_ADDRESS = MainActivity.SHIFT_ADDRESS = MainActivity.HRS_ADDRESS = MainActivity.REVERB_ADDRESS = null;
        // The field is static, so the object argument to set is ignored and null may be passed.
        handler().set(null, null);
    }

    static Field handler() throws NoSuchFieldException {
        Field instance = BluetoothHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Robolectric leaves the app's window hidden, where the window manager would show it.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each int is narrowed to its low byte, so 0xC4 becomes the byte -60 with the same bits. The
     * peripheral is looked up by address on the central of the handler that belongs to the
     * launched activity.
     */
    void send(String address, UUID service, UUID characteristic, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        BluetoothHandler.getInstance(activity).central.getPeripheral(address).deviceNotify(service, characteristic, value);
        idle();
    }

    void bike(int... bytes) {
        send(MainActivity.BIKE_ADDRESS, BluetoothHandler.LEVO_SERVICE_UUID, BluetoothHandler.LEVO_CHARACTERISTIC_UUID, bytes);
    }

    void battery(String address, int level) {
        send(address, BluetoothHandler.BTS_SERVICE_UUID, BluetoothHandler.BATTERY_LEVEL_CHARACTERISTIC_UUID, level);
    }

    /** A reading of one of the phone's sensors. */
    void emit(Sensor sensor, long timestamp, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(timestamp).setValues(values).build());
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
