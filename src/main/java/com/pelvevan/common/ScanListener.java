/*
 * Callbacks BleScanner makes to its host context: on first sighting, on every two-second update,
 * and when a device goes out of range.
 */
package com.pelvevan.common;

import com.pelvevan.model.BluetoothSession;

public interface ScanListener {

    void onDeviceDiscovered(BluetoothSession item);

    void onDeviceUpdated(BluetoothSession item);

    void onDeviceOutOfRange(BluetoothSession item);
}
