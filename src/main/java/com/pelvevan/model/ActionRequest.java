/*
 * Holds a request body whose five string fields Gson writes under the keys action, nonce, id,
 * timestamp and token. The caller fills it through the setters before sending.
 */
package com.pelvevan.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ActionRequest {
    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("nonce")
    @Expose
    private String nonce;
    /**
     * Sent under the key "id" although the field is named firmwareId; it has a setter but no
     * getter.
     */
    @SerializedName("id")
    @Expose
    private String firmwareId;
    @SerializedName("timestamp")
    @Expose
    private String timestamp;
    @SerializedName("token")
    @Expose
    private String token;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setFirmwareId(String firmwareId) {
        this.firmwareId = firmwareId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
