/*
 * Holds a request body with four string fields that Gson writes under the keys action, nonce,
 * token and timestamp.
 */
package com.pelvevan.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Has setters only, so its values are read back only through serialization.
 */
public class SessionRequest {

    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("nonce")
    @Expose
    private String nonce;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("timestamp")
    @Expose
    private String timestamp;

    public void setAction(String action) {
        this.action = action;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
