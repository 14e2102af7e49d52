/*
 * Sends one HTTP request off the main thread and hands its response to a listener. The builder
 * methods must be called before execute(), because onPreExecute builds the request on the main
 * thread from requestMethod, path and jsonData through CustomerPortalManager. doInBackground then
 * submits that request, and onPostExecute passes the result back together with the caller's
 * requestCode.
 */
package com.dalviro.customerportalapp.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.net.http.request.HttpRequest;

import java.net.MalformedURLException;

import org.json.JSONObject;

public class HttpTask extends AsyncTask<Void, Void, HttpResponse> {

    private final String path;
    private final HttpRequestMethod requestMethod;
    private HttpRequest request;
    private AsyncTaskListener<? super HttpResponse> listener;
    private JSONObject jsonData;
    private int requestCode;

    public HttpTask(HttpRequestMethod requestMethod, String path) {
        this.requestMethod = requestMethod;
        this.path = path;
    }

    /**
     * requestCode comes back unchanged, so one listener can tell several tasks apart.
     */
    public final HttpTask listener(int requestCode, AsyncTaskListener<? super HttpResponse> listener) {
        this.requestCode = requestCode;
        this.listener = listener;
        return this;
    }

    /**
     * Read only in onPreExecute and sent only for POST, PUT and PATCH; other methods ignore it.
     */
    public final HttpTask jsonData(JSONObject data) {
        this.jsonData = data;
        return this;
    }

    @Override
    protected void onPreExecute() {
        final CustomerPortalManager manager = CustomerPortalManager.getInstance();
        try {
            switch (requestMethod) {
                case GET:
                case DELETE:
                case OPTIONS:
                case HEAD:
                    request = manager.createHttpRequest(requestMethod, path);
                    break;

                case POST:
                case PUT:
                case PATCH:
                    // A body method with no JSON falls back to the same bodiless request the other
                    // methods build.
                    request = (jsonData != null) ? manager.createHttpRequest(requestMethod, path, jsonData) :
                            manager.createHttpRequest(requestMethod, path);
                    break;

                default:
                    Log.w("Constraints", "Invalid Request Type Specified");
                    // Cancelling here means AsyncTask skips doInBackground on the null request and
                    // calls onCancelled instead of onPostExecute, so the listener is never told.
                    cancel(true);
                    break;
            }
        } catch (MalformedURLException e) {
            cancel(true);
            Log.w("Constraints", "Malformed URL");
        }
    }

    @Override
    protected final HttpResponse doInBackground(Void... args) {
        return request.submit();
    }

    @Override
    protected final void onPostExecute(HttpResponse response) {
        // Runs on the main thread, so listeners may update views directly.
        if (listener != null)
            listener.onTaskComplete(requestCode, response);
    }

}
