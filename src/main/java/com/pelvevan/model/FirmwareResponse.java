/*
 * Holds a firmware list response: a status string, a message and the list of firmware entries
 * under the key data.
 */
package com.pelvevan.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FirmwareResponse implements Serializable {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("msg")
    @Expose
    private String message;

    /**
     * Stays null when the response has no data key and setFirmwares is never called, so callers
     * must handle a null list.
     */
    @SerializedName("data")
    @Expose
    private List<FirmwareItem> firmwares = null;

    public List<FirmwareItem> getFirmwares() {
        return firmwares;
    }

    public void setFirmwares(List<FirmwareItem> firmwares) {
        this.firmwares = firmwares;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
