/*
 * Tests the settings round trip and the first-launch write of settings. Tapping Prefs starts
 * SettingsActivity for a result. Preferences changed there take effect in MainActivity once that
 * result comes back. A launch whose stored version code differs from the app's writes the settings
 * back, while a matching code leaves the preferences as they were.
 */
package de.lorrovik.TurboTacho;

import static de.lorrovik.TurboTacho.BluetoothHandler.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends Rig {

    @Test
    public void settingsChangedThereAreAppliedOnReturn() {
        launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        tap(R.id.Prefs);
        // Robolectric records the started intent without running the activity, so the test builds
        // SettingsActivity from that same intent.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        idle();
        // The first fragment is taken as the preference screen; the cast fails if any other
        // fragment comes first.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        for (String key : new String[]{"switch_preference_1", "switch_preference_2", "switch_preference_3", "switch_preference_4",
                "switch_preference_6", "seek_bar_1", "seek_bar_2", "seek_bar_4", "seek_bar_5", "seek_bar_6", "seek_bar_7",
                "seek_bar_8", "check_box_1", "check_box_2", "text_1", "text_2", "text_3", "text_4"}) {
            // The key is the failure message, so a missing preference is named.
            assertNotNull(key, screen.findPreference(key));
        }
        ((TwoStatePreference) screen.findPreference("switch_preference_6")).performClick();
        ((TwoStatePreference) screen.findPreference("switch_preference_1")).performClick();
        ((EditTextPreference) screen.findPreference("text_1")).setText("00:00:5E:00:53:09");
        // The launch already wrote seek_bar_1 back, as the version-code test shows, so it holds
        // 2362 here.
        assertEquals(2362, prefs().getInt("seek_bar_1", 0));

        // Even a cancelled result makes the activity reread the settings.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("00:00:5E:00:53:09", MainActivity.BIKE_ADDRESS);
        // This notification reaches the bike's handler only through the address set as text_1
        // above; the two data bytes 100, 0 read as 100 and show as 10.0.
        bike(1, 2, 100, 0);
        assertEquals("10.0", text(R.id.dataSet1));
    }

    @Test
    public void aNewVersionCodeWritesTheSettingsBack() {
        // Set before the first launch, so the test can check that writing the settings back keeps
        // a value already there.
        prefs().edit().putInt("seek_bar_2", 800).commit();
        launch();
        // Launch stores the app's current version code, which this test expects to be 121.
        assertEquals(121, prefs().getInt("storedVersionCode", -1));
        assertEquals(800, prefs().getInt("seek_bar_2", 0));
        assertEquals(2362, prefs().getInt("seek_bar_1", 0));
        assertEquals("00:00:5E:00:53:03", prefs().getString("text_3", null));
        // The pressure sensor is missing here, so the altimeter is written back as off.
        assertFalse(prefs().getBoolean("switch_preference_4", true));
    }

    @Test
    public void theSameVersionCodeWritesNothing() {
        // Storing the same code beforehand makes launch skip the write, so switch_preference_4
        // stays true even without a pressure sensor.
        prefs().edit().putInt("storedVersionCode", 121).putBoolean("switch_preference_4", true).commit();
        launch();
        // No settings were written, so seek_bar_1 is absent.
        assertFalse(prefs().contains("seek_bar_1"));
        assertTrue(prefs().getBoolean("switch_preference_4", false));
    }
}
