/*
 * Shows the account's payment history as a list and lets the user cancel payments that are still
 * pending. onCreateView builds the list and a button that opens PaymentActivity, then calls
 * getData, which POSTs a request for every row ordered by payment_date. The reply comes back
 * through onTaskComplete under TASK_GET_UNIFIED_PAYMENTS, and onGetUnifiedPayments fills
 * UnifiedPaymentAdapter or shows the empty text, the login dialog or a retry. Each ViewHolder
 * binds one UnifiedPayment; for a Pending one, a confirm dialog sends a PATCH and on success marks
 * that entry Canceled in the adapter's list and rebinds its row.
 */
package com.dalviro.customerportalapp.fragment;

import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_SEE_OTHER;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.PaymentActivity;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.UnifiedPayment;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.TextUtil;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistoryFragment extends DefaultFragment {

    // Unified Payments
    private UnifiedPaymentAdapter unifiedPaymentAdapter;
    /**
     * Filled by onGetUnifiedPayments once the payment list arrives.
     */
    private RecyclerView rvUnifiedPayments;
    /**
     * Made visible only when the server returns an empty list.
     */
    private TextView tvNoUnifiedPayments;

    private static final String TAG = "PaymentHistoryFragment";

    // Tasks and Dialogs
    private static final int TASK_GET_UNIFIED_PAYMENTS = 3;
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_activity, container, false);

        setTitle(R.string.title_payment_history);

        final ExtendedFloatingActionButton fabNewPayment = view.findViewById(R.id.fab_new_payment);
        // The loader dialog covers the gap until PaymentActivity opens; onResume hides it again
        // when the user comes back here.
        fabNewPayment.setOnClickListener(v -> {
            showLoaderDialog();
            startActivity(new Intent(getActivity(), PaymentActivity.class));
        });

        tvNoUnifiedPayments = view.findViewById(R.id.tv_no_staged_payments);

        rvUnifiedPayments = view.findViewById(R.id.rv_staged_payments);
        // Tells RecyclerView that item changes never resize the list view itself, so it can skip a
        // relayout of the parent.
        rvUnifiedPayments.setHasFixedSize(true);

        rvUnifiedPayments.setLayoutManager(new LinearLayoutManager(getContext()));
        unifiedPaymentAdapter = new UnifiedPaymentAdapter();
        rvUnifiedPayments.setAdapter(unifiedPaymentAdapter);
        rvUnifiedPayments.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A positive dy means the content moved up under the finger, so the button hides
                // while reading down and shows again on any upward or zero scroll.
                if (dy > 0)
                    fabNewPayment.hide();
                else
                    fabNewPayment.show();
            }
        });

        // Stays up until onTaskComplete hides it for whichever task answers.
        showMenuLoader();
        getData();

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();

        hideLoaderDialog();
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        // A reply can arrive after the fragment is detached; without this, getContext and view
        // updates below would run with no host.
        if (!isAdded())
            return;

        hideMenuLoader();

        if (taskId == TASK_GET_UNIFIED_PAYMENTS)
            onGetUnifiedPayments(response);
    }

    private void onGetUnifiedPayments(HttpResponse response) {
        // Both 401 and 303 are treated as an expired session and send the user to log in.
        switch (response.getResponseStatus().getCode()) {
            case HTTP_UNAUTHORIZED:
            case HTTP_SEE_OTHER:
                openLoginDialog();
                break;

            case HTTP_OK:
                try {
                    // The body must be an object with a "rows" array; a missing key throws
                    // JSONException, which the catch below turns into a retry.
                    JSONArray jsonPaymentList = response.getBodyAsJsonObject().getJSONArray("rows");

                    List<UnifiedPayment> paymentList = JSONUtil.toList(UnifiedPayment.class, jsonPaymentList);

                    // On an empty list the adapter keeps whatever it held and only the empty
                    // message is shown.
                    if (paymentList.size() > 0) {
                        unifiedPaymentAdapter.setPaymentList(paymentList);
                        // The layout animation is scheduled before the change is announced so that
                        // the new rows animate in.
                        rvUnifiedPayments.scheduleLayoutAnimation();
                        unifiedPaymentAdapter.notifyDataSetChanged();
                    } else
                        tvNoUnifiedPayments.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    // Any failure while parsing or converting rows is logged and the user gets a
                    // retry instead of a crash.
                    Log.e(TAG, "GetPaymentTask", ex);
                    showRetry();
                }
                break;

            default:
                // Every other status is shown to the user as a toast with a retry offered.
                response.displayErrorAsToast(getContext());
                showRetry();
        }
    }

    public class UnifiedPaymentAdapter extends RecyclerView.Adapter<UnifiedPaymentAdapter.ViewHolder> {

        private List<UnifiedPayment> paymentList;
        /**
         * Cached when a list is set; the cancel path only changes statuses in place, so the size
         * stays accurate.
         */
        private int itemCount;

        UnifiedPaymentAdapter() {
            // Starts with an empty list so getItemCount is 0 until the server replies.
            this(new ArrayList<>());
        }

        UnifiedPaymentAdapter(List<UnifiedPayment> paymentList) {
            this.paymentList = paymentList;
            this.itemCount = paymentList.size();
        }

        final void setPaymentList(List<UnifiedPayment> paymentList) {
            // Does not notify the RecyclerView; the caller must do so, as onGetUnifiedPayments
            // does with notifyDataSetChanged.
            this.paymentList = paymentList;
            this.itemCount = paymentList.size();
        }

        @NonNull
        @Override
        public final UnifiedPaymentAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;

            // Only a default branch exists, so every view type inflates the same payment layout.
            switch (viewType) {
                default:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment, parent, false);
            }

            return new ViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(@NonNull UnifiedPaymentAdapter.ViewHolder holder, int position) {
            holder.bind(paymentList.get(position));
        }

        @Override
        public final int getItemCount() {
            return itemCount;
        }

        @Override
        public final int getItemViewType(int position) {
            // Groups rows by status (Pending 2, Failure or Canceled 1, anything else 0); a null
            // status throws in the string switch, is caught, and falls back to 0.
            try {
                switch (paymentList.get(position).getStatus()) {
                    case "Pending":
                        return 2;
                    case "Failure":
                    case "Canceled":
                        return 1;
                    default:
                        return 0;
                }
            } catch (Exception ex) {
                Log.e("UnifiedPaymentAdapter", "getItemViewType", ex);
            }

            return 0;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvPaymentDate;
            private final TextView tvPaymentAmount;
            private final TextView tvPaymentSource;
            private final TextView tvPaymentStatus;
            private final TextView tvAutopay;

            private final Button btnCancel;

            private final TextView tvConfirmationNumber;
            private final TextView tvConfirmationNumberTitle;

            private final View view;
            /**
             * Set on each bind and read by cancelPayment, so it always names the payment this
             * holder currently shows.
             */
            private long paymentId;

            ViewHolder(View view) {
                super(view);

                // Views that all payments have
                tvPaymentDate = view.findViewById(R.id.tv_payment_date);
                tvPaymentAmount = view.findViewById(R.id.tv_payment_amount);
                tvPaymentSource = view.findViewById(R.id.tv_source);
                tvPaymentStatus = view.findViewById(R.id.tv_payment_status);
                tvAutopay = view.findViewById(R.id.tv_autopay);

                // cancel button
                btnCancel = view.findViewById(R.id.btn_cancel);

                // Views of non-scheduled payments
                tvConfirmationNumber = view.findViewById(R.id.tv_confirmation_number);

                // Titles
                tvConfirmationNumberTitle = view.findViewById(R.id.tv_confirmation_title);

                this.view = view;
            }

            final void bind(UnifiedPayment payment) {
                this.paymentId = payment.getId();

                // Holders are recycled, so the cancel button is hidden first and only the Pending
                // branch below shows it again.
                btnCancel.setVisibility(View.GONE);
                tvPaymentAmount.setText(new CurrencyFormatter(CurrencyFormatter.DOLLARS).format(payment.getAmount()));
                tvPaymentDate.setText(payment.getPaymentDate());
                tvPaymentStatus.setText(payment.getStatus());

                final String confirmationNumber = payment.getConfirmationNumber();
                if (TextUtil.hasValue(confirmationNumber)) {
                    // Splits the number after its sixth character onto two lines, e.g. "ABC123XYZ"
                    // becomes "ABC123" and "XYZ"; a value shorter than six characters throws
                    // StringIndexOutOfBoundsException here.
                    tvConfirmationNumber.setText(String.format("%s\n%s", confirmationNumber.substring(0, 6), confirmationNumber.substring(6)));
                    tvConfirmationNumberTitle.setVisibility(View.VISIBLE);
                    tvConfirmationNumber.setVisibility(View.VISIBLE);
                } else {
                    tvConfirmationNumberTitle.setVisibility(View.GONE);
                    tvConfirmationNumber.setVisibility(View.GONE);
                }

                // A null status throws NullPointerException here, since switching on a null String
                // is not allowed.
                switch (payment.getStatus()) {
                    case "Canceled":
                    case "Failure":
                        // setPaintFlags replaces all paint flags with strike-through alone.
                        tvPaymentDate.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        tvPaymentAmount.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        break;
                    case "Pending":
                        // Pending payments can be cancelled either by the button or by a long
                        // press anywhere on the row.
                        btnCancel.setVisibility(View.VISIBLE);
                        view.setOnLongClickListener(v -> {
                            cancelPayment();
                            return true;
                        });

                        btnCancel.setOnClickListener(v -> cancelPayment());
                }

                tvPaymentSource.setText(payment.getSource());

                tvAutopay.setText(payment.isAutopay() ? getString(R.string.info_payment_type_autopay) : getString(R.string.info_payment_type_regular));
            }

            private void cancelPayment() {

                // The dialog builder needs a Context, which is null once the fragment is detached.
                if (getContext() == null)
                    return;
                // The dialog is modal, so this is still the payment the user chose.
                final long cancelledId = paymentId;

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

                builder.setTitle(R.string.title_cancel_payment);
                // The prompt repeats the amount and date exactly as this row displays them.
                builder.setMessage(getString(R.string.prompt_cancel_payment, tvPaymentAmount.getText(), tvPaymentDate.getText()));
                builder.setCancelable(true);

                // Yes sends a PATCH to the cancel route built from the account name and the
                // captured id; the reply goes to this lambda, not onTaskComplete, so the task id
                // is just -1.
                builder.setPositiveButton(R.string.yes, (dialog, which) -> new HttpTask(HttpRequestMethod.PATCH, getString(R.string.route_cancel_payment, User.getInstance().getAccountName(), cancelledId))
                        .listener(-1, (taskId, response) -> {
                            // The reply can outlive the fragment, so nothing is touched after it
                            // is detached.
                            if (!isAdded())
                                return;

                            if (response.getResponseStatus().isOK()) {
                                // The payment is marked cancelled in the adapter's list, and its
                                // row, whichever holder shows it by now, is bound again from it.
                                for (int i = 0; i < paymentList.size(); i++) {
                                    // Matching on id rather than on a stored position keeps the
                                    // update correct even if rows moved; notifyItemChanged makes
                                    // bind redraw it with strike-through.
                                    if (paymentList.get(i).getId() == cancelledId) {
                                        paymentList.get(i).setStatus("Canceled");
                                        notifyItemChanged(i);
                                    }
                                }
                            } else {
                                // On failure the status is logged and shown as a long toast; the
                                // list is left unchanged.
                                Log.e(TAG, response.getResponseStatus().toString());
                                Toast.makeText(getContext(), response.getResponseStatus().toString(), Toast.LENGTH_LONG).show();
                            }
                        })
                        .execute());
                // No just dismisses; back press or a tap outside also dismisses because the dialog
                // is cancelable.
                builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel());

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override
    protected final void getData() {
        // Asks for one page holding everything: limit Integer.MAX_VALUE, offset 0, ordered by
        // payment_date with flag false.
        JSONObject json = new JSONObject();
        try {
            json.put("dataLimit", String.valueOf(Integer.MAX_VALUE));
            json.put("dataOffset", "0");
            json.put("dataOrder", "payment_date,false");
        } catch (JSONException e) {
            // A JSONException is only printed, and the request is still sent with whatever fields
            // were added.
            e.printStackTrace();
        }

        // The reply is delivered to onTaskComplete tagged with TASK_GET_UNIFIED_PAYMENTS.
        new HttpTask(HttpRequestMethod.POST, getString(R.string.route_unified_payments, User.getInstance().getAccountName()))
                .jsonData(json)
                .listener(TASK_GET_UNIFIED_PAYMENTS, this)
                .execute();
    }
}
