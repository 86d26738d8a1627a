/*
 * Stand-in for Capacitor's CapConfig: reads the server settings of assets/capacitor.config.json.
 */
package com.getcapacitor;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class CapConfig {
    private final String serverUrl;
    private final String hostname;
    private final String[] allowNavigation;
    private final boolean resolveServiceWorkerRequests;

    private CapConfig(JSONObject json) {
        JSONObject server = json.optJSONObject("server");
        if (server == null) server = new JSONObject();
        hostname = server.optString("hostname", "localhost");
        // With no url, this stub falls back to https plus the hostname; Capacitor's CapConfig
        // leaves the server URL null and the bridge builds the address.
        serverUrl = server.optString("url", "https://" + hostname);
        JSONArray lista = server.optJSONArray("allowNavigation");
        allowNavigation = new String[lista == null ? 0 : lista.length()];
        for (int i = 0; i < allowNavigation.length; i++) allowNavigation[i] = lista.optString(i);
        JSONObject android = json.optJSONObject("android");
        resolveServiceWorkerRequests = android == null || android.optBoolean("resolveServiceWorkerRequests", true);
    }

    public static CapConfig loadDefault(Context context) {
        try (InputStream in = context.getAssets().open("capacitor.config.json")) {
            return new CapConfig(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException erro) {
            return new CapConfig(new JSONObject());
        }
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getHostname() {
        return hostname;
    }

    public String[] getAllowNavigation() {
        return allowNavigation;
    }

    public boolean isResolveServiceWorkerRequests() {
        return resolveServiceWorkerRequests;
    }
}
