package de.lorrovik.TurboTacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** The phone's sensors: altimeter, pitch, ambient temperature and jump detection. */
public class SensorsTest extends Rig {
    private final Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
    private final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private final Sensor thermometer = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    /**
     * Only the sensors added here exist on the phone; any other type is missing, as on a phone
     * without it.
     */
    private void launchWith(Sensor... phoneSensors) {
        for (Sensor sensor : phoneSensors) sensors.addSensor(sensor);
        launch();
    }

    /** The barometer reading for an uncalibrated altitude, a moment after the last. */
    private void altitude(double metres) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // This is the inverse of the standard barometric formula behind SensorManager.getAltitude:
        // 100 m gives about 1013.25 × 0.9882 = 1001.3 hPa.
        emit(barometer, 0, (float) (SensorManager.PRESSURE_STANDARD_ATMOSPHERE * Math.pow(1 - metres / 44330, 5.255)));
    }

    /** Five rotation-vector readings of the phone tilted about its x axis, spaced for the moving average. */
    private void tilt(double degrees) {
        // A turn by θ about x is the quaternion sin(θ/2), 0, 0, cos(θ/2) in x, y, z, w order; 10°
        // gives 0.0872, 0, 0, 0.9962.
        double half = Math.toRadians(degrees) / 2;
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            emit(rotation, 0, (float) Math.sin(half), 0, 0, (float) Math.cos(half));
        }
    }

    private String sensorField() {
        return text(R.id.textView8) + " " + text(R.id.dataSet8);
    }

    @Test
    public void altimeterCalibratesAtStartAndSumsClimbAndDescent() {
        prefs().edit().putBoolean("switch_preference_4", true).putInt("seek_bar_2", 700).commit();
        launchWith(barometer);
        altitude(100);
        tap(R.id.startButton);                  // calibrated to the altitude setting
        bike(1, 2, 200, 0);                     // 20.0, moving
        altitude(100);
        assertEquals("700", text(R.id.dataSet7));
        bike(1, 4, 0x10, 0x27, 0, 0);           // 10.000 km: the reference point
        altitude(110);
        bike(1, 4, 0x4C, 0x27, 0, 0);           // 60 m on, 10 m up: a 17 % grade
        altitude(103);
        bike(1, 4, 0x88, 0x27, 0, 0);           // 60 m on, 7 m down
        altitude(104);
        bike(1, 4, 0xC4, 0x27, 0, 0);           // 1 m up: within the noise
        bike(1, 2, 15, 0);                      // 1.5: too slow to count
        altitude(94);
        bike(1, 4, 0x00, 0x28, 0, 0);
        tap(R.id.dataSet8);
        // 10 m climbed and 7 m descended; the 1 m rise and the 10 m drop while slow are left out.
        assertEquals("ALTITUDE \u2B08 10m \n\u2B0A -7m", sensorField());
        bike(1, 2, 200, 0);
        bike(1, 4, 0x2E, 0x28, 0, 0);           // only 46 m: no grade yet
        tap(R.id.dataSet8);
        // The grade is still that of the last full 60 m: 10 m down is -16.7 %, shown as -17 %.
        assertEquals("PITCH 0\u00B0 \n-17%", sensorField());
    }

    @Test
    public void pitchWithDeadBandAndStartOffset() {
        prefs().edit().putBoolean("switch_preference_4", true).commit();
        launchWith(barometer, rotation);
        tilt(10);
        // The first tap shows the altitude, the second the pitch.
        tap(R.id.dataSet8);
        tap(R.id.dataSet8);
        assertEquals("PITCH 10\u00B0", sensorField());
        tap(R.id.startButton);                  // the pitch now is level
        tilt(16);
        tap(R.id.dataSet8);
        tap(R.id.dataSet8);
        // 16° less the 10° taken as level at start.
        assertEquals("PITCH 6\u00B0", sensorField());
        tilt(2);                                // within the dead band: level
        tap(R.id.dataSet8);
        tap(R.id.dataSet8);
        // The 2° reading counts as 0°, and the 10° start offset makes it -10°.
        assertEquals("PITCH -10\u00B0", sensorField());
    }

    @Test
    public void ambientTemperature() {
        launchWith(thermometer);
        emit(thermometer, 0, 21.4f);
        // 21.4 °C is shown with no decimals.
        assertEquals("TEMPERATURE 21\u00B0C", sensorField());
    }

    /** Ground, a push over 2 g, airtime, a landing peak over 2 g with its rebound, then ground. */
    private long t = 0;

    private void jump(int airSamples) {
        float[] start = {9.8f, 9.8f, 9.8f, 9.8f, 25f, 10f, -2f};
        float[] landing = {5f, 30f, 10f, -15f, 5f};
        // Timestamps are in nanoseconds: 5 ms apart, 200 readings a second.
        long step = 5_000_000;
        // t is a field, so each jump's timestamps go on from the last one's and never go back.
        for (float z : start) emit(accelerometer, t += step, 0, 0, z);
        // 99 samples of 5 ms are 495 ms in the air.
        for (int i = 0; i < airSamples; i++) emit(accelerometer, t += step, 0, 0, i == airSamples / 2 ? -1.5f : -1f);
        for (float z : landing) emit(accelerometer, t += step, 0, 0, z);
        for (int i = 0; i < 12; i++) emit(accelerometer, t += step, 0, 0, 9.8f);
    }

    private String snackbar() {
        TextView snack = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // With no snackbar shown there is no such view, hence null.
        return snack == null ? null : snack.getText().toString();
    }

    @Test
    public void jumpDetectionAndGraph() {
        prefs().edit().putBoolean("check_box_1", true).putBoolean("check_box_2", true).commit();
        launchWith(accelerometer);
        // The graph stays hidden until the first jump.
        assertEquals(View.GONE, activity.findViewById(R.id.idGraphView).getVisibility());
        jump(5);                                // 30 ms of contact, no jump
        // Too short a flight shows no snackbar at all.
        assertNull(snackbar());
        jump(99);                               // 0.5 s airborne
        assertEquals("1. Jump 0.18m", snackbar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.idGraphView).getVisibility());
    }
}
