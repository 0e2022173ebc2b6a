/*
 * Decodes one notification payload from the bike into a tagged result. The first byte picks a
 * group, the second byte picks an item within that group, and the remaining bytes are read as that
 * item's value. The decoding method does not return its outcome; it stores it in three public
 * fields. returnType names the quantity, returnValue holds it, and hasData flags it. Items without
 * a dedicated name become display text under the type "Default", and unrecognized items are logged
 * and stored as a hex dump. Every branch also logs through Timber.
 */
package de.lorrovik.TurboTacho;

import com.welie.blessed.BluetoothBytesParser;

import java.io.Serializable;

import timber.log.Timber;

/**
 * returnValue is declared Object, and the branches store only Integer, Double or String values in
 * it, all of which are Serializable.
 */
public class LevoMeasurement implements Serializable {
	/**
	 * Set true for named readings and for hex dumps of unknown items in groups 0 to 4, and false
	 * for other "Default" text and for unknown groups.
	 */
	public boolean hasData = false;
	/**
	 * Stays empty until a branch runs. It then holds either a quantity name such as "Speed" or
	 * "Battery_Voltage_2", or "Default" for free text, so readers should switch on it before
	 * casting returnValue.
	 */
	public String returnType = "";
	/**
	 * Holds an Integer for raw counts, a Double for scaled values, or a String for "Default" text;
	 * it stays null when no branch matched.
	 */
	public Object returnValue;

	/**
	 * Declared void, so this is an ordinary method that runs only when called on an instance, not
	 * on construction. The parser is positional: the group and item bytes are read first, and each
	 * branch then consumes exactly the fields its item carries.
	 */
	public void LevoMeasurement(byte[] value) {
		String txt = "";
		BluetoothBytesParser parser = new BluetoothBytesParser(value);

		// Byte 0 is the group and byte 1 is the item, so a payload of 01 02 followed by a 16-bit
		// 253 is group 1, item 2 (speed).
		final int type = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);
		final int item = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

		// Builds the space-separated hex dump kept in txt, which several text branches append so
		// the raw bytes show next to the decoded value; for null or empty input txt stays empty.
		if (value != null && value.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(value.length);

			for(byte byteChar : value) {
				stringBuilder.append(String.format("%02X ", byteChar));
			}
			Timber.i("Received data Hex: %s", stringBuilder.toString());
			txt += "Received data Hex: : \n" + stringBuilder.toString();
		}



		// Scratch value shared by the single-field branches; branches that declare their own
		// locals do not touch it.
		int number;

		// Group 0 describes the main battery, and group 4 repeats the same items under names
		// ending in _2.
		if (type == 0) {
			if (item == 0) {
				// The raw 16-bit value is scaled by 1.12 and truncated by the int cast, so raw 500
				// gives 560.0, stored as Integer 560; item 1 below uses the same scaling.
				int battery_Size = (int) (parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16) * 1.12);

				Timber.i("Battery Size: %d", battery_Size);
				returnType = "Battery_Size";
				returnValue = battery_Size;
				hasData = true;
			} else if (item == 1) {
				int battery_Remain = (int) (parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16) * 1.12);

