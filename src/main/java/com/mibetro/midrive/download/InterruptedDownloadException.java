/*
 * A DownloadException subtype that SourceStream throws instead of the plain one when the current
 * thread's interrupt flag is set.
 */
package com.mibetro.midrive.download;

/**
 * Thrown when the download thread is interrupted while reading; it is logged as an interrupt,
 * not as an error.
 */
public class InterruptedDownloadException extends DownloadException {
    public InterruptedDownloadException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
