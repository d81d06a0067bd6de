/*
 * Feedback form that collects a message and a contact string, checks that both are filled in, and
 * sends them through FeedbackRequest. initViews attaches a text watcher that keeps a
 * remaining-characters counter in step with the message field. It also routes the commit button to
 * onClick, which hides the soft keyboard from whichever field has focus and then calls
 * submitFeedback. On success the screen shows a toast and closes. On error it shows the returned
 * message and stays open, so the user can send again.
 */
package com.mibetro.mijia.app.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.request.ResponseCallback;
import com.mibetro.mijia.app.api.user.FeedbackRequest;
import com.mibetro.mijia.app.ui.BaseActivity;

/**
 * 意见反馈页面
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Fetched in onCreate before the user can tap anything, so onClick can hide the keyboard with
     * it.
     */
    private InputMethodManager inputMethodManager;

    private EditText contentInput;
    private EditText contactInput;
    private TextView maxCountView;
    private TextView commitButton;

    /**
     * Only feeds the counter text: for example, 120 typed characters show 500 - 120 = 380.
     */
    private int maxLength = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle(R.string.feedback);


        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        initViews();
    }


    public void submitFeedback() {
        // Both fields are read before validation, and the untrimmed text is what gets sent.
        String contentText = contentInput.getText().toString();
        String contactText = contactInput.getText().toString();
        // Trimming makes whitespace-only input count as empty. Content is checked before contact,
        // so only the first missing field is reported per tap.
        if (TextUtils.isEmpty(contentText.trim())) {
            showToast(getString(R.string.setting_feedback_content_empty));
        } else if (TextUtils.isEmpty(contactText.trim())) {
            showToast(getString(R.string.setting_feedback_contact_empty));
        } else {
            // The dialog stays up until a callback calls hideLoading, and both callbacks do so.
            showLoadingDialog(getString(R.string.setting_feedback_submiting));
            new FeedbackRequest(this, new ResponseCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean t) {
                    hideLoading();
                    showToast(getString(R.string.setting_feedback_success));
                    // Closing only on success keeps the typed text on screen after an error.
                    finish();
                }

                @Override
                public void onError(int rc, String errorMsg) {
                    hideLoading();
                    showToast(errorMsg);
                }
            }).submitFeedback(contentText, contactText);
        }
    }

    private void initViews() {
        contentInput = (EditText) findViewById(R.id.feedback_content);
        maxCountView = (TextView) findViewById(R.id.max_size);
        contactInput = (EditText) findViewById(R.id.feedback_contact);
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String textStr = contentInput.getText().toString();
                // String.length counts UTF-16 units, so a character outside the basic plane uses
                // two of the 500. The count is passed as a string into the formatted resource.
                maxCountView.setText(getString(R.string.setting_feedback_content_count, "" + (maxLength - textStr.length())));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        commitButton = (TextView) findViewById(R.id.btn_commit);

        commitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_commit) {
            // Only one view can hold focus, so at most one hide call runs. If neither field is
            // focused, the keyboard is left alone.
            if (contentInput.hasFocus()) {
                inputMethodManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
            } else if(contactInput.hasFocus()) {
                inputMethodManager.hideSoftInputFromWindow(contactInput.getWindowToken(), 0);
            }
            submitFeedback();
        }
    }
}
