/*
 * Shows a modal spinner dialog that rotates an image endlessly and stays up at least 500 ms.
 * initWindow records the start time and starts a rotation of one turn per 3 seconds, and dismiss
 * defers itself until half a second has passed since then. Touching outside does not cancel it.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

/**
 * Progress 对话框
 */

public class ProgressDialog extends BaseDialog {

    private TextView messageView;
    private String message;
    private ImageView spinner;

    private long startTime;

    public ProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void initWindow(Window window) {
        startTime = System.currentTimeMillis();
        spinner = (ImageView) window.findViewById(R.id.circle);
        messageView = (TextView) window.findViewById(R.id.message);
        if(!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        RotateAnimation rotate = new RotateAnimation(
                0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(3000);
        rotate.setRepeatCount(Animation.INFINITE);
        spinner.startAnimation(rotate);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_circle_progress;
    }

    @Override
    public void dismiss() {
        // E.g. a dismiss 200 ms after initWindow reposts itself 300 ms later; the repost calls
        // this method again, which then reaches super.dismiss.
        long cost = System.currentTimeMillis() - startTime;
        if(cost < 500) {
            // messageView and startTime come from initWindow, so this path expects the dialog to
            // have been shown.
            messageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 500-cost);
        } else{
            super.dismiss();
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
