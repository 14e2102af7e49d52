/*
 * Shows the review screen for a pending payment and submits it. The data comes from the
 * activity-scoped PaymentViewModel, which all steps of the host MultistepActivity share.
 * onCreateView fills the amount, date, method, account and optional fee and total from that data.
 * It also wires the submit button to post the view model's payment map as a multipart form, but
 * only once the terms box is checked. onTaskComplete receives the response: on 200 it stores the
 * parsed confirmation in the same view model and advances the flow, and on a login error it asks
 * the user to sign in. The submit button stays disabled, with a loader showing, from the click
 * until the response arrives.
 */
package com.dalviro.customerportalapp.fragment.payment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MultistepActivity;
import com.dalviro.customerportalapp.fragment.DefaultFragment;
import com.dalviro.customerportalapp.fragment.TermsCheckFragment;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.ConvenienceFee;
import com.dalviro.customerportalapp.model.customerportal.NewPaymentModel;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.customerportal.ScheduledPaymentConfirmation;
import com.dalviro.customerportalapp.model.type.FeeType;
import com.dalviro.customerportalapp.model.type.PaymentType;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;
import com.dalviro.customerportalapp.viewmodel.PaymentViewModel;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class PaymentStep2Fragment extends DefaultFragment {

    private static final String TAG = "PaymentStep2";

    /**
     * Id passed to the task listener and handed back to onTaskComplete; this fragment starts only
     * this one task, so onTaskComplete does not check the id.
     */
    private static final int TASK_MAKE_PAYMENT = 1;

    private Button btnSubmit;

    /**
     * Child fragment found by id in onCreateView; the submit handler returns early unless its
     * requireChecked() is true.
     */
    private TermsCheckFragment termsCheckbox;

    /**
     * Host activity, used by the back button and by the error path that returns to the previous
     * step.
     */
    private MultistepActivity parent;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_step2, container, false);

        TextView tvPaymentAmount = view.findViewById(R.id.tv_payment_amount);
        TextView tvDate = view.findViewById(R.id.tv_date);
        TextView tvPaymentMethod = view.findViewById(R.id.tv_payment_method);
        TextView tvConvenienceFee = view.findViewById(R.id.tv_convenience_fee);
        TextView tvTotalPayment = view.findViewById(R.id.tv_total_payment);
        TextView tvAccountNumber = view.findViewById(R.id.tv_csa_account_number);

        termsCheckbox = (TermsCheckFragment)
                getChildFragmentManager().findFragmentById(R.id.terms_check_fragment);

        // A cast failure throws ClassCastException, so this fragment only works inside a
        // MultistepActivity.
        parent = (MultistepActivity) getActivity();

        btnSubmit = view.findViewById(R.id.btn_submit);
        Button btnBack = view.findViewById(R.id.btn_change_payment);
        // Sends the flow back to step index 1.
        btnBack.setOnClickListener(v -> parent.goToStep(1));

        if (getActivity() != null) {
            // Scoped to the activity, so this is the same instance the other steps filled and
            // read.
            PaymentViewModel viewModel = new ViewModelProvider(getActivity()).get(PaymentViewModel.class);

            hideLoaderDialog();

            try {
                NewPaymentModel payment = viewModel.getPaymentData();
                PaymentMethod method = payment.getPaymentMethod();
                // The stored date is parsed as yyyy-MM-dd with Locale.US so parsing does not
                // depend on the device locale; it is then shown as weekday, month, day and year in
                // the default locale.
                SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date paymentDate = inputDateFormat.parse(payment.getPaymentDate());
                SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM dd, yyyy", Locale.getDefault());
                // Any failure from here down (bad date, null method, short token) is caught below,
                // which logs it, shows a toast and returns to the previous step.
                Objects.requireNonNull(paymentDate);
                tvDate.setText(dateFormat.format(paymentDate));
                PaymentType paymentType = PaymentType.fromName(method.getSource());
                String token = method.getToken();

                CurrencyFormatter currencyFormatter = new CurrencyFormatter(CurrencyFormatter.DOLLARS);
                tvPaymentAmount.setText(currencyFormatter.format(payment.getAmount()));

                // Shows the method's display name plus the last four characters of its token; a
                // token shorter than four characters throws and lands in the catch block.
                tvPaymentMethod.setText(
                        getString(R.string.format_payment_method_desc,
                                getString(paymentType.getNameResourceId()),
                                token.substring(token.length() - 4))
                );

                tvAccountNumber.setText(
                        User.getInstance().getAccountName()
                );

                // The fee row and total are only filled and shown when a fee object exists and is
                // allowed; otherwise the section keeps its layout visibility.
                ConvenienceFee fee = viewModel.getPaymentState().getConvenienceFee();

                if (fee != null && fee.isAllowed()) {
                    double convenienceFee;
                    FeeType feeType;
                    // ACH payments use the checking fee and its application type, and every other
                    // payment type uses the non-checking pair.
                    if (paymentType.isAch()) {
                        convenienceFee = fee.getCheckingFee();
                        feeType = fee.getCheckingApplicationType();
                    } else {
                        convenienceFee = fee.getNonCheckingFee();
                        feeType = fee.getNonCheckingApplicationType();
                    }
                    // Any type other than FIXED is treated as a percentage of the amount. For
                    // example, amount 200.00 with fee 2.5 gives 200 × 2.5 × 0.01 = 5.00, so the
                    // total is 205.00. A FIXED fee is added as is.
                    if (feeType != FeeType.FIXED) {
                        convenienceFee = (payment.getAmount() * convenienceFee) * 0.01;
                    }
                    tvConvenienceFee.setText(
                            currencyFormatter.format(convenienceFee)
                    );
                    tvTotalPayment.setText(
                            currencyFormatter.format(payment .getAmount() + convenienceFee)
                    );
                    view.findViewById(R.id.conv_fee_section).setVisibility(View.VISIBLE);
                }

                btnSubmit.setOnClickListener(v -> {
                    if (!termsCheckbox.requireChecked()) return;
                    // Disabled until onTaskComplete re-enables it, so repeated taps cannot send a
                    // second payment while one is in flight.
                    btnSubmit.setEnabled(false);
                    showLoaderDialog(R.string.info_applying_payment);

                    // The route is formatted with the account name, the body is the view model's
                    // payment map, and the result returns to onTaskComplete under
                    // TASK_MAKE_PAYMENT.
                    new SubmitFormTask(HttpRequestMethod.POST,
                            getString(R.string.route_make_payment,
                                    User.getInstance().getAccountName()))
                            .asType(FormType.MULTI_PART)
                            .formData(viewModel.getPaymentMap())
                            .listener(TASK_MAKE_PAYMENT, this)
                            .execute();
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception while applying payment", e);
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                parent.goToPreviousStep();
            }
        }

        return view;
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        // The response can arrive after the fragment is detached; it is dropped then.
        if (!isAdded()) return;
        if (getActivity() != null) {
            PaymentViewModel viewModel
                    = new ViewModelProvider(getActivity()).get(PaymentViewModel.class);

            hideLoaderDialog();
            // Re-enabled for every status so the user can retry after an error.
            btnSubmit.setEnabled(true);
            int statusCode = response.getResponseStatus().getCode();

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    // The confirmation is stored in the shared view model so the next step can
                    // read it with getConfirmation.
                    ScheduledPaymentConfirmation confirmation = JSONUtil.toModel(
                            ScheduledPaymentConfirmation.class,
                            response.optBodyAsJsonObject()
                    );
                    viewModel.setConfirmation(confirmation);
                    MultistepActivity multistepActivity = (MultistepActivity) getActivity();
                    if(multistepActivity != null) multistepActivity.goToNextStep();
                    break;
                // Both 401 and 303 are treated as a lost session: a toast, then the login dialog.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    Toast.makeText(getActivity(), getString(R.string.error_log_in), Toast.LENGTH_LONG).show();
                    openLoginDialog();
                    break;
                default:
                    response.displayErrorsAsDialog(getActivity(), R.string.error_making_payment);
                    break;
            }
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Hides the loader so a dialog started by a pending submit does not outlive the view.
        hideLoaderDialog();
    }
}
