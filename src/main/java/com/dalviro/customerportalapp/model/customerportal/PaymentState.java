/*
 * Holds everything a payment screen needs as one mutable bean with thirty fields. These cover
 * payment limits, flags that widen what may be paid, balances, deposits, fees, the payment methods
 * and monthly-limit figures. Every getter returns its field unchanged and every setter overwrites
 * it. No setter validates a value or derives another field from it, so any consistency between
 * related fields depends on whoever fills the object. toString writes all thirty fields in
 * declaration order for logging or debugging.
 */
package com.dalviro.customerportalapp.model.customerportal;

import com.dalviro.customerportalapp.model.type.AutopaySource;
import com.dalviro.customerportalapp.model.type.PaymentRestriction;
import com.dalviro.customerportalapp.model.type.ServiceStatus;

import java.util.List;

public class PaymentState {

    private String applicationUserFullName;
    private boolean autopay;
    /**
     * Each minimum and maximum pair has independent setters. No code here checks that a minimum is
     * at most its maximum. Both read 0.0 until set, so a partly filled object can hold a minimum
     * of 5.0 with a maximum of 0.0.
     */
    private double nonCheckingMinimum;
    private double nonCheckingMaximum;
    private double checkingMinimum;
    private double checkingMaximum;
    /**
     * allowPartial and allowPastDue default to false. They only record a permission; the class
     * does not consult them anywhere.
     */
    private boolean allowPartial;
    private PaymentRestriction paymentRestriction;
    private boolean allowPastDue;
    /**
     * Stored and returned as the same String reference. toString prints it in single quotes along
     * with the other fields.
     */
    private String authorizationCode;
    /**
     * statementDetails and convenienceFee are held by reference and are null until set. Callers
     * reading them must handle null on an object that was only partly filled.
     */
    private StatementDetails statementDetails;
    private ConvenienceFee convenienceFee;
    /**
     * The setter stores the caller's list reference and the getter returns that same reference,
     * with no copy either way. Edits made through either list show up in this object. A null list
     * stays null.
     */
    private List<PaymentMethod> paymentMethods;
    private double processingPaymentTotal;
    private double scheduledPaymentTotal;
    /**
     * currentBalance, pastDue and amountDue are separate values. amountDue is not computed from
     * the other two, so all three must be set explicitly to agree.
     */
    private double currentBalance;
    private double pastDue;
    private double amountDue;
    private boolean depositRequired;
    /**
     * The same no-copy rule applies to deposits as to paymentMethods. Nothing keeps this list in
     * step with depositRequired or totalDepositBalance.
     */
    private List<Deposit> deposits;
    private String paymentProviderHost;
    private String feeType;
    private ServiceStatus serviceStatus;
    /**
     * enableMonthlyLimit, ccMonthlyLimit and ccMonthlyPaymentSum are stored side by side but never
     * compared here. With a limit of 500.0 and a sum of 450.0, the remaining 50.0 is left for
     * callers to work out.
     */
    private boolean enableMonthlyLimit;
    private double ccMonthlyLimit;
    private double ccMonthlyPaymentSum;
    /**
     * Not summed from the deposits list. It holds only the value passed to setTotalDepositBalance
     * and can differ from the list's contents.
     */
    private double totalDepositBalance;
    private boolean futurePaymentEnabled;
    private boolean inWork;
    /**
     * The enum fields paymentRestriction, serviceStatus and autopaySource start as null, not as
     * any enum constant. toString prints them unquoted.
     */
    private AutopaySource autopaySource;

    public String getApplicationUserFullName() {
        return applicationUserFullName;
    }

    public void setApplicationUserFullName(String applicationUserFullName) {
        this.applicationUserFullName = applicationUserFullName;
    }

    public boolean isAutopay() {
        return autopay;
    }

    public void setAutopay(boolean autopay) {
        this.autopay = autopay;
    }

    public double getNonCheckingMinimum() {
        return nonCheckingMinimum;
    }

    public void setNonCheckingMinimum(double nonCheckingMinimum) {
        this.nonCheckingMinimum = nonCheckingMinimum;
    }

    public double getNonCheckingMaximum() {
        return nonCheckingMaximum;
    }

    public void setNonCheckingMaximum(double nonCheckingMaximum) {
        this.nonCheckingMaximum = nonCheckingMaximum;
    }

    public double getCheckingMinimum() {
        return checkingMinimum;
    }

    public void setCheckingMinimum(double checkingMinimum) {
        this.checkingMinimum = checkingMinimum;
    }

    public double getCheckingMaximum() {
        return checkingMaximum;
    }

    public void setCheckingMaximum(double checkingMaximum) {
        this.checkingMaximum = checkingMaximum;
    }

    public boolean isAllowPartial() {
        return allowPartial;
    }

    public void setAllowPartial(boolean allowPartial) {
        this.allowPartial = allowPartial;
    }

    public PaymentRestriction getPaymentRestriction() {
        return paymentRestriction;
    }

    public void setPaymentRestriction(PaymentRestriction paymentRestriction) {
        this.paymentRestriction = paymentRestriction;
    }

