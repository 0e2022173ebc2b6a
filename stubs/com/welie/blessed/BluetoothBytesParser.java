// Stand-in for com.welie.blessed.BluetoothBytesParser (the BLESSED library is served by no registry
// here): reads little-endian values from a packet, each read advancing the offset.
package com.welie.blessed;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

public class BluetoothBytesParser {
    // The low nibble of a format is its size in bytes.
    public static final int FORMAT_UINT8 = 0x11;
    public static final int FORMAT_UINT16 = 0x12;
    public static final int FORMAT_UINT32 = 0x14;
    public static final int FORMAT_FLOAT = 0x34;

    private final byte[] value;
    private int offset = 0;

    public BluetoothBytesParser(byte[] value) {
        this.value = value;
    }

    public Integer getIntValue(int formatType) {
        int size = formatType & 0xF;
        int result = 0;
        for (int i = size - 1; i >= 0; i--) {
            result = (result << 8) | (value[offset + i] & 0xFF);
        }
        offset += size;
        return result;
    }

    /** IEEE-11073 32-bit FLOAT: a signed 24-bit mantissa times ten to a signed 8-bit exponent. */
    public Float getFloatValue(int formatType) {
        int raw = getIntValue(formatType);
        int mantissa = (raw << 8) >> 8;
        int exponent = raw >> 24;
        return (float) (mantissa * Math.pow(10, exponent));
    }

    /** The Bluetooth date-time: year (two bytes), month, day, hours, minutes, seconds. */
    public Date getDateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        int year = getIntValue(FORMAT_UINT16);
        int month = getIntValue(FORMAT_UINT8);
        int day = getIntValue(FORMAT_UINT8);
        int hours = getIntValue(FORMAT_UINT8);
        int minutes = getIntValue(FORMAT_UINT8);
        int seconds = getIntValue(FORMAT_UINT8);
        calendar.set(year, month - 1, day, hours, minutes, seconds);
        return calendar.getTime();
    }

    /** The rest of the packet as UTF-8 text, without trailing zero bytes. */
    public String getStringValue() {
        int end = value.length;
        while (end > offset && value[end - 1] == 0) end--;
        String text = new String(value, offset, end - offset, StandardCharsets.UTF_8);
        offset = value.length;
        return text;
    }
}
