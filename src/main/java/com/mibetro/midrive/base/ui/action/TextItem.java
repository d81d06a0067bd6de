/*
 * Holds a menu label resource and an enabled flag and applies them to a row through bind(), which
 * also keeps the TextView so setTextRes can update the label on screen afterwards.
 */
package com.mibetro.midrive.base.ui.action;

import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

/**
 * 菜单文字项
 */

public class TextItem {
    @StringRes
    private int textRes;
    private boolean enabled = true;
    private TextView textView;
    private View view;

    public TextItem(@StringRes int textRes, boolean enabled) {
        this.textRes = textRes;
        this.enabled = enabled;
    }

    public int getTextRes() {
        return textRes;
    }

    /**
     * Before bind only the stored id changes; after bind the shown text changes too.
     */
    public void setTextRes(@StringRes int textRes) {
        this.textRes = textRes;
        if (null != textView) {
            textView.setText(textRes);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void bind(View itemView, TextView text) {
        view = itemView;
        textView = text;
        text.setText(getTextRes());
        itemView.setEnabled(isEnabled());
    }
}
