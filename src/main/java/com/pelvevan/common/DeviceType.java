/*
 * Two device kinds. BleScanner picks Pelvevan_Remote on an exact name match with the remote string
 * resource, and Pelvevan_Lite otherwise.
 */
package com.pelvevan.common;

public enum DeviceType {
    Pelvevan_Remote,
    Pelvevan_Lite;
}
