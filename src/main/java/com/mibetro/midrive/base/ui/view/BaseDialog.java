/*
 * Base for bottom-anchored dialogs. A subclass supplies a layout id and fills that layout in
 * initWindow, which onCreate calls after removing the title bar, setting gravity and setting the
 * content view. show() then stretches the window to full width, wraps its height and applies the
 * vertical offset, setting these attributes after super.show() on every show. The keyboard helpers
 * open the soft keyboard after a 200 ms delay and close it through the view's window token.
 */
package com.mibetro.midrive.base.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.mibetro.midrive.base.R;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseDialog extends Dialog implements DialogInterface {

    private Context context;
    private int gravity;
    private int yOffset = 0;

    /**
     * The window's vertical position is shifted by yOffset in show(), measured from the edge that
     * gravity sets in onCreate().
     */
    protected BaseDialog(Context context, int themeId, int gravity, int yOffset) {
        super(context, themeId);
        this.context = context;
        this.gravity = gravity;
        this.yOffset = yOffset;
    }

    /**
     * Uses the AlertDialog style, bottom gravity and no offset.
     */
    protected BaseDialog(Context context) {
        this(context, R.style.AlertDialog);
    }

    protected BaseDialog(Context context, int theme) {
        this(context, theme, Gravity.BOTTOM, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature has to run before the content view is set, so this order in onCreate
        // matters.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(gravity);

        getWindow().setContentView(getLayoutRes());
        initWindow(getWindow());
    }

    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.y = yOffset;
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(wl);
    }

    public void showKeyboard(final View view) {
        // The request is not made at once but on a new Timer thread 200 ms later, one Timer per
        // call.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // 展开软键盘
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                // The task runs once, so the Timer's thread is let go after it.
                timer.cancel();
            }
        }, 200);

    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        //隐藏软键盘
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Called from onCreate once the layout from getLayoutRes is in place, so subclasses can look
     * up views in it.
     */
    public abstract void initWindow(Window window);

    public abstract int getLayoutRes();

}