    public boolean isAllowPastDue() {
        return allowPastDue;
    }

    public void setAllowPastDue(boolean allowPastDue) {
        this.allowPastDue = allowPastDue;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public StatementDetails getStatementDetails() {
        return statementDetails;
    }

    public void setStatementDetails(StatementDetails statementDetails) {
        this.statementDetails = statementDetails;
    }

    public ConvenienceFee getConvenienceFee() {
        return convenienceFee;
    }

    public void setConvenienceFee(ConvenienceFee convenienceFee) {
        this.convenienceFee = convenienceFee;
    }

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public double getProcessingPaymentTotal() {
        return processingPaymentTotal;
    }

    public void setProcessingPaymentTotal(double processingPaymentTotal) {
        this.processingPaymentTotal = processingPaymentTotal;
    }

    public double getScheduledPaymentTotal() {
        return scheduledPaymentTotal;
    }

    public void setScheduledPaymentTotal(double scheduledPaymentTotal) {
        this.scheduledPaymentTotal = scheduledPaymentTotal;
    }

    public double getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(double currentBalance) {
        this.currentBalance = currentBalance;
    }

    public double getPastDue() {
        return pastDue;
    }

    public void setPastDue(double pastDue) {
        this.pastDue = pastDue;
    }

    public double getAmountDue() {
        return amountDue;
    }

    public void setAmountDue(double amountDue) {
        this.amountDue = amountDue;
    }

    public boolean isDepositRequired() {
        return depositRequired;
    }

    public void setDepositRequired(boolean depositRequired) {
        this.depositRequired = depositRequired;
    }

    public List<Deposit> getDeposits() {
        return deposits;
    }

    public void setDeposits(List<Deposit> deposits) {
        this.deposits = deposits;
    }

    public String getPaymentProviderHost() {
        return paymentProviderHost;
    }

    public void setPaymentProviderHost(String paymentProviderHost) {
        this.paymentProviderHost = paymentProviderHost;
    }

    public String getFeeType() {
        return feeType;
    }

    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    public ServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(ServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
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

    public double getCcMonthlyPaymentSum() {
        return ccMonthlyPaymentSum;
    }

    public void setCcMonthlyPaymentSum(double ccMonthlyPaymentSum) {
        this.ccMonthlyPaymentSum = ccMonthlyPaymentSum;
    }

    public double getTotalDepositBalance() {
        return totalDepositBalance;
    }

    public void setTotalDepositBalance(double totalDepositBalance) {
        this.totalDepositBalance = totalDepositBalance;
    }

    public boolean isFuturePaymentEnabled() {
        return futurePaymentEnabled;
    }

    public void setFuturePaymentEnabled(boolean futurePaymentEnabled) {
        this.futurePaymentEnabled = futurePaymentEnabled;
    }

    public boolean isInWork() {
        return inWork;
    }

    public void setInWork(boolean inWork) {
        this.inWork = inWork;
    }

    public AutopaySource getAutopaySource() {
        return autopaySource;
    }

    public void setAutopaySource(AutopaySource autopaySource) {
        this.autopaySource = autopaySource;
    }

    @Override
    public String toString() {
        // String fields print inside single quotes; numbers, booleans, enums, lists and nested
        // objects print bare. A fresh object begins applicationUserFullName='null', autopay=false,
        // nonCheckingMinimum=0.0.
        return "PaymentState{" +
                "applicationUserFullName='" + applicationUserFullName + '\'' +
                ", autopay=" + autopay +
                ", nonCheckingMinimum=" + nonCheckingMinimum +
                ", nonCheckingMaximum=" + nonCheckingMaximum +
                ", checkingMinimum=" + checkingMinimum +
                ", checkingMaximum=" + checkingMaximum +
                ", allowPartial=" + allowPartial +
                ", paymentRestriction=" + paymentRestriction +
                ", allowPastDue=" + allowPastDue +
                ", authorizationCode='" + authorizationCode + '\'' +
                ", statementDetails=" + statementDetails +
                ", convenienceFee=" + convenienceFee +
                ", paymentMethods=" + paymentMethods +
                ", processingPaymentTotal=" + processingPaymentTotal +
                ", scheduledPaymentTotal=" + scheduledPaymentTotal +
                ", currentBalance=" + currentBalance +
                ", pastDue=" + pastDue +
                ", amountDue=" + amountDue +
                ", depositRequired=" + depositRequired +
                ", deposits=" + deposits +
                ", paymentProviderHost='" + paymentProviderHost + '\'' +
                ", feeType='" + feeType + '\'' +
                ", serviceStatus=" + serviceStatus +
                ", enableMonthlyLimit=" + enableMonthlyLimit +
                ", ccMonthlyLimit=" + ccMonthlyLimit +
                ", ccMonthlyPaymentSum=" + ccMonthlyPaymentSum +
                ", totalDepositBalance=" + totalDepositBalance +
                ", futurePaymentEnabled=" + futurePaymentEnabled +
                ", inWork=" + inWork +
                ", autopaySource=" + autopaySource +
                '}';
    }
}
