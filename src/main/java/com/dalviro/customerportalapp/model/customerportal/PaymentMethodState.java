package com.dalviro.customerportalapp.model.customerportal;

import java.util.List;

/**
 * The saved payment methods screen's data, from route_payment_methods. paymentProviderHost is the
 * base URL of the card tokenizing service that NewPaymentMethodActivity calls. Unset values read as
 * null, but JSONUtil always sets the list, empty when the key is missing.
 */
public class PaymentMethodState {

    private String paymentProviderHost;
    /**
     * Stored by reference, not copied.
     */
    private List<PaymentMethod> paymentMethods;

    public String getPaymentProviderHost() {
        return paymentProviderHost;
    }

    public void setPaymentProviderHost(String paymentProviderHost) {
        this.paymentProviderHost = paymentProviderHost;
    }

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    @Override
    public String toString() {
        // Prints both fields. The host is single-quoted and the list prints through each method's
        // toString.
        return "PaymentMethodState{" +
                "paymentProviderHost='" + paymentProviderHost + '\'' +
                ", paymentMethods=" + paymentMethods +
                '}';
    }
}
