/*
 * Shows short messages through one Toast, built lazily from the application context and reused,
 * with bottom gravity and an 80-pixel offset applied on every call.
 */
package com.mibetro.midrive.base.util;

import android.view.Gravity;
import android.widget.Toast;

import com.mibetro.midrive.base.BaseApplication;

public class ToastUtil {
    private static Toast toast;

    public static void show(String msg) {
        if (toast == null) {
            toast = Toast.makeText(BaseApplication.getAppContext(), "", Toast.LENGTH_SHORT);
        }
        toast.setGravity(Gravity.BOTTOM, 0, 80);
        toast.setText(msg);
        toast.show();
    }
}
