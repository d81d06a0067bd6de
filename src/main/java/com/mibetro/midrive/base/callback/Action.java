/*
 * Work handed over to run later, which may throw any exception.
 */
package com.mibetro.midrive.base.callback;

/**
 * A deferred piece of work with no argument and no result.
 */
public interface Action {

    void execute() throws Exception;
}
