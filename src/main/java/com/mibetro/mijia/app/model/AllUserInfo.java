/*
 * Holds one account's combined record so it can be passed around as a unit: the stored account
 * user, that user's stored profile details, and counts of the account's cars and devices. Every
 * accessor stores or returns its value without checks.
 */
package com.mibetro.mijia.app.model;

public class AllUserInfo {

    private DBAccountUser accountUser;
    private DBAccountUserInfo accountUserInfo;
    /**
     * This count is a boxed Integer, so it stays null until set, and callers that unbox it must
     * handle that case.
     */
    private Integer carCount;
    private Integer deviceCount;

    public DBAccountUser getAccountUser() {
        return accountUser;
    }

    public void setAccountUser(DBAccountUser accountUser) {
        this.accountUser = accountUser;
    }

    public DBAccountUserInfo getAccountUserInfo() {
        return accountUserInfo;
    }

    public void setAccountUserInfo(DBAccountUserInfo accountUserInfo) {
        this.accountUserInfo = accountUserInfo;
    }

    public Integer getCarCount() {
        return carCount;
    }

    public void setCarCount(Integer carCount) {
        this.carCount = carCount;
    }

    public Integer getDeviceCount() {
        return deviceCount;
    }

    public void setDeviceCount(Integer deviceCount) {
        this.deviceCount = deviceCount;
    }
}
