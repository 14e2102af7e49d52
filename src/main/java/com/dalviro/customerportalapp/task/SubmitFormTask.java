/*
 * Submits form fields, and for multi-part forms files too, off the main thread and reports the
 * response to a listener. The builder methods gather data, files, formType and the listener before
 * execute(). onPreExecute chooses a multi-part or plain form request from formType, doInBackground
 * submits it, and onPostExecute passes the response with the caller's requestCode. A malformed URL
 * cancels the task, so the listener is not called.
 */
package com.dalviro.customerportalapp.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.net.http.request.HttpRequest;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SubmitFormTask extends AsyncTask<Void, Void, HttpResponse> {

    private static final String TAG = "SubmitFormTask";
    private final String path;
    private final HttpRequestMethod requestMethod;
    private HttpRequest request;
    private AsyncTaskListener<? super HttpResponse> listener;
    private Map<String, String> data;
    private File[] files;
    private int requestCode;
    private FormType formType;

    public SubmitFormTask(HttpRequestMethod requestMethod, String path) {
        this.requestMethod = requestMethod;
        this.path = path;
    }

    /**
     * Merges every JSON key into data as optString text, overwriting keys already present. A null
     * argument changes nothing. If formData set the map earlier, the entries go into that caller's
     * map.
     */
    public final SubmitFormTask appendJSONObject(JSONObject data) {
        if (data == null)
            return this;
        if (this.data == null)
            this.data = new HashMap<>(data.length());
        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()){
            String key = iterator.next();
            this.data.put(key, data.optString(key));
        }
        return this;
    }

    public final SubmitFormTask files(File[] files) {
        this.files = files;
        // The check uses formType at call time, so calling files() before asType(MULTI_PART) logs
        // this warning even though the files will later be sent.
        if (formType != FormType.MULTI_PART)
            Log.w(TAG, "Files attached when form is not a multi-part form. File data will be discarded.");
        return this;
    }

    public final SubmitFormTask asType(FormType formType) {
        this.formType = formType;
        return this;
    }

    /**
     * Replaces the whole map, discarding anything appendJSONObject added before.
     */
    public final SubmitFormTask formData(Map<String, String> data) {
        this.data = data;
        return this;
    }

    public final SubmitFormTask listener(int requestCode, AsyncTaskListener<? super HttpResponse> listener) {
        this.requestCode = requestCode;
        this.listener = listener;
        return this;
    }

    @Override
    protected void onPreExecute() {
        try {
            final CustomerPortalManager manager = CustomerPortalManager.getInstance();
            // Any formType other than MULTI_PART, including null when asType was never called,
            // builds a plain form request and drops files.
            request = (formType == FormType.MULTI_PART) ? manager.createMultiPartFormRequest(requestMethod, path, data, files) :
                    manager.createFormRequest(requestMethod, path, data);
        } catch (MalformedURLException e) {
            // The cancelled task skips doInBackground and calls onCancelled instead of
            // onPostExecute.
            cancel(true);
            Log.w(TAG, "Malformed URL");
        }
    }

    @Override
    protected final HttpResponse doInBackground(Void... args) {
        return request.submit();
    }

    @Override
    protected final void onPostExecute(HttpResponse response) {
        if (listener != null) {
            listener.onTaskComplete(requestCode, response);
        }
    }

}
