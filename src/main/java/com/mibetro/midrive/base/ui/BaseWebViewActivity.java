/*
 * Hosts a single web page for a subclass that supplies the URL and a user-agent suffix. onCreate
 * places the web layout in the base content area, shows the loading dialog and loads the URL with
 * a locale parameter added. Load errors set a flag that onPageFinished reads to swap the WebView
 * for an error page, and a tap on that page reloads after one second through the message handler.
 * Page scripts reach the activity through a JavaScript bridge whose methods only post messages to
 * that handler, so title changes, closing and opening Wi-Fi settings run on the UI thread. The
 * back key steps through WebView history before the screen is left.
 */
package com.mibetro.midrive.base.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.base.util.NetworkUtils;

import java.util.Locale;

/**
 * webView相关基类
 */
public abstract class BaseWebViewActivity extends BaseProjectActivity {

    private static final String logTag = BaseWebViewActivity.class.getSimpleName();

    private WebView webView;

    /**
     * Created on the UI thread in onCreate; bridge calls and delayed retries both go through it,
     * and onDestroy empties its queue.
     */
    private Handler messageHandler;

    private View errorPage;
    private ImageView errorIconView;
    private TextView errorMessage;

    /**
     * Set by either onReceivedError overload during a load, then read and reset by onPageFinished.
     */
    private boolean isErrorPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whole-document drawing has to be enabled before any WebView exists, so this comes before
        // the layout that contains one is inflated.
        if (Build.VERSION.SDK_INT >= 21) {
            WebView.enableSlowWholeDocumentDraw();
        }
        // Goes to the base class override, so the web layout lands in the base content area; the
        // return button gets a close icon but still calls onBackPressed.
        setContentView(R.layout.activity_webview);
        setReturnIcon(R.drawable.ic_home_close);

        messageHandler = new MessageHandler();

        initWebView();

