/*
 * Each test starts a local OpenTopoDataServer, points elevation_url at it, turns on
 * switch_preference_4, adds a pressure sensor and launches. Elevation comes either from a lookup
 * run straight through fetchElevation or, under the PlayLocation shadow, from the last location.
 * altitudeAfterStart then feeds the same pressure before and after Start and returns the altitude
 * read-out.
 */
package de.lorrovik.TurboTacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.hardware.Sensor;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Proxy;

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
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);     // a lookup ends before the next step
        launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void lookUp(String location) throws Exception {
        // get() waits for the task's result, and idle() then runs what it posted to the main
        // looper.
        activity.new fetchElevation().execute(location).get();
        idle();
    }

    private String altitudeAfterStart() {
        emit(barometer, 0, 950f);
        tap(R.id.startButton);
        // Under Robolectric this advances the clock, so the second reading comes half a second
        // later.
        SystemClock.sleep(500);
        emit(barometer, 0, 950f);
        return text(R.id.dataSet7);
    }

    /** Play services' location, which can't run here: a last position, and the updates that are asked for. */
    @Implements(LocationServices.class)
    public static class PlayLocation {
        /**
         * Static, so it holds the callback of the last activity that asked; only the first test
         * installs this shadow.
         */
        static LocationCallback updates;

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            return client(FusedLocationProviderClient.class);
        }

        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            return client(SettingsClient.class);
        }

        static <T> T client(Class<T> type) {
            // A dynamic proxy works here because the type is an interface; every method returns a
            // finished Task, with the fixed location for getLastLocation and null for anything
            // else.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                // args[1] is the LocationCallback argument of the call.
                if (method.getName().equals("requestLocationUpdates")) updates = (LocationCallback) args[1];
                Location last = new Location("fused");
                last.setLatitude(47.015);
                last.setLongitude(11.025);
                return Tasks.forResult(method.getName().equals("getLastLocation") ? last : null);
            }));
        }
    }

    @Test
    @Config(shadows = PlayLocation.class)
    public void launchLooksUpTheLastLocationAndAsksForUpdates() {
        assertNotNull(PlayLocation.updates);
        // Same 815 as the lookup test, because the last location is the very point that test looks
        // up.
        assertEquals("815", altitudeAfterStart());
    }

    @Test
    public void startCalibratesToTheFetchedElevation() throws Exception {
        lookUp("47.015,11.025");
        assertEquals("815", altitudeAfterStart());
    }

    @Test
    public void malformedOrOutsideTheGridLeavesTheAltitudeSetting() throws Exception {
        // A semicolon instead of a comma, then a point off the server's grid; neither changes the
        // altitude.
        lookUp("47.015;11.025");
        lookUp("46.5,11.0");
        assertEquals("502", altitudeAfterStart());
    }
}
