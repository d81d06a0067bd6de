/*
 * Web page screen on top of BaseWebViewActivity. The title is an int resource extra "title",
 * defaulting to the platform name, and the URL comes from the "url" extra.
 */
package com.ralledor.cardvr.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mibetro.midrive.base.ui.BaseWebViewActivity;
import com.ralledor.cardvr.R;

public class WebViewActivity extends BaseWebViewActivity {

    public static final String TAG = WebViewActivity.class.getSimpleName();
    private String cachedUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getIntExtra("title", R.string.midr_v1_platform_name));
    }

    @Override
    public void onWebViewReady(WebView webView) {
        super.onWebViewReady(webView);
    }

    @Override
    public String getUserAgentSuffix() {
        return " mijiaApp-com.ralledor.cardvr/1.0.32 ()";
    }

    @Override
    public String getUrl() {
        // The extra is read once and then reused. An empty value is read again on each call.
        if (TextUtils.isEmpty(cachedUrl)){
            cachedUrl = getIntent().getStringExtra("url");
        }
        return cachedUrl;
    }
}
