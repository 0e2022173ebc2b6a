/*
 * Sends readings from MainActivity's device addresses and checks where they land. It covers the
 * belt's pulse and battery, the AXS gear, the shifter and seatpost levels in the header, and a
 * thermometer line.
 */
package de.lorrovik.TurboTacho;

import static de.lorrovik.TurboTacho.BluetoothHandler.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DevicesTest extends Rig {

    @Test
    public void heartRateBeltPulseAndBattery() {
        launch();
        send(MainActivity.HRS_ADDRESS, HRS_SERVICE_UUID, HEARTRATE_MEASUREMENT_CHARACTERISTIC_UUID, 0, 72);
        assertEquals("72", text(R.id.dataSet3));
        battery(MainActivity.HRS_ADDRESS, 20);
        controller.pause().stop().destroy();
        assertTrue(ShadowToast.showedToast("Low HRS battery: 20%"));
    }

    @Test
    public void axsGearAndBatteriesInTheHeader() {
        launch();
        send(MainActivity.SHIFT_ADDRESS, AXS_SERVICE_UUID, AXS_GEAR_CHARACTERISTIC_UUID, 7);
        assertEquals("7", text(R.id.dataSet));
        bike(0, 12, 76);
        tap(R.id.themeSet);
        battery(MainActivity.SHIFT_ADDRESS, 60);
        // After a tap the header lists the bike's charge, then each AXS part by name.
        assertEquals("76% X01 60%", text(R.id.themeSet));
        battery(MainActivity.REVERB_ADDRESS, 20);
        assertEquals("76% X01 60% Reverb 20%", text(R.id.themeSet));
        // The Reverb's low level is warned right after its reading, before any teardown.
        assertEquals("Low AXS Reverb battery: 20%", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryLevelsAreRoutedBySender() {
        launch();
        bike(0, 12, 50);
        tap(R.id.themeSet);
        battery(MainActivity.HRS_ADDRESS, 10);   // the belt's, not an AXS part's
        battery(MainActivity.BIKE_ADDRESS, 10);  // neither shifter nor seatpost: dropped
        assertEquals("50%", text(R.id.themeSet));
        // Both levels are 10 %, so zero toasts shows neither reading reached a battery check.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void thermometerReadingInTheMeasurementLine() {
        prefs().edit().putBoolean("check_box_1", true).commit();
        launch();
        // The name set here is the one the reading's last line names.
        BluetoothHandler.getInstance(activity).central.getPeripheral(MainActivity.HRS_ADDRESS).deviceName("Thermo");
        // Fahrenheit with time stamp and type: 98.6 at 2026-12-12 10:30:15, type 2
        send(MainActivity.HRS_ADDRESS, HTS_SERVICE_UUID, TEMPERATURE_MEASUREMENT_CHARACTERISTIC_UUID,
                0x07, 0xDA, 0x03, 0x00, 0xFF, 0xEA, 0x07, 12, 12, 10, 30, 15, 2);
        // FLOAT bytes 0xDA, 0x03, 0x00, 0xFF: mantissa 986, exponent -1, so 98.6; the trailing 2
        // is the type, shown in parentheses.
        assertEquals("98.6 fahrenheit (2)\n12-12-2026 10:30:15\n\nfrom Thermo", text(R.id.measurmentValue));
    }
}
