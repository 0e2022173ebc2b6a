// Stand-in for com.welie.blessed.GattStatus (the BLESSED library is served by no registry here).
package com.welie.blessed;

/**
 * Only SUCCESS exists here; BLESSED's GattStatus also names the GATT error codes.
 */
public enum GattStatus {
    SUCCESS
}
