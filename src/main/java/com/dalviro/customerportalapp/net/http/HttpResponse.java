/*
 * Holds the outcome of one HTTP exchange (status, raw body bytes and error-stream text) and turns
 * it into JSON or a message for the user. The get parsers throw on malformed JSON, while the opt
 * variants fall back to an empty object or array. A null body or null error text parses to an
 * empty result either way. The two display methods read the error text as a JSON array of objects
 * with a message field, and fall back to the plain text or the status line.
 */
package com.dalviro.customerportalapp.net.http;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AlertDialog;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.text.TextUtil;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {

    /**
     * Raw error text of 64 characters or more is never shown to the user; the status line is shown
     * instead.
     */
    private static final int MAX_ERROR_LENGTH = 64;
    private HttpStatus responseStatus;
    private byte[] responseBody;
    private String errorText;

    public HttpResponse() {
        this(null, null, null);
    }

    public HttpResponse(HttpStatus responseStatus, byte[] responseBody, String errorText) {
        this.responseStatus = responseStatus;
        this.responseBody = responseBody;
        this.errorText = errorText;
    }

    /**
     * Builds a synthetic 200 OK with no error text. The string is encoded with the platform
     * default charset, the same one the body parsers decode with through new String(bytes).
     */
    public static HttpResponse wrapBody(String body) {
        return new HttpResponse(new HttpStatus(HttpURLConnection.HTTP_OK, "OK"), body.getBytes(), null);
    }

    public final HttpStatus getResponseStatus() {
        return responseStatus;
    }

    public final byte[] getResponseBody() {
        return responseBody;
    }

    public final String getErrorText() {
        return errorText;
    }

    public final void setResponseStatus(HttpStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public final void setResponseBody(byte[] responseBody) {
        this.responseBody = responseBody;
    }

    public final void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * A null body yields an empty object. An empty but non-null body throws, because an empty
     * string is not valid JSON.
     */
    public final JSONObject getBodyAsJsonObject() throws JSONException {
        if (responseBody == null) return new JSONObject();
        return new JSONObject(new String(responseBody));
    }

    public final JSONArray getBodyAsJsonArray() throws JSONException {
        if (responseBody == null) return new JSONArray();
        return new JSONArray(new String(responseBody));
    }

    /**
     * The server's error stream is expected to hold a JSON array, for example [{"message":"Invalid
     * password"}].
     */
    public final JSONArray getErrorsAsJsonArray() throws JSONException {
        if (errorText == null) return new JSONArray();
        return new JSONArray(errorText);
    }

    public final JSONObject optBodyAsJsonObject() {
        try {
            return getBodyAsJsonObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public final JSONArray optBodyAsJsonArray() {
        try {
            return getBodyAsJsonArray();
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public final JSONArray optErrorsAsJsonArray() {
        try {
            return getErrorsAsJsonArray();
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Shows the first error's message, or the status line when that message is empty or the first
     * error is not an object. Without JSON errors, the raw error text is shown only when it is
     * short and not an HTML page.
     */
    @UiThread
    public void displayErrorAsToast(Context context) {
        // Parse failures count as no errors, so malformed JSON error text takes the plain-text
        // branch below.
        JSONArray errors = optErrorsAsJsonArray();
        if (errors.length() > 0) {
            JSONObject error = errors.optJSONObject(0);
            String message = (error != null) ? error.optString("message") : null;
            if (TextUtil.hasValue(message)) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            } else {
                // A first entry that is not an object, or has an empty message, falls back to the
                // short status toast.
                Toast.makeText(context, getResponseStatus().toString(), Toast.LENGTH_SHORT).show();
            }
        } else {
            String error = getErrorText();
            // HTML error pages and long texts are rejected. For example, a 100-character plain
            // message fails the length check and the status line is shown instead.
            if (error != null && !error.contains("<!DOCTYPE html>") && !error.contains("<html>") && error.length() < MAX_ERROR_LENGTH) {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getResponseStatus().toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows one line per error object. Entries that are not objects are skipped, and an error
     * whose message is missing or JSON null contributes the status line instead. The OK button has
     * no listener, so it only dismisses the dialog.
     */
    @UiThread
    public void displayErrorsAsDialog(Context context, @StringRes int titleResId) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

        builder.setTitle(titleResId);
        builder.setPositiveButton(R.string.action_ok, null);

        StringBuilder stringBuilder;
        JSONArray errors = optErrorsAsJsonArray();
        // The capacity guesses 32 characters per error and only sizes the buffer. With zero errors
        // it starts at 0 and grows as needed.
        stringBuilder = new StringBuilder(errors.length() * 32);
        // If the array is non-empty but holds no objects, the dialog message ends up empty.
        if (errors.length() > 0) {
            for (int i = 0; i < errors.length(); i++) {
                JSONObject error = errors.optJSONObject(i);
                if (error != null) {
                    if (error.isNull("message")) {
                        stringBuilder.append(getResponseStatus().toString());
                    } else {
                        stringBuilder.append(error.optString("message"));
                    }
                    // Every message line, including the last, ends with a newline.
                    stringBuilder.append('\n');
                }
            }
        } else {
            String error = getErrorText();
            if (error != null && !error.contains("<!DOCTYPE html>") && !error.contains("<html>") && error.length() < MAX_ERROR_LENGTH) {
                stringBuilder.append(error);
            } else {
                stringBuilder.append(getResponseStatus().toString());
            }
        }

        stringBuilder.trimToSize();
        builder.setMessage(stringBuilder.toString());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
