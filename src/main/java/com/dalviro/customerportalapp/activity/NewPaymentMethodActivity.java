/*
 * Collects a new card or bank account, turns it into a token through the CCConsumer SDK and
 * registers that token with the server, then hands the server's JSON back to the caller. Pressing
 * Create shows a loader and runs validateCard, which checks the fields for the current mode and
 * passes a CCConsumerCardInfo to generateAccountForCard with this activity as the callback. On
 * success onCCConsumerTokenResponse PUTs a URL-encoded form through SubmitFormTask, and
 * onTaskComplete handles the HTTP reply. The mode field is set from the payment restriction extra
 * or from the type spinner, and it decides at each of those stages which fields are read and which
 * route is used. Failure paths hide the loader that Create showed.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.mirivo.consumersdk.CCConsumer;
import com.mirivo.consumersdk.CCConsumerTokenCallback;
import com.mirivo.consumersdk.domain.CCConsumerAccount;
import com.mirivo.consumersdk.domain.CCConsumerCardInfo;
import com.mirivo.consumersdk.domain.CCConsumerError;
import com.mirivo.consumersdk.views.CCConsumerCreditCardNumberEditText;
import com.mirivo.consumersdk.views.CCConsumerCvvEditText;
import com.mirivo.consumersdk.views.CCConsumerExpirationDateEditText;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;
import com.dalviro.customerportalapp.model.type.PaymentType;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPaymentMethodActivity extends DefaultActivity implements
        CCConsumerTokenCallback, AsyncTaskListener<HttpResponse> {

    private static final String TAG = "NewPaymentMethodActivit";

    /**
     * Public mode values that double as positions in the payment type spinner, because
     * onItemSelected assigns the selected position straight to mode.
     */
    public static final int MODE_CREDIT_CARD = 0;
    public static final int MODE_ACH = 1;

    /**
     * Positions in the ACH type spinner. Only CHECKING is compared, so any other position is
     * treated as savings (ESAV).
     */
    private static final int CHECKING = 0;
    private static final int SAVINGS = 1;

    /**
     * Task id passed to SubmitFormTask; onTaskComplete does not branch on it.
     */
    private static final int CREATE_PAYMENT_TOKEN_TASK = 1;

    /**
     * Card or bank flow for validateCard, onCCConsumerTokenResponse and the payeeName error
     * mapping; it starts as card.
     */
    private int mode = MODE_CREDIT_CARD;

    private Spinner spAchType;

    private CCConsumerCreditCardNumberEditText cardField;
    private CCConsumerExpirationDateEditText expiryField;
    private CCConsumerCvvEditText cvvField;
    /**
     * There is one payee name field per section, and mode picks which one is read and which one
     * receives server errors.
     */
    private RequiredTextField payeeNameAch;
    private RequiredTextField payeeNameCC;
    private RequiredTextField zipField;

    private RequiredTextField routingNumberField;
    private RequiredTextField accountNumberField;
    private RequiredTextField accountNumberConfirmField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_payment_method);

        cardField = findViewById(R.id.cc_card_number);
        expiryField = findViewById(R.id.cc_expiry);
        cvvField = findViewById(R.id.cc_cvv);

        payeeNameAch = RequiredTextField.from(this, R.id.et_payee_name_ach);
        payeeNameCC = RequiredTextField.from(this, R.id.et_payee_name_cc);
        zipField = RequiredTextField.from(this, R.id.et_zip);

        // These two fields carry their own error strings, while the confirm field uses the
        // default.
        routingNumberField = RequiredTextField.from(this, R.id.et_bank_routing_number, R.string.error_invalid_routing);
        accountNumberField = RequiredTextField.from(this, R.id.et_bank_account_number, R.string.error_invalid_account);
        accountNumberConfirmField = RequiredTextField.from(this, R.id.et_bank_account_number_confirm);

        spAchType = findViewById(R.id.sp_ach_type);


        // Both extras come from the launching intent. paymentRestriction must be a
        // PaymentRestriction constant name, or valueOf throws IllegalArgumentException.
        String paymentProviderHost = this.getIntent().getStringExtra("paymentProviderHost");
        String strPaymentRestriction = this.getIntent().getStringExtra("paymentRestriction");

        // The tokenizing endpoint is held by the shared CCConsumer API instance, so it is set here
        // before the focus listener or the Create button can call generateAccountForCard.
        CCConsumer.getInstance().getApi().setEndPoint(paymentProviderHost + "/cardsecure/cs");

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            assert actionBar != null;
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener((v) -> finish());

        Button btnCreate = findViewById(R.id.btn_create);
        // The loader is shown before validation. Local validation failures go through
        // onCCConsumerTokenResponseError, which hides it again.
        btnCreate.setOnClickListener((v -> {
            showLoaderDialog(R.string.info_creating_payment_method);
            validateCard();
        }));

        Spinner spPaymentType = findViewById(R.id.tv_payment_type);
        // Without a restriction extra, mode stays card and the spinner keeps whatever adapter the
        // layout gives it.
        if (strPaymentRestriction != null) {
            PaymentRestriction paymentRestriction = PaymentRestriction.valueOf(strPaymentRestriction);
            switch (paymentRestriction) {
                // Bank only: the card section is hidden, mode is fixed to ACH and the spinner
                // offers the ACH-only list.
                case CASH_AND_BANK_ACCOUNT_NO_CARD:
                    mode = MODE_ACH;

                    findViewById(R.id.credit_card).setVisibility(View.GONE);
                    findViewById(R.id.bank_acount).setVisibility(View.VISIBLE);

                    ArrayAdapter<CharSequence> achSpinnerAdapter = ArrayAdapter.createFromResource(this,
                            R.array.payment_type_ach_only,
                            android.R.layout.simple_spinner_item);
                    achSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spPaymentType.setAdapter(achSpinnerAdapter);
                    break;
                // Card only: the bank section is hidden and the spinner offers the card-only list.
                case CASH_AND_CARD_NO_CHECKS:
                    mode = MODE_CREDIT_CARD;

                    findViewById(R.id.credit_card).setVisibility(View.VISIBLE);
                    findViewById(R.id.bank_acount).setVisibility(View.GONE);

                    ArrayAdapter<CharSequence> ccSpinnerAdapter = ArrayAdapter.createFromResource(this,
                            R.array.payment_type_card_only,
                            android.R.layout.simple_spinner_item);
                    ccSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spPaymentType.setAdapter(ccSpinnerAdapter);
                    break;
                // Cash only cannot add a payment method, so the activity cancels and finishes.
                // finish() does not return, so execution continues into default and through the
                // rest of onCreate.
                case CASH_ONLY:
                    Log.wtf(TAG, "Payment Restriction Is Cash Only");
                    Toast.makeText(this, R.string.error_cash_only_payment_method, Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                    finish();
                default:
                    break;
            }
        }

        // The selection listener is attached only when the spinner has more than one entry. With a
        // single entry, mode stays as set above.
        if (spPaymentType.getAdapter().getCount() > 1) {
            spPaymentType.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            // Because the position becomes the mode, the list must put card first
                            // and bank second.
                            mode = pos;
                            switch (pos) {
                                case MODE_CREDIT_CARD:
                                    findViewById(R.id.credit_card).setVisibility(View.VISIBLE);
                                    findViewById(R.id.bank_acount).setVisibility(View.GONE);
                                    break;
                                case MODE_ACH:
                                    findViewById(R.id.credit_card).setVisibility(View.GONE);
                                    findViewById(R.id.bank_acount).setVisibility(View.VISIBLE);
                                    break;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    }
            );
        }

        ImageView creditCardImage = findViewById(R.id.card_image);

        // When focus leaves the card number, only the number is tokenized, to learn the account
        // type and show its brand image. This call has its own callback, so it neither hides the
        // loader nor starts a form submission, and its errors are only logged.
        cardField.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                CCConsumerCardInfo cardInfo = new CCConsumerCardInfo();
                cardField.setCardNumberOnCardInfo(cardInfo);

                CCConsumer.getInstance().getApi().generateAccountForCard(cardInfo, new CCConsumerTokenCallback() {
                    @Override
                    public void onCCConsumerTokenResponseError(CCConsumerError ccConsumerError) {
                        Log.w(TAG, "CCConsumerError " + ccConsumerError.getResponseCode() + ": " + ccConsumerError.getResponseMessage());
                    }

                    @Override
                    public void onCCConsumerTokenResponse(CCConsumerAccount ccConsumerAccount) {
                        Log.d(TAG, ccConsumerAccount.getAccountType().toString());
                        // The SDK's account type string is looked up as a PaymentType by name to
                        // choose the image.
                        creditCardImage.setImageResource(PaymentType.fromName(ccConsumerAccount.getAccountType().toString())
                                .getImageResourceId());
                    }
                });
            }
        });


    }

    /**
     * Shared error path. The SDK calls it when tokenizing fails, and validateCard calls it with a
     * hand-built error for local failures, so it must hide the loader and show the message.
     */
    @Override
    public void onCCConsumerTokenResponseError(CCConsumerError ccConsumerError) {
        hideLoaderDialog();

        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
        alertDialogBuilder.setTitle(R.string.error_creating_payment_method);
        alertDialogBuilder.setMessage(ccConsumerError.getResponseMessage());
        alertDialogBuilder.setPositiveButton(R.string.action_ok, null);
        alertDialogBuilder.create().show();

        Log.w(TAG, ccConsumerError.getResponseMessage());
    }

    @Override
    public void onCCConsumerTokenResponse(CCConsumerAccount ccConsumerAccount) {
        // Second stage after a successful tokenize: it builds the form for the current mode and
        // submits it, and the reply arrives in onTaskComplete.
        try {
            String token = ccConsumerAccount.getToken();

            switch (mode) {
                case MODE_CREDIT_CARD:
                    // Expiry and CVV are read again from the fields into a new card info rather
                    // than reused from validateCard, and the expiry is sent without its separator.
                    CCConsumerCardInfo cardInfo = new CCConsumerCardInfo();
                    cvvField.setCvvCodeOnCardInfo(cardInfo);
                    expiryField.setExpirationDateOnCardInfo(cardInfo);

                    HashMap<String, String> postBody = new HashMap<>(7);
                    // requireNonNull throws when the token is missing, which lands in the catch
                    // below.
                    postBody.put("token", Objects.requireNonNull(token));
                    postBody.put("visible", "true");
                    postBody.put("source", ccConsumerAccount.getAccountType().toString());
                    postBody.put("expirationDate", cardInfo.getExpirationDateWithoutSeparator());
                    postBody.put("cardVerificationValue", cardInfo.getCvv());
                    postBody.put("payeeName", payeeNameCC.getText());
                    postBody.put("zip", zipField.getText());

                    (new SubmitFormTask(HttpRequestMethod.PUT, getString(R.string.route_new_credit_card, User.getInstance().getId())))
                            .asType(FormType.URL_ENCODED).formData(postBody)
                            .listener(CREATE_PAYMENT_TOKEN_TASK, this).execute();
                    break;
                case MODE_ACH:
                    // Spinner position CHECKING gives ECHK and anything else gives ESAV. The enum
                    // name is sent as source.
                    PaymentType paymentType = (spAchType.getSelectedItemPosition() == CHECKING)
                            ? PaymentType.ECHK
                            : PaymentType.ESAV;

                    postBody = new HashMap<>(4);
                    postBody.put("token", Objects.requireNonNull(token));
                    postBody.put("visible", "true");
                    postBody.put("source", paymentType.name());
                    postBody.put("payeeName", payeeNameAch.getText());

                    (new SubmitFormTask(HttpRequestMethod.PUT, getString(R.string.route_new_bank_account, User.getInstance().getId())))
                            .asType(FormType.URL_ENCODED).formData(postBody)
                            .listener(CREATE_PAYMENT_TOKEN_TASK, this).execute();
                    break;
            }
        } catch (NullPointerException e) {
            hideLoaderDialog();
            Log.d(TAG, "Required text was missing");
        }
    }

    /**
     * Final stage after the PUT. The loader is hidden first, and one error dialog builder is
     * prepared for any branch that needs it.
     */
    @Override
    public void onTaskComplete(int taskId, HttpResponse response) {
        hideLoaderDialog();

        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
        alertDialogBuilder.setTitle(R.string.error_creating_payment_method);
        alertDialogBuilder.setPositiveButton(getString(R.string.action_ok), null);

        switch (response.getResponseStatus().getCode()) {
            // 200 and 201 both count as success. The response body JSON is returned as a string in
            // the createdToken extra with RESULT_OK.
            case HttpURLConnection.HTTP_OK: // fall-through
            case HttpURLConnection.HTTP_CREATED:
                Toast.makeText(this, R.string.toast_payment_method_created, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.putExtra("createdToken", response.optBodyAsJsonObject().toString());
                setResult(RESULT_OK, intent);
                finish();
                break;
            // 303 and 401 both lead to the login dialog instead of an error.
            case HttpURLConnection.HTTP_SEE_OTHER: // fall-through
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                openLoginDialog();
                hideMenuLoader();
                break;
            default:
                try {
                    // Each server error names a field in source. Known fields get an inline error
                    // and focus, so when several errors arrive the last one processed keeps focus.
                    JSONArray errors = response.getErrorsAsJsonArray();
                    for (int i = 0; i < errors.length(); i++) {
                        JSONObject error = errors.getJSONObject(i);
                        switch (error.getString("source")) {
                            case "expirationDate":
                                expiryField.setError(error.getString("message"));
                                expiryField.requestFocus();
                                break;
                            case "cardVerificationValue":
                                cvvField.setError(error.getString("message"));
                                cvvField.requestFocus();
                                break;
                            case "payeeName":
                                // payeeName errors go to whichever payee field belongs to the
                                // current mode.
                                if (mode == MODE_ACH) {
                                    payeeNameAch.getView().setError(error.getString("message"));
                                    payeeNameAch.getView().requestFocus();
                                } else {
                                    payeeNameCC.getView().setError(error.getString("message"));
                                    payeeNameCC.getView().requestFocus();
                                }
                                break;
                            case "zip":
                                zipField.getView().setError(error.getString("message"));
                                zipField.getView().requestFocus();
                                break;
                            // Unknown sources reuse the one builder, and each such error shows its
                            // own dialog with its own message.
                            default:
                                alertDialogBuilder.setMessage(error.getString("message"));
                                alertDialogBuilder.create().show();
                                break;
                        }
                    }
                } catch (JSONException e) {
                    alertDialogBuilder.setMessage(response.getErrorText());
                    alertDialogBuilder.create().show();
                }
        }
    }

    /**
     * Back and Up both report RESULT_CANCELED, so the caller can tell that nothing was created.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        // Every menu item is reported as handled, not only home.
        return true;
    }

    /**
     * Local checks before tokenizing. For cards they run in the order expiry, CVV, card number,
     * and only the first failure is reported. Each failure marks its field, then returns through
     * onCCConsumerTokenResponseError so the loader is hidden.
     */
    private void validateCard() {
        CCConsumerCardInfo cardInfo = new CCConsumerCardInfo();

        switch (mode) {
            case MODE_CREDIT_CARD:
                if (!expiryField.isExpirationDateValid()) {
                    expiryField.setError(getString(R.string.error_invalid_expiration));
                    expiryField.requestFocus();

                    CCConsumerError err = new CCConsumerError();
                    err.setResponseMessage(getString(R.string.error_invalid_expiration));
                    onCCConsumerTokenResponseError(err);
                    return;
                }
                if (!cvvField.isCvvCodeValid()) {
                    cvvField.setError(getString(R.string.error_invalid_cvv));
                    cvvField.requestFocus();

                    CCConsumerError err = new CCConsumerError();
                    err.setResponseMessage(getString(R.string.error_invalid_cvv));
                    onCCConsumerTokenResponseError(err);
                    return;
                }

                if (cardField.isCardNumberValid()) {
                    cardField.setCardNumberOnCardInfo(cardInfo);
                    expiryField.setExpirationDateOnCardInfo(cardInfo);
                    cvvField.setCvvCodeOnCardInfo(cardInfo);
                } else {
                    cardField.setError(getString(R.string.error_invalid_card));
                    cardField.requestFocus();
                    CCConsumerError err = new CCConsumerError();
                    err.setResponseMessage(getString(R.string.error_invalid_card));
                    onCCConsumerTokenResponseError(err);
                    return;
                }

                break;
            case MODE_ACH:
                try {
                    String routingNumber = routingNumberField.getText();
                    String accountNumber = accountNumberField.getText();
                    // The confirm field must equal the account number exactly.
                    if (!accountNumber.equals(accountNumberConfirmField.getText())) {
                        accountNumberConfirmField.getView().setError(getString(R.string.error_bank_accounts_must_match));
                        accountNumberConfirmField.getView().requestFocus();

                        CCConsumerError err = new CCConsumerError();
                        err.setResponseMessage(getString(R.string.error_bank_accounts_must_match));
                        onCCConsumerTokenResponseError(err);
                        return;
                    }

                    // Bank details go to the tokenizer as one string in the card number slot,
                    // routing number then slash then account number, so routing R and account A
                    // become R/A.
                    cardInfo.setCardNumber(routingNumber + "/" + accountNumber);
                } catch (NullPointerException e) {
                    CCConsumerError err = new CCConsumerError();
                    err.setResponseMessage(getString(R.string.error_missing_required_field));
                    onCCConsumerTokenResponseError(err);
                    return;
                }
                break;
        }

        // Reached after the switch with cardInfo filled for the current mode. The result returns
        // to this activity's onCCConsumerTokenResponse or its error callback.
        CCConsumer.getInstance().getApi().generateAccountForCard(cardInfo, this);
    }
}
