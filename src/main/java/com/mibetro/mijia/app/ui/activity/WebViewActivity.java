/*
 * Displays a web page chosen by its caller. onCreate sets the title from the intent. The rest of
 * loading is left to BaseWebViewActivity, which calls the two overrides for the address and the
 * user-agent text.
 */
package com.mibetro.mijia.app.ui.activity;

import android.os.Bundle;

import com.mibetro.midrive.base.ui.BaseWebViewActivity;

/**
 * Shows one of the config's H5 pages. The intent carries the page in "url" and the title text in
 * "title"; the page is loaded with the "?locale=" suffix BaseWebViewActivity adds.
 */
public class WebViewActivity extends BaseWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is the text itself, unlike the plug-in's page, which takes a string id.
        setTitle(getIntent().getStringExtra("title"));
    }

    @Override
    public String getUserAgentSuffix() {
        return " mijiaApp/1.0.2 (mj_intl)";
    }

    @Override
    public String getUrl() {
        // Null when the intent carries no url extra; nothing here supplies a fallback.
        return getIntent().getStringExtra("url");
    }
}
