/*
 * Holds the values behind one autopay enrollment as a mutable bean. Each private field is reached
 * only through its paired getter and setter, which pass the value straight through with no checks
 * or conversions. toString reports every field in declaration order. Nothing here is computed, so
 * readers see exactly what callers stored. A field that was never set keeps the Java default:
 * false for booleans, 0 for numbers and null for objects.
 */
package com.dalviro.customerportalapp.model.customerportal;

import com.dalviro.customerportalapp.model.type.AutopaySource;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;

import java.util.List;

public class AutopayEnrollmentViewModel {

    private boolean active;
    /**
     * Reads 0 until setPaymentTokenId is called, because a long field defaults to 0. The class
     * keeps no flag, so an unset id cannot be told apart from a stored 0.
     */
    private long paymentTokenId;
    private String source;
    private String description;
    private PaymentRestriction paymentRestriction;
    private AutopaySource autopaySource;
    private String paymentProviderHost;
    /**
     * The setter stores the caller's list reference and the getter returns that same reference,
     * with no copy in either direction. Adding to or removing from either list therefore changes
     * this object too. The field is null until set.
     */
    private List<PaymentMethod> paymentMethods;
    private ConvenienceFee convenienceFee;
    /**
     * Stored as a String, so no date parsing or validation happens here. It is kept and printed
     * exactly as passed, including null.
     */
    private String nextAutopayDate;
    /**
     * existingPaymentCount and existingPaymentTotal have separate setters, and nothing keeps them
     * in step. A count of 0 can sit beside a total of 25.0 if callers set them that way.
     */
    private int existingPaymentCount;
    private double existingPaymentTotal;
    /**
     * The enableMonthlyLimit flag and ccMonthlyLimit are independent. Setting a limit does not
     * turn the flag on, and this class never compares any amount against the limit.
     */
    private boolean enableMonthlyLimit;
    private double ccMonthlyLimit;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getPaymentTokenId() {
        return paymentTokenId;
    }

    public void setPaymentTokenId(long paymentTokenId) {
        this.paymentTokenId = paymentTokenId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public PaymentRestriction getPaymentRestriction() {
        return paymentRestriction;
    }

    public void setPaymentRestriction(PaymentRestriction paymentRestriction) {
        this.paymentRestriction = paymentRestriction;
    }

    public AutopaySource getAutopaySource() {
        return autopaySource;
    }

    public void setAutopaySource(AutopaySource autopaySource) {
        this.autopaySource = autopaySource;
    }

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

    public ConvenienceFee getConvenienceFee() {
        return convenienceFee;
    }

    public void setConvenienceFee(ConvenienceFee convenienceFee) {
        this.convenienceFee = convenienceFee;
    }

    public String getNextAutopayDate() {
        return nextAutopayDate;
    }

    public void setNextAutopayDate(String nextAutopayDate) {
        this.nextAutopayDate = nextAutopayDate;
    }

    public int getExistingPaymentCount() {
        return existingPaymentCount;
    }

    public void setExistingPaymentCount(int existingPaymentCount) {
        this.existingPaymentCount = existingPaymentCount;
    }

    public double getExistingPaymentTotal() {
        return existingPaymentTotal;
    }

    public void setExistingPaymentTotal(double existingPaymentTotal) {
        this.existingPaymentTotal = existingPaymentTotal;
    }

    public boolean isEnableMonthlyLimit() {
        return enableMonthlyLimit;
    }

    public void setEnableMonthlyLimit(boolean enableMonthlyLimit) {
        this.enableMonthlyLimit = enableMonthlyLimit;
    }

    public double getCcMonthlyLimit() {
        return ccMonthlyLimit;
    }

    public void setCcMonthlyLimit(double ccMonthlyLimit) {
        this.ccMonthlyLimit = ccMonthlyLimit;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and all others are not. A fresh object
        // therefore prints source='null' but paymentRestriction=null. The list and nested objects
        // add whatever their own toString returns.
        return "AutopayEnrollmentViewModel{" +
                "active=" + active +
                ", paymentTokenId=" + paymentTokenId +
                ", source='" + source + '\'' +
                ", description='" + description + '\'' +
                ", paymentRestriction=" + paymentRestriction +
                ", autopaySource=" + autopaySource +
                ", paymentProviderHost='" + paymentProviderHost + '\'' +
                ", paymentMethods=" + paymentMethods +
                ", convenienceFee=" + convenienceFee +
                ", nextAutopayDate='" + nextAutopayDate + '\'' +
                ", existingPaymentCount=" + existingPaymentCount +
                ", existingPaymentTotal=" + existingPaymentTotal +
                ", enableMonthlyLimit=" + enableMonthlyLimit +
                ", ccMonthlyLimit=" + ccMonthlyLimit +
                '}';
    }
}
