/*
 * Runs one synchronous HTTP exchange as a template. submit opens the connection, attaches stored
 * cookies and lets the subclass write the body through doOutput. It then stores the response
 * cookies and fills an HttpResponse from the status, getError and getInput. Failures are not
 * thrown to the caller but become synthetic responses: 503 for a socket timeout while sending or
 * any IOException while reading, 400 for other send-side exceptions, 500 for other read-side ones.
 * Each exchange that reaches the read phase also resets the session timeout timer.
 */
package com.dalviro.customerportalapp.net.http.request;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.AnyThread;

import com.dalviro.customerportalapp.CustomerPortalApp;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.net.http.HttpStatus;
import com.dalviro.customerportalapp.service.TimeoutService;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

public abstract class HttpRequest implements Request<HttpResponse> {

    private static final String TAG = HttpRequest.class.getSimpleName();
    /**
     * Only a 10-second connect timeout is set here; no read timeout is configured.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private final HttpRequestMethod method;
    private final URL url;
    private final CookieManager cookieManager;

    public HttpRequest(HttpRequestMethod method, URL url) {
        this(method, url, null);
    }

    public HttpRequest(HttpRequestMethod method, URL url, CookieManager cookieManager) {
        this.method = method;
        this.url = url;
        this.cookieManager = cookieManager;
        // Dereferences the URL, so a null URL fails at construction rather than at submit.
        this.url.getHost();
    }

    @Override
    @AnyThread
    public final HttpResponse submit() {
        HttpURLConnection connection = null;
        HttpResponse response;
        Log.i(TAG, method.name() + " " + url.toString());

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setRequestMethod(method.name());
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // Redirects are not followed, so a 3xx status reaches the caller as the response.
            connection.setInstanceFollowRedirects(false);

            // The Cookie header is added only when a manager exists and its store is non-empty.
            if (cookieManager != null && !cookieManager.getCookieStore().getCookies().isEmpty()) {
                // Cookies are looked up by protocol, host and path (the port is ignored) and
                // joined with "; " from each cookie's string form.
                String cookieHeader = TextUtils.join("; ", cookieManager.getCookieStore().get(new URI(url.getProtocol(), url.getHost(), url.getPath(), null)));
                Log.v(TAG, "Sending cookies");
                connection.addRequestProperty("Cookie", cookieHeader);
            }

            // The shown subclasses catch their own IOExceptions and only log them, so a failed
            // write does not stop the read phase from running.
            doOutput(connection);
        } catch (SocketTimeoutException e) {
            Log.i(TAG, "Socket timeout after " + CONNECT_TIMEOUT + " ms");
            return new HttpResponse(new HttpStatus(HttpURLConnection.HTTP_UNAVAILABLE, "Service Unavailable"), null, e.getMessage());
        } catch (Exception e) {
            if (connection != null) {
                connection.disconnect();
            }
            Log.w(TAG, "Exception while sending data", e);
            return new HttpResponse(new HttpStatus(HttpURLConnection.HTTP_BAD_REQUEST, "Bad Request"), null, e.getMessage());
        }

        try {
            connection.getHeaderFields();
            if (cookieManager != null) {
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                // Response cookies are stored against the host root, so cookies without a Path
                // attribute apply to every path on that host.
                cookieManager.put(new URI(url.getProtocol(), url.getHost(), "/", null), headerFields);
            }

            response = new HttpResponse();
            HttpStatus responseStatus = new HttpStatus(connection.getResponseCode(), connection.getResponseMessage());
            Log.i(TAG, responseStatus.toString());
            response.setResponseStatus(responseStatus);
            // The error text is read before the body. For a success status getError usually yields
            // null, and for an error status getInput yields null.
            response.setErrorText(getError(connection));
            response.setResponseBody(getInput(connection));
        } catch (IOException e) {
            Log.w(TAG, "IOException while getting response", e);
            return new HttpResponse(new HttpStatus(HttpURLConnection.HTTP_UNAVAILABLE, "Service Unavailable"), null, e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "Exception while getting response", e);
            return new HttpResponse(new HttpStatus(HttpURLConnection.HTTP_INTERNAL_ERROR, "Internal Server Error"), null, e.getMessage());
        } finally {
            // Runs on success and on both read-side failures, so the connection is always released
            // and the timer reset once sending succeeded.
            connection.disconnect();
            TimeoutService service = TimeoutService.getInstance();
            if (service != null) {
                service.resetTimer();
            } else {
                Log.w(TAG, "Timeout service was null");
                try {
                    // When no TimeoutService instance exists, starting the service stands in for
                    // the reset.
                    Context context = CustomerPortalApp.getInstance();
                    context.startService(new Intent(context, TimeoutService.class));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start timeout service", e);
                }
            }
        }

        return response;
    }

    protected abstract void doOutput(HttpURLConnection connection);

    protected abstract byte[] getInput(HttpURLConnection connection);

    protected abstract String getError(HttpURLConnection connection);
}
