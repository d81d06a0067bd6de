/*
 * Lifecycle steps that CustomActivity reports to ActivityTracker.
 */
package com.mibetro.midrive.base.ui;

public enum ActivityState {
    OnCreate,
    OnStart,
    OnReume,
    OnPause,
    OnStop,
    OnDestroy
}
