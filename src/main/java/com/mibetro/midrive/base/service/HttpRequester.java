/*
 * Declares an HTTP client. The caller attaches a tag and a Checkable listener and adds string
 * parameters. It then either issues a request by URL, using the isPublic, insurance and cacheFirst
 * flags and, in one variant, a Volley RetryPolicy, or posts a string body or a form map. Each call
 * takes a Configurable passed as responseTransformer.
 */
package com.mibetro.midrive.base.service;

import com.mibetro.midrive.base.service.settings.Checkable;
import com.mibetro.midrive.base.service.settings.Configurable;
import com.android.volley.RetryPolicy;

import java.util.Map;

public interface HttpRequester {

    void setTag(Object tag);

    void setListener(Checkable listener);

    void addParam(String key, String value);

    void get(String url, Configurable responseTransformer, boolean isPublic, boolean insurance);

    void sendRequest(String url, Configurable responseTransformer, boolean isPublic, boolean insurance, boolean cacheFirst);

    void requestWithCache(String url, Configurable responseTransformer, boolean isPublic, boolean insurance, boolean cacheFirst);

    void requestWithRetry(String url, Configurable responseTransformer, boolean isPublic, boolean insurance, boolean cacheFirst, RetryPolicy retryPolicy);

    void post(String url, String body, Configurable responseTransformer);

    void postForm(String url, Map<String, String> body, Configurable responseTransformer);

}
