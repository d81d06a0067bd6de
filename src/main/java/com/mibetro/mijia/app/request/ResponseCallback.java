/*
 * Receives a request's parsed result, or its error code and message.
 */
package com.mibetro.mijia.app.request;

public interface ResponseCallback<T> {

    void onSuccess(T result);

    void onError(int errorCode, String errorMessage);
}
