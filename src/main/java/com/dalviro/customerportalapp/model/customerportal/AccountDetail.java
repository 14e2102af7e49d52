package com.dalviro.customerportalapp.model.customerportal;

/**
 * One account (a location and customer pair) the signed-in user may act on, read from the
 * "accounts" array of route_user_info. JSONUtil fills it by key; location and customer must be JSON
 * strings, since User joins them into the account name ("12-345") used in every account route. No
 * field is validated, and unset numbers read as 0.0, flags as false and strings as null.
 */
public class AccountDetail {

    private String location;
    private String customer;
    private String address1;
    private String address2;
    /**
     * The location list shows currentBalance minus processingPaymentTotal; neither is derived from
     * the other here.
     */
    private double currentBalance;
    private double processingPaymentTotal;
    /**
     * prepay and externalPrepay hide autopay and paperless billing for the account, and with the
     * prepayCreditAsNegative setting negate its amount due on the dashboard.
     */
    private boolean prepay;
    private boolean externalPrepay;
    private boolean eft;
    /**
     * A BillingPreference code: "P" (paper), "E" (email) or "B" (both). Null or any other code
     * reads as BillingPreference.NONE. BillingPreferencesActivity overwrites it locally after the
     * user confirms.
     */
    private String billDeliveryPreference;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public double getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(double currentBalance) {
        this.currentBalance = currentBalance;
    }

    public double getProcessingPaymentTotal() {
        return processingPaymentTotal;
    }

    public void setProcessingPaymentTotal(double processingPaymentTotal) {
        this.processingPaymentTotal = processingPaymentTotal;
    }

    public boolean isPrepay() {
        return prepay;
    }

    public void setPrepay(boolean prepay) {
        this.prepay = prepay;
    }

    public boolean isExternalPrepay() {
        return externalPrepay;
    }

    public void setExternalPrepay(boolean externalPrepay) {
        this.externalPrepay = externalPrepay;
    }

    public boolean isEft() {
        return eft;
    }

    public void setEft(boolean eft) {
        this.eft = eft;
    }

    public String getBillDeliveryPreference() {
        return billDeliveryPreference;
    }

    public void setBillDeliveryPreference(String billDeliveryPreference) {
        this.billDeliveryPreference = billDeliveryPreference;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order. Strings are single-quoted, so an unset one shows
        // as 'null'.
        return "AccountDetail{" +
                "location='" + location + '\'' +
                ", customer='" + customer + '\'' +
                ", address1='" + address1 + '\'' +
                ", address2='" + address2 + '\'' +
                ", currentBalance=" + currentBalance +
                ", processingPaymentTotal=" + processingPaymentTotal +
                ", prepay=" + prepay +
                ", externalPrepay=" + externalPrepay +
                ", eft=" + eft +
                ", billDeliveryPreference='" + billDeliveryPreference + '\'' +
                '}';
    }
}
