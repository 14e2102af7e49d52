package com.dalviro.customerportalapp.model.customerportal;

/**
 * One row of the "rows" array of route_unified_payments: a made, scheduled or failed payment. The
 * date is shown as received and not parsed: the portal sends it ready to show, as MM/dd/yyyy (e.g.
 * 05/31/2024). Unset values read as 0, false and null.
 */
public class UnifiedPayment {

    /**
     * Used in route_cancel_payment.
     */
    private long id;
    private double amount;
    /**
     * MM/dd/yyyy, shown as received.
     */
    private String paymentDate;
    /**
     * Shown as received. "Pending" offers a cancel button, and "Canceled" and "Failure" strike the
     * row through.
     */
    private String status;
    /**
     * Shown split after its sixth character, so a non-empty one needs at least six. Null or empty
     * hides it.
     */
    private String confirmationNumber;
    /**
     * Payment method text shown as received, e.g. "VISA 1111".
     */
    private String source;
    private boolean autopay;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isAutopay() {
        return autopay;
    }

    public void setAutopay(boolean autopay) {
        this.autopay = autopay;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order. Strings are single-quoted, so an unset one shows
        // as 'null'.
        return "UnifiedPayment{" +
                "id=" + id +
                ", amount=" + amount +
                ", paymentDate='" + paymentDate + '\'' +
                ", status='" + status + '\'' +
                ", confirmationNumber='" + confirmationNumber + '\'' +
                ", source='" + source + '\'' +
                ", autopay=" + autopay +
                '}';
    }
}
