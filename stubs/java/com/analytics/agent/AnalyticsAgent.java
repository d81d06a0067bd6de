// Stand-in for the analytics SDK's agent, which no package registry serves. It only keeps the
// enabled flag and logs session changes while enabled.
package com.analytics.agent;

import android.content.Context;
import android.util.Log;

public class AnalyticsAgent {
    private static final String TAG = "AnalyticsAgent";

    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        AnalyticsAgent.enabled = enabled;
    }

    public static void onResume(Context context) {
        if (enabled) {
            Log.v(TAG, "resume " + context.getClass().getSimpleName());
        }
    }

    public static void onPause(Context context) {
        if (enabled) {
            Log.v(TAG, "pause " + context.getClass().getSimpleName());
        }
    }
}
