/*
 * Pairs the newest firmware record with a flag saying whether that firmware can be installed.
 */
package com.mibetro.mijia.app.model;

public class CheckNewVersion {
    /**
     * 最新的固件版本
     */
    DBDeviceOtaInfo newVersion;
    /**
     * 最新固件版本是否可升级
     */
    Boolean newVersionExist;

    public DBDeviceOtaInfo getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(DBDeviceOtaInfo newVersion) {
        this.newVersion = newVersion;
    }

    /**
     * Returns the boxed flag as stored, so the result is null if it was never set.
     */
    public Boolean isNewVersionExist() {
        return newVersionExist;
    }

    public void setNewVersionExist(Boolean newVersionExist) {
        this.newVersionExist = newVersionExist;
    }


}
