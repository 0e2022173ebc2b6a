/*
 * Drives the activity through the rig. Taps on read-outs toggle between last and mean or cycle the
 * distance views. The Start, Pause and Stop buttons steer the chronometer and the session
 * averages. Device battery levels decide which warnings appear at once and which on teardown. Time
 * moves by idling the main looper rather than by waiting.
 */
package de.lorrovik.TurboTacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Chronometer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Read-out taps, the ride timer and the warnings on leaving. */
public class RideTest extends Rig {

    private void elapse(int millis) {
        // Runs everything due within that span, advancing the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The clock as its next tick shows it. */
    private String clock() {
        Chronometer chronometer = activity.findViewById(R.id.chronometer);
        chronometer.getOnChronometerTickListener().onChronometerTick(chronometer);
        return chronometer.getText().toString();
    }

    /**
     * Each tap flips the label to the Ø-prefixed mean and back; e.g. speeds 15.0 and 25.0 give
     * last 25.0 and mean 20.0.
     */
    private void assertToggles(int value, int label, String name, String last, String mean) {
        assertEquals(last, text(value));
        tap(value);
        assertEquals("\u00D8 " + name, text(label));
        assertEquals(mean, text(value));
        tap(value);
        assertEquals(name, text(label));
        assertEquals(last, text(value));
    }

    @Test
    public void readOutTapsToggleAverageAndCycleDistance() {
        launch();
        tap(R.id.themeSet);                       // no bike battery yet: nothing to show
        assertEquals("", text(R.id.themeSet));
        tap(R.id.themeSet);
        for (int speed : new int[]{150, 250}) bike(1, 2, speed, 0);
        // Split into low and high byte: 800 and 900 are 80.0 and 90.0, averaging 85.
        for (int cadence : new int[]{800, 900}) bike(1, 1, cadence & 0xFF, cadence >> 8);
        for (int power : new int[]{100, 200}) bike(1, 0, power, 0);
        for (int pulse : new int[]{120, 140}) send(MainActivity.HRS_ADDRESS, BluetoothHandler.HRS_SERVICE_UUID,
                BluetoothHandler.HEARTRATE_MEASUREMENT_CHARACTERISTIC_UUID, 0, pulse);
        assertToggles(R.id.dataSet1, R.id.textView1, "SPEED", "25.0", "20.0");
        assertToggles(R.id.dataSet2, R.id.textView2, "CADENCE", "90", "85");
        assertToggles(R.id.dataSet3, R.id.textView3, "HEART RATE", "140", "130");
        assertToggles(R.id.dataSet4, R.id.textView4, "RIDER POWER", "200", "150");

        bike(1, 4, 0x10, 0x27, 0, 0);             // 10 km: the trip starts here
        bike(0, 1, 0xE8, 0x03);                   // battery remaining 1000 * 1.12
        bike(1, 4, 0x20, 0x4E, 0, 0);             // 20 km
        assertEquals("10", text(R.id.dataSet6));
        tap(R.id.dataSet6);
        assertEquals("TOTAL DISTANCE", text(R.id.textView6));
        assertEquals("20", text(R.id.dataSet6));
        tap(R.id.dataSet6);
        assertEquals("REMAINING RANGE", text(R.id.textView6));
        // One remaining-charge reading gives no consumption yet, hence the dash.
        assertEquals("-", text(R.id.dataSet6));
        bike(0, 1, 0x84, 0x03);                   // 900 * 1.12 left after 10 km: 90 km to go
        // 1120 fell to 1008 over 10 km, 112 per 10 km, so 1008 lasts 90 km.
        assertEquals("90.0", text(R.id.dataSet6));
        tap(R.id.dataSet6);
        assertEquals("DISTANCE", text(R.id.textView6));
        assertEquals("10", text(R.id.dataSet6));

        bike(1, 5, 2, 0);
        bike(0, 12, 40);
        tap(R.id.themeSet);
        tap(R.id.themeSet);                       // back from the battery levels to the name
        assertEquals("Trail", text(R.id.themeSet));
    }

    @Test
    public void rideTimerAndSessionAverages() {
        launch();
        bike(1, 2, 100, 0);
        tap(R.id.startButton);                    // a new session clears the averages
        assertEquals("Pause", text(R.id.startButton));
        bike(1, 2, 200, 0);
        elapse(65500);
        assertEquals("01:05", clock());
        tap(R.id.startButton);
        assertEquals("Start", text(R.id.startButton));
        String paused = text(R.id.chronometer);
        elapse(30000);
        // While paused, the displayed time stays put for the 30 s.
        assertEquals(paused, text(R.id.chronometer));
        bike(1, 2, 250, 0);
        tap(R.id.startButton);                    // resuming keeps the averages
        // 3660 s on top of the 65 s before pausing is 3725 s, or 1:02:05.
        elapse(3660000);
        assertEquals("01:02:05", clock());
        tap(R.id.dataSet1);
        // The mean of 20.0 and 25.0: the reading taken while paused counts, the one before the
        // first Start does not.
        assertEquals("22.5", text(R.id.dataSet1));
        tap(R.id.stopButton);
        assertEquals("00:00", text(R.id.chronometer));
        assertEquals("Start", text(R.id.startButton));
        tap(R.id.startButton);
        bike(1, 2, 100, 0);
        // After Stop, the new session counts only this reading.
        assertEquals("10.0", text(R.id.dataSet1));
    }

    @Test
    public void lowBatteryWarningsOnLeaving() {
        launch();
        bike(0, 12, 20);
        battery(MainActivity.HRS_ADDRESS, 25);
        battery(MainActivity.SHIFT_ADDRESS, 10);
        battery(MainActivity.REVERB_ADDRESS, 24);
        // Two warnings appear at once, the Reverb one among them, as DevicesTest shows it right
        // after its reading.
        assertEquals(2, ShadowToast.shownToastCount());
        controller.pause().stop().destroy();
        // Leaving adds three more, and none of the five is for the belt at 25 %.
        assertEquals(5, ShadowToast.shownToastCount());
        // The bike's message has no percent sign.
        assertTrue(ShadowToast.showedToast("Low bike battery: 20"));
        assertTrue(ShadowToast.showedToast("Low AXS X01 battery: 10%"));
        assertTrue(ShadowToast.showedToast("Low AXS Reverb battery: 24%"));
        assertFalse(ShadowToast.showedToast("Low HRS battery: 25%"));
    }
}
