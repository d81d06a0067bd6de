/*
 * Describes one firmware package handed over by the host app: its version, publication time, size,
 * release notes and where the downloaded file sits on the phone. It has only getters and setters,
 * so nothing here checks that the file exists or that its size matches.
 */
package com.ralledor.cardvr.model;

import java.util.List;

/**
 * A firmware package for one device model, as the host app hands it over.
 */
public class OtaInfo {
    private String version;
    /**
     * Publication time in milliseconds; may be null.
     */
    private Long uploadTime;
    /**
     * Package size in bytes; may be null.
     */
    private Long size;
    /**
     * Release notes, one line per entry.
     */
    private List<String> remarks;
    /**
     * Path of the downloaded package on the phone.
     */
    private String file;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(Long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    /**
     * Returns the stored list itself, so edits by the caller change this object.
     */
    public List<String> getRemarks() {
        return remarks;
    }

    public void setRemarks(List<String> remarks) {
        this.remarks = remarks;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
