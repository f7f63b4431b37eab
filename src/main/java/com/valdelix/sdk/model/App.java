/*
 * Holds an app's identity and server-side settings as a Gson-mapped record, where each field's
 * JSON key comes from its @SerializedName. Both constructors stamp created and updated with the
 * same Date instance at construction time, and only the second also sets uid.
 */
package com.valdelix.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class App extends ServerObject {

    public App(String key) {
        this.key = key;
        this.created = new Date(System.currentTimeMillis());
        this.updated = this.created;
    }

    public App(String key, String uid) {
        this.uid = uid;
        this.key = key;
        this.created = new Date(System.currentTimeMillis());
        this.updated = this.created;
    }

    public String getUid() {
        return uid;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getCompany() {
        return company;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns the stored int flag rather than a boolean; it stays 0 unless a deserialized response
     * sets it.
     */
    public int isPassiveAuthentication() {
        return passiveAuthentication;
    }

    public int isTrackUnattendedDevice() {
        return trackUnattendedDevice;
    }

    @SerializedName("uid")
    private String uid;

    @SerializedName("created")
    private Date created;

    @SerializedName("updated")
    private Date updated;

    @SerializedName("key")
    private String key;

    @SerializedName("name")
    private String name;

    @SerializedName("company")
    private String company;

    /**
     * Mapped to the JSON key package because package is a Java keyword and cannot name the field.
     */
    @SerializedName("package")
    private String packageName;

    @SerializedName("passive_authentication")
    private int passiveAuthentication = 0;

    @SerializedName("track_unattended_device")
    private int trackUnattendedDevice = 0;
}
