package de.lorrovik.TurboTacho;

import com.welie.blessed.BluetoothBytesParser;

import java.io.Serializable;
import java.util.Date;

/**
 * Parses a Health Thermometer measurement: flags, the temperature as an IEEE-11073 FLOAT, then an
 * optional time stamp and an optional temperature type. Without a time stamp the time of receipt
 * is used.
 */
public class TemperatureMeasurement implements Serializable {
    public float temperatureValue;
    public TemperatureUnit unit;
    /**
     * Null unless flag bit 2 is set.
     */
    public Integer type;
    public Date timestamp;

    public TemperatureMeasurement(byte[] value) {
        BluetoothBytesParser parser = new BluetoothBytesParser(value);

        // Bit 0 selects Fahrenheit, bit 1 a time stamp, bit 2 a type byte
        final int flags = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);
        unit = ((flags & 0x01) == 0) ? TemperatureUnit.Celsius : TemperatureUnit.Fahrenheit;
        temperatureValue = parser.getFloatValue(BluetoothBytesParser.FORMAT_FLOAT);
        // The time stamp, when present, sits between the temperature and the type byte, so it must
        // be read before the type.
        timestamp = ((flags & 0x02) == 0) ? new Date() : parser.getDateTime();
        if ((flags & 0x04) != 0) type = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);
    }
}
