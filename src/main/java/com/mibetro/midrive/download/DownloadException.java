/*
 * Checked exception for download failures, carrying a message and, in the second form, the cause
 * that triggered it.
 */
package com.mibetro.midrive.download;

public class DownloadException extends Exception {
    public DownloadException(String detailMessage) {
        super(detailMessage);
    }

    public DownloadException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
