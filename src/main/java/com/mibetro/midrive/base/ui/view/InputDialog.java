/*
 * Shows a one-field text prompt: setters store title, hint, initial text, limits and listener, and
 * initWindow applies them when the dialog's content is created. A TextWatcher rewrites each edit,
 * dropping inserted characters that isAllowedChar rejects, cutting insertions past maxLength and
 * upper-casing when upperCase is set, then re-checks the confirm button against minLength. Either
 * button dismisses the dialog, which hides the keyboard first; only the right one passes the
 * trimmed text to the listener.
 */
package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.midrive.base.R;

public class InputDialog extends BaseDialog implements View.OnClickListener {

    private String text;
    private String hint;
    private int maxLength;
    private String title;
    private String confirmText;
    private OnConfirmListener listener;
    private EditText editText;
    private int inputType = -1;
    private boolean alphanumericOnly;
    private boolean upperCase;
    private Button confirmButton;
    /**
     * Confirm stays disabled while the trimmed input is shorter than this; setMinLength ignores
     * values below 1.
     */
    private int minLength = 1;

    public InputDialog(Context context) {
        super(context);
    }

    @Override
    public void initWindow(Window window) {

        if (!TextUtils.isEmpty(title)) {
            ((TextView) window.findViewById(R.id.title)).setText(title);
        } else {
            window.findViewById(R.id.title).setVisibility(View.GONE);
        }
        editText = (EditText) window.findViewById(R.id.edit);
        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }
        if (inputType >= 0 && inputType != InputType.TYPE_CLASS_TEXT)
            editText.setInputType(inputType);
        else
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        if (!TextUtils.isEmpty(text)) {
            // Initial text longer than a positive maxLength is cut, e.g. "ABCDEFG" with maxLength
            // 5 becomes "ABCDE"; a maxLength of 0 or less means no limit.
            if(maxLength > 0 && text.length() > maxLength){
                text = text.substring(0, maxLength);
            }
            editText.setText(text);
            editText.setSelection(text.length());
        }
        Button cancelButton = (Button) window.findViewById(R.id.btn_left);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(this);

        confirmButton = (Button) window.findViewById(R.id.btn_right);
        if (!TextUtils.isEmpty(confirmText))
            confirmButton.setText(confirmText);
        else
            confirmButton.setText(R.string.confirm);

        confirmButton.setOnClickListener(this);

        // Runs once here so a dialog opening with empty text starts with confirm disabled.
        updateConfirmState();

        editText.addTextChangedListener(new TextWatcher() {

            private String previousText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The new text is rebuilt from previousText: the part before start, then the count
                // inserted chars after filtering and capping, then the old part after
                // start+before. originalLen is the old length minus the replaced chars, so
                // maxLength - originalLen chars may be inserted.
                final StringBuilder sb = new StringBuilder();
                int len = 0;
                int position = -1;
                int originalLen = previousText == null ? 0 : previousText.length();
                originalLen -= before;
                if (start > 0) {
                    sb.append(previousText.substring(0, start));
                }
                for (int i = 0; i < count; i++) {
                    // E.g. maxLength 4, previousText "abc", typing "xy" at the end (start 3,
                    // before 0, count 2): originalLen is 3, 'x' is kept making len 1, then 3+1
                    // reaches 4 so 'y' is dropped, giving "abcx" with the cursor at 4.
                    if (maxLength > 0 && originalLen + len >= maxLength) {
                        if (position < 0) {
                            position = start;
                        }
                        break;
                    }
                    char c = s.charAt(start + i);
                    // A rejected char is skipped; position keeps where the cursor should go if
                    // nothing after it is kept.
                    if (!isAllowedChar(c)) {
                        if (position < 0) {
                            position = start + len;
                        }
                        continue;
                    }
                    sb.append(c);
                    position = start + (++len);
                }
                if (previousText != null && start + before < previousText.length()) {
                    sb.append(previousText.substring(start + before));
                }
                String updated = upperCase ? sb.toString().toUpperCase() : sb.toString();
                // setText fires this watcher again with the corrected text; that pass rebuilds the
                // same string, so no further setText follows and the rewrite stops after one
                // round.
                if (!updated.equals(s.toString())) {
                    editText.setText(updated);
                    if(position > 0)
                        editText.setSelection(position);
                }
                updateConfirmState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        showKeyboard(editText);
    }

    /**
     * Needs the views from initWindow; whitespace-only input counts as empty.
     */
    public void updateConfirmState() {
        String input = editText.getText().toString().trim();
        if (input.length() < minLength) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_field_edit;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        dismiss();
        if (id == R.id.btn_right) {
            if (listener != null) {
                listener.onConfirm(editText.getText().toString().trim());
            }
        }
    }


    @Override
    public void dismiss() {
        // The keyboard is hidden before super.dismiss(), while editText still has its window
        // token. Before the first show there is no editText and no keyboard.
        if (editText != null) {
            hideKeyboard(editText);
        }
        super.dismiss();
    }

    public boolean isAllowedChar(char c) {
        // With alphanumericOnly false every char passes; otherwise only ASCII letters and digits
        // do, so e.g. '-' or 'é' are dropped.
        return (!alphanumericOnly) || ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') ||
                ('0' <= c && c <= '9');
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setInitialText(String text) {
        this.text = text;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Values of 0 or less mean no limit; the watcher reads this on every edit.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMinLength(int minLength) {
        if (minLength > 0) {
            this.minLength = minLength;
        }
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public interface OnConfirmListener {
        void onConfirm(String text);
    }
}
