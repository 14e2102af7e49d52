/*
 * Shows a customer's autopay enrollment and lets them turn it on or off, choose the payment method
 * it uses, and save the change. onCreate starts a GET for the enrollment state. When it arrives,
 * onGetAutopay sets up the switch and info text, then either fetches the saved payment method by
 * its token id or leaves the user to pick one. All three HTTP requests report back through
 * onTaskComplete, which sends each response to its handler by task id. The picker activity returns
 * a chosen method, and sometimes a refreshed method list, through the launcher registered in
 * onCreate; these are kept in selectedPaymentMethod and autopayState until save posts them.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.fragment.PaymentMethodContainer;
import com.dalviro.customerportalapp.fragment.TermsCheckFragment;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AutopayEnrollmentViewModel;
import com.dalviro.customerportalapp.model.customerportal.ConvenienceFee;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.type.FeeType;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.TextUtil;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageAutopayActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {
  
  private static final String TAG = "ManageAutopayActivity";
  /**
   * Request ids passed to listener() with each task; onTaskComplete matches on them, so each must
   * stay distinct.
   */
  private static final int TASK_GET_AUTOPAY = 1;
  private static final int TASK_PAYMENT_DETAILS = 2;
  private static final int TASK_UPDATE_AUTOPAY = 3;
  
  private Button btnSelectPaymentMethod;
  private SwitchCompat switchAutopay;
  private TextView tvAutopayInfo;
  private TextView tvPaymentMethod;
  private TextView tvAutopaySource;
  private TextView tvAutopayStatus;
  private TextView tvAutopayWarning;
  private TermsCheckFragment termsCheckFragment;
  private FrameLayout flSelectedPayment;
  private PaymentMethodContainer fragPaymentMethodContainer;
  /**
   * Null until the enrollment GET succeeds. The picker launch reads it, and the picker result
   * writes the refreshed method list back into it.
   */
  private AutopayEnrollmentViewModel autopayState;
  /**
   * The method whose id is sent on save. It stays null until one is loaded by token or picked, and
   * activation is refused while it is null.
   */
  private PaymentMethod selectedPaymentMethod;
  private ActivityResultLauncher<Intent> paymentSelectLauncher;
  
  @Override
  protected final void onCreate(@Nullable final Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_manage_autopay);
    
    // The default is true, so a missing key leaves payments on. finish() only asks the activity to
    // close; onCreate still runs to its end and starts the enrollment request.
    SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
    boolean paymentsEnabled = config.getBoolean("sitePaymentsEnabled", true);
    if (!paymentsEnabled) {
      Log.wtf(TAG, "Payments are not enabled");
      finish();
    }
    
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    
    final ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
    actionBar.setDisplayHomeAsUpEnabled(true);
    
    btnSelectPaymentMethod = findViewById(R.id.btn_select_payment_method);
    switchAutopay = findViewById(R.id.switch_autopay);
    tvAutopayStatus = findViewById(R.id.autopay_status);
    fragPaymentMethodContainer = (PaymentMethodContainer)
        getSupportFragmentManager().findFragmentById(R.id.frag_selected_payment_method);
    flSelectedPayment = findViewById(R.id.selected_payment_method);
    tvPaymentMethod = findViewById(R.id.tv_payment_method);
    tvAutopaySource = findViewById(R.id.tv_autopay_source);
    tvAutopayInfo = findViewById(R.id.tv_autopay_info);
    tvAutopayWarning = findViewById(R.id.tv_autopay_warning);
    termsCheckFragment = (TermsCheckFragment) getSupportFragmentManager()
        .findFragmentById(R.id.terms_check_fragment);
    
    final Button btnSave = findViewById(R.id.btn_save);
    btnSave.setOnClickListener(view -> {
      // Capacity 2 fits the two possible keys. Turning autopay off with no method selected sends
      // only active=false.
      Map<String, String> formData = new HashMap<>(2);
      formData.put("active", switchAutopay.isChecked() ? "true" : "false");
      if (selectedPaymentMethod != null) {
        formData.put("id", String.valueOf(selectedPaymentMethod.getId()));
      }
      
      // Terms and a payment method are required only when activating; turning autopay off skips
      // both checks and submits straight away.
      if (Objects.equals(formData.get("active"), "true")) {
        if (!termsCheckFragment.requireChecked()) {
          return;
        }
        
        if (selectedPaymentMethod == null) {
          MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
          builder.setTitle(getString(R.string.error_updating_autopay));
          builder.setMessage(getString(R.string.error_autopay_payment_method_required));
          builder.setPositiveButton(R.string.action_ok, null);
          builder.create().show();
          return;
        }
      }
      
      // Disabled so a second tap cannot post again; onUpdateAutopay turns it back on only when the
      // update fails.
      view.setEnabled(false);
      
      // The account name fills the route. The URL-encoded POST result returns as
      // TASK_UPDATE_AUTOPAY, and onUpdateAutopay reads it.
      new SubmitFormTask(
          HttpRequestMethod.POST,
          getString(R.string.route_manage_autopay, User.getInstance().getAccountName())
      )
          .asType(FormType.URL_ENCODED)
          .formData(formData)
          .listener(TASK_UPDATE_AUTOPAY, this)
          .execute();
      showLoaderDialog();
    });
    
    this.autopayState = null;
    // Registered here because the activity result API requires registration before the activity is
    // started. Launches made before the enrollment load are stopped by the null check in
    // launchSelectPaymentMethodIntent.
    paymentSelectLauncher = registerPaymentSelectLauncher();
    getData();
  }
  
  @Override
  protected final void getData() {
    // The response goes to onGetAutopay when it arrives; the main thread does not wait for it.
    new HttpTask(
        HttpRequestMethod.GET,
        getString(R.string.route_autopay_enrollment,
            User.getInstance().getAccountName())
    ).listener(TASK_GET_AUTOPAY, this).execute();
  }
  
  private void onGetPaymentInformation(HttpResponse response) {
    try {
      JSONArray responseJson = response.getBodyAsJsonArray();
      // Only the first element is used. A failed request or an empty array throws JSONException,
      // which is logged, and a method can then be picked with the select button.
      JSONObject paymentObj = responseJson.getJSONObject(0);
      final PaymentMethod paymentMethod = JSONUtil.toModel(PaymentMethod.class, paymentObj);
      insertPaymentMethod(paymentMethod);
      // Save is enabled on the success path and on the failure path alike, so the user can submit
      // once the saved-method lookup answers.
      Button btnSave = findViewById(R.id.btn_save);
      btnSave.setEnabled(true);
    } catch (JSONException e) {
      Log.e(TAG, "JSONException inserting payment method on getting payment info", e);
      btnSelectPaymentMethod.setVisibility(View.VISIBLE);
      btnSelectPaymentMethod.setOnClickListener(view -> launchSelectPaymentMethodIntent());
      findViewById(R.id.btn_save).setEnabled(true);
    }
  }
  
  private void onGetAutopay(HttpResponse response) {
    // Only 200 fills the screen. 303 and 401 open the login dialog and leave the screen as it is;
    // any other status is shown in a toast and the screen closes.
    switch (response.getResponseStatus().getCode()) {
      case HttpURLConnection.HTTP_OK:
        try {
          autopayState = JSONUtil.toModel(
              AutopayEnrollmentViewModel.class,
              response.getBodyAsJsonObject()
          );
          Log.d(TAG, autopayState.toString());
          // Applies the server's active flag before the other fields. setupSwitch picks the switch
          // listener from this value.
          setupSwitch(autopayState.isActive());
          
          switch (autopayState.getAutopaySource()) {
            case BANK_ACCOUNTS_ONLY:
              tvAutopaySource.setText(R.string.info_autopay_source_ach);
              break;
            case CREDIT_CARDS_ONLY:
              tvAutopaySource.setText(R.string.info_autopay_source_cc);
              break;
            // Source NONE closes the screen, but finish() does not return, so the rest of this
            // block still runs.
            case NONE:
              Toast.makeText(this, getString(R.string.error_autopay_none), Toast.LENGTH_LONG).show();
              this.finish();
              break;
            default:
              break;
          }
          
          // The dialog can't be cancelled, so its button, which closes the screen, is the only way
          // out of a cash-only account.
          if (autopayState.getPaymentRestriction() == PaymentRestriction.CASH_ONLY) {
            hideMenuLoader();
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.title_payment_forbidden);
            builder.setMessage(R.string.error_cash_only);
            builder.setPositiveButton(
                R.string.action_go_back,
                ((dialogInterface, i) -> this.finish())
            );
            builder.create().show();
          }
          
          // A token id of 0 means no saved method: save is enabled at once, and the select button
          // opens the picker. Any other id starts a second GET for that method, keyed by user id
          // and token, and onGetPaymentInformation enables save when it answers.
          long paymentTokenId = autopayState.getPaymentTokenId();
          
          if (paymentTokenId != 0) {
            // INVISIBLE keeps the button's space in the layout; onGetPaymentInformation shows it
            // again if the lookup fails.
            btnSelectPaymentMethod.setVisibility(View.INVISIBLE);
            new HttpTask(
                HttpRequestMethod.GET,
                getString(
                    R.string.route_payment_method,
                    User.getInstance().getId(),
                    paymentTokenId)
            )
                .listener(TASK_PAYMENT_DETAILS, this)
                .execute();
          } else {
            Log.v(TAG, "No payment method is being used");
            Button btnSave = findViewById(R.id.btn_save);
            btnSave.setEnabled(true);
            btnSelectPaymentMethod.setOnClickListener(
                view -> launchSelectPaymentMethodIntent()
            );
          }
          
          
          String nextAutopayDate = autopayState.getNextAutopayDate();
          
          // Skips empty values and also the literal text "null". Each section appended below
          // starts with a blank line after whatever text the view already holds.
          if (TextUtil.hasValue(nextAutopayDate) && !"null".equalsIgnoreCase(nextAutopayDate)) {
            tvAutopayInfo.append("\n\n");
            tvAutopayInfo.append(getString(R.string.info_next_autopay_date, nextAutopayDate));
            
            int existingPaymentCount = autopayState.getExistingPaymentCount();
            
            if (existingPaymentCount > 0) {
              // With a count of 2, the plural form for that quantity is chosen and filled with the
              // count, the next date and the existing total as format arguments, in that order.
              tvAutopayWarning.setText(getResources().getQuantityString(
                  R.plurals.info_existing_scheduled_payments,
                  existingPaymentCount,
                  existingPaymentCount,
                  nextAutopayDate,
                  autopayState.getExistingPaymentTotal()
              ));
              tvAutopayWarning.setVisibility(View.VISIBLE);
            }
          }
          
          ConvenienceFee convenienceFee = autopayState.getConvenienceFee();
          
          // Only the non-checking fee is shown. A FIXED fee of 2.5 goes into the flat-fee string
          // and a PERCENTAGE fee of 2.5 into the percent string; any other type leaves only the
          // blank line appended above.
          if (convenienceFee != null && convenienceFee.isAllowed()) {
            FeeType feeType = convenienceFee.getNonCheckingApplicationType();
            double feeAmount = convenienceFee.getNonCheckingFee();
            tvAutopayInfo.append("\n\n");
            switch (feeType) {
              case FIXED:
                tvAutopayInfo.append(getString(
                    R.string.info_autopay_fee_flat,
                    feeAmount
                ));
                break;
              case PERCENTAGE:
                tvAutopayInfo.append(getString(
                    R.string.info_autopay_fee_percent,
                    feeAmount
                ));
                break;
              default:
                break;
            }
          }
          
          // The monthly limit text is added only when the server enables the limit; the value
          // comes from getCcMonthlyLimit.
          if (autopayState.isEnableMonthlyLimit()) {
            tvAutopayInfo.append("\n\n");
            tvAutopayInfo.append(getString(
                R.string.info_autopay_monthly_limit,
                autopayState.getCcMonthlyLimit()
            ));
          }
          
        } catch (JSONException ex) {
          // Any parse failure in the block above closes the screen, even if some views were
          // already filled.
          Log.e(TAG, "JSONException on getting autopay state", ex);
          Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
          finish();
        }
        break;
      case HttpURLConnection.HTTP_SEE_OTHER:
      case HttpURLConnection.HTTP_UNAUTHORIZED:
        openLoginDialog();
        break;
      default:
        Log.e(TAG, response.getResponseStatus().toString());
        Toast.makeText(this, response.getResponseStatus().toString(), Toast.LENGTH_SHORT).show();
        finish();
        break;
    }
  }
  
  private void setupSwitch(boolean active) {
    // requireView throws if the terms fragment has no view yet. The terms box starts hidden
    // whatever the state, because agreement is asked for only when turning autopay on.
    final View termsContainer = termsCheckFragment.requireView();
    termsContainer.setVisibility(View.INVISIBLE);
    // setChecked runs before the new listener is attached, so setting the initial state does not
    // trigger the listener's text and visibility changes.
    switchAutopay.setChecked(active);
    flSelectedPayment.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    tvPaymentMethod.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    tvAutopaySource.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    
    // The listener depends on the server state. From active, switching off shows the deactivation
    // text. From inactive, switching on also reveals the terms box and the activation text.
    // Switching back to the server state restores the matching status text.
    if (active) {
      tvAutopayStatus.setText(R.string.info_autopay_active);
      
      switchAutopay.setOnCheckedChangeListener((compoundButton, checked) -> {
        if (!checked) {
          tvAutopayStatus.setText(R.string.info_autopay_deactivation);
          flSelectedPayment.setVisibility(View.INVISIBLE);
          tvPaymentMethod.setVisibility(View.INVISIBLE);
          tvAutopaySource.setVisibility(View.INVISIBLE);
        } else {
          tvAutopayStatus.setText(R.string.info_autopay_active);
          flSelectedPayment.setVisibility(View.VISIBLE);
          tvPaymentMethod.setVisibility(View.VISIBLE);
          tvAutopaySource.setVisibility(View.VISIBLE);
        }
      });
      
    } else {
      tvAutopayStatus.setText(R.string.info_autopay_inactive);
      
      switchAutopay.setOnCheckedChangeListener((compoundButton, checked) -> {
        if (checked) {
          termsContainer.setVisibility(View.VISIBLE);
          tvAutopayStatus.setText(R.string.info_autopay_activation);
          flSelectedPayment.setVisibility(View.VISIBLE);
          tvPaymentMethod.setVisibility(View.VISIBLE);
          tvAutopaySource.setVisibility(View.VISIBLE);
        } else {
          termsContainer.setVisibility(View.INVISIBLE);
          tvAutopayStatus.setText(R.string.info_autopay_inactive);
          flSelectedPayment.setVisibility(View.INVISIBLE);
          tvPaymentMethod.setVisibility(View.INVISIBLE);
          tvAutopaySource.setVisibility(View.INVISIBLE);
        }
      });
    }
  }
  
  @Override
  public final void onTaskComplete(int taskId, HttpResponse response) {
    // An id matching no case is ignored.
    switch (taskId) {
      case TASK_GET_AUTOPAY:
        onGetAutopay(response);
        break;
      case TASK_PAYMENT_DETAILS:
        onGetPaymentInformation(response);
        break;
      case TASK_UPDATE_AUTOPAY:
        onUpdateAutopay(response);
        break;
    }
  }
  
  private void onUpdateAutopay(HttpResponse result) {
    
    // On success the screen closes. On failure the errors go to a dialog, and save and the loader
    // are reset so the user can try again.
    if (result.getResponseStatus().isOK()) {
      Toast.makeText(this, R.string.toast_autopay_update, Toast.LENGTH_LONG).show();
      finish();
    } else {
      result.displayErrorsAsDialog(this, R.string.error_updating_autopay);
      Button btnSave = findViewById(R.id.btn_save);
      btnSave.setEnabled(true);
      hideLoaderDialog();
      Log.e(TAG, result.getResponseStatus().toString());
    }
  }
  
  @Override
  public final boolean onOptionsItemSelected(final MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // Back button on navigation bar
      onBackPressed();
    }
    // Returns true for every item, so all menu selections count as handled, not only home.
    return true;
  }
  
  private void insertPaymentMethod(PaymentMethod paymentMethod) {
    selectedPaymentMethod = paymentMethod;
    View.OnClickListener editListener = clickedView -> launchSelectPaymentMethodIntent();
    // Cleared first so a new pick replaces the shown method instead of adding a second one below
    // it.
    fragPaymentMethodContainer.getPaymentMethodContainer().removeAllViews();
    fragPaymentMethodContainer.insertPaymentMethod(paymentMethod, editListener);
  }
  
  private void launchSelectPaymentMethodIntent() {
    // The picker gets three extras: the known methods as a JSON array string, a restriction name,
    // and the payment provider host.
    Intent intent = new Intent(this, SelectPaymentMethodActivity.class);
    if (autopayState != null) {
      final PaymentRestriction restriction = autopayState.getPaymentRestriction();
      String paymentRestrictionArg;
      // The autopay source narrows the restriction. For example, CREDIT_CARDS_ONLY with
      // restriction NONE sends CASH_AND_CARD_NO_CHECKS, and with CASH_ONLY it sends CASH_ONLY.
      // ALL_SOURCES passes the restriction unchanged; any other source sends NONE.
      switch (autopayState.getAutopaySource()) {
        case BANK_ACCOUNTS_ONLY:
          paymentRestrictionArg = restriction == PaymentRestriction.CASH_ONLY
              ? PaymentRestriction.CASH_ONLY.name()
              : PaymentRestriction.CASH_AND_BANK_ACCOUNT_NO_CARD.name();
          break;
        case CREDIT_CARDS_ONLY:
          paymentRestrictionArg = restriction == PaymentRestriction.CASH_ONLY
              ? PaymentRestriction.CASH_ONLY.name()
              : PaymentRestriction.CASH_AND_CARD_NO_CHECKS.name();
          break;
        case ALL_SOURCES:
          paymentRestrictionArg = restriction.name();
          break;
        default:
          paymentRestrictionArg = PaymentRestriction.NONE.name();
          
      }
      
      
      intent.putExtra(
          "paymentMethods",
          JSONUtil.toJSONArray(autopayState.getPaymentMethods()).toString()
      );
      intent.putExtra(
          "paymentRestriction",
          paymentRestrictionArg
      );
      intent.putExtra(
          "paymentProviderHost",
          autopayState.getPaymentProviderHost()
      );
      // The result comes back in the callback built by registerPaymentSelectLauncher.
      paymentSelectLauncher.launch(intent);
    } else {
      // Before the enrollment load succeeds, taps only log this.
      Log.w(TAG, "Autopay state was null");
    }
  }
  
  private ActivityResultLauncher<Intent> registerPaymentSelectLauncher() {
    return registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
          try {
            Intent data = result.getData();
            // A cancelled result, or one without data, leaves everything as it was.
            if (result.getResultCode() == RESULT_OK && data != null) {
              // The refreshed list is stored back into autopayState, so the next picker launch
              // passes it.
              if (data.getStringExtra("paymentMethods") != null) {
                JSONArray paymentMethods = new JSONArray(data.getStringExtra("paymentMethods"));
                autopayState.setPaymentMethods(JSONUtil.toList(
                    PaymentMethod.class,
                    paymentMethods
                ));
              }
              
              String selectedPaymentMethodJson = data.getStringExtra("paymentMethod");
              
              if (selectedPaymentMethodJson != null) {
                insertPaymentMethod(JSONUtil.toModel(
                    PaymentMethod.class,
                    selectedPaymentMethodJson
                ));
                // GONE removes the button and its space; the edit listener on the inserted card
                // reopens the picker instead.
                btnSelectPaymentMethod.setVisibility(View.GONE);
              }
            }
          } catch (JSONException e) {
            // A parse error is only logged. The shown method changes only if insertPaymentMethod
            // was reached before it.
            Log.e(TAG, "JSONException after selecting payment method", e);
          }
        }
    );
  }
  
  
}
