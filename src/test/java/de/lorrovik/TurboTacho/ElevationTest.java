package de.lorrovik.TurboTacho;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import opentopodata.OpenTopoDataServer;

public class ElevationTest extends Rig {
    private OpenTopoDataServer server;
    private ShadowSensorManager sensors;
    private Sensor barometer;

    @Before
    public void altimeterOnAndLookupAtTheStandIn() throws Exception {
        server = new OpenTopoDataServer();
        prefs().edit().putString("elevation_url", server.baseUrl()).putBoolean("switch_preference_4", true).commit();
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        sensors.addSensor(barometer);
        launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void lookUp(String location) throws Exception {
        activity.new fetchElevation().execute(location).get();
        idle();
    }

    private String altitudeAfterStart() {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[]{950f}).build());
        tap(R.id.startButton);
        SystemClock.sleep(500);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[]{950f}).build());
        return text(R.id.dataSet7);
    }

    @Test
    public void startCalibratesToTheFetchedElevation() throws Exception {
        lookUp("47.015,11.025");
        assertEquals("815", altitudeAfterStart());
    }

    @Test
    public void malformedOrOutsideTheGridLeavesTheAltitudeSetting() throws Exception {
        lookUp("47.015;11.025");
        lookUp("46.5,11.0");
        assertEquals("502", altitudeAfterStart());
    }
}
