/*
 * Exercises the screen base classes with small subclasses. The tests cover BaseProjectActivity's
 * error view and loading dialog, BaseWebViewActivity's WebView setup and error page, and
 * RefreshFragment's refresh and message handling. Each activity is built with
 * Robolectric.buildActivity(...).setup(), which runs it to the resumed state. The paused main
 * looper is then advanced so delayed work runs: the dialog's minimum display time, the reload
 * delay and the fragment's queued messages.
 */
package com.mibetro.midrive.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.ui.fragment.RefreshFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;

// The dialogs' own timing (ProgressDialog's minimum display time) reads the clock, so their package
// is instrumented to read Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mibetro.midrive.base.ui.view")
public class BaseProjectActivityTest {

    /** A screen as the app's screens are: its own content under the shared title bar. */
    public static class ListScreen extends BaseProjectActivity {
        TextView body;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            body = new TextView(this);
            // Content is set after super.onCreate, which the base needs to have run first; the
            // fragment test adds its fragment to R.id.base_content of this screen.
            setContentView(body);
            setTitle("Files");
        }
    }

    public static class HelpScreen extends BaseWebViewActivity {
        @Override
        public String getUserAgentSuffix() {
            // Appended to the WebView's user agent, as the offline test checks.
            return " cardvr/1.0";
        }

        @Override
        public String getUrl() {
            // The URL already has a query, so the locale is added with "&".
            return "http://127.0.0.1:8080/help?page=1";
        }
    }

    public static class FilesFragment extends RefreshFragment {
        /**
         * Count calls, so tests can tell whether the base class invoked onRefresh and
         * handleMessage.
         */
        int refreshes;
        int messages;

        @Override
        public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TextView(getContext());
        }

        @Override
        protected void onRefresh() {
            refreshes++;
        }

        @Override
        public void handleMessage(Message msg) {
            messages++;
        }
    }

    private static void idle() {
        // Runs only tasks already due; it does not move the clock, so delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void errorViewAndLoadingDialog() {
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();

        final int[] retries = {0};
        // The action counts taps, showing the error view forwards clicks to it.
        screen.showErrorWithAction(null, "No connection", v -> retries[0]++);
        TextView message = screen.findViewById(R.id.error_msg);
        // The message's parent is the view that shows, hides and takes clicks.
        View errorView = (View) message.getParent();
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals("No connection", message.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.empty_msg).getVisibility());
        errorView.performClick();
        assertEquals(1, retries[0]);

        // Without an action the same view shows the new text and no longer takes clicks.
        screen.showError(null, "Nothing here");
        assertEquals("Nothing here", message.getText().toString());
        assertFalse(errorView.isClickable());
        assertEquals(1, retries[0]);
        screen.hideError();
        assertEquals(View.GONE, errorView.getVisibility());

        screen.showLoadingDialog("Please wait");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Please wait", ((TextView) loading.findViewById(R.id.message)).getText().toString());
        screen.hideLoading();
        // The dialog stays up at least 500 ms.
        assertTrue(loading.isShowing());
        // Advancing exactly 500 ms lets the delayed dismissal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(loading.isShowing());

        // Cancelling the loading dialog (back key) closes the page.
        screen.showLoading();
        ShadowDialog.getLatestDialog().cancel();
        // The cancel's effect is run on the looper before the activity is checked.
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "b+zh+Hans+CN")
    public void webViewLoadsLocalizedUrlAndShowsErrorPageOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the page start offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        HelpScreen screen = Robolectric.buildActivity(HelpScreen.class).setup().get();
        WebView webView = screen.findViewById(R.id.web_view);
        // The zh_Hans_CN qualifier from the test's Config ends up as the locale parameter.
        assertEquals("http://127.0.0.1:8080/help?page=1&locale=zh_Hans_CN", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" cardvr/1.0"));
        // With no network the WebView reads from its cache before trying the network.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
        assertNotNull(shadowOf(webView).getJavascriptInterface("MiDriveAppJs"));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // A failed load ends in onPageFinished, which swaps the page for the error view.
        String url = shadowOf(webView).getLastLoadedUrl();
        // The error arrives through the form without a request, which leads to the error page once
        // onPageFinished follows.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_INTERNET_DISCONNECTED", url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // 500 ms covers the loading dialog's minimum display time before it closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(loading.isShowing());
        View errorPage = screen.findViewById(R.id.error_page);
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // Tapping the error page shows the loading dialog and reloads after a delay (about:blank
        // marks the URL before it).
        webView.loadUrl("about:blank");
        errorPage.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // One second is enough for the delayed reload, which loads the failed URL again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // A finish with no error in between brings the WebView back and hides the error page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, errorPage.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void refreshAskedInCodeRunsAndARemovedFragmentDropsItsMessages() {
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        FilesFragment fragment = new FilesFragment();
        screen.getSupportFragmentManager().beginTransaction().add(R.id.base_content, fragment).commitNow();

        // Asking for a refresh in code calls onRefresh once and shows the indicator.
        fragment.setRefreshing(true);
        assertEquals(1, fragment.refreshes);
        assertTrue(fragment.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The indicator is off again after 100 ms of looper time, though onRefresh here never
        // clears it.
        assertFalse(fragment.isRefreshing());

        // Queues a message due in 1 s, then removes the fragment before it is due.
        fragment.mSafeHandler.sendEmptyMessageDelayed(1, 1000);
        screen.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The message came due after removal and never reached handleMessage.
        assertEquals(0, fragment.messages);
    }

    @Test
    public void aFailedImageKeepsTheLoadedPage() {
        HelpScreen screen = Robolectric.buildActivity(HelpScreen.class).setup().get();
        WebView webView = screen.findViewById(R.id.web_view);
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{WebResourceRequest.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        WebResourceError notFound = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onReceivedError(webView, image, notFound);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // An error that is not for the main frame leaves the error page hidden and the page shown.
        assertEquals(View.GONE, screen.findViewById(R.id.error_page).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
