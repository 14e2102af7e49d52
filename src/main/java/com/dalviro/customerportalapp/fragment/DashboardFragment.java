/*
 * Shows the account summary and payment activity for the current user's account. onCreateView
 * binds the views and reads the "config" preferences and account flags to decide whether the
 * payment and autopay buttons appear. It starts a separate autopay enrollment request when autopay
 * may be offered, then calls getData to fetch the home state. That response returns through
 * onTaskComplete under TASK_GET_HOME_STATE and reaches onGetHomeState, which fills the text views
 * from the HomeState model, fades in the balance and drops the three cards in. The view fields are
 * bound in onCreateView, before any response is handled.
 */
package com.dalviro.customerportalapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.ManageAutopayActivity;
import com.dalviro.customerportalapp.activity.PaymentActivity;
import com.dalviro.customerportalapp.activity.StatementDetailActivity;
import com.dalviro.customerportalapp.anim.ShowAnimator;
import com.dalviro.customerportalapp.anim.ViewAnimator;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AccountDetail;
import com.dalviro.customerportalapp.model.customerportal.AutopayEnrollmentViewModel;
import com.dalviro.customerportalapp.model.customerportal.HomeState;
import com.dalviro.customerportalapp.model.type.AutopaySource;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;

import java.net.HttpURLConnection;

import org.json.JSONException;

/**
 * Fragment that shows account summary and payment activity.
 */

public class DashboardFragment extends DefaultFragment {

    private static final String TAG = "DashboardFragment";

    /**
     * The id sent with the home state request; onTaskComplete matches it to route that response.
     */
    private static final int TASK_GET_HOME_STATE = 6;

    private TextView tvBalance;
    private TextView tvDueDate;
    private TextView tvCreditBalance;
    private TextView tvScheduledPayments;
    private TextView tvStatementBalance;
    private TextView tvPendingPayments;
    private TextView tvDepositBalanceTitle;
    private TextView tvDepositBalanceAmount;
    private TextView tvCurrentBalanceTitle;
    private TextView tvSmallDollar;
    private TextView tvOnBudget;
    private TextView tvOnEft;
    private Button btnViewDetails;

    private CardView cardAccount;
    private CardView cardPayment;
    private CardView cardActions;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        setTitle(R.string.title_dashboard);

        tvBalance = view.findViewById(R.id.tv_balance);
        tvDueDate = view.findViewById(R.id.tv_payment_due_date);
        tvCreditBalance = view.findViewById(R.id.tv_credit_balance);
        btnViewDetails = view.findViewById(R.id.btn_view_details);

        tvScheduledPayments = view.findViewById(R.id.tv_scheduled_payments);
        tvOnBudget = view.findViewById(R.id.tv_on_budget);
        tvOnEft = view.findViewById(R.id.tv_on_eft);
        tvSmallDollar = view.findViewById(R.id.tv_small_dollar);
        tvCurrentBalanceTitle = view.findViewById(R.id.tv_current_balance_title);
        tvStatementBalance = view.findViewById(R.id.tv_statement_balance);
        tvPendingPayments = view.findViewById(R.id.tv_pending_payments);
        tvDepositBalanceTitle = view.findViewById(R.id.tv_deposit_balance);
        tvDepositBalanceAmount = view.findViewById(R.id.tv_deposit_balance_amount);

        cardAccount = view.findViewById(R.id.card_account_summary);
        cardPayment = view.findViewById(R.id.card_payment_activity);
        cardActions = view.findViewById(R.id.card_actions);

        // Hide payment buttons if site payments are disabled
        SharedPreferences prefs = requireActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        // Payments count as enabled when the preference was never stored.
        boolean sitePaymentsEnabled = prefs.getBoolean("sitePaymentsEnabled", true);
        AccountDetail account = User.getInstance().getCurrentAccount();
        // Autopay is offered only when site payments are on and the account is neither EFT, prepay
        // nor external prepay.
        boolean displayAutopay = sitePaymentsEnabled
                && !account.isEft() && !account.isPrepay() && !account.isExternalPrepay();

