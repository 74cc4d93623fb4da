/*
 * Holds a request body with ten string fields that Gson writes under snake_case keys such as
 * device_id, device_type and firmware_updated_date. Callers set each field before sending; all are
 * strings, so values such as dates or status are formatted by the caller. Most fields have both a
 * getter and a setter, but status and token have only setters.
 */
package com.pelvevan.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceUpdateRequest {
    @SerializedName("action")
    @Expose
    private String action;

    @SerializedName("nonce")
    @Expose
    private String nonce;

    @SerializedName("timestamp")
    @Expose
    private String timestamp;

    /**
     * The device id and the identity below are two separate fields sent under different keys,
     * device_id and pelvevan_device_identity.
     */
    @SerializedName("device_id")
    @Expose
    private String deviceId;

    @SerializedName("pelvevan_device_identity")
    @Expose
    private String deviceIdentity;

    @SerializedName("device_type")
    @Expose
    private String deviceType;

    /**
     * Sent as whatever text the caller passes; this class applies no date format.
     */
    @SerializedName("firmware_updated_date")
    @Expose
    private String firmwareUpdatedDate;

    /**
     * Has only a setter, so its value is read back only through serialization.
     */
    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("token")
    @Expose
    private String token;

    @SerializedName("phone_type")
    @Expose
    private String phoneType;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getFirmwareUpdatedDate() {
        return firmwareUpdatedDate;
    }

    public void setFirmwareUpdatedDate(String firmwareUpdatedDate) {
        this.firmwareUpdatedDate = firmwareUpdatedDate;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDeviceIdentity() {
        return deviceIdentity;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceIdentity(String deviceIdentity) {
        this.deviceIdentity = deviceIdentity;
    }
}