        // onPageFinished hides this dialog whether the page loaded or failed.
        showLoading();
        loadLocalizedUrl();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView() {

        webView = (WebView) findViewById(R.id.web_view);

        errorPage = findViewById(R.id.error_page);
        errorMessage = (TextView) findViewById(R.id.error_msg);
        errorIconView = (ImageView) findViewById(R.id.error_icon);
        // retry
        errorPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                // The reload is posted one second later instead of running at once. The icon and
                // text are hidden in the meantime, while the error page stays up until
                // onPageFinished decides again.
                messageHandler.sendEmptyMessageDelayed(MessageHandler.LOAD_URL, 1000);
                errorIconView.setVisibility(View.INVISIBLE);
                errorMessage.setVisibility(View.INVISIBLE);

            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            // A page calling window.close finishes the activity.
            @Override
            public void onCloseWindow(WebView window) {
                LogUtil.debug(logTag, "onCloseWindow");
                finish();
            }

            // Alerts become toasts; cancelling the result lets the script continue without a
            // dialog, and returning true marks the alert as handled.
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {

                if (!TextUtils.isEmpty(message))
                    showToast(message);

                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

                LogUtil.error(logTag, "onJsConfirm " + message);

                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

                LogUtil.error(logTag, "onJsPrompt " + message);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                String message = "consoleMessage :::" + consoleMessage.message()
                        + " " + consoleMessage.lineNumber() + " " + consoleMessage.sourceId();

                LogUtil.debug(logTag, message);
                return true;
            }
        });


        webView.setWebViewClient(new WebViewClient() {

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                LogUtil.debug(logTag, "Build.VERSION_CODES.M onReceivedError = " + request + "WebResourceError " + error.getDescription() + " code " + error.getErrorCode());
                // Only the main document failing shows the error page, not a failed image or script.
                if (request.isForMainFrame()) {
                    isErrorPage = true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older callback is tied to the page load itself, so it sets the flag without
                // checking.
                super.onReceivedError(view, errorCode, description, failingUrl);

                LogUtil.debug(logTag, "deprecation  onReceivedError = " + failingUrl + "errorCode = " + errorCode);
                isErrorPage = true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Picks a message from the primary error: SSL_EXPIRED picks the
                // expired-certificate string, and any code not listed falls to the generic
                // invalid-certificate text.
                String message;
                switch (error.getPrimaryError()) {
                    case SslError.SSL_DATE_INVALID:
                        message = getString(R.string.notification_error_ssl_date_invalid);
                        break;
                    case SslError.SSL_EXPIRED:
                        message = getString(R.string.notification_error_ssl_expired);
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = getString(R.string.notification_error_ssl_idmismatch);
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = getString(R.string.notification_error_ssl_not_yet_valid);
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = getString(R.string.notification_error_ssl_untrusted);
                        break;
                    default:
                        message = getString(R.string.notification_error_ssl_cert_invalid);
                        break;
                }

                // The default behavior cancels the request; the dialog that follows only informs
                // the user, and its button just dismisses it.
                super.onReceivedSslError(view, handler, error);

                AlertDialog.Builder builder = new AlertDialog.Builder(BaseWebViewActivity.this);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs once a load ends, whether it succeeded or failed: hides loading, shows the
                // error page or the WebView according to the flag, then clears the flag for the
                // next load.
                LogUtil.debug(logTag, "onPageFinished = " + url + " ------mIsErrorPage = " + isErrorPage);
                hideLoading();

                if (isErrorPage) {
                    errorPage.setVisibility(View.VISIBLE);
                    errorIconView.setVisibility(View.VISIBLE);
                    errorMessage.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                } else {
                    errorPage.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);

                }
                isErrorPage = false;
            }
        });

        WebSettings webSettings = webView.getSettings();
        // Offline, cached copies are used even when stale; the cache mode is chosen once here, not
        // on each load.
        if (NetworkUtils.isNetworkAvailable())
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        else
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        // Lays pages out at their declared viewport width and zooms out to fit the screen; pinch
        // zoom works without on-screen zoom buttons.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);

        String userAgentInString = webSettings.getUserAgentString();
        // The suffix is appended with no separator, so any space must be part of it; if the
        // default agent is empty, the suffix alone is used.
        webSettings.setUserAgentString(TextUtils.isEmpty(userAgentInString) ? getUserAgentSuffix() : userAgentInString + getUserAgentSuffix());

        // Page scripts call the bridge through this global name, for example
        // MiDriveAppJs.setTitleJS(title).
        webView.addJavascriptInterface(new JsBridge(), "MiDriveAppJs");

        // Subclass hook that runs after the settings and bridge are in place and before the first
        // URL is loaded.
        onWebViewReady(webView);

        webView.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // A retry still waiting must not reload the page of a closed activity.
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public abstract String getUserAgentSuffix();
    public abstract String getUrl();

    /**
     * Default does nothing.
     */
    public void onWebViewReady(WebView webView) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A first back press (repeat count 0) with history goes back one page and consumes the
        // key; held-down repeats, and back with no history, use the default handling.
        if (webView.canGoBack() && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadLocalizedUrl() {
        // A null URL leaves the builder empty, so only the locale parameter is loaded.
        StringBuilder urlBuilder = new StringBuilder();
        if (getUrl() != null)
            urlBuilder.append(getUrl());

        // For example, help?id=1 under zh-Hans-CN becomes help?id=1&locale=zh_Hans_CN, and help
        // under en-US becomes help?locale=en_US.
        if (urlBuilder.toString().contains("?")) {
            urlBuilder.append("&locale=");
        } else {
            urlBuilder.append("?locale=");
        }
        Locale locale = getResources().getConfiguration().locale;

        urlBuilder.append(locale.getLanguage());
        // The script subtag is only available from API 21, so earlier versions send just language
        // and country.
        if (Build.VERSION.SDK_INT >= 21 && !TextUtils.isEmpty(locale.getScript())) {
            urlBuilder.append("_").append(locale.getScript());
        }
        if (!TextUtils.isEmpty(locale.getCountry())) {
            urlBuilder.append("_").append(locale.getCountry());
        }

        webView.loadUrl(urlBuilder.toString());
    }

    /**
     * H5 调用接口回调处理
     */
    public class JsBridge {

        @JavascriptInterface
        public void setTitleJS(String title) {
            // Bridge methods are not called on the UI thread, so each one only posts a message;
            // the title travels as msg.obj.
            messageHandler.sendMessage(messageHandler.obtainMessage(MessageHandler.SET_TITLE, 0, 0, title));
        }

        @JavascriptInterface
        public void goBack() {
            // The page's back request closes the activity instead of stepping through WebView
            // history.
            messageHandler.sendEmptyMessage(MessageHandler.SET_GOBACK);
        }

        @JavascriptInterface
        public void jumpWifiSetting() {
            messageHandler.sendEmptyMessage(MessageHandler.GO_WIFI_SETTING);
        }

    }

    /**
     * An inner handler bound to the activity and the UI thread that created it; it serves both
     * bridge requests and delayed LOAD_URL retries.
     */
    private class MessageHandler extends Handler {

        static final int SET_TITLE = 0x1;
        static final int LOAD_URL = 0x2;
        static final int SET_GOBACK = 0x3;
        static final int GO_WIFI_SETTING = 0x4;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_TITLE:
                    setTitle((String) msg.obj);
                    break;
                case LOAD_URL:
                    loadLocalizedUrl();
                    break;
                case SET_GOBACK:
                    finish();
                    break;
                case GO_WIFI_SETTING:
                    // Opens the Wi-Fi settings screen, then closes this page.
                    NetworkUtils.openWifiSettings(BaseWebViewActivity.this);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

}
