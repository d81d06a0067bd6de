/*
 * Parcelable holder for one device's user id, SSID, MAC, device name, alias, model, version and
 * two drawable resource ids, so a device can travel in an Intent or Bundle. writeToParcel writes
 * the nine fields in a fixed order, and the Parcel constructor reads them back in that same order.
 * CREATOR is how the platform reaches that constructor.
 */
package com.mibetro.midrive.base.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;

/**
 * wrapper class of device
 */
public class PlatformDevice implements Parcelable {

    /**
     * Required by the Parcelable contract: the platform looks up this static field to rebuild
     * single instances and typed arrays; newArray returns an array of nulls.
     */
    public static final Creator<PlatformDevice> CREATOR = new Creator<PlatformDevice>() {
        @Override
        public PlatformDevice createFromParcel(Parcel source) {
            return new PlatformDevice(source);
        }

        @Override
        public PlatformDevice[] newArray(int size) {
            return new PlatformDevice[size];
        }
    };

    private String userId;
    private String ssid;
    private String mac;
    private String deviceName;
    private String alias;
    private String model;
    private String version;

    /**
     * Plain int resource ids, left at 0 until set.
     */
    @DrawableRes
    private int iconResId;
    @DrawableRes
    private int backgroundResId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(@DrawableRes int iconResId) {
        this.iconResId = iconResId;
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }

    public void setBackgroundResId(@DrawableRes int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }

    /**
     * Empty instance to be filled through setters; every field starts as null or 0.
     */
    public PlatformDevice() {
    }

    /**
     * Read order must match writeToParcel exactly, because Parcel values carry no names; swapping
     * two reads, such as mac and deviceName, silently puts each value into the other field.
     */
    public PlatformDevice(Parcel source) {
        userId = source.readString();
        ssid = source.readString();
        mac = source.readString();
        deviceName = source.readString();
        alias = source.readString();
        model = source.readString();
        version = source.readString();
        iconResId = source.readInt();
        backgroundResId = source.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(ssid);
        dest.writeString(mac);
        dest.writeString(deviceName);
        dest.writeString(alias);
        dest.writeString(model);
        dest.writeString(version);
        dest.writeInt(iconResId);
        dest.writeInt(backgroundResId);
    }

    @Override
    public String toString() {
        // Leaves out the two resource ids.
        return "PlatformDevice::{"
                + "userId=" + userId + ","
                + "ssid=" + ssid + ","
                + "mac=" + mac + ","
                + "name=" + deviceName + ","
                + "model=" + model + ","
                + "version=" + version + ","
                + "alias=" + alias + ","
                + "}";
    }
}
