/*
 * Feeds Levo payloads through the rig's bike helper and checks the screen. It covers scaled
 * values, the battery icon bucket for each charge, assist names with their colours and stored
 * choice, and the wheel-circumference correction set in preferences before launch.
 */
package de.lorrovik.TurboTacho;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;

public class BikeTelemetryTest extends Rig {

    private int iconOfHeader() {
        // Index 0 of getCompoundDrawables is the left drawable; the shadow reports the resource it
        // was made from.
        return shadowOf(((TextView) activity.findViewById(R.id.themeSet)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void bikeNotificationsShowOnTheScreen() {
        launch();
        bike(1, 2, 0xFD, 0);                 // speed 25.3
        bike(1, 1, 0x57, 3);                 // cadence 85.5
        bike(1, 0, 0xFA, 0);                 // rider power 250 W
        bike(1, 4, 0x39, 0x30, 0, 0);        // distance 12.345
        bike(0, 12, 76);                     // state of charge 76 %
        bike(1, 5, 1, 0);                    // assist level 1: Eco
        assertEquals("25.3", text(R.id.dataSet1));
        // Cadence shows no decimals, 85.5 as 86.
        assertEquals("86", text(R.id.dataSet2));
        assertEquals("250", text(R.id.dataSet4));
        // 76 % lies between the 67 and 99 buckets below: five bars.
        assertEquals(R.drawable.ic_baseline_battery_5_bar_24, iconOfHeader());
        assertEquals("Eco", text(R.id.themeSet));
        assertEquals(activity.getColor(R.color.textColorPrimary1), ((TextView) activity.findViewById(R.id.textView1)).getCurrentTextColor());
        // The level is kept in SharedPreferences under ASSISTLEVEL.
        assertEquals("Eco", activity.getSharedPreferences("ASSISTLEVEL", Context.MODE_PRIVATE).getString("ASSISTLEVEL", null));
        // A tap switches the header from the level name to the charge.
        tap(R.id.themeSet);
        assertEquals("76%", text(R.id.themeSet));
        // One tap moves to the total, in whole kilometres: 12.345 as 12.
        tap(R.id.dataSet6);
        assertEquals("12", text(R.id.dataSet6));
    }

    @Test
    public void batteryIconBucketsAndAssistCodes() {
        launch();
        // Boundary values: 17 is still one bar and 18 two, 99 six, 100 full, and 101 out of range.
        int[][] buckets = {{0, R.drawable.ic_baseline_battery_0_bar_24}, {17, R.drawable.ic_baseline_battery_1_bar_24},
                {18, R.drawable.ic_baseline_battery_2_bar_24}, {50, R.drawable.ic_baseline_battery_3_bar_24},
                {67, R.drawable.ic_baseline_battery_4_bar_24}, {99, R.drawable.ic_baseline_battery_6_bar_24},
                {100, R.drawable.ic_baseline_battery_full_24}, {101, R.drawable.ic_baseline_battery_unknown_24}};
        for (int[] bucket : buckets) {
            bike(0, 12, bucket[0]);
            assertEquals("charge " + bucket[0], bucket[1], iconOfHeader());
        }
        bike(1, 5, 3, 0);
        assertEquals("Turbo", text(R.id.themeSet));
        assertEquals(activity.getColor(R.color.textColorPrimary3), ((TextView) activity.findViewById(R.id.textView8)).getCurrentTextColor());
        bike(1, 5, 9, 0);                    // an unknown code keeps the level
        assertEquals("Turbo", text(R.id.themeSet));
        bike(1, 5, 4, 0);
        assertEquals("Smart", text(R.id.themeSet));
        // Smart sets the colour back to the plain primary.
        assertEquals(activity.getColor(R.color.textColorPrimary), ((TextView) activity.findViewById(R.id.textView8)).getCurrentTextColor());
    }

    @Test
    public void wheelCircumferenceCorrection() {
        // Committed before launch so the activity starts with the correction switched on and
        // seek_bar_1 at 2400.
        prefs().edit().putBoolean("switch_preference_3", true).putInt("seek_bar_1", 2400).commit();
        launch();
        bike(1, 2, 200, 0);                  // before the bike's circumference: uncorrected
        assertEquals("20.0", text(R.id.dataSet1));
        bike(2, 0, 0xD0, 0x07);              // the bike's circumference: 2000
        bike(1, 2, 200, 0);
        // Corrected speed is raw x 2400 / 2000: 20.0 x 1.2 = 24.0.
        assertEquals("24.0", text(R.id.dataSet1));
    }
}
