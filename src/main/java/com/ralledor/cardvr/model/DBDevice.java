/*
 * greenDAO entity stored by DBDeviceDao, one row per device in DBDEVICE, with the MAC as primary
 * key and every other value nullable. DBDeviceDao uses the full constructor to build a loaded row,
 * so its argument order follows the column ordinals. The DAO's in-place refresh uses the setters
 * instead. Settings read from the device are kept as the text it sent.
 */
package com.ralledor.cardvr.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A bound dashcam, keyed by its Wi-Fi BSSID (mac), with the settings last read from it.
 */
@Entity
public class DBDevice {
    /**
     * Primary key; it must be set before insert because the table rejects a null MAC. Changing it
     * on a stored device makes the object address a different row.
     */
    @Id
    private String mac;
    private String ssid;
    private String name;
    /**
     * Name given by the user; empty when the default name is shown.
     */
    private String alias;
    private String model;
    private String FWversion;
    /**
     * Firmware build date in milliseconds.
     */
    private Long FWversionDate;
    /**
     * LCDPower and the fields that follow hold device settings as plain text; no parsing or range
     * check happens in this class.
     */
    private String LCDPower;
    private String GSensor;
    private String ApkPwrOnWifi;
    private String ApkLanguage;
    private String ApkTFStatus;
    private String ApkEventStorageAvailable;
    private String ApkNormalStorageAvailable;
    /**
     * Device clock in milliseconds, as last read.
     */
    private Long timestamp;

    /**
     * Argument order matches columns 0 to 14; DBDeviceDao.readEntity passes them by position, so
     * reordering these parameters would silently swap fields.
     */
    public DBDevice(String mac, String ssid, String name, String alias, String model, String FWversion,
                    Long FWversionDate, String LCDPower, String GSensor, String ApkPwrOnWifi, String ApkLanguage,
                    String ApkTFStatus, String ApkEventStorageAvailable, String ApkNormalStorageAvailable,
                    Long timestamp) {
        this.mac = mac;
        this.ssid = ssid;
        this.name = name;
        this.alias = alias;
        this.model = model;
        this.FWversion = FWversion;
        this.FWversionDate = FWversionDate;
        this.LCDPower = LCDPower;
        this.GSensor = GSensor;
        this.ApkPwrOnWifi = ApkPwrOnWifi;
        this.ApkLanguage = ApkLanguage;
        this.ApkTFStatus = ApkTFStatus;
        this.ApkEventStorageAvailable = ApkEventStorageAvailable;
        this.ApkNormalStorageAvailable = ApkNormalStorageAvailable;
        this.timestamp = timestamp;
    }

    /**
     * All fields start null, including mac, so the object cannot be inserted until setMac is
     * called.
     */
    public DBDevice() {
    }

    public String getMac() {
        return this.mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSsid() {
        return this.ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getModel() {
        return this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getFWversion() {
        return this.FWversion;
    }

    public void setFWversion(String FWversion) {
        this.FWversion = FWversion;
    }

    public Long getFWversionDate() {
        return this.FWversionDate;
    }

    public void setFWversionDate(Long FWversionDate) {
        this.FWversionDate = FWversionDate;
    }

    public String getLCDPower() {
        return this.LCDPower;
    }

    public void setLCDPower(String LCDPower) {
        this.LCDPower = LCDPower;
    }

    public String getGSensor() {
        return this.GSensor;
    }

    public void setGSensor(String GSensor) {
        this.GSensor = GSensor;
    }

    public String getApkPwrOnWifi() {
        return this.ApkPwrOnWifi;
    }

    public void setApkPwrOnWifi(String ApkPwrOnWifi) {
        this.ApkPwrOnWifi = ApkPwrOnWifi;
    }

    public String getApkLanguage() {
        return this.ApkLanguage;
    }

    public void setApkLanguage(String ApkLanguage) {
        this.ApkLanguage = ApkLanguage;
    }

    public String getApkTFStatus() {
        return this.ApkTFStatus;
    }

    public void setApkTFStatus(String ApkTFStatus) {
        this.ApkTFStatus = ApkTFStatus;
    }

    public String getApkEventStorageAvailable() {
        return this.ApkEventStorageAvailable;
    }

    public void setApkEventStorageAvailable(String ApkEventStorageAvailable) {
        this.ApkEventStorageAvailable = ApkEventStorageAvailable;
    }

    public String getApkNormalStorageAvailable() {
        return this.ApkNormalStorageAvailable;
    }

    public void setApkNormalStorageAvailable(String ApkNormalStorageAvailable) {
        this.ApkNormalStorageAvailable = ApkNormalStorageAvailable;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
