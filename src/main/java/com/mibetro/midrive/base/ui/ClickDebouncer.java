/*
 * Rejects clicks that come within 500 ms of the last accepted click, with one time window shared
 * across the whole process.
 */
package com.mibetro.midrive.base.ui;

/**
 * 快速点击拦截
 */

public class ClickDebouncer {
    private static long lastClickTime = 0;

    public static boolean isFastClick() {
        boolean flag = false;
        long curClickTime = System.currentTimeMillis();
        // Rejected clicks leave lastClickTime unchanged. Example: clicks at 1000, 1300 and 1600 ms
        // give accepted, rejected (300 ≤ 500), accepted (600 > 500).
        if ((curClickTime - lastClickTime) > 500) {
            lastClickTime = curClickTime;
        } else {
            flag = true;
        }
        return flag;
    }
}
