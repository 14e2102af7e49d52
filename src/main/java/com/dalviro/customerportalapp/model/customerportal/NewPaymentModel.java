package com.dalviro.customerportalapp.model.customerportal;

/**
 * The payment being built by the payment steps; it is never read from JSON. PaymentViewModel's
 * getPaymentMap sends it as the form fields paymentMethodId (the method's id), paymentDate, amount
 * (two decimals) and depositId (the id, or the text "null" when no deposit is paid). Fields start
 * unset: no method, no date, 0.0 and a null deposit id.
 */
public class NewPaymentModel {

    private PaymentMethod paymentMethod;
    /**
     * Date format yyyy-MM-dd (e.g. 2024-05-31), as the first step writes it and the later steps
     * parse it with Locale.US.
     */
    private String paymentDate;
    private double amount;
    /**
     * Null when the amount is not tied to a deposit.
     */
    private Long depositId;

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Long getDepositId() {
        return depositId;
    }

    public void setDepositId(Long depositId) {
        this.depositId = depositId;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order. The method prints through its own toString, and
        // the date is single-quoted, so an unset one shows as 'null'.
        return "NewPaymentModel{" +
                "paymentMethod=" + paymentMethod +
                ", paymentDate='" + paymentDate + '\'' +
                ", amount=" + amount +
                ", depositId=" + depositId +
                '}';
    }
}
