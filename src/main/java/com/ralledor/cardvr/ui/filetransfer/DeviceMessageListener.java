/*
 * A listener whose one method takes a device message as text and does nothing with it.
 */
package com.ralledor.cardvr.ui.filetransfer;

public class DeviceMessageListener {
    /**
     * Accepts a message and ignores it, since the body is empty.
     */
    public void onMessage(String message) {
    }
}
