/*
 * Sends an optional fixed byte payload with a given content type and reads the full response. It
 * supplies HttpRequest.submit with the body and the readers. doOutput writes only when data is
 * non-null, getInput buffers the success stream into bytes, and getError reads the error stream
 * into one string. Both readers return null instead of throwing when no stream can be read.
 */
package com.dalviro.customerportalapp.net.http.request;

import android.util.Log;

import androidx.annotation.Nullable;

import com.dalviro.customerportalapp.net.http.HttpRequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class SimpleHttpRequest extends HttpRequest {

    private static final String TAG = HttpRequest.class.getSimpleName();
    @Nullable
    private final byte[] data;
    @Nullable
    private final String contentType;

    public SimpleHttpRequest(HttpRequestMethod method, URL url, CookieManager cookieManager) {
        super(method, url, cookieManager);
        this.data = null;
        this.contentType = null;
    }

    public SimpleHttpRequest(HttpRequestMethod method, URL url, @Nullable byte[] data, @Nullable String contentType, CookieManager cookieManager) {
        super(method, url, cookieManager);
        this.data = data;
        this.contentType = contentType;
    }

    @Override
    protected void doOutput(HttpURLConnection connection) {
        // Without data no output is enabled, so GET-style requests send no body.
        if (data != null) {
            try {
                Log.v(TAG, "Begin Output");
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Type", contentType);
                // Content-Length comes from the byte count, not the character count.
                connection.addRequestProperty("Content-Length", String.valueOf(data.length));

                try (final OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            } catch (IOException e) {
                Log.e(TAG, "Error sending data", e);
            }
        }
    }

    @Override
    protected byte[] getInput(HttpURLConnection connection) {
        Log.v(TAG, "Begin Input");
        try (final InputStream inputStream = connection.getInputStream();
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ) {

            int nRead;
            byte[] chunk = new byte[1024];
            // Reads 1 KB chunks until end of stream, so bodies of any size are collected in
            // memory.
            while ((nRead = inputStream.read(chunk, 0, chunk.length)) != -1) {
                buffer.write(chunk, 0, nRead);
            }

            buffer.flush();
            return buffer.toByteArray();
        } catch (IOException | NullPointerException e) {
            Log.v(TAG, "Could not read response body, may be null");
        }
        return null;
    }

    @Override
    protected String getError(HttpURLConnection connection) {
        // getErrorStream returns null when there was no error, and Scanner then throws
        // NullPointerException, which the catch turns into null.
        try (final InputStream errorStream = connection.getErrorStream();
             final Scanner scanner = new Scanner(errorStream).useDelimiter("\\A")
        ) {
            // An empty error stream has no token and also yields null.
            if (scanner.hasNext()) {
                String errorText = scanner.next();
                Log.w(TAG, errorText);
                return errorText;
            }
        } catch (IOException | NullPointerException e) {
            Log.v(TAG, "Could not read error stream, may be null");
        }
        return null;
    }

}
