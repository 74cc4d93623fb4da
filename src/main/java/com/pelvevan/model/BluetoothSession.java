package com.pelvevan.model;

import android.bluetooth.BluetoothDevice;

import com.pelvevan.common.DeviceType;

import java.util.ArrayList;

/**
 * Mutable holder for one Bluetooth device's state. Fields start as null, 0 or false, except label,
 * which starts empty. Many fields have only a setter.
 */
public class BluetoothSession {
    private BluetoothDevice device;
    private int state;
    private int index;
    private int mode;
    private int attempts;
    private String name;
    private boolean enabled;
    private boolean connected;
    private boolean paired;
    private ArrayList<Integer> values;
    private int limit;
    private float gain;
    private String label = "";
    private String address;
    /**
     * Has the type DeviceType despite the name callback.
     */
    private DeviceType callback;
    private String pairingCode;

    public BluetoothSession()
    {
    }
    public DeviceType getCallback() {
        return callback;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setCallback(DeviceType callback) {
        this.callback = callback;
    }

    public void setPairingCode(String pairingCode) {
        this.pairingCode = pairingCode;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show up through
     * getValues.
     */
    public void setValues(ArrayList<Integer> values) {
        this.values = values;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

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

    public void setIndex(int index) {
        this.index = index;
    }

    public ArrayList<Integer> getValues() {
        return values;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getAddress() {
        return address;
    }
}
