package de.lorrovik.TurboTacho;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;

import opentopodata.OpenTopoDataServer;

public class ElevationTest extends Rig {
    private OpenTopoDataServer server;
    private Sensor barometer;

    @Before
    public void altimeterOnAndLookupAtTheStandIn() throws Exception {
        server = new OpenTopoDataServer();
        prefs().edit().putString("elevation_url", server.baseUrl()).putBoolean("switch_preference_4", true).commit();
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
        emit(barometer, 0, 950f);
        tap(R.id.startButton);
        SystemClock.sleep(500);
        emit(barometer, 0, 950f);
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
