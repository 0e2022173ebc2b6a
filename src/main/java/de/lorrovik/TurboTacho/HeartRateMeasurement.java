/*
 * Parses a heart rate notification: a flags byte comes first, then the pulse, whose width bit 0 of
 * the flags chooses. toString prints the pulse as a plain decimal number.
 */
package de.lorrovik.TurboTacho;

import com.welie.blessed.BluetoothBytesParser;

import java.io.Serializable;
import java.util.Locale;

public class HeartRateMeasurement implements Serializable {
    public Integer pulse;
    public HeartRateMeasurement(byte[] value) {
        BluetoothBytesParser parser = new BluetoothBytesParser(value);

        // Bit 0 of the flags selects an 8 or 16 bit heart rate value
        final int flag = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);
        final int format = ((flag & 0x01) == 0) ? BluetoothBytesParser.FORMAT_UINT8 : BluetoothBytesParser.FORMAT_UINT16;
        pulse = parser.getIntValue(format);
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, "%d", pulse);
    }
}
