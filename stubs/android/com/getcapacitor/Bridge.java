/*
 * Stand-in for Capacitor's Bridge: ties the activity, its WebView, the config and the local server.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final CapConfig config;
    private final WebViewLocalServer localServer = new WebViewLocalServer();

    public Bridge(Activity activity, WebView webView, CapConfig config) {
        this.activity = activity;
        this.webView = webView;
        this.config = config;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new BridgeWebViewClient(this));
    }

    public CapConfig getConfig() {
        return config;
    }

    public String getServerUrl() {
        return config.getServerUrl();
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public WebViewLocalServer getLocalServer() {
        return localServer;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }

    /** Dispatches a window event with the given JSON object as its detail. */
    public void triggerWindowJSEvent(String eventName, String data) {
        // This stub dispatches a plain CustomEvent itself, while Capacitor's Bridge routes window
        // events through window.Capacitor.triggerEvent.
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName)
                + ", {detail: " + data + "}))", null);
    }
}
