/*
 * Unit of a thermometer reading: flag bit 0 clear gives Celsius, set Fahrenheit.
 */
package de.lorrovik.TurboTacho;

public enum TemperatureUnit {
    Celsius,
    Fahrenheit
}
