/*
 * greenDAO entity stored by DBUserDeviceDao that links a user to a device row. The caller builds
 * the key and passes it in; nothing here derives it from userId and device or checks that they
 * agree.
 */
package com.ralledor.cardvr.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * Binds a device to a user. The key is userId + "+" + device MAC, so one user binds a device
 * once.
 */
@Entity
public class DBUserDevice {
    /**
     * Primary key; it must be non-null before insert, and saving a second binding with the same
     * key replaces or clashes with the first instead of adding a row.
     */
    @Id
    private String userDeviceKey;
    private String userId;
    /**
     * MAC of the bound device, the key of DBDevice.
     */
    private String device;
    /**
     * Binding time in milliseconds; lists are ordered by it.
     */
    private long createTimeStamp;

    /**
     * Argument order follows columns 0 to 3, the order in which DBUserDeviceDao reads them.
     */
    public DBUserDevice(String userDeviceKey, String userId, String device, long createTimeStamp) {
        this.userDeviceKey = userDeviceKey;
        this.userId = userId;
        this.device = device;
        this.createTimeStamp = createTimeStamp;
    }

    /**
     * createTimeStamp starts at 0 here and is stored as 0 unless it is set.
     */
    public DBUserDevice() {
    }

    public String getUserDeviceKey() {
        return this.userDeviceKey;
    }

    public void setUserDeviceKey(String userDeviceKey) {
        this.userDeviceKey = userDeviceKey;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDevice() {
        return this.device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public long getCreateTimeStamp() {
        return this.createTimeStamp;
    }

    public void setCreateTimeStamp(long createTimeStamp) {
        this.createTimeStamp = createTimeStamp;
    }
}
