package com.dalviro.customerportalapp.net.http.request;

import com.dalviro.customerportalapp.net.http.HttpRequestMethod;

import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends the form fields as an application/x-www-form-urlencoded body, each name and value
 * URL-encoded as UTF-8, e.g. {"email": "a b@c.d"} gives "email=a+b%40c.d". A field whose value is
 * null is left out of the body.
 */
public class FormUrlEncodedRequest extends SimpleHttpRequest {

    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    public FormUrlEncodedRequest(HttpRequestMethod method, URL url, Map<String, String> data, CookieManager cookieManager) {
        super(method, url, encode(data), CONTENT_TYPE, cookieManager);
    }

    /**
     * Joins the encoded name=value pairs with '&amp;', in the map's iteration order.
     */
    private static byte[] encode(Map<String, String> data) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (entry.getValue() == null)
                    continue;
                if (body.length() > 0)
                    body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                body.append('=');
                body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8.
            throw new IllegalStateException(e);
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

}
