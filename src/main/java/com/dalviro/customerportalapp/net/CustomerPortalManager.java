/*
 * Builds every request the portal app sends, from one lazily created shared instance. It keeps one
 * CookieManager and an optional host override, turns request paths into absolute URLs, and hands
 * that cookie manager to each text, JSON and form request, so cookies set by one response go out
 * with later ones. Image requests get only the URL and carry no cookies. setOverrideHost affects
 * only URLs built after the call, and clearCookies empties the shared store for requests already
 * built as well.
 */
package com.dalviro.customerportalapp.net;

import android.net.Uri;
import android.util.Log;

import com.dalviro.customerportalapp.BuildConfig;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.request.FormUrlEncodedRequest;
import com.dalviro.customerportalapp.net.http.request.HttpRequest;
import com.dalviro.customerportalapp.net.http.request.ImageRequest;
import com.dalviro.customerportalapp.net.http.request.MultipartFormRequest;
import com.dalviro.customerportalapp.net.http.request.SimpleHttpRequest;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class CustomerPortalManager {

    private static final String TAG = CustomerPortalManager.class.getSimpleName();
    /**
     * Created on the first getInstance call and then reused, so every caller shares the same
     * cookie store and host override.
     */
    private static CustomerPortalManager instance;

    /**
     * A null value selects the built-in default host in buildURL.
     */
    private String overrideHost = null;
    private CookieManager cookieManager;

    private CustomerPortalManager() {
        cookieManager = new CookieManager();
    }

    public static CustomerPortalManager getInstance() {
        if (instance == null) {
            instance = new CustomerPortalManager();
        }

        return instance;
    }

    /**
     * Matches the exact, case-sensitive name across every stored cookie regardless of domain or
     * path, so a session cookie from any host counts.
     */
    public boolean playCookieExists() {
        List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().equals("PLAY_SESSION")) {
                return true;
            }
        }

        return false;
    }

    public void setOverrideHost(String overrideHost) {
        Log.i(TAG, "Override Host: [" + overrideHost + "]");
        this.overrideHost = overrideHost;
    }

    /**
     * Requests already created hold this same manager, so after this call they stop sending
     * cookies too.
     */
    public void clearCookies() {
        cookieManager.getCookieStore().removeAll();
    }

    private CookieManager getCookieManager() {
        return cookieManager;
    }

    public URL buildURL(CharSequence path) throws MalformedURLException {
        Uri.Builder builder = new Uri.Builder();

        String host;
        if (overrideHost == null) {
            host = "customerportal.example";
        } else {
            host = overrideHost;
        }

        builder.scheme(BuildConfig.SCHEME);
        builder.encodedAuthority(host + ":" + BuildConfig.PORT);
        builder.path(path.toString());
        Uri uri = builder.build();
        return new URL(uri.toString());
    }

    public HttpRequest createHttpRequest(HttpRequestMethod method, String requestPath) throws MalformedURLException {
        return new SimpleHttpRequest(method, buildURL(requestPath), null, null, cookieManager);
    }

    /**
     * The payload must be non-null, since toString is called on it. It is sent as UTF-8 bytes with
     * Content-Type application/json.
     */
    public HttpRequest createHttpRequest(HttpRequestMethod method, String requestPath, JSONObject payload) throws MalformedURLException {
        return new SimpleHttpRequest(method, buildURL(requestPath), payload.toString().getBytes(StandardCharsets.UTF_8), "application/json", cookieManager);
    }

    public HttpRequest createFormRequest(HttpRequestMethod method, String requestPath, Map<String, String> formData) throws MalformedURLException {
        return new FormUrlEncodedRequest(method, buildURL(requestPath), formData, cookieManager);
    }

    public HttpRequest createMultiPartFormRequest(HttpRequestMethod method, String requestPath, Map<String, String> formData, File... files) throws MalformedURLException {
        return new MultipartFormRequest(method, buildURL(requestPath), formData, cookieManager, files);
    }

    public ImageRequest createImageRequest(String requestPath) throws MalformedURLException {
        // No cookie manager is passed, so the session cookie is not sent with image downloads.
        return new ImageRequest(buildURL(requestPath));
    }

}
