/*
 * Shows a dialog with a title, a message and either one button or a left/right pair, configured
 * through setters before the first show and laid out in initWindow. The title, the message and
 * each button are hidden when their text is empty; a non-empty single-button text takes priority
 * and hides the whole left/right container. Every button click first runs the matching listener,
 * if one is set, then dismisses the dialog.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

/**
 * Use:
 * MessageDialog messageDialog = new MessageDialog(xxx.this);
 * messageDialog.setTitleText(xxx);
 * messageDialog.setLeftButton(...);
 * messageDialog.setRightButton(..);
 * messageDialog.show();
 */
public class MessageDialog extends BaseDialog implements View.OnClickListener {

    private String title;
    private String message;

    private String leftText;
    private String rightText;
    private String singleText;
    private View.OnClickListener leftListener;
    private View.OnClickListener rightListener;
    /**
     * Treated as color resource ids passed to getColor; a value of 0 leaves the layout's text
     * color.
     */
    private int leftTextColor;
    private int rightTextColor;
    private View.OnClickListener singleListener;
    private int singleTextColor;

    public MessageDialog(Context context) {
        super(context);
    }

    @Override
    public void initWindow(Window window) {

        if (!TextUtils.isEmpty(title)) {
            ((TextView) window.findViewById(R.id.title)).setText(title);
        } else {
            window.findViewById(R.id.title).setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(message)) {
            ((TextView) window.findViewById(R.id.message)).setText(message);
        } else {
            window.findViewById(R.id.message).setVisibility(View.GONE);
        }

        Button singleButton = (Button) window.findViewById(R.id.btn_single);
        Button leftButton = (Button) window.findViewById(R.id.btn_left);
        Button rightButton = (Button) window.findViewById(R.id.btn_right);

        // This branch wins whenever singleText is non-empty, even if left or right texts were also
        // set; those are then never shown.
        if (!TextUtils.isEmpty(singleText)) {
            singleButton.setText(singleText);
            if (singleTextColor > 0) {
                singleButton.setTextColor(getContext().getResources().getColor(singleTextColor));
            }
            singleButton.setOnClickListener(this);
            window.findViewById(R.id.btn_container).setVisibility(View.GONE);
        } else {
            singleButton.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(leftText)) {
                leftButton.setText(leftText);
                if (leftTextColor > 0) {
                    leftButton.setTextColor(getContext().getResources().getColor(leftTextColor));
                }
                // Listeners are attached only to visible buttons, and they all point at this
                // dialog, which routes by view id in onClick.
                leftButton.setOnClickListener(this);
            } else {
                leftButton.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(rightText)) {
                rightButton.setText(rightText);
                if (rightTextColor > 0) {
                    rightButton.setTextColor(getContext().getResources().getColor(rightTextColor));
                }
                rightButton.setOnClickListener(this);
            } else {
                rightButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_layout;
    }

    @Override
    public void onClick(View view) {
        // Routing is by view id, so a button whose listener is null still closes the dialog; e.g.
        // setLeftButton("Cancel", null) gives a button that only dismisses.
        if (view.getId() == R.id.btn_left && leftListener != null) {
            leftListener.onClick(view);
        } else if (view.getId() == R.id.btn_right && rightListener != null) {
            rightListener.onClick(view);
        } else if (view.getId() == R.id.btn_single && singleListener != null) {
            singleListener.onClick(view);
        }
        // Runs after the listener returns, for every button.
        dismiss();
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    /**
     * A null or empty text hides the left button when initWindow runs; the listener may be null.
     */
    public void setLeftButton(String text, View.OnClickListener listener) {
        this.leftText = text;
        this.leftListener = listener;
    }

    public void setRightButton(String text, View.OnClickListener listener) {
        this.rightText = text;
        this.rightListener = listener;
    }

    /**
     * Once set with non-empty text, this replaces the left/right pair entirely.
     */
    public void setSingleButton(String text, View.OnClickListener listener) {
        this.singleText = text;
        this.singleListener = listener;
    }

}
