/*
 * Two-way result callback: a typed value on success, or an error code and message.
 */
package com.ralledor.cardvr.net;

public interface Callback<T> {
    void onSuccess(T data);
    void onError(int errorCode, String errorMsg);
}
