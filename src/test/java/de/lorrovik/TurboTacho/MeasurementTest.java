/*
 * Calls the decoders directly on byte arrays, with no activity. It covers Levo codes with their
 * scaling and text-only cases, the 8-bit and 16-bit heart-rate forms, and temperature flags with
 * IEEE-11073 FLOAT values.
 */
package de.lorrovik.TurboTacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The decoders behind the Bluetooth read-outs. */
public class MeasurementTest {

    /**
     * Takes ints so tests can write bytes above 127; the cast keeps the low eight bits, so 0xF4
     * becomes -12.
     */
    private static byte[] bytes(int... values) {
        byte[] value = new byte[values.length];
        for (int i = 0; i < values.length; i++) value[i] = (byte) values[i];
        return value;
    }

    private static LevoMeasurement levo(int... values) {
        LevoMeasurement measurement = new LevoMeasurement();
        measurement.LevoMeasurement(bytes(values));
        return measurement;
    }

    private static void assertLevo(String type, Object value, LevoMeasurement measurement) {
        assertTrue(measurement.hasData);
        assertEquals(type, measurement.returnType);
        assertEquals(value, measurement.returnValue);
    }

    @Test
    public void levoScalingAndBranches() {
        // 0xF4, 0x01 is 500 low byte first, scaled by 1.12 to 560.
        assertLevo("Battery_Size", 560, levo(0, 0, 0xF4, 0x01));
        assertLevo("Battery_Voltage", 36.0, levo(0, 5, 80));
        assertLevo("Battery_Current", 5.0, levo(0, 6, 25));
        // Cadence and speed are in tenths and distance in thousandths: 0x0357 = 855 gives 85.5,
        // and 0x3039 = 12345 gives 12.345.
        assertLevo("Cadence", 85.5, levo(1, 1, 0x57, 0x03));
        assertLevo("Speed", 25.3, levo(1, 2, 0xFD, 0));
        assertLevo("Distance", 12.345, levo(1, 4, 0x39, 0x30, 0, 0));
        assertLevo("Battery_Remain_2", 560, levo(4, 1, 0xF4, 0x01));
        assertLevo("Default", "Unkown data Hex: : \n00 63 01 ", levo(0, 0x63, 1));
        LevoMeasurement text = levo(1, 7, 40);
        // Text-only readings keep a string in returnValue but leave hasData false.
        assertFalse(text.hasData);
        assertEquals("Motor Temperature : 40 C", text.returnValue);
        assertFalse(levo(9, 0, 1).hasData);
    }

    @Test
    public void heartRateIn8And16Bits() {
        assertEquals(72, (int) new HeartRateMeasurement(bytes(0, 72)).pulse);
        // Flag bit 0 selects a 16-bit pulse: 0x2C, 0x01 is 300, and the trailing 0x55 leaves it
        // unchanged.
        assertEquals(300, (int) new HeartRateMeasurement(bytes(1, 0x2C, 0x01, 0x55)).pulse);
    }

    @Test
    public void temperatureUnitFloatAndOptionalFields() {
        long before = System.currentTimeMillis();
        // Flags 0 mean Celsius, no time stamp and no type; the 24-bit mantissa 0xFFFFE7 is -25
        // with exponent -1, giving -2.5.
        TemperatureMeasurement celsius = new TemperatureMeasurement(bytes(0, 0xE7, 0xFF, 0xFF, 0xFF));
        assertEquals(TemperatureUnit.Celsius, celsius.unit);
        assertEquals(-2.5f, celsius.temperatureValue, 1e-6);
        assertTrue(celsius.timestamp.getTime() >= before);
        assertNull(celsius.type);
        // Flags 5 set bits 0 and 2, so Fahrenheit and a type byte; mantissa 3 with exponent 1
        // gives 30.
        TemperatureMeasurement typed = new TemperatureMeasurement(bytes(5, 3, 0, 0, 1, 4));
        assertEquals(TemperatureUnit.Fahrenheit, typed.unit);
        assertEquals(30f, typed.temperatureValue, 1e-6);
        assertEquals(4, (int) typed.type);
    }
}
