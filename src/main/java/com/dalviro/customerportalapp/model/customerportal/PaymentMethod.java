package com.dalviro.customerportalapp.model.customerportal;

/**
 * A saved card or bank account, from PaymentMethodState's and AutopayEnrollmentViewModel's
 * "paymentMethods", the single-element array of route_payment_method, and the body that
 * route_new_credit_card and route_new_bank_account return. The screens also pass it between
 * activities through JSONUtil.toJSONObject, which writes the keys id, source, token, payeeName and
 * expirationDate from the getters below. Unset values read as 0 and null.
 */
public class PaymentMethod {

    private long id;
    /**
     * A PaymentType name: ECHK, ESAV, VISA, MASTERCARD, AMEX or DISCOVER.
     */
    private String source;
    /**
     * The screens show its last four characters, so it must have at least four.
     */
    private String token;
    private String payeeName;
    /**
     * Card expiry as MMyy without a separator (e.g. "0927"), shown as 09/27. Bank accounts have
     * none: null, empty or the text "null" hides the line.
     */
    private String expirationDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order. Strings are single-quoted, so an unset one shows
        // as 'null'.
        return "PaymentMethod{" +
                "id=" + id +
                ", source='" + source + '\'' +
                ", token='" + token + '\'' +
                ", payeeName='" + payeeName + '\'' +
                ", expirationDate='" + expirationDate + '\'' +
                '}';
    }
}
