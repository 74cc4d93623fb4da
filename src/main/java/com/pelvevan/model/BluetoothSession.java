/*
 * Holds the mutable state of one Bluetooth device found during a scan: the device handle, name,
 * address and type, signal-strength readings and status flags. Callers fill it through setters
 * field by field. Many fields, such as rssi, rssiSum, averageRssi, distance, preciseDistance,
 * name, connected and scanRecord, have setters but no getters here, so their values cannot be read
 * back through this class.
 */
package com.pelvevan.model;

import android.bluetooth.BluetoothDevice;

import com.pelvevan.common.DeviceType;

import java.util.ArrayList;

public class BluetoothSession {
    private BluetoothDevice device;
    private int rssi;
    private int rssiSum;
    private int averageRssi;
    private int attempts;
    private String name;
    private boolean seen;
    private boolean connected;
    private boolean paired;
    /**
     * Stays null until setRssiValues is called, so getRssiValues can return null.
     */
    private ArrayList<Integer> rssiValues;
    private int distance;
    private float preciseDistance;
    private String label = "";
    private String address;
    private DeviceType deviceType;
    private String scanRecord;

    /**
     * Leaves every field at its default: null objects, zero numbers and false flags, except label,
     * which starts as an empty string.
     */
    public BluetoothSession()
    {
    }
    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setPreciseDistance(float preciseDistance) {
        this.preciseDistance = preciseDistance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setScanRecord(String scanRecord) {
        this.scanRecord = scanRecord;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show up through
     * getRssiValues.
     */
    public void setRssiValues(ArrayList<Integer> rssiValues) {
        this.rssiValues = rssiValues;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setAverageRssi(int averageRssi) {
        this.averageRssi = averageRssi;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Starts at zero; setAttempts overwrites it, and nothing here increments it.
     */
    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setRssiSum(int rssiSum) {
        this.rssiSum = rssiSum;
    }

    public ArrayList<Integer> getRssiValues() {
        return rssiValues;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getAddress() {
        return address;
    }
}
