/*
 * Null checks that return their argument unchanged, so a check can wrap an assignment; a null
 * throws NullPointerException, with or without a message.
 */
package com.mibetro.midrive.download;

/**
 * 参数校验
 */
public class ConfigValidator {

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }
}
