/*
 * Checks that launch picks its theme from the level stored in the ASSISTLEVEL preferences file. No
 * stored level and "Smart" both give TrailTheme, "eco" gives EcoTheme and "Turbo" gives
 * TurboTheme.
 */
package de.lorrovik.TurboTacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartThemeTest extends Rig {

    private int themeFor(String level) {
        // With null the file is left untouched, so the first call sees no stored level.
        if (level != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("ASSISTLEVEL", Context.MODE_PRIVATE)
                    .edit().putString("ASSISTLEVEL", level).commit();
        }
        return org.robolectric.Shadows.shadowOf(launch()).callGetThemeResId();
    }

    @Test
    public void launchesWithTheStoredAssistLevelsTheme() {
        assertEquals(R.style.TrailTheme, themeFor(null));
        assertTrue(activity.findViewById(R.id.dataSet1).isShown());
        assertEquals(R.style.EcoTheme, themeFor("eco"));
        assertEquals(R.style.TurboTheme, themeFor("Turbo"));
        assertEquals(R.style.TrailTheme, themeFor("Smart"));
    }
}
