/*
 * A dialog with a message, a percent label and a horizontal progress bar on a 0–100 scale, plus a
 * close button. Values set before the window exists are kept in fields and applied by initWindow.
 * Setters called after that also update the views directly. When a CancelListener is set, it
 * handles both the close button and the back key instead of the dialog's own cancel.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

public class HorizontalProgressDialog extends BaseDialog {

    private String message;
    private int progress;
    private String percentText;

    /**
     * These are resource ids. While they are null, initWindow leaves the layout's own bar drawable
     * and percent colour in place.
     */
    private Integer progressDrawable;
    private Integer percentColor;

    private TextView messageView;
    private TextView percentView;
    private View closeButton;
    private View messageContainer;
    private ProgressBar progressBar;
    private CancelListener cancelListener;

    public HorizontalProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void initWindow(Window window) {
        this.messageContainer = window.findViewById(R.id.message_container);
        this.messageView = (TextView) window.findViewById(R.id.progress_message);
        this.percentView = (TextView) window.findViewById(R.id.progress_percent);
        this.progressBar = (ProgressBar) window.findViewById(R.id.progress_bar);
        this.closeButton = window.findViewById(R.id.close);

        // With a listener set, the close button only notifies it, and the dialog stays open unless
        // the listener closes it. Without a listener, the dialog cancels itself.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                } else {
                    cancel();
                }
            }
        });

        //message_container
        if (message == null && percentText == null) {
            messageContainer.setVisibility(View.GONE);
        } else {

            if (message != null) {
                this.messageView.setText(message);
            } else {
                this.messageView.setVisibility(View.GONE);
            }

            if (percentColor != null) {
                this.percentView.setTextColor(percentView.getResources().getColor(percentColor));
            }
            if (percentText != null) {
                this.percentView.setText(percentText);
            } else {
                this.percentView.setVisibility(View.GONE);
            }
        }
        //progressBar
        if (progressDrawable != null) {
            progressBar.setProgressDrawable(progressBar.getResources().getDrawable(progressDrawable));
        }

        // A maximum of 100 means progress is read as a percent, and ProgressBar clamps values
        // outside 0–100.
        progressBar.setMax(100);
        progressBar.setProgress(progress);

        // Touching outside does not close the dialog, so only the close button and the back key
        // can.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed only when a listener exists. Otherwise the normal dialog
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && cancelListener != null) {
            cancelListener.onCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_horizontal_progress;
    }

    public void setMessage(String message) {
        this.message = message;

        // The view is null before initWindow, so the text is only stored then and shown once the
        // window is built. Afterwards the view and its container are shown, as initWindow hides
        // them when there was no text.
        if (messageView != null) {
            this.messageView.setText(message);
            this.messageView.setVisibility(View.VISIBLE);
            this.messageContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both values are stored for a later initWindow. Once the window is built, the percent view
     * and its container are forced visible, even when the new text is null.
     */
    public void setProgressInfo(String percentText, int progress) {
        this.percentText = percentText;
        this.progress = progress;

        if (percentView != null) {
            this.percentView.setText(percentText);
            this.percentView.setVisibility(View.VISIBLE);
            this.messageContainer.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Only the bar moves here; the percent label keeps its old text.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Once set, this replaces the dialog's self-cancel on both the close button and the back key.
     */
    public interface CancelListener {

        public void onCancel();
    }
}
