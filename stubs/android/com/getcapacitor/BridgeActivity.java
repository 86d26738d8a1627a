/*
 * Stand-in for Capacitor's BridgeActivity: on create, load() builds the bridge on a new WebView,
 * shows it and loads the configured server URL.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
    }

    protected void load() {
        WebView webView = new WebView(this);
        bridge = new Bridge(this, webView, CapConfig.loadDefault(this));
        setContentView(webView);
        webView.loadUrl(bridge.getServerUrl());
    }

    public Bridge getBridge() {
        return bridge;
    }
}
