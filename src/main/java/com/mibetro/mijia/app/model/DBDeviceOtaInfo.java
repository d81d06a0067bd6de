/*
 * Holds one firmware offer per device channel in its own greenDAO table. The channel id is the
 * primary key, so a second offer for the same channel can only replace the earlier row, not sit
 * beside it. The local path in downloadedFile therefore belongs to that single row. Every column
 * is a boxed number or a string, so any of them may be null. The no-argument constructor leaves
 * all of them null for the setters to fill.
 */
package com.mibetro.mijia.app.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A firmware package offered by the server, keyed by its channel id (6001 * 1000 + n), with the
 * path of the local copy once it is downloaded. The server sends it as the "newVersion" of an OTA
 * check, with these property names as keys.
 */
@Entity
public class DBDeviceOtaInfo {
    /**
     * Primary key, so a lookup by channel goes straight to the one stored offer; as a Long key it
     * also serves as the table's row id.
     */
    @Id
    private Long channel;
    private String version;
    private String downloadUrl;
    /**
     * Hex md5 of the package at downloadUrl.
     */
    private String md5;
    /**
     * Release notes, one entry per line.
     */
    private String description;
    /**
     * Release time in milliseconds.
     */
    private Long uploadTimestamp;
    /**
     * Package size in bytes.
     */
    private Long fileSize;
    /**
     * Local path of the downloaded firmware; set on the phone only, never by the server.
     */
    private String downloadedFile;

    public DBDeviceOtaInfo(Long channel, String version, String downloadUrl, String md5, String description,
                           Long uploadTimestamp, Long fileSize, String downloadedFile) {
        this.channel = channel;
        this.version = version;
        this.downloadUrl = downloadUrl;
        this.md5 = md5;
        this.description = description;
        this.uploadTimestamp = uploadTimestamp;
        this.fileSize = fileSize;
        this.downloadedFile = downloadedFile;
    }

    public DBDeviceOtaInfo() {
    }

    public Long getChannel() {
        return this.channel;
    }

    public void setChannel(Long channel) {
        this.channel = channel;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getMd5() {
        return this.md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getUploadTimestamp() {
        return this.uploadTimestamp;
    }

    public void setUploadTimestamp(Long uploadTimestamp) {
        this.uploadTimestamp = uploadTimestamp;
    }

    public Long getFileSize() {
        return this.fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDownloadedFile() {
        return this.downloadedFile;
    }

    public void setDownloadedFile(String downloadedFile) {
        this.downloadedFile = downloadedFile;
    }
}
