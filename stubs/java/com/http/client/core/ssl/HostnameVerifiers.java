// Stand-in for the HTTP client library's hostname verifiers, which no package registry serves.
// DEFAULT is the platform's standard verifier.
package com.http.client.core.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class HostnameVerifiers {

    public static final HostnameVerifier DEFAULT = HttpsURLConnection.getDefaultHostnameVerifier();
}
