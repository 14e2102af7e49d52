/*
 * Lets the user confirm or change their mobile phone number. On creation it loads the user's
 * profile settings and fills the phone field with "phoneCell". Confirm then validates the number
 * and sends it with a URL-encoded PATCH. Both requests report back through onTaskComplete, which
 * uses the task id to choose the handler. A successful save or the "later" button ends with
 * RESULT_OK; back ends with RESULT_CANCELED.
 */
package com.dalviro.customerportalapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.dalviro.customerportalapp.text.format.RawPhoneFormatter;
import com.dalviro.customerportalapp.text.validator.PhoneValidator;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {

  /**
   * Ids passed with each request and handed back to onTaskComplete, which uses them to pick the
   * response handler.
   */
  private static final int TASK_GET_PROFILE = 1;
  private static final int TASK_SET_REVIEW = 2;

  private TextInputEditText etCellPhone;
  private Button btnConfirm;

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_review);
    setSupportActionBar(findViewById(R.id.toolbar));

    etCellPhone = findViewById(R.id.et_phone);
    // Formats the number as the user types, so the text read on confirm may contain separators
    // that RawPhoneFormatter is then applied to.
    etCellPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    btnConfirm = findViewById(R.id.btn_confirm);
    btnConfirm.setOnClickListener(v -> updateProfileReview());

    // Skipping the review still reports RESULT_OK, the same as a completed save, so the caller
    // cannot tell the two apart from the result code.
    findViewById(R.id.btn_later).setOnClickListener(v -> {
      setResult(Activity.RESULT_OK);
      finish();
    });

    getData();
  }

  @Override
  protected final void getData() {
    // The route is built from the current user's id, so User.getInstance() must already hold a
    // logged-in user.
    String route = getString(R.string.route_profile_settings, User.getInstance().getId());
    new HttpTask(HttpRequestMethod.GET, route)
        .listener(TASK_GET_PROFILE, this)
        .execute();
  }

  private void updateProfileReview() {
    if (checkPhoneNumber(etCellPhone)) {
      // Disabled while the PATCH is pending so repeated taps cannot send duplicate requests;
      // onSetProfile enables it again only on failure.
      btnConfirm.setEnabled(false);
      String rawPhone = Objects.requireNonNull(etCellPhone.getText()).toString();
      String formatted = new RawPhoneFormatter().format(rawPhone);
      Map<String, String> formData = new HashMap<>(1);
      // The key must match the "source" value that onSetProfile looks for, so that server errors
      // for this field land on the phone input.
      formData.put("updatedMobilePhone", formatted);

      String route = getString(R.string.route_update_profile_review, User.getInstance().getId());
      new SubmitFormTask(HttpRequestMethod.PATCH, route)
          .asType(FormType.URL_ENCODED)
          .formData(formData)
          .listener(TASK_SET_REVIEW, this)
          .execute();
    }
  }

  /**
   * Returns true only when the first validator accepts the text; every false path except the
   * NullPointerException one sets an error on the field and focuses it.
   */
  private boolean checkPhoneNumber(EditText etPhoneNumber) {
    RequiredTextField phoneField;
    try {
      phoneField = new RequiredTextField(etPhoneNumber);
      String phoneNumber = phoneField.getText();
      PhoneValidator nanpValidator = new PhoneValidator(1);
      PhoneValidator noAreaCodeValidator = new PhoneValidator(0);
      if (nanpValidator.isValid(phoneNumber)) {
        return true;
      }
      // Checked only after the first validator fails, so a number that just the second validator
      // accepts gets the more specific no-area-code message instead of the generic invalid-number
      // one.
      if (noAreaCodeValidator.isValid(phoneNumber)) {
        etPhoneNumber.setError(getString(R.string.error_no_area_code));
        etPhoneNumber.requestFocus();
        return false;
      }
      etPhoneNumber.setError(getString(R.string.error_invalid_phone_number));
      etPhoneNumber.requestFocus();
    } catch (NullPointerException e) {
      return false;
    }
    return false;
  }

  private void onGetProfile(HttpResponse response) {
    if (response.getResponseStatus().isOK()) {
      JSONObject body = response.optBodyAsJsonObject();
      // optString gives an empty string when "phoneCell" is absent, so the field is cleared rather
      // than left holding a stale value.
      etCellPhone.setText(body.optString("phoneCell"));
      btnConfirm.setEnabled(true);
    } else {
      response.displayErrorAsToast(this);
      // A failed load leaves the confirm button in whatever state the layout gives it and offers a
      // retry through the base class.
      showRetry();
    }
  }

  private void onSetProfile(HttpResponse response) {
    if (response.getResponseStatus().isOK()) {
      Toast.makeText(this, R.string.toast_review_complete, Toast.LENGTH_LONG).show();

      setResult(Activity.RESULT_OK);
      finish();
    } else {
      // Re-enabled so the user can correct the number and submit again.
      btnConfirm.setEnabled(true);
      try {
        JSONArray errors = response.getErrorsAsJsonArray();
        for (int i = 0; i < errors.length(); i++) {
          JSONObject error = errors.getJSONObject(i);
          String field = error.getString("source");
          // Only errors whose source is "updatedMobilePhone" are shown; any other entries are
          // skipped silently. If several match, the last message wins.
          if (field.equals("updatedMobilePhone")) {
            etCellPhone.setError(error.getString("message"));
            etCellPhone.requestFocus();
          }
        }
      } catch (JSONException e) {
        // Reached when the errors array cannot be read or an entry lacks "source" or "message";
        // the generic error is shown as a toast instead.
        response.displayErrorAsToast(this);
      }
    }
  }

  @Override
  public final void onTaskComplete(int taskId, HttpResponse response) {
    // Unknown task ids fall through and are ignored.
    switch (taskId) {
      case TASK_GET_PROFILE:
        onGetProfile(response);
        break;
      case TASK_SET_REVIEW:
        onSetProfile(response);
        break;
    }
  }

  @Override
  public void onBackPressed() {

    // Backing out reports RESULT_CANCELED, unlike the "later" button.
    setResult(Activity.RESULT_CANCELED);
    finish();
  }
}
