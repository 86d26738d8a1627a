/*
 * Stand-in for Capacitor's WebViewLocalServer. The app loads from its remote server URL and bundles
 * no web assets, so nothing is served locally: every request goes on to the network.
 */
package com.getcapacitor;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public class WebViewLocalServer {
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return null;
    }
}