        if (displayAutopay) {
            HttpTask autopayInfoTask = new HttpTask(HttpRequestMethod.GET,
                    getString(R.string.route_autopay_enrollment, User.getInstance().getAccountName()));

            // The autopay response is handled inline rather than through onTaskComplete; any
            // failure while reading it is only logged, and the button keeps its visibility from
            // the layout.
            autopayInfoTask.listener(0, (taskId, response) -> {
                try {
                    AutopayEnrollmentViewModel enrollment = JSONUtil.toModel(
                            AutopayEnrollmentViewModel.class, response.getBodyAsJsonObject());
                    // The button is wired and shown only when enrollment reports a source other
                    // than NONE.
                    boolean autopaySetup = enrollment.getAutopaySource() != AutopaySource.NONE;
                    if (autopaySetup) {
                        View autopayButton = view.findViewById(R.id.btn_autopay);
                        autopayButton.setOnClickListener((View v) -> {
                            showLoaderDialog(R.string.info_getting_payment_info);
                            startActivity(new Intent(getActivity(), ManageAutopayActivity.class));
                        });
                        view.findViewById(R.id.btn_autopay).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            });
            autopayInfoTask.execute();
        }

        // When payments are off, both buttons are removed; in that case no autopay request was
        // sent, so nothing can show the autopay button again.
        if (sitePaymentsEnabled) {
            View paymentButton = view.findViewById(R.id.btn_make_payment);
            paymentButton.setOnClickListener((View v) -> {
                showLoaderDialog(R.string.info_getting_payment_info);
                startActivity(new Intent(getActivity(), PaymentActivity.class));
            });
        } else {
            view.findViewById(R.id.btn_make_payment).setVisibility(View.GONE);
            view.findViewById(R.id.btn_autopay).setVisibility(View.GONE);
        }

        // The loader stays up until onGetHomeState hides it, whatever status comes back.
        showMenuLoader();
        getData();

        return view;
    }

    @Override
    public final void onResume() {
        // Dismisses the loader dialog that the button handlers show before starting another
        // activity, once this screen is resumed.
        hideLoaderDialog();
        super.onResume();
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        // Responses arriving after the fragment is detached are dropped, since the handler calls
        // getString, getResources and requireActivity.
        if (!this.isAdded()) return;
        switch (taskId) {
            case TASK_GET_HOME_STATE:
                onGetHomeState(response);
                break;
        }
    }

    @Override
    protected final void getData() {
        // The route is formatted with the current account name, and this fragment is registered as
        // the listener under TASK_GET_HOME_STATE.
        new HttpTask(HttpRequestMethod.GET,
                getString(R.string.route_home_state,
                        User.getInstance().getAccountName()))
                .listener(TASK_GET_HOME_STATE, this)
                .execute();
    }

    /**
     * Initializes views based on the HomeState response and animates the views in.
     */
    private void onGetHomeState(HttpResponse response) {
        // Hidden before the status check, so the loader goes away on success, login and error
        // paths alike.
        hideMenuLoader();
        switch (response.getResponseStatus().getCode()) {
            case HttpURLConnection.HTTP_OK:
                try {
                    // A JSON parsing error here skips every update below and is logged in the
                    // catch block.
                    HomeState homeState = JSONUtil.toModel(HomeState.class, response.getBodyAsJsonObject());

                    if (homeState.isBudgetCustomer()) {
                        tvOnBudget.setVisibility(View.VISIBLE);
                    }

                    AccountDetail account = User.getInstance().getCurrentAccount();
                    if (account.isEft()) {
                        tvOnEft.setVisibility(View.VISIBLE);
                    }

                    // Get prepay preferences
                    SharedPreferences prefs = requireActivity().getSharedPreferences("config",
                            Context.MODE_PRIVATE);
                    // Defaults to false, so prepay amounts are shown as returned unless the
                    // preference has been set.
                    boolean isPrepaidPreferenceEnabled = prefs.getBoolean("prepayCreditAsNegative", false);

                    // Negate the amount due for prepay accounts when the preference is set
                    double direction = isPrepaidPreferenceEnabled && (account.isPrepay() || account.isExternalPrepay()) ? -1.0 : 1.0;

                    // With the preference on, a prepay account whose amount due is 42.50 yields
                    // dueAmount -42.50, which later counts as a credit; every other account keeps
                    // the returned sign.
                    double dueAmount = homeState.getAccountAmountDue() * direction;

                    double pendingAmount = homeState.getProcessingPaymentTotal();

                    final String statement = homeState.getStatementFile();

                    String dueText;
                    // While the account is in work, an informational string replaces the due date.
                    if (homeState.isInWork()) {
                        dueText = getString(R.string.info_in_work);
                    } else {
                        dueText = homeState.getDueDate();
                    }

                    int scheduledPayments = homeState.getScheduledPaymentCount();

                    // Update view text
                    ViewAnimator fadeIn = new ShowAnimator(getContext(), R.anim.view_fade_in);
                    // Each fade-in runs only on views not yet visible, so a later response such as
                    // a retry doesn't replay it.
                    fadeIn.animateView(tvBalance);
                    fadeIn.animateView(tvSmallDollar);
                    fadeIn.animateView(tvCurrentBalanceTitle);
                    tvBalance.setText(new CurrencyFormatter(CurrencyFormatter.NONE).format(dueAmount));

                    // One dollar formatter is shared by the statement, deposit and pending
                    // amounts.
                    CurrencyFormatter currencyFormatter = new CurrencyFormatter(CurrencyFormatter.DOLLARS);
                    tvStatementBalance.setText(currencyFormatter.format(homeState.getStatementBalance()));

                    // Show deposit balance information only if a positive amount was returned from the model
                    double depositBalance = homeState.getDepositBalance();
                    // A zero or negative deposit leaves both deposit views as the layout defines
                    // them.
                    if (depositBalance > 0) {
                        tvDepositBalanceTitle.setVisibility(View.VISIBLE);
                        tvDepositBalanceAmount.setVisibility(View.VISIBLE);
                        tvDepositBalanceAmount.setText(currencyFormatter.format(depositBalance));
                    }

                    // The due date or in-work text appears only when something is owed; zero or a
                    // credit shows the no-payment-due text instead.
                    if (dueAmount > 0) {
                        tvDueDate.setText(dueText);
                    } else {
                        tvDueDate.setText(getString(R.string.info_no_payment_due));
                    }

                    // A negative amount, whether returned by the server or produced by the prepay
                    // negation, fades in the credit balance label.
                    if (dueAmount < 0) {
                        fadeIn.animateView(tvCreditBalance);
                    }

                    // Display pending payments amount
                    if (pendingAmount > 0) {
                        // Pending payments appear only for a positive processing total; the
                        // formatted amount is inserted into the pending payments string.
                        tvPendingPayments.setVisibility(View.VISIBLE);
                        tvPendingPayments.setText(getString(R.string.info_pending_payments, currencyFormatter.format(pendingAmount)));
                    }

                    // Statement detail button
                    btnViewDetails.setOnClickListener((View v) -> {
                        showLoaderDialog(R.string.info_getting_current_statement);
                        Intent intent = new Intent(getActivity(), StatementDetailActivity.class);
                        // The statement file from this response is captured, so the details screen
                        // opens that file.
                        intent.putExtra("statementFile", statement);
                        startActivity(intent);
                    });

                    // Scheduled payments text
                    if (0 == scheduledPayments) {
                        tvScheduledPayments.setText(R.string.info_no_payments_scheduled);
                    } else if (1 == scheduledPayments) {
                        tvScheduledPayments.setText(getResources().getQuantityString(R.plurals.info_payment_scheduled, scheduledPayments, homeState.getScheduledPaymentTotal(), homeState.getScheduledPaymentDate()));
                    } else {
                        tvScheduledPayments.setText(
                                getResources().getQuantityString(R.plurals.info_payment_scheduled,
                                                                    scheduledPayments,
                                                                    scheduledPayments,
                                                                    homeState.getScheduledPaymentTotal()));
                    }

                    // Animate in the CardViews
                    ViewAnimator fallAnimator = new ShowAnimator(getContext(), R.anim.item_animation_fall_down);
                    // The cards start 250 ms apart: the account card at 0, the payment card at 250
                    // and the actions card at 500.
                    fallAnimator.animateMany(250, cardAccount, cardPayment, cardActions);
                } catch (JSONException jsonException) {
                    Log.e(TAG, "JSONException on getting home state", jsonException);
                }
                break;
            // Both of these statuses open the login dialog, and no account data is shown.
            case HttpURLConnection.HTTP_SEE_OTHER:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                openLoginDialog();
                break;
            default:
                // Any other status shows the response error as a toast and offers a retry.
                response.displayErrorAsToast(getContext());
                showRetry();
                break;
        }
    }
}
