/*
 * Holds the device's menu values, one getter and setter each, with no checking or conversion.
 * Every value except FWversionDate stays the device's text, so callers compare against the
 * device's own strings rather than parsed numbers or booleans. A field left unset reads as null.
 */
package com.ralledor.cardvr.model;

/**
 * The device's menu settings. Each value is the device's own text, null when its reply lacks the
 * key.
 */
public class MenuSettings {
    private String LCDPower;
    private String GSensor;
    private String FWversion;
    /**
     * Firmware build date in milliseconds.
     */
    private Long FWversionDate;
    private String ApkPwrOnWifi;
    private String ApkLanguage;
    private String ApkTFStatus;
    /**
     * Kept as the device's text; no unit or number is parsed from it here.
     */
    private String ApkEventStorageAvailable;
    private String ApkNormalStorageAvailable;

    public String getLCDPower() {
        return LCDPower;
    }

    public void setLCDPower(String LCDPower) {
        this.LCDPower = LCDPower;
    }

    public String getGSensor() {
        return GSensor;
    }

    public void setGSensor(String GSensor) {
        this.GSensor = GSensor;
    }

    public String getFWversion() {
        return FWversion;
    }

    public void setFWversion(String FWversion) {
        this.FWversion = FWversion;
    }

    /**
     * May return null; unboxing the result into a long without a check throws
     * NullPointerException.
     */
    public Long getFWversionDate() {
        return FWversionDate;
    }

    public void setFWversionDate(Long FWversionDate) {
        this.FWversionDate = FWversionDate;
    }

    public String getApkPwrOnWifi() {
        return ApkPwrOnWifi;
    }

    /**
     * From here on the setters assign the capitalised field directly, which works because each
     * parameter name differs from its field.
     */
    public void setApkPwrOnWifi(String apkPwrOnWifi) {
        ApkPwrOnWifi = apkPwrOnWifi;
    }

    public String getApkLanguage() {
        return ApkLanguage;
    }

    public void setApkLanguage(String apkLanguage) {
        ApkLanguage = apkLanguage;
    }

    public String getApkTFStatus() {
        return ApkTFStatus;
    }

    public void setApkTFStatus(String apkTFStatus) {
        ApkTFStatus = apkTFStatus;
    }

    public String getApkEventStorageAvailable() {
        return ApkEventStorageAvailable;
    }

    public void setApkEventStorageAvailable(String apkEventStorageAvailable) {
        ApkEventStorageAvailable = apkEventStorageAvailable;
    }

    public String getApkNormalStorageAvailable() {
        return ApkNormalStorageAvailable;
    }

    public void setApkNormalStorageAvailable(String apkNormalStorageAvailable) {
        ApkNormalStorageAvailable = apkNormalStorageAvailable;
    }
}
