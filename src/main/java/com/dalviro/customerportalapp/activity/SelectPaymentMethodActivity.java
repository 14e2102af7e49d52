/*
 * Shows the user's saved payment methods and returns the one they tap to the calling activity. The
 * methods arrive as a JSON array in the "paymentMethods" extra, and insertPaymentMethod places
 * each one in the card container or the bank-account container, as the "paymentRestriction" extra
 * allows. The floating button opens NewPaymentMethodActivity through an activity-result launcher.
 * A newly created method is appended to the same list and inserted the same way. Both a selection
 * (RESULT_OK) and back (RESULT_CANCELED) return the whole list, so the caller also receives
 * methods added here.
 */
package com.dalviro.customerportalapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.fragment.PaymentMethodContainer;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;
import com.dalviro.customerportalapp.model.type.PaymentType;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectPaymentMethodActivity extends DefaultActivity {

  private static final String TAG = "SelectPaymentMethod";

  /**
   * The single list of methods known to this screen; it is serialised back to the caller on both
   * selection and back, so new entries must be added here as well as to the UI.
   */
  private List<PaymentMethod> paymentMethods;
  private PaymentMethodContainer fragPaymentMethodContainerCC;
  private PaymentMethodContainer fragPaymentMethodContainerACH;
  private View savedCreditCards;
  private View savedBankAccounts;
  private ActivityResultLauncher<Intent> newPaymentMethodLauncher;

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set our layout
    setContentView(R.layout.activity_select_payment_method);

    setSupportActionBar(findViewById(R.id.toolbar));
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    } else {
      Log.w(TAG, "Could not get ActionBar");
    }

    // Find our views
    fragPaymentMethodContainerCC = (PaymentMethodContainer) getSupportFragmentManager()
        .findFragmentById(R.id.frag_payment_methods_cc);
    fragPaymentMethodContainerACH = (PaymentMethodContainer) getSupportFragmentManager()
        .findFragmentById(R.id.frag_payment_methods_ach);
    savedCreditCards = findViewById(R.id.saved_credit_cards);
    savedBankAccounts = findViewById(R.id.saved_bank_accounts);
    TextView tvNoPaymentInfo = findViewById(R.id.tv_no_payment_info);
    tvNoPaymentInfo.setText(R.string.error_no_valid_payment_methods);
    ExtendedFloatingActionButton fabNewPaymentMethod = findViewById(R.id.fab_new_payment_method);
    fabNewPaymentMethod.show();

    // Both extras are only read here and forwarded unchanged to NewPaymentMethodActivity when the
    // button is tapped.
    String paymentProviderHost = getIntent().getStringExtra("paymentProviderHost");
    String paymentRestrictionString = getIntent().getStringExtra("paymentRestriction");
    // Create a list of PaymentMethod objects from the methods passed in
    try {
      paymentMethods = JSONUtil.toList(
          PaymentMethod.class,
          new JSONArray(getIntent().getStringExtra("paymentMethods")));
    } catch (JSONException e) {
      Log.e(TAG, "JSONException while getting payment methods", e);
      // On a parse failure the screen keeps working with an empty list, so new methods can still
      // be added and the list is still returned.
      paymentMethods = new ArrayList<>();
      tvNoPaymentInfo.setVisibility(View.VISIBLE);
    }

    // Construct a launcher used to start the add new payment activity and return data when finished
    newPaymentMethodLauncher = registerNewPaymentMethodLauncher();

    // Set up fab new payment method button
    fabNewPaymentMethod.setOnClickListener(v -> {
      Intent newPaymentMethodIntent = new Intent(this, NewPaymentMethodActivity.class);
      newPaymentMethodIntent.putExtra("paymentRestriction", paymentRestrictionString);
      newPaymentMethodIntent.putExtra("paymentProviderHost", paymentProviderHost);
      newPaymentMethodLauncher.launch(newPaymentMethodIntent);
    });
    // The empty case covers both an empty array and the parse failure above.
    if (paymentMethods.size() == 0) {
      // Show alternative message if no payment methods set up
      tvNoPaymentInfo.setVisibility(View.VISIBLE);
    } else {
      // Insert the known payment methods
      for (PaymentMethod pm : paymentMethods) {
        insertPaymentMethod(pm);
      }
    }
  }

  private ActivityResultLauncher<Intent> registerNewPaymentMethodLauncher() {
    return registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
          Intent data = result.getData();
          // A result counts only with RESULT_OK, a data intent and a "createdToken" extra;
          // anything else, including a cancelled add, leaves the list unchanged.
          if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            String newTokenStr = data.getStringExtra("createdToken");
            if (newTokenStr != null) {
              try {
                PaymentMethod newPayment = JSONUtil.toModel(PaymentMethod.class, newTokenStr);
                // The new method is added to the list before it is inserted, so the click listener
                // built inside insertPaymentMethod serialises a list that already includes it.
                paymentMethods.add(newPayment);
                insertPaymentMethod(newPayment);
              } catch (JSONException e) {
                Log.e(TAG, "JSONException while inserting newly created payment method", e);
              }
            }
          }
        }
    );
  }

  /**
   * Shows the payment method in the container matching its type, if the payment restriction
   * allows that type
   *
   * @param paymentMethod the payment method to insert
   */
  private void insertPaymentMethod(PaymentMethod paymentMethod) {
    // Hidden on every insert, whether or not the restriction then shows the method.
    findViewById(R.id.tv_no_payment_info).setVisibility(View.GONE);

    // Each row's listener reads the paymentMethods field when tapped, not when built, so a tap
    // also returns methods added after the row was inserted.
    View.OnClickListener listener = (view) -> {
      Intent intent = new Intent();
      intent.putExtra("paymentMethod", JSONUtil.toJSONObject(paymentMethod).toString());
      intent.putExtra("paymentMethods", JSONUtil.toJSONArray(paymentMethods).toString());
      setResult(Activity.RESULT_OK, intent);
      finish();
    };

    // Read again for every insert; Enum.valueOf throws if the extra is missing or does not name a
    // constant.
    PaymentRestriction restriction = PaymentRestriction.valueOf(
        getIntent().getStringExtra("paymentRestriction"));
    // ACH methods are shown only for NONE or CASH_AND_BANK_ACCOUNT_NO_CARD, and every other type
    // only for NONE or CASH_AND_CARD_NO_CHECKS. For example, under CASH_AND_CARD_NO_CHECKS a bank
    // account is dropped and a card is shown.
    if (PaymentType.fromName(paymentMethod.getSource()).isAch()) {
      switch (restriction) {
        case NONE:
        case CASH_AND_BANK_ACCOUNT_NO_CARD:
          // The section header is made visible on the first accepted method, so a section with no
          // accepted methods stays hidden.
          savedBankAccounts.setVisibility(View.VISIBLE);
          fragPaymentMethodContainerACH.insertPaymentMethod(paymentMethod, listener);
          break;
        default:
          break;
      }
    } else {
      switch (restriction) {
        case NONE:
        case CASH_AND_CARD_NO_CHECKS:
          savedCreditCards.setVisibility(View.VISIBLE);
          fragPaymentMethodContainerCC.insertPaymentMethod(paymentMethod, listener);
          break;
        default:
          break;
      }
    }
  }

  @Override
  public final void onBackPressed() {
    Intent intent = new Intent();
    intent.putExtra("paymentMethods", JSONUtil.toJSONArray(paymentMethods).toString());
    // Returns the list with a cancelled result so the caller can keep methods added here even when
    // none was chosen.
    setResult(Activity.RESULT_CANCELED, intent);
    finish();
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The toolbar's up button behaves like back, so it returns the same cancelled result and
      // list.
      onBackPressed();
    }
    // Every menu item is reported as handled, including ones other than home.
    return true;
  }
}
