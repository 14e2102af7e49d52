/*
 * Holds the payment being built, its state and the scheduled-payment confirmation in a ViewModel,
 * so they survive configuration changes of the owning screen. getPaymentMap turns paymentData and
 * paymentState into form fields. onCleared drops all three references when the owner is finished
 * for good.
 */
package com.dalviro.customerportalapp.viewmodel;

import androidx.lifecycle.ViewModel;

import com.dalviro.customerportalapp.model.customerportal.NewPaymentModel;
import com.dalviro.customerportalapp.model.customerportal.PaymentState;
import com.dalviro.customerportalapp.model.customerportal.ScheduledPaymentConfirmation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PaymentViewModel extends ViewModel {

    private NewPaymentModel paymentData;
    private PaymentState paymentState;
    private ScheduledPaymentConfirmation confirmation;

    /**
     * paymentData and paymentState must both be set first. The amount is written with Locale.US,
     * so 12.5 gives "12.50" whatever the device's locale.
     */
    public final Map<String, String> getPaymentMap() {
        Map<String, String> data = new HashMap<>(8);
        // Reading the method, date, amount and depositId through paymentData throws
        // NullPointerException if setPaymentData was never called.
        data.put("paymentMethodId", String.valueOf(paymentData.getPaymentMethod().getId()));
        data.put("paymentDate", paymentData.getPaymentDate());
        data.put("amount", String.format(Locale.US, "%.2f", paymentData.getAmount()));
        // Email and phone are always sent as empty strings.
        data.put("email", "");
        data.put("phone", "");
        // Throws NullPointerException if setPaymentState was never called.
        data.put("authorizationCode", paymentState.getAuthorizationCode());
        // Every payment carries this fixed client identifier.
        data.put("apiClient", "NEXUS_ANDROID");
        data.put("depositId", String.valueOf(paymentData.getDepositId()));
        return data;
    }

    public void setPaymentData(NewPaymentModel paymentData) {
        this.paymentData = paymentData;
    }

    public NewPaymentModel getPaymentData() {
        return paymentData;
    }

    public final PaymentState getPaymentState() {
        return paymentState;
    }

    public final void setPaymentState(PaymentState state) {
        this.paymentState = state;
    }

    public ScheduledPaymentConfirmation getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(ScheduledPaymentConfirmation confirmation) {
        this.confirmation = confirmation;
    }

    @Override
    protected final void onCleared() {
        super.onCleared();
        // After clearing, getPaymentMap would throw, so the model must not be used once cleared.
        paymentData = null;
        paymentState = null;
        confirmation = null;
    }

}