				Timber.i("Battery remain: %d", battery_Remain);
				returnType = "Battery_Remain";
				returnValue = battery_Remain;
				hasData = true;
			} else if (item == 2) {
				// Health and temperature are single raw bytes passed through unscaled.
				int battery_Health = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Wert: %d", battery_Health);
				returnValue = battery_Health;
				returnType = "Battery_Health";
				hasData = true;
			} else if (item == 3) {
				int battery_Temperature = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Batterie-Temperatur: %d", battery_Temperature);
				returnValue = battery_Temperature;
				returnType = "Battery_Temperature";
				hasData = true;
			} else if (item == 4) {
				// Charge cycles are only shown as text, so hasData is false even though a number
				// was decoded.
				int ladezyklen = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16);

				Timber.i("Ladezyklen: %d", ladezyklen);
				returnValue = "Ladezyklen : " + ladezyklen + " ";
				returnType = "Default";
				hasData = false;
			} else if (item == 5) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Spannung: %d", number);
				// Voltage is offset by 20 and scaled by one fifth: raw 100 gives 20 + 20.0 = 40.0,
				// stored as a Double.
				returnValue = 20+number/5.0;
				returnType = "Battery_Voltage";
				hasData = true;
			} else if (item == 6) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Stromst\u00e4rke: %d", number);
				// Current is the raw byte divided by 5.0, so raw 12 gives 2.4.
				returnValue = number / 5.0;
				returnType = "Battery_Current";
				hasData = true;
			} else if (item == 10) {
				// getStringValue reads the payload from the parser's current offset as a string.
				String wert = parser.getStringValue();

				Timber.i("Wert: %s", wert);
				returnValue = "Wert : " + wert + " \n" + txt;
				returnType = "Default";
				hasData = false;
			} else if (item == 11) {
				int wert = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Wert: %d", wert);
				returnValue = "Wert : " + wert + " \n" + txt;
				returnType = "Default";
				hasData = false;
			} else if (item == 12) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Ladezustand: %d", number);
				// The charge state is passed on as the raw byte, unscaled.
				returnValue = number;
				returnType = "Ladezustand";
				hasData = true;
			} else if (item == 15) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16);

				Timber.i("Wert: %d", number);
				returnValue = "Wert : " + number + " \n" + txt;
				returnType = "Default";
				hasData = false;
			} else if (value != null && value.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(value.length);
				for(byte byteChar : value) {
					stringBuilder.append(String.format("%02X ", byteChar));
				}
				Timber.i("Unkown data Hex: %s", stringBuilder.toString());
				returnValue = "Unkown data Hex: : \n" + stringBuilder.toString();
				returnType = "Default";
				hasData = true;
			}
		} else if (type == 1) {
			if (item == 0) {
				// Biker Power
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16);

				// Rider power is a plain 16-bit count, stored as an Integer without scaling.
				Timber.i("Fahrer-Leistung: %d W", number);
				returnValue = number;
				returnType = "Biker_Power";
				hasData = true;
			} else if (item == 1) {
				// Cadence
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16);

				Timber.i("Cadence: %d", number);
				// Cadence arrives in tenths, so raw 853 gives 85.3.
				returnValue = number / 10.0;
				returnType = "Cadence";
				hasData = true;
			} else if (item == 2) {
				// Speed
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16);

				Timber.i("Geschwindigkeit: %d", number);
				returnType = "Speed";
				// Speed also arrives in tenths, so raw 253 gives 25.3.
				returnValue = number / 10.0;
				hasData = true;

			} else if (item == 4) {
				// Total Distance
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT32);

				Timber.i("Gesamtkilometer: %d", number);
				// Total distance is a 32-bit field divided by 1000, so raw 12345678 gives
				// 12345.678.
				returnValue = number / 1000.0;
				returnType = "Distance";
				hasData = true;
			} else if (item == 5) {
				// Assist level
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16);

				Timber.i("Unterst\u00fctzungsstufe: %d", number);
				returnValue = number;
				// The same string serves as BasicActivity's preference name and key; the value
				// stored here stays the raw Integer.
				returnType = "ASSISTLEVEL";
				hasData = true;

			} else if (item == 7) {
				// Motor temperature is text only, so hasData is false.
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Motor Temperature : %d C", number);
				returnValue = "Motor Temperature : " + number + " C";
				returnType = "Default";
				hasData = false;
			} else if (item == 8) {
				String wert = parser.getStringValue();

				Timber.i("Wert : %s", wert);
				returnValue = "Wert : " + wert + " \n" + txt;
				returnType = "Default";
				hasData = false;
			} else if (item == 12) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16);

				Timber.i("Motorleistung : %d", number);
				returnValue = "Motorleistung : " + number + " W";
				returnType = "Default";
				hasData = false;
      } else if (item == 16) {
				// Four consecutive single bytes are read in order and joined into text without
				// being combined into one number.
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);
				int number1 = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);
				int number2 = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);
				int number3 = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Wert : %d %d %d %d", number, number1, number2, number3);
				returnValue = "Spitzenleistung : " + number + " " +number1+" "+number2+" "+number3;
				returnType = "Default";
				hasData = false;
			} else if (item == 21) {
				// A single byte, shown with a percent sign.
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Shuttle : %d", number);
				returnValue = "Shuttle : " + number + " %";
				returnType = "Default";
				hasData = false;
			} else if (value != null && value.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(value.length);
				for(byte byteChar : value) {
					stringBuilder.append(String.format("%02X ", byteChar));
				}
				Timber.i("Unkown data Hex: %s", stringBuilder.toString());
				returnValue = "Unkown data Hex: : \n" + stringBuilder.toString();
				returnType = "Default";
				hasData = true;
			}
		} else if (type == 2) {
			if (item == 0) {
				// Wheel circumference is kept as the raw 16-bit Integer.
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16);

				Timber.i("Radumfang: %d", number);
				returnValue = number;
				returnType = "Radumfang";
				hasData = true;
			} else if (item == 1) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Wert: %d", number);
				returnValue = "Wert : " + number + " ";
				returnType = "Default";
				hasData = false;
			} else if (item == 3) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);
				// This item carries two bytes; the second is read after the first, and both are
				// shown.
				int wert1 = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Unterst\u00fctzungsstufe Eco: %d %d", number, wert1);
				returnValue = "Unterst\u00fctzungsstufe Eco : " + number + " " + wert1;
				returnType = "Default";
				hasData = false;
			} else if (item == 4) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Unterst\u00fctzungsstufe Trail: %d", number);
				returnValue = "Unterst\u00fctzungsstufe Trail : " + number + " ";
				returnType = "Default";
				hasData = false;
			} else if (item == 5) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Unterst\u00fctzungsstufe Turbo: %d", number);
				returnValue = "Unterst\u00fctzungsstufe Turbo : " + number + " ";
				returnType = "Default";
				hasData = false;
			} else if (item == 6) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Wert: %d", number);
				returnValue = "Wert : " + number + " ";
				returnType = "Default";
				hasData = false;
			} else if (item == 7) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16);

				Timber.i("Beschleunigungs-Sensibilit\u00e4t: %d", number);
				// Unlike most items in group 2, this text also carries the hex dump from txt.
				returnValue = "Beschleunigungs-Sensibilit\u00e4t : " + number + " \n" + txt;
				returnType = "Default";
				hasData = false;
			} else if (item == 9) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Wert: %d", number);
				returnValue = "Wert : " + number + " ";
				returnType = "Default";
				hasData = false;
			} else if (item == 11) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Wert: %d", number);
				returnValue = "Wert : " + number + " ";
				returnType = "Default";
				hasData = false;
			} else if (item == 24) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Wert: %d", number);
				returnValue = "Wert : " + number + " ";
				returnType = "Default";
				hasData = false;
			} else if (item == 39) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT32);

				Timber.i("Wert: %d", number);
				returnValue = "Wert : " + number + " ";
				returnType = "Default";
				hasData = false;
      } else if (value != null && value.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(value.length);
				for(byte byteChar : value) {
					stringBuilder.append(String.format("%02X ", byteChar));
				}
				Timber.i("Unkown data Hex: %s", stringBuilder.toString());
				returnValue = "Unkown data Hex: : \n" + stringBuilder.toString();
				returnType = "Default";
				hasData = true;
			}
		} else if (type == 3) {
			// Group 3 decodes only item 0, and only as text.
			if (item == 0) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Wert: %d", number);
				returnValue = "Wert : " + number + " ";
				returnType = "Default";
				hasData = false;
			} else if (value != null && value.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(value.length);
				for(byte byteChar : value) {
					stringBuilder.append(String.format("%02X ", byteChar));
				}
				Timber.i("Unkown data Hex: %s", stringBuilder.toString());
				returnValue = "Unkown data Hex: : \n" + stringBuilder.toString();
				returnType = "Default";
				hasData = true;
			}
		} else if (type == 4) {  // Second battery
			if (item == 0) {
				// Same decoding as group 0, with _2 suffixes so the two batteries can be told
				// apart.
				int battery_Size_2 = (int) (parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16) * 1.12);

				Timber.i("Battery Size: %d", battery_Size_2);
				returnType = "Battery_Size_2";
				returnValue = battery_Size_2;
				hasData = true;
			} else if (item == 1) {
				int battery_Remain_2 = (int) (parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16) * 1.12);

				Timber.i("Battery remain: %d", battery_Remain_2);
				returnType = "Battery_Remain_2";
				returnValue = battery_Remain_2;
				hasData = true;
			} else if (item == 2) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Wert: %d", number);
				returnValue = number;
				returnType = "Battery_Health_2";
				hasData = true;
			} else if (item == 3) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Battery-Temperature: %d", number);
				returnValue = number;
				returnType = "Battery_Temperature_2";
				hasData = true;
			} else if (item == 4) {
				int ladezyklen = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16);

				Timber.i("Ladezyklen: %d", ladezyklen);
				returnValue = "Ladezyklen : " + ladezyklen + " ";
				returnType = "Default";
				hasData = false;
			} else if (item == 5) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Spannung: %d", number);
				// Same offset and scale as the first battery, so raw 80 gives 20 + 16.0 = 36.0.
				returnValue = 20 + number / 5.0;
				returnType = "Battery_Voltage_2";
				hasData = true;
			} else if (item == 6) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Stromst\u00e4rke: %d", number);
				returnValue = number / 5.0;
				returnType = "Battery_Current_2";
				hasData = true;
			} else if (item == 10) {
				String wert = parser.getStringValue();

				Timber.i("Wert: %s", wert);
				returnValue = "Wert : " + wert + " \n" + txt;
				returnType = "Default";
				hasData = false;
			} else if (item == 11) {
				int wert = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Wert: %d", wert);
				returnValue = "Wert : " + wert + " \n" + txt;
				returnType = "Default";
				hasData = false;
			} else if (item == 12) {
				// Same charge-state byte as in group 0, tagged Ladezustand_2.
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT8);

				Timber.i("Ladezustand: %d", number);
				returnValue = number;
				returnType = "Ladezustand_2";
				hasData = true;
			} else if (item == 15) {
				number = parser.getIntValue(BluetoothBytesParser.FORMAT_UINT16);

				Timber.i("Wert: %d", number);
				returnValue = "Wert : " + number + " \n" + txt;
				returnType = "Default";
				hasData = false;
			} else if (value != null && value.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(value.length);
				for(byte byteChar : value) {
					stringBuilder.append(String.format("%02X ", byteChar));
				}
				Timber.i("Unkown data Hex: %s", stringBuilder.toString());
				returnValue = "Unkown data Hex: : \n" + stringBuilder.toString();
				returnType = "Default";
				hasData = true;
			}
		} else if (value != null && value.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(value.length);
			for(byte byteChar : value) {
				stringBuilder.append(String.format("%02X ", byteChar));
			}
			// Alongside the hex dump, it also logs the payload decoded as a string.
			Timber.i("Unkown data Hex: %s %s", stringBuilder.toString(), parser.getStringValue());
			returnValue = "Unkown data Hex: : \n" + stringBuilder.toString();
			returnType = "Default";
			hasData = false;

		}
	}
}
