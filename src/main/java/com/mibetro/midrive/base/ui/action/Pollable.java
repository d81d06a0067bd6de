/*
 * Declares a two-method start and stop contract with no arguments or results.
 */
package com.mibetro.midrive.base.ui.action;

public interface Pollable {
    void start();

    void stop();
}
