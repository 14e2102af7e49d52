/*
 * Shows the final result screen of the payment flow. All data comes from the activity-scoped
 * PaymentViewModel that the earlier steps filled. It shows the amount, account, customer name,
 * payment date, method with the token's last four characters, and the time of submission taken
 * from the device clock. The utility name comes from the private "config" preferences. The
 * confirmation stored by the submit step decides whether the screen shows a confirmation number or
 * a declined title with a reason. It makes no requests; the Finish button advances the host
 * MultistepActivity.
 */
package com.dalviro.customerportalapp.fragment.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MultistepActivity;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.NewPaymentModel;
import com.dalviro.customerportalapp.model.customerportal.PaymentMethod;
import com.dalviro.customerportalapp.model.customerportal.ScheduledPaymentConfirmation;
import com.dalviro.customerportalapp.model.type.PaymentType;
import com.dalviro.customerportalapp.text.TextUtil;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;
import com.dalviro.customerportalapp.viewmodel.PaymentViewModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class PaymentStep3Fragment extends Fragment {

    private static final String TAG = "PaymentStep3";

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_step3, container, false);

        TextView tvPaymentAmount = view.findViewById(R.id.tv_payment_amount);
        TextView tvAccountNumber = view.findViewById(R.id.tv_account_number);
        TextView tvDate = view.findViewById(R.id.tv_date);
        TextView tvPaymentMethod = view.findViewById(R.id.tv_payment_method);
        TextView tvConfirmationNumber = view.findViewById(R.id.tv_confirmation_number);
        Button btnFinish = view.findViewById(R.id.btn_finish);

        TextView tvName = view.findViewById(R.id.tv_name);
        TextView tvPaymentSubmitted = view.findViewById(R.id.tv_payment_submitted);
        TextView tvCompleteTitle = view.findViewById(R.id.tv_payment_complete_title);
        TextView tvConfirmationTitle = view.findViewById(R.id.tv_confirmation_title);
        TextView tvUtilityName = view.findViewById(R.id.tv_utility_name);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            PaymentViewModel viewModel = new ViewModelProvider(activity).get(PaymentViewModel.class);

            // Casts the host to MultistepActivity when clicked, so a different host throws
            // ClassCastException then.
            btnFinish.setOnClickListener(v -> ((MultistepActivity) activity).goToNextStep());

            NewPaymentModel modelData = viewModel.getPaymentData();
            PaymentMethod method = modelData.getPaymentMethod();

            // Reads utilityName from the private "config" preferences; when the key is absent, the
            // literal text "NULL" is shown.
            SharedPreferences config = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
            String utilityName = config.getString("utilityName", "NULL");
            tvUtilityName.setText(utilityName);

            PaymentType paymentType = PaymentType.fromName(method.getSource());

            tvPaymentAmount.setText(
                    new CurrencyFormatter(CurrencyFormatter.DOLLARS).format(modelData.getAmount())
            );

            tvAccountNumber.setText(User.getInstance().getAccountName());
            tvName.setText(User.getInstance().getName());

            // Only a ParseException is caught here; it is logged as a warning and the date field
            // keeps its inflated text.
            try {
                SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String paymentDateText = modelData.getPaymentDate();
                Objects.requireNonNull(paymentDateText, "Payment Date Is Missing Or Invalid");
                Date paymentDate = inputDateFormat.parse(paymentDateText);
                // Re-formats the stored yyyy-MM-dd date as MM/dd/yyyy in the default locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                Objects.requireNonNull(paymentDate, "Payment Date Is Missing Or Invalid");
                tvDate.setText(dateFormat.format(paymentDate));
            } catch (ParseException e) {
                Log.w(TAG, e);
            }

            // The submitted time is the device clock when this view is created, shown as the date,
            // a line break, then 12-hour time with seconds and AM/PM.
            long nowMillis = System.currentTimeMillis();
            SimpleDateFormat submittedFormat = new SimpleDateFormat("MM/dd/yyyy\nh:mm:ss a", Locale.getDefault());
            tvPaymentSubmitted.setText(submittedFormat.format(nowMillis));

            tvPaymentMethod.setText(
                getString(paymentType.getNameResourceId())
            );

            String token = method.getToken();

            // Replaces the text set just above with the method name plus the last four token
            // characters; a token shorter than four characters throws
            // StringIndexOutOfBoundsException.
            tvPaymentMethod.setText(
                    getString(R.string.format_payment_method_desc,
                            getString(paymentType.getNameResourceId()),
                            token.substring(token.length() - 4))
            );

            // If no confirmation was stored, this is only logged and the confirmation fields keep
            // their layout state.
            ScheduledPaymentConfirmation confirmation = viewModel.getConfirmation();

            if (confirmation != null) {
                // When accepted, the number row is revealed only if the number has a value.
                if (confirmation.isAccepted()) {
                    String confirmationNumber = confirmation.getConfirmationNumber();
                    if (TextUtil.hasValue(confirmationNumber)) {
                        tvConfirmationTitle.setVisibility(View.VISIBLE);
                        tvConfirmationNumber.setVisibility(View.VISIBLE);
                        tvConfirmationNumber.setText(confirmationNumber);
                    }
                } else {
                    // When declined, the confirmation row is reused: the title becomes the
                    // decline-reason label and the number field holds the confirmation's text.
                    tvCompleteTitle.setText(getString(R.string.title_payment_declined));
                    tvConfirmationTitle.setVisibility(View.VISIBLE);
                    tvConfirmationNumber.setVisibility(View.VISIBLE);
                    tvConfirmationNumber.setText(confirmation.getText());
                    tvConfirmationTitle.setText(getString(R.string.label_decline_reason));
                    // opaque dark red
                    tvConfirmationTitle.setTextColor(0xFF990000);
                }
            } else {
                Log.wtf(TAG, "Payment response was null");
            }
        }

        return view;
    }
}
