/*
 * Every public request method funnels into send, which folds the pending one-shot params into the
 * URL or form, builds an ApiRequest, stamps its tag and cache flag, then resets tag and params.
 * The request then goes straight to the Volley queue or, when gated, through holdOrSend on the
 * main thread, where releaseTask polls the listener and releases the held list in order.
 * ApiRequest decodes each reply into a String or JSONObject for the transformer and routes errors
 * to onFailure, which may rebuild the request once against backupHost before reporting an error
 * code.
 */
package com.mibetro.midrive.base.service;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.service.settings.Checkable;
import com.mibetro.midrive.base.service.settings.Configurable;
import com.mibetro.midrive.base.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpRequester over one Volley queue. A single instance serves the process; a tag or params set
 * on it apply to the next request only. Without a tag, a request is tagged with the transformer's
 * getTag().
 * <p>
 * get, post and postForm hand the reply to the transformer's onResponse as a JSONObject;
 * sendRequest, requestWithCache and requestWithRetry hand it over as a String. Replies arrive on
 * the main thread. A failure reaches onError with -1 when no response came (unreachable, timeout),
 * the HTTP status for an error status, or -4 for a reply that is not JSON where JSON is expected.
 * The message is the net_error text. A cancelled request delivers nothing.
 * <p>
 * While the listener's isChecked() is true, every API request (get, post, postForm) that is not
 * public is held and sent once it turns false, checked every 500 ms on the main thread; device
 * requests go at once. After updateHosts, a request to the
 * host that gets no response is sent once more to the backup host: always for post and postForm,
 * for the other methods when insurance is true. With cacheFirst the reply may come from Volley's
 * disk cache when the server's cache headers allow it; otherwise nothing is cached.
 */
public class VolleyHttpRequester implements HttpRequester {
    private final static String TAG = VolleyHttpRequester.class.getSimpleName();

    /**
     * Polling period in milliseconds for releaseTask, so a held request waits at least this long.
     */
    private static final int CHECK_INTERVAL = 500;

    /**
     * Created lazily under the class lock in getInstance and never replaced.
     */
    private static VolleyHttpRequester instance;

    private Context context;
    private RequestQueue requestQueue;
    /**
     * Bound to the main looper, so releaseTask, the held list and requests posted from other
     * threads all run on one thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because these are written by setListener and updateHosts from any thread and read
     * without the lock in send, isHeld and onFailure.
     */
    private volatile Checkable listener;
    private volatile String host;
    private volatile String backupHost;

    /**
     * Requests waiting for the listener, in arrival order. Used on the main thread only.
     */
    private List<Request<?>> heldRequests = new ArrayList<>();

    /**
     * One-shot, guarded by the instance lock: send applies it to the next request and then clears
     * it.
     */
    private Object tag;
    private Map<String, String> params = new HashMap<>();

    protected static synchronized VolleyHttpRequester getInstance(Context context) {
        if (null == instance) {
            // Keeps the application context so an Activity passed in is not held for the life of
            // the process.
            instance = new VolleyHttpRequester(context.getApplicationContext());
        }
        return instance;
    }

    private VolleyHttpRequester(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
    }

    @Override
    public synchronized void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * The listener gates every request of the process. Null lets held requests go at the next
     * check.
     */
    @Override
    public void setListener(Checkable listener) {
        this.listener = listener;
    }

    /**
     * A query parameter of the next GET or post, or a form field of the next postForm.
     */
    @Override
    public synchronized void addParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * Base addresses of the app's API, such as "https://api.example.com". URLs starting with host
     * can fall back to the same path under backupHost.
     */
    public void updateHosts(String host, String backupHost) {
        LogUtil.debug(TAG, "updateHosts " + host + " " + backupHost);
        this.host = host;
        this.backupHost = backupHost;
    }

    @Override
    public void get(String url, Configurable responseTransformer, boolean isPublic, boolean insurance) {
        // json is true, so the reply must parse as a JSONObject and the request is gated by the
        // listener unless isPublic; caching is always off.
        send(Request.Method.GET, url, null, null, responseTransformer, true, isPublic, insurance, false, null);
    }

    @Override
    public void sendRequest(String url, Configurable responseTransformer, boolean isPublic, boolean insurance, boolean cacheFirst) {
        // json is false, so this request is never held by the listener whatever isPublic says, and
        // the reply is handed over as raw text.
        send(Request.Method.GET, url, null, null, responseTransformer, false, isPublic, insurance, cacheFirst, null);
    }

