/*
 * Changes the status bar's color and icon shade on a Window. The gray and transparent helpers use
 * public APIs behind SDK checks. The two vendor helpers reach hidden fields and methods by
 * reflection and report in their boolean result whether the change was applied.
 */
package com.mibetro.midrive.base.util;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtil {

    /**
     * Set after the first reflective failure so later calls return false at once instead of
     * retrying the lookups.
     */
    private static boolean meizuUnsupported;
    private static boolean miuiUnsupported;

    @TargetApi(21)
    public static void setStatusBarGray(final Window window) {
        if (Build.VERSION.SDK_INT >= 21) {
            // Opaque color with all three channels at 207.
            window.setStatusBarColor(Color.argb(255, 207, 207, 207));
        }
    }

    public static boolean setMeizuDarkIcon(final Window window, final boolean dark) {
        if (meizuUnsupported || window == null) {
            return false;
        }
        try {
            WindowManager.LayoutParams params = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // Flips only the one flag bit: with bit 4 and value 1, dark gives 5 and light gives 1
            // again, leaving the other bits as they were.
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(params);
            if (dark) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(params, value);
            // The edited LayoutParams take effect only once handed back through setAttributes.
            window.setAttributes(params);
            return true;
        } catch (Exception ignored) {
            meizuUnsupported = true;
        }
        return false;
    }

    public static boolean setMiuiDarkIcon(final Window window, final boolean dark) {
        if (miuiUnsupported || window == null) {
            return false;
        }
        // setExtraFlags is looked up on the window's runtime class, so a window class without it
        // fails the lookup and marks MIUI unsupported.
        Class<? extends Window> clazz = window.getClass();
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // This is a static field, so the object passed to getInt is ignored.
            int darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);

            if (dark) {
                //状态栏黑色字体
                extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
            } else {
                //清除黑色字体
                extraFlagField.invoke(window, 0, darkModeFlag);
            }
            return true;
        } catch (Exception ignored) {
            miuiUnsupported = true;
        }
        return false;
    }

    public static boolean setTransparentStatusBar(final Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //transparent status bar with dark icons, layout drawn under the status bar
            window.setStatusBarColor(Color.argb(0, 0, 0, 0));
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            return true;
        }
        // Below Android M nothing is changed.
        return false;
    }
}
