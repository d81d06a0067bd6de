/*
 * Callback shape for a result delivered as two values at once.
 */
package com.mibetro.midrive.base.callback;

/**
 * Receives a result made of two values.
 */
public interface BiCallback<A, B> {

    void accept(A a, B b);
}
