/*
 * Holds one utility's identifying text and its feature switches as a mutable bean. There are four
 * String fields and eleven boolean flags, each with a getter and setter that pass the value
 * through untouched. No flag depends on another, and no setter checks its input. toString lists
 * all fifteen fields in declaration order.
 */
package com.dalviro.customerportalapp.model.customerportal;

public class UtilityDetails {

    /**
     * Held as a String rather than a number, so any leading zeros or separators are kept exactly
     * as passed. No arithmetic is ever done on it.
     */
    private String number;
    private String name;
    /**
     * Independent of name. Nothing here falls back to name when alternativeName is null, or the
     * other way round.
     */
    private String alternativeName;
    /**
     * Stored as the raw String given. No parsing or format check is done on it.
     */
    private String hostName;
    /**
     * Every boolean flag below defaults to false, so each feature reads as off until its setter is
     * called with true. Turning one flag on never changes another.
     */
    private boolean mdmEnabled;
    private boolean siteTitleEnabled;
    private boolean paperlessBillingEnabled;
    private boolean documentSharingEnabled;
    private boolean serviceRequestsEnabled;
    private boolean phoneNumberVerificationEnabled;
    private boolean secondaryAccountLookupEnabled;
    /**
     * Only records the setting. This class does no sign change on any amount.
     */
    private boolean prepayCreditAsNegative;
    /**
     * Stored as an ordinary flag like the rest. It does not alter paperlessBillingEnabled or any
     * other field.
     */
    private boolean billDeliveryPreferencesAllowBoth;
    private boolean sitePaymentsEnabled;
    private boolean showStatementDelayDisclosure;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlternativeName() {
        return alternativeName;
    }

    public void setAlternativeName(String alternativeName) {
        this.alternativeName = alternativeName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public boolean isMdmEnabled() {
        return mdmEnabled;
    }

    public void setMdmEnabled(boolean mdmEnabled) {
        this.mdmEnabled = mdmEnabled;
    }

    public boolean isSiteTitleEnabled() {
        return siteTitleEnabled;
    }

    public void setSiteTitleEnabled(boolean siteTitleEnabled) {
        this.siteTitleEnabled = siteTitleEnabled;
    }

    public boolean isPaperlessBillingEnabled() {
        return paperlessBillingEnabled;
    }

    public void setPaperlessBillingEnabled(boolean paperlessBillingEnabled) {
        this.paperlessBillingEnabled = paperlessBillingEnabled;
    }

    public boolean isDocumentSharingEnabled() {
        return documentSharingEnabled;
    }

    public void setDocumentSharingEnabled(boolean documentSharingEnabled) {
        this.documentSharingEnabled = documentSharingEnabled;
    }

    public boolean isServiceRequestsEnabled() {
        return serviceRequestsEnabled;
    }

    public void setServiceRequestsEnabled(boolean serviceRequestsEnabled) {
        this.serviceRequestsEnabled = serviceRequestsEnabled;
    }

    public boolean isPhoneNumberVerificationEnabled() {
        return phoneNumberVerificationEnabled;
    }

    public void setPhoneNumberVerificationEnabled(boolean phoneNumberVerificationEnabled) {
        this.phoneNumberVerificationEnabled = phoneNumberVerificationEnabled;
    }

    public boolean isSecondaryAccountLookupEnabled() {
        return secondaryAccountLookupEnabled;
    }

    public void setSecondaryAccountLookupEnabled(boolean secondaryAccountLookupEnabled) {
        this.secondaryAccountLookupEnabled = secondaryAccountLookupEnabled;
    }

    public boolean isPrepayCreditAsNegative() {
        return prepayCreditAsNegative;
    }

    public void setPrepayCreditAsNegative(boolean prepayCreditAsNegative) {
        this.prepayCreditAsNegative = prepayCreditAsNegative;
    }

    public boolean isBillDeliveryPreferencesAllowBoth() {
        return billDeliveryPreferencesAllowBoth;
    }

    public void setBillDeliveryPreferencesAllowBoth(boolean billDeliveryPreferencesAllowBoth) {
        this.billDeliveryPreferencesAllowBoth = billDeliveryPreferencesAllowBoth;
    }

    public boolean isSitePaymentsEnabled() {
        return sitePaymentsEnabled;
    }

    public void setSitePaymentsEnabled(boolean sitePaymentsEnabled) {
        this.sitePaymentsEnabled = sitePaymentsEnabled;
    }

    public boolean isShowStatementDelayDisclosure() {
        return showStatementDelayDisclosure;
    }

    public void setShowStatementDelayDisclosure(boolean showStatementDelayDisclosure) {
        this.showStatementDelayDisclosure = showStatementDelayDisclosure;
    }

    @Override
    public String toString() {
        // The four String fields are quoted and the eleven booleans are not. A fresh object starts
        // UtilityDetails{number='null', name='null' and shows every flag as false.
        return "UtilityDetails{" +
                "number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", alternativeName='" + alternativeName + '\'' +
                ", hostName='" + hostName + '\'' +
                ", mdmEnabled=" + mdmEnabled +
                ", siteTitleEnabled=" + siteTitleEnabled +
                ", paperlessBillingEnabled=" + paperlessBillingEnabled +
                ", documentSharingEnabled=" + documentSharingEnabled +
                ", serviceRequestsEnabled=" + serviceRequestsEnabled +
                ", phoneNumberVerificationEnabled=" + phoneNumberVerificationEnabled +
                ", secondaryAccountLookupEnabled=" + secondaryAccountLookupEnabled +
                ", prepayCreditAsNegative=" + prepayCreditAsNegative +
                ", billDeliveryPreferencesAllowBoth=" + billDeliveryPreferencesAllowBoth +
                ", sitePaymentsEnabled=" + sitePaymentsEnabled +
                ", showStatementDelayDisclosure=" + showStatementDelayDisclosure +
                '}';
    }
}