    @Override
    public void requestWithCache(String url, Configurable responseTransformer, boolean isPublic, boolean insurance, boolean cacheFirst) {
        send(Request.Method.GET, url, null, null, responseTransformer, false, isPublic, insurance, cacheFirst, null);
    }

    @Override
    public void requestWithRetry(String url, Configurable responseTransformer, boolean isPublic, boolean insurance, boolean cacheFirst, RetryPolicy retryPolicy) {
        // A null retryPolicy keeps Volley's default policy for the request.
        send(Request.Method.GET, url, null, null, responseTransformer, false, isPublic, insurance, cacheFirst, retryPolicy);
    }

    /**
     * Posts body as application/json.
     */
    @Override
    public void post(String url, String body, Configurable responseTransformer) {
        // Always insured, never public and never cached, so a post is gated by the listener and
        // falls back to backupHost when no response came.
        send(Request.Method.POST, url, body, null, responseTransformer, true, false, true, false, null);
    }

    /**
     * Posts the fields as application/x-www-form-urlencoded.
     */
    @Override
    public void postForm(String url, Map<String, String> body, Configurable responseTransformer) {
        // The form is copied before send adds the pending params to it, so the caller's map is
        // never changed.
        send(Request.Method.POST, url, null, new HashMap<>(body), responseTransformer, true, false, true, false, null);
    }

    /**
     * Drops the queued and held requests with this tag, so their replies are never delivered.
     * Call it on the main thread.
     */
    public void cancel(String tag) {
        // Cancels requests already handed to Volley; held requests are not in its queue yet, so
        // they are removed from the list below.
        requestQueue.cancelAll(tag);
        Iterator<Request<?>> iter = heldRequests.iterator();
        while (iter.hasNext()) {
            // The given tag is compared with equals, so a held request with a null tag is never
            // removed here.
            if (tag.equals(iter.next().getTag())) {
                iter.remove();
            }
        }
        // With nothing left to release, the pending poll is removed so releaseTask stops
        // rescheduling itself.
        if (heldRequests.isEmpty()) {
            handler.removeCallbacks(releaseTask);
        }
    }

    private synchronized void send(int method, String url, String body, Map<String, String> form, Configurable transformer,
                                   boolean json, boolean isPublic, boolean insurance, boolean cacheFirst, RetryPolicy retryPolicy) {
        // A form request gets the params as fields; any other request, a JSON post included, gets
        // them appended as query parameters, e.g. a=1 turns path /x into /x?a=1.
        if (form != null) {
            form.putAll(params);
        } else if (!params.isEmpty()) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            url = builder.build().toString();
        }
        final ApiRequest request = new ApiRequest(method, url, body, form, transformer, json, insurance);
        request.setTag(tag != null ? tag : transformer.getTag());
        // Caching is off unless cacheFirst, so without it Volley neither stores nor serves a
        // cached reply for this request.
        request.setShouldCache(cacheFirst);
        if (retryPolicy != null) {
            request.setRetryPolicy(retryPolicy);
        }
        // Reset before dispatch so the one-shot tag and params apply to exactly this request, even
        // when it is then held.
        tag = null;
        params = new HashMap<>();

