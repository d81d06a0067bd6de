/*
 * Thin static wrappers over AnalyticsAgent: one turns collection on, the other two pass a context
 * to resume or pause a session.
 */
package com.mibetro.midrive.base.util;

import android.content.Context;

import com.analytics.agent.AnalyticsAgent;

public class AnalyticsUtil {

    public static void enableAnalytics() {
        AnalyticsAgent.setEnabled(true);
    }

    public static void resumeSession(Context context) {
        AnalyticsAgent.onResume(context);
    }

    public static void pauseSession(Context context) {
        AnalyticsAgent.onPause(context);
    }
}
