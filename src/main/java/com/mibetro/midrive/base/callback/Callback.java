/*
 * Single-value callback, used for example by WifiStateChecker to report a Boolean.
 */
package com.mibetro.midrive.base.callback;

/**
 * Receives one result.
 */
public interface Callback<T> {

    void accept(T t);
}