        // Public, non-JSON and ungated requests skip the holding path entirely and go straight to
        // Volley.
        if (isPublic || !json || listener == null) {
            requestQueue.add(request);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            holdOrSend(request);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    holdOrSend(request);
                }
            });
        }
    }

    private boolean isHeld() {
        // Read into a local so a concurrent setListener(null) between the null check and isChecked
        // cannot cause a NullPointerException.
        Checkable checkable = listener;
        return checkable != null && checkable.isChecked();
    }

    /**
     * A request arriving while others are held waits behind them, so the order is kept.
     */
    private void holdOrSend(Request<?> request) {
        // Only the first held request schedules releaseTask; while the list is non-empty later
        // requests join it even if the gate is open, so one poll is pending and order is kept.
        if (heldRequests.isEmpty()) {
            if (!isHeld()) {
                requestQueue.add(request);
                return;
            }
            handler.postDelayed(releaseTask, CHECK_INTERVAL);
        }
        heldRequests.add(request);
    }

    private Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            // Still gated, so poll again; e.g. a gate lasting 1.2 s from the first hold is seen
            // open at the third check, about 1.5 s later.
            if (isHeld()) {
                handler.postDelayed(this, CHECK_INTERVAL);
                return;
            }
            // Added to the Volley queue in arrival order and the list cleared, all on the main
            // thread, so no new request can slip in between.
            for (Request<?> request : heldRequests) {
                requestQueue.add(request);
            }
            heldRequests.clear();
        }
    };

    /**
     * Runs on the main thread, and only for a request that was not cancelled.
     */
    private void onFailure(ApiRequest request, VolleyError error) {
        LogUtil.debug(TAG, "request failed " + request.getOriginUrl() + " " + error);
        // Hosts are read once into locals, so a concurrent updateHosts cannot mix an old host with
        // a new backup within one decision.
        String mainHost = host;
        String backup = backupHost;
        String url = request.getOriginUrl();
        // ParseError carries the response, so only a request that got no response at all is
        // tried on the backup host.
        if (error.networkResponse == null && request.insured && !TextUtils.isEmpty(mainHost)
                && !TextUtils.isEmpty(backup) && !mainHost.equals(backup) && url.startsWith(mainHost)) {
            // Same path under the backup host, e.g. host A and backup B turn A + "/v1/x" into B +
            // "/v1/x"; insured is false, so a failing retry reports its error instead of retrying
            // again.
            ApiRequest retry = new ApiRequest(request.getMethod(), backup + url.substring(mainHost.length()), request.body,
                    request.form, request.transformer, request.json, false);
            // The original tag is kept so a cancel by that tag still reaches the retry.
            retry.setTag(request.getTag());
            retry.setShouldCache(request.shouldCache());
            requestQueue.add(retry);
            return;
        }
        int errorCode;
        // ParseError is checked first because it also carries a networkResponse; e.g. a 200 reply
        // that is not JSON reports -4, not 200.
        if (error instanceof ParseError) {
            errorCode = -4;
        } else if (error.networkResponse != null) {
            errorCode = error.networkResponse.statusCode;
        } else {
            errorCode = -1;
        }
        // Every failure gets the same net_error text, so only errorCode tells the cases apart.
        request.transformer.onError(errorCode, context.getString(R.string.net_error));
    }

    /**
     * One Volley request carrying everything onFailure needs to rebuild it for the backup host.
     */
    private class ApiRequest extends Request<Object> {
        private String body;
        private Map<String, String> form;
        private Configurable transformer;
        private boolean json;
        private boolean insured;

        private ApiRequest(int method, String url, String body, Map<String, String> form, Configurable transformer,
                           boolean json, boolean insured) {
            // The Volley error listener is null because deliverError is overridden to route every
            // failure through onFailure.
            super(method, url, null);
            this.body = body;
            this.form = form;
            this.transformer = transformer;
            this.json = json;
            this.insured = insured;
        }

        @Override
        protected Map<String, String> getParams() {
            // Volley url-encodes this map into the body; for a GET or a JSON post it is null, so
            // there is no form body.
            return form;
        }

        @Override
        public String getBodyContentType() {
            // A JSON body gets its own content type; a form keeps Volley's url-encoded type.
            return body != null ? "application/json; charset=utf-8" : super.getBodyContentType();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            return body != null ? body.getBytes(StandardCharsets.UTF_8) : super.getBody();
        }

        @Override
        protected Response<Object> parseNetworkResponse(NetworkResponse response) {
            String text;
            try {
                // The charset comes from the Content-Type header, defaulting to UTF-8 when none is
                // given; an unsupported charset name also falls back to UTF-8.
                text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                text = new String(response.data, StandardCharsets.UTF_8);
            }
            // A cache entry is built only when caching was asked for, and then only as far as the
            // server's cache headers allow.
            Cache.Entry cacheEntry = shouldCache() ? HttpHeaderParser.parseCacheHeaders(response) : null;
            if (!json) {
                return Response.success((Object) text, cacheEntry);
            }
            try {
                return Response.success((Object) new JSONObject(text), cacheEntry);
            } catch (JSONException e) {
                // Becomes a ParseError, which onFailure reports as -4 and never retries on the
                // backup host, since a response exists.
                return Response.error(new ParseError(response));
            }
        }

        @Override
        protected void deliverResponse(Object response) {
            // The parsed object is passed as is: a JSONObject when json is true, otherwise the
            // String.
            transformer.onResponse(response);
        }

        @Override
        public void deliverError(VolleyError error) {
            onFailure(this, error);
        }
    }
}
