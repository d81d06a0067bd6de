package com.mibetro.midrive.base.service;

import android.support.v4.app.Fragment;

import java.util.List;

/**
 * abstract service of platforms
 */
public abstract interface IPlatformDeviceManager {

    /**
     * get name of platform
     *
     * @return name of platform
     */
    String getPlatform();

    /**
     * Passes all OTA settings in one call. beginTime and endTime are boxed Long, so null can be
     * passed for either.
     */
    void setOtaInfo(final String pid, final String region, final Long beginTime,
                    final Long endTime, List<String> developerIds, final String developerToken);

    /**
     * get device list
     */
    List<PlatformDevice> getDevices(String ssid);

    /**
     * add device by key
     */
    void addDevice(final String key);

    /**
     * whether is connected to device
     *
     * @return true if connected, false otherwise
     */
    boolean isDeviceConnected();

    /**
     * enter device
     */
    boolean enterDevice(PlatformDevice platformDevice);

    /**
     * delete device
     */
    void deleteDevice(PlatformDevice platformDevice);

    /**
     * disconnect device
     */
    void disconnectDevice();

    /**
     * whether is internet accessible
     *
     * @return true if connected, false otherwise
     */
    boolean hasInternet();

    /**
     * get device information
     */
    List<String> getDeviceInfos(String ssid);

    /**
     * get device detail fragment
     */
    Fragment getDeviceDetailFragment(PlatformDevice platformDevice);

    /**
     * set address of wifi help page
     */
    void setWifiHelpAddress(final String wifiHelpAddress);
}
