/*
 * Shows the user agreement and privacy page in a web view and records the user's decision. The
 * "agree" flag fixes one of two modes. When it is false, the user must accept or decline: back is
 * blocked and the buttons are shown, plus a tip when "upgrade" is set. When it is true, the page
 * is read-only and a deny action is offered in the title bar. Load callbacks set isErrorPage,
 * which onPageFinished reads to choose between the error view and the content. Page scripts call
 * back through a JavaScript bridge that posts messages to a handler for UI work.
 */
package com.mibetro.mijia.app.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.util.LogUtil;
import com.mibetro.midrive.base.util.NetworkUtils;
import com.mibetro.midrive.base.ui.view.MessageDialog;
import com.mibetro.mijia.app.R;
import com.mibetro.mijia.app.config.ChannelConfig;
import com.mibetro.mijia.app.api.agreement.ReportAgreementRequest;
import com.mibetro.mijia.app.request.ResponseCallback;
import com.mibetro.mijia.app.service.UserSession;
import com.mibetro.mijia.app.ui.BaseActivity;
import com.mibetro.mijia.app.util.AppHelper;

import java.util.Locale;

public class AgreementActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = AgreementActivity.class.getSimpleName();
    /**
     * Set by either error callback during a load, then read and reset in onPageFinished, so it
     * only ever describes the most recent load.
     */
    private boolean isErrorPage;
    private View errorPage;
    private TextView errorMsgView;
    private ImageView errorIconView;

    private WebView webView;
    private View tipView;
    private View buttonContainer;
    /**
     * Receives the messages posted from the JavaScript bridge, so their work runs on the thread
     * that created the handler, which is the UI thread here.
     */
    private Handler messageHandler;
    /**
     * When true, the screen is read-only: the buttons are hidden, back may leave the screen, and
     * deny moves to the title bar.
     */
    private boolean isAgreed;
    /**
     * Only matters when isAgreed is false, where it shows the tip above the buttons.
     */
    private boolean isUpgrade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_privacy);
        setTitle(R.string.agreement_and_privacy);
        messageHandler = new MessageHandler();
        // Saved state takes precedence over the intent, so a recreated screen keeps the mode it
        // started in; onSaveInstanceState writes the same two keys.
        if (savedInstanceState != null) {
            isAgreed = savedInstanceState.getBoolean("agree", false);
            isUpgrade = savedInstanceState.getBoolean("upgrade", false);
        } else {
            isAgreed = getIntent().getBooleanExtra("agree", false);
            isUpgrade = getIntent().getBooleanExtra("upgrade", false);
        }

        // Together with onBackPressed, this keeps an undecided user on the page until they accept
        // or decline.
        if (!isAgreed) {
            hideReturnButton();
        }

        // setupViews must run before loadAgreementUrl, because it assigns webView and installs the
        // client that reports the load result.
        setupViews();
        showLoading();
        loadAgreementUrl();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web history. At the first page, leaving is allowed only in
        // read-only mode, so an undecided user cannot back out.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (isAgreed) {
                super.onBackPressed();
            }
        }

    }

    /**
     * Adds the current locale to the configured address as a locale parameter, built from the
     * language, then the script (API 21 and up), then the country, joined by underscores. For
     * example, base "x" with zh, Hans and CN gives "x?locale=zh_Hans_CN". Base "x?a=1" with en, no
     * script and US gives "x?a=1&locale=en_US".
     */
    private void loadAgreementUrl() {
        StringBuilder urlBuilders = new StringBuilder();
        urlBuilders.append(ChannelConfig.agreementUrl);
        if (urlBuilders.toString().contains("?")) {
            urlBuilders.append("&locale=");
        } else {
            urlBuilders.append("?locale=");
        }
        Locale locale = getResources().getConfiguration().locale;
        urlBuilders.append(locale.getLanguage());
        // Locale.getScript only exists from API 21, hence the version check before calling it.
        if (Build.VERSION.SDK_INT >= 21 && !TextUtils.isEmpty(locale.getScript())) {
            urlBuilders.append("_");
            urlBuilders.append(locale.getScript());
        }
        if (!TextUtils.isEmpty(locale.getCountry())) {
            urlBuilders.append("_");
            urlBuilders.append(locale.getCountry());
        }

        String url = urlBuilders.toString();
        webView.loadUrl(url);
    }

    private void setupViews() {
        tipView = findViewById(R.id.tip);
        buttonContainer = findViewById(R.id.btn_container);
        webView = (WebView) findViewById(R.id.web_view);
        findViewById(R.id.deny).setOnClickListener(this);
        findViewById(R.id.agree).setOnClickListener(this);
        if (isAgreed) {
            tipView.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(isUpgrade ? View.VISIBLE : View.GONE);
            buttonContainer.setVisibility(View.VISIBLE);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The newtab: prefix is added by the script injected in onPageFinished, so
                // stripping it restores the link's address. If no app can handle the view intent,
                // the exception is swallowed and nothing happens.
                if (url.startsWith("newtab:")) {
                    // links that targeted a new tab are opened outside the web view
                    Uri uri = Uri.parse(url.replaceFirst("newtab:", ""));
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.setData(uri);
                    try{
                        startActivity(intent);
                    }catch (Exception e) {}
                } else {
                    // All other links load inside this web view. Returning true tells the WebView
                    // that the app has handled the navigation itself.
                    view.loadUrl(url);
                }
                return true;
            }

            // Called on API 23 and up for any failing resource, including subresources, so one
            // failed image also marks the page as failed. The super call forwards main-frame
            // errors to the older overload below.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                LogUtil.debug(TAG, "Build.VERSION_CODES.M onReceivedError = " + request +
                        "WebResourceError " + error.getDescription() + " code " + error.getErrorCode());

                isErrorPage = true;
            }

            // This is the only error callback on systems below API 23, and it reports main-frame
            // failures.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtil.debug(TAG, "deprecation  onReceivedError = " + failingUrl + "errorCode = " + errorCode);
                isErrorPage = true;
            }

            // Maps the primary certificate error to a message and shows it in a dialog. Either
            // button cancels the request, so the page never loads past a certificate error.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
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
                    case SslError.SSL_UNTRUSTED:
                        message = getString(R.string.notification_error_ssl_untrusted);
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = getString(R.string.notification_error_ssl_not_yet_valid);
                        break;
                    // Any other primary error code gets the generic invalid-certificate message.
                    default:
                        message = getString(R.string.notification_error_ssl_cert_invalid);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(AgreementActivity.this);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.confirm, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.create().show();
            }

            // Runs after both successful and failed loads. The flag set by the error callbacks
            // picks which view to show, and it is cleared at the end so that a retry starts fresh.
            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.debug(TAG, "onPageFinished = " + url + " ------mIsErrorPage = " + isErrorPage);
                hideLoading();
                if (isErrorPage) {
                    showErrorPage();
                } else {
                    showPageContent();
                    // Rewrites each link whose target is _blank to open in place, with a newtab:
                    // prefix on its href, so that shouldOverrideUrlLoading can recognise it.
                    String linkCmd =
                            "javascript: " +
                                    "var allLinks = document.getElementsByTagName('a'); " +
                                    "if (allLinks) {" +
                                    "var i;" +
                                    "for (i=0; i<allLinks.length; i++) {" +
                                    "var link = allLinks[i];" +
                                    "var target = link.getAttribute('target'); " +
                                    "if (target && target == '_blank') {" +
                                    "link.setAttribute('target','_self');" +
                                    "link.setAttribute('href','newtab:' + link.href);" +
                                    "}" +
                                    "}" +
                                    "}";

                    // Loading a javascript: address runs the script inside the current page.
                    view.loadUrl(linkCmd);
                }
                isErrorPage = false;
            }
        });

        WebSettings settings = webView.getSettings();
        // When there is no network, cached copies are used even if stale, so a page loaded earlier
        // can still show.
        if (NetworkUtils.isNetworkAvailable()) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        // Appends a fixed app marker to the system user agent, or uses the marker alone if the
        // system value is empty; the suffix's leading space separates the two parts.
        String userAgent = settings.getUserAgentString();
        if (TextUtils.isEmpty(userAgent)) {
            settings.setUserAgentString(getUserAgentSuffix());
        } else {
            settings.setUserAgentString(userAgent + getUserAgentSuffix());
        }

        // Page scripts reach the bridge as MiDriveAppJs. On API 17 and up, only the methods marked
        // @JavascriptInterface are callable.
        webView.addJavascriptInterface(
                new AgreementActivity.AgreementJsBridge(), "MiDriveAppJs");

        webView.requestFocus();

        errorPage = findViewById(R.id.error_page);
        errorMsgView = (TextView) findViewById(R.id.error_msg);
        errorIconView = (ImageView) findViewById(R.id.error_icon);
        // Tapping the error view retries the same load, with the loading indicator shown.
        errorPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                loadAgreementUrl();
            }
        });
    }

    public String getUserAgentSuffix() {
        return " mijiaApp/1.0.2 (mj_intl)";
    }

    /**
     * In the undecided mode, the buttons and any tip become INVISIBLE rather than GONE, so they
     * keep their space but cannot be tapped while the error shows.
     */
    private void showErrorPage() {
        if (!isAgreed) {
            if (isUpgrade) {
                tipView.setVisibility(View.INVISIBLE);
            }

            buttonContainer.setVisibility(View.INVISIBLE);
        }

        errorPage.setVisibility(View.VISIBLE);
    }

    /**
     * In read-only mode, each successful load installs a title-bar deny action. After the user
     * confirms, it reports a withdrawal and then logs out and broadcasts logout, which closes
     * every open BaseActivity. If the report fails, the server message is toasted and the user
     * stays signed in.
     */
    public void showPageContent() {
        if (!isAgreed) {
            if (isUpgrade) {
                tipView.setVisibility(View.VISIBLE);
            }

            buttonContainer.setVisibility(View.VISIBLE);
        } else {
            setNextButton(getString(R.string.deny), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final MessageDialog dialog = new MessageDialog(AgreementActivity.this);
                    dialog.setMessage(getString(R.string.agreement_and_privacy_deny));
                    dialog.setLeftButton(getString(R.string.cancel), null);
                    dialog.setRightButton(getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showLoading();
                            ReportAgreementRequest reportAgreementRequest = new ReportAgreementRequest(AgreementActivity.this, new ResponseCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean data) {
                                    hideLoading();
                                    AppHelper.logout(AgreementActivity.this, true, null);
                                    LocalBroadcastManager.getInstance(AgreementActivity.this).sendBroadcast(new Intent("com.mibetro.midrive.app.logout"));
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    hideLoading();
                                    showToast(message);
                                }
                            });
                            // Sends version 0 as the withdrawal, unlike the agree path, which
                            // sends ChannelConfig.defaultVersion. loadProfile must return a
                            // profile here, or getUserId throws.
                            reportAgreementRequest.reportUserAgreement(UserSession.getInstance(AgreementActivity.this).loadProfile().getUserId(),0);
                        }
                    });
                    dialog.show();
                }
            });
        }
        errorPage.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("agree", isAgreed);
        outState.putBoolean("upgrade", isUpgrade);
    }

    @Override
    public void onClick(View v) {
        // Deny makes no server call. It logs out locally and broadcasts logout, which also closes
        // this screen through BaseActivity's receiver.
        if (v.getId()==R.id.deny) {
            AppHelper.logout(this, true, null);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mibetro.midrive.app.logout"));
        } else if (v.getId()==R.id.agree) {
            showLoading();
            ReportAgreementRequest reportAgreementRequest = new ReportAgreementRequest(AgreementActivity.this, new ResponseCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    hideLoading();
                    finish();
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideLoading();
                    showToast(message);
                }
            });
            // The screen closes only after the server confirms. On error it stays open with a
            // toast, so the user can try again.
            reportAgreementRequest.reportUserAgreement(UserSession.getInstance(this).loadProfile().getUserId(), ChannelConfig.defaultVersion);
        }
    }

    /**
     * Page scripts call these methods off the UI thread, so each one only posts a message code and
     * MessageHandler does the UI work.
     */
    public class AgreementJsBridge {

        @JavascriptInterface
        public void setTitleJS(String title) {
            // Code 1 carries the title text in obj.
            messageHandler.sendMessage(messageHandler.obtainMessage(1, 0, 0, title));
        }

        @JavascriptInterface
        public void goBack() {
            messageHandler.sendEmptyMessage(3);
        }

        @JavascriptInterface
        public void jumpWifiSetting() {
            // Code 4 opens the system Wi-Fi settings and then finishes this screen.
            messageHandler.sendEmptyMessage(4);
        }
    }

    /**
     * 添加js相关消息代理
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The codes match those posted by AgreementJsBridge: 3 finishes the screen, and any
            // unlisted code is ignored.
            switch (msg.what) {
                case 1:
                    setTitle((String) msg.obj);
                    break;
                case 3:
                    finish();
                    break;
                case 4:
                    NetworkUtils.openWifiSettings(AgreementActivity.this);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
