package com.dalviro.customerportalapp.model.customerportal;

import com.dalviro.customerportalapp.model.type.FeeType;

/**
 * Fee charged on top of a payment, nested as "convenienceFee" in PaymentState and
 * AutopayEnrollmentViewModel. Bank accounts use the checking pair and cards the non-checking pair.
 * Each fee is a flat amount or a percent according to its FeeType, sent as the constant name; the
 * screens switch on both types, so a fee that is allowed needs both set. Unset numbers read as 0.0,
 * allowed as false and the types as null.
 */
public class ConvenienceFee {

    /**
     * When false the fee is ignored everywhere, whatever the amounts say.
     */
    private boolean allowed;
    private double checkingFee;
    private FeeType checkingApplicationType;
    private double nonCheckingFee;
    private FeeType nonCheckingApplicationType;

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public double getCheckingFee() {
        return checkingFee;
    }

    public void setCheckingFee(double checkingFee) {
        this.checkingFee = checkingFee;
    }

    public FeeType getCheckingApplicationType() {
        return checkingApplicationType;
    }

    public void setCheckingApplicationType(FeeType checkingApplicationType) {
        this.checkingApplicationType = checkingApplicationType;
    }

    public double getNonCheckingFee() {
        return nonCheckingFee;
    }

    public void setNonCheckingFee(double nonCheckingFee) {
        this.nonCheckingFee = nonCheckingFee;
    }

    public FeeType getNonCheckingApplicationType() {
        return nonCheckingApplicationType;
    }

    public void setNonCheckingApplicationType(FeeType nonCheckingApplicationType) {
        this.nonCheckingApplicationType = nonCheckingApplicationType;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order. The fee types print through their enum names, or
        // null when unset.
        return "ConvenienceFee{" +
                "allowed=" + allowed +
                ", checkingFee=" + checkingFee +
                ", checkingApplicationType=" + checkingApplicationType +
                ", nonCheckingFee=" + nonCheckingFee +
                ", nonCheckingApplicationType=" + nonCheckingApplicationType +
                '}';
    }
}
