/*
 * Takes the description field's text, stops if it is blank, and posts it as a URL-encoded form to
 * the service-request route of the signed-in user's current account, with this fragment as the
 * listener. The reply enables the form again and is then sorted by status: success clears the
 * field, a lost session opens the sign-in dialog, a 400 spreads its errors over the field and
 * toasts, and anything else is shown as a toast.
 */
package com.dalviro.customerportalapp.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a service request for the current account: a required description, posted as a form.
 */
public class RequestServiceFragment extends DefaultFragment {

    private static final String TAG = "RequestServiceFragment";
    /**
     * The id this fragment gives its request; onTaskComplete ignores replies under any other id.
     */
    private static final int TASK_REQUEST_SERVICE = 1;

    private EditText etDescription;
    private Button btnSubmit;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_service, container, false);
        setTitle(R.string.title_request_service);
        // Nothing loads on this screen, so the drawer's loader is hidden at once.
        hideMenuLoader();

        etDescription = view.findViewById(R.id.et_description);
        btnSubmit = view.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(v -> submit());

        return view;
    }

    private void submit() {
        try {
            // A blank description throws here, after the field is marked.
            String description = new RequiredTextField(etDescription).getText();
            hideKeyboard();
            // Disabled until the reply comes back so a second tap cannot post a duplicate request;
            // onTaskComplete turns it back on for any reply it handles.
            btnSubmit.setEnabled(false);
            showLoaderDialog(R.string.info_sending_request);

            // The form key is also the error source mapped back onto the field.
            Map<String, String> formData = new HashMap<>(1);
            formData.put("description", description);

            // The account name from User fills the route's format argument, so the request goes to
            // the account currently chosen.
            new SubmitFormTask(HttpRequestMethod.POST,
                    getString(R.string.route_request_service, User.getInstance().getAccountName()))
                    .asType(FormType.URL_ENCODED)
                    .formData(formData)
                    .listener(TASK_REQUEST_SERVICE, this)
                    .execute();
        } catch (NullPointerException e) {
            Log.d(TAG, "Description was blank");
        }
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        // A response that arrives after the fragment is detached is dropped.
        if (!isAdded() || taskId != TASK_REQUEST_SERVICE) {
            return;
        }
        hideLoaderDialog();
        btnSubmit.setEnabled(true);

        int code = response.getResponseStatus().getCode();
        if (response.getResponseStatus().isOK()) {
            Toast.makeText(getContext(), R.string.toast_service_requested, Toast.LENGTH_LONG).show();
            // Cleared only on success, so a rejected description stays for the user to edit.
            etDescription.setText(null);
        } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_SEE_OTHER) {
            openLoginDialog();
        } else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
            // A 400 carries a list of errors; one whose source is description is set on the field,
            // and every other one is shown as a toast. Unreadable JSON falls back to the
            // response's own error toast.
            try {
                JSONArray errors = response.getErrorsAsJsonArray();
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject error = errors.getJSONObject(i);
                    if ("description".equals(error.getString("source"))) {
                        etDescription.setError(error.getString("message"));
                        etDescription.requestFocus();
                    } else {
                        Toast.makeText(getContext(), error.getString("message"), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                response.displayErrorAsToast(getContext());
            }
        } else {
            response.displayErrorAsToast(getContext());
        }
    }
}
