/*
 * Sends a multipart/form-data body built from a map of text fields and optional files, while the
 * inherited readers handle the response. It calls the body-less SimpleHttpRequest constructor, and
 * its own doOutput replaces the byte-payload path entirely.
 */
package com.dalviro.customerportalapp.net.http.request;

import android.util.Log;

import androidx.annotation.NonNull;

import com.dalviro.customerportalapp.net.http.HttpRequestMethod;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Writes the text fields first, then each file in array order, each part opened by the boundary
 * line. Text goes out as UTF-8.
 */
public class MultipartFormRequest extends SimpleHttpRequest {

    private static final String TAG = MultipartFormRequest.class.getSimpleName();
    private final File[] files;
    @NonNull
    private final Map<String, String> data;
    @NonNull
    private final String boundary;

    public MultipartFormRequest(HttpRequestMethod method, URL url, Map<String, String> data, CookieManager cookieManager, File... files) {
        super(method, url, cookieManager);
        this.data = data;
        this.files = files;
        // A fresh random boundary per request, framed by asterisks, makes a clash with field or
        // file content unlikely.
        this.boundary = "********" + UUID.randomUUID().toString() + "********";
    }

    @Override
    protected void doOutput(HttpURLConnection connection) {
        Log.v(TAG, "Begin Output");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        connection.setRequestProperty("Connection", "Keep-Alive");

        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            // write text fields
            for(Map.Entry<String, String> entry : data.entrySet()) {
                out.writeBytes("--" + boundary + "\r\n");
                // writeBytes keeps only the low byte of each character, so field names must be
                // ASCII, whereas values are written as UTF-8.
                out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n");
                out.writeBytes("\r\n");
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                out.writeBytes("\r\n");
            }

            byte[] byteBuffer = new byte[1024];
            // File parts are named file1, file2 and so on in array order; for example, two files
            // become file1 and file2.
            int media = 1;
            // A null files array sends the text fields only.
            if (files != null) {
                for(File file: files) {
                    Log.v(TAG, "Opening " + file.toString());

                    out.writeBytes("--" + boundary + "\r\n");
                    // The file name goes out as UTF-8, and no per-part Content-Type is written.
                    out.write(String.format(Locale.US, "Content-Disposition: form-data; name=\"file%d\";filename=\"%s\"\r\n", media++, file.getName()).getBytes(StandardCharsets.UTF_8));
                    out.writeBytes("\r\n");
                    try (FileInputStream fileIn = new FileInputStream(file)) {
                        // Copies in 1 KB chunks until read returns -1 at end of file.
                        for (int n = fileIn.read(byteBuffer); n > 0; n = fileIn.read(byteBuffer)) {
                            out.write(byteBuffer, 0, n);
                        }
                        out.writeBytes("\r\n");
                    }
                }
            }

            // The closing boundary carries the trailing "--" that ends the multipart body.
            out.writeBytes("--" + boundary + "--\r\n");
        } catch (IOException e) {
            Log.e(TAG, "Error submitting form", e);
        }
    }

}
