/*
 * Describes one firmware entry read by Gson from a response, with name, file name, version, type,
 * upload date, description, id and a default flag. The selected flag is not part of the response
 * data; it is set by the list adapter to track which entry is marked.
 */
package com.pelvevan.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FirmwareItem implements Serializable {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("filename")
    @Expose
    private String filename;

    /**
     * Carries no serialization annotations and is not transient, so Java serialization of this
     * Serializable object keeps the flag.
     */
    boolean selected;

    /**
     * A string, not a boolean; the adapter treats the text "1", ignoring case, as the default
     * entry.
     */
    @SerializedName("default_fw")
    @Expose
    private String defaultFirmware;
    @SerializedName("version")
    @Expose
    private String version;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("uploaded_date")
    @Expose
    private String uploadedDate;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * Compared, ignoring case, against the firmware id stored in preferences to find the entry to
     * mark.
     */
    @SerializedName("id")
    @Expose
    private String id;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getFilename() {
        return filename;
    }

    public String getName() {
        return name;
    }

    public String getDefaultFirmware() {
        return defaultFirmware;
    }

    public String getVersion() {
        return version;
    }

    public String getUploadedDate() {
        return uploadedDate;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
