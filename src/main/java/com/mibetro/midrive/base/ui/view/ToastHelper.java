/*
 * Shows custom-layout toasts at the bottom of the screen, one at a time. If the previous toast is
 * still within its window (3000 ms for long, 1000 ms otherwise), the new text is not shown yet.
 * Instead it is posted to a main-looper handler, delayed by the time left. Pending messages are
 * removed first, so only the newest queued text survives. When the delayed message fires, the
 * handler calls show again with the application context. If the old toast has lapsed by then, the
 * text is displayed.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetro.midrive.base.BaseApplication;
import com.mibetro.midrive.base.R;

public class ToastHelper {

    private static ToastHelper instance;
    /**
     * All queued texts share this what value, so one removeMessages call drops every pending text.
     */
    private static int messageWhat = 0;
    private Object lock = new Object();
    /**
     * The handler is bound to the main looper, so delayed re-shows run on the UI thread whatever
     * thread called show.
     */
    private Handler handler = new ToastHandler(Looper.getMainLooper());

    /**
     * Holds the record of the last toast actually displayed. show reads and replaces it under
     * lock.
     */
    private ToastRecord currentToast;

    private ToastHelper() {

    }

    public static ToastHelper getInstance() {
        if (instance == null) {
            instance = new ToastHelper();
        }
        return instance;
    }

    private Context getContext() {
        return BaseApplication.getAppContext();
    }

    /**
     * 上一个提示未结束时延迟显示新文案，防止出现反复重弹现象
     */
    public void show(Context activity, String text) {
        // Example: a toast shown at 0 ms, then a call at 1200 ms, queues the new text for 1800 ms
        // later. A further call at 2000 ms replaces that one with a 1000 ms delay.
        synchronized (lock) {
            if (currentToast == null || currentToast.isExpired()) {
                currentToast = new ToastRecord(text);
            } else {
                handler.removeMessages(messageWhat);
                Message msg = handler.obtainMessage(messageWhat, text);
                handler.sendMessageDelayed(msg, currentToast.getRemainingTime());
                return;
            }
        }

        // A deferred call has already returned above, so this point is reached only after a new
        // record was created.
        if (currentToast != null) {
            showToast(activity, currentToast);
        }
    }

    private void showToast(Context activity, ToastRecord currentToast) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);

        View toastRoot = LayoutInflater.from(activity).inflate(R.layout.toast_xml, null);
        LinearLayout toastContainer = (LinearLayout) toastRoot.findViewById(R.id.container);
        ViewGroup.LayoutParams params = toastContainer.getLayoutParams();
        // Using the shorter screen side keeps the toast the same width in portrait and landscape.
        params.width = point.x < point.y ? point.x : point.y;
        TextView textView = (TextView) toastRoot.findViewById(R.id.message);
        textView.setText(currentToast.text);

        Toast toast = new Toast(activity);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setDuration(currentToast.duration);
        toast.setView(toastRoot);
        toast.show();
    }


    public class ToastRecord {

        public ToastRecord(String text) {
            this.text = text;
            // Duration is fixed at LENGTH_LONG here, so the 3000 ms window applies.
            this.duration = Toast.LENGTH_LONG;
            this.startTime = System.currentTimeMillis();
        }

        /**
         * A record expires strictly after its window. At exactly 3000 ms it still counts as
         * current.
         */
        private boolean isExpired() {
            boolean res = false;
            if (duration == Toast.LENGTH_LONG) {
                if (System.currentTimeMillis() - startTime > 3000) {
                    res = true;
                }
            } else {
                if (System.currentTimeMillis() - startTime > 1000) {
                    res = true;
                }
            }
            return res;
        }

        /**
         * A negative elapsed time, as after a clock change, counts as 0. Example: 1200 ms elapsed
         * on a long toast leaves 1800. Anything past the window leaves 0.
         */
        private long getRemainingTime() {
            long remainingTime = 0;
            long elapsed = System.currentTimeMillis() - startTime;

            if (elapsed < 0) {
                elapsed = 0;
            }
            if (duration == Toast.LENGTH_LONG) {
                if (elapsed < 3000) {
                    remainingTime = 3000 - elapsed;
                }
            } else {
                if (elapsed < 1000) {
                    remainingTime = 1000 - elapsed;
                }
            }

            return remainingTime;
        }

        String text;
        long startTime;
        int duration;
    }

    private class ToastHandler extends Handler {
        public ToastHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity passed to the first show is not kept, so the re-show uses the
            // application context.
            if (msg.what == messageWhat) {
                show(getContext(), (String) msg.obj);
            }
        }
    }

}
