/*
 * Holds an icon, a label, an enabled flag and a click listener for one action, and applies them to
 * a row's views through bind(). The row view is kept after bind so later setEnabled calls reach
 * the screen; before bind only the stored flag changes.
 */
package com.mibetro.midrive.base.ui.action;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 功能操作按钮
 */

public class ActionButton {
    @DrawableRes
    private int iconRes;
    @StringRes
    private int textRes;
    private boolean enabled = true;
    private View.OnClickListener listener;
    /**
     * Set only by bind and null until then; a later bind replaces it with the newest row view.
     */
    private View view;

    public ActionButton(@DrawableRes int iconRes, @StringRes int textRes, boolean enabled, @NonNull View.OnClickListener listener) {
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.listener = listener;
        this.enabled = enabled;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTextRes() {
        return textRes;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if(null != view){
            view.setEnabled(enabled);
        }
    }

    public void bind(View itemView, ImageView icon, TextView text) {
        view = itemView;
        icon.setImageResource(getIconRes());
        text.setText(getTextRes());
        itemView.setEnabled(isEnabled());
        itemView.setOnClickListener(getListener());
    }
}
