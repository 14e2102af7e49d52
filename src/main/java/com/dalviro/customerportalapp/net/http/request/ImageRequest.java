/*
 * Downloads an image with a plain GET and decodes it into a Bitmap, or returns null when the
 * connection or the read fails. It bypasses HttpRequest, so it sends no cookies, stores none and
 * does not reset the session timer.
 */
package com.dalviro.customerportalapp.net.http.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageRequest implements Request<Bitmap> {

    private static final String TAG = ImageRequest.class.getSimpleName();

    private URL url;

    public ImageRequest(URL url) {
        this.url = url;
    }

    @Override
    public Bitmap submit() {
        HttpURLConnection connection;

        try {
            Log.i(TAG, "GET " + url.getPath());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setDoInput(true);

            Log.i(TAG, connection.getResponseCode() + ": " + connection.getResponseMessage());

            // An error status makes getInputStream throw, so the caught IOException returns null.
            // Undecodable data also yields null from decodeStream.
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException while downloading image", e);
            return null;
        }
    }

}
