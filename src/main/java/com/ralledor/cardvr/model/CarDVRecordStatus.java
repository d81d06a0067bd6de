/*
 * Plain holder for two text values as the device sends them; nothing here checks or converts them.
 */
package com.ralledor.cardvr.model;

/**
 * Record state and camera mode as the device reports them, e.g. mode "Videomode" or "VIDEO".
 */
public class CarDVRecordStatus {
    private String status;
    private String mode;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
