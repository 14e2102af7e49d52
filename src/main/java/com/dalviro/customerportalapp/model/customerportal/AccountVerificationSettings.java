package com.dalviro.customerportalapp.model.customerportal;

/**
 * Which extra proof of ownership the first registration step may ask for, from
 * route_registration_settings. Each flag adds one choice to the step's selector; with all three
 * false the selector is hidden. Unset flags read as false.
 */
public class AccountVerificationSettings {

    private boolean allowStatementAmount;
    private boolean allowSocialSecurityNumber;
    private boolean allowPhoneNumber;

    public boolean isAllowStatementAmount() {
        return allowStatementAmount;
    }

    public void setAllowStatementAmount(boolean allowStatementAmount) {
        this.allowStatementAmount = allowStatementAmount;
    }

    public boolean isAllowSocialSecurityNumber() {
        return allowSocialSecurityNumber;
    }

    public void setAllowSocialSecurityNumber(boolean allowSocialSecurityNumber) {
        this.allowSocialSecurityNumber = allowSocialSecurityNumber;
    }

    public boolean isAllowPhoneNumber() {
        return allowPhoneNumber;
    }

    public void setAllowPhoneNumber(boolean allowPhoneNumber) {
        this.allowPhoneNumber = allowPhoneNumber;
    }

    @Override
    public String toString() {
        // Prints the three flags in declaration order.
        return "AccountVerificationSettings{" +
                "allowStatementAmount=" + allowStatementAmount +
                ", allowSocialSecurityNumber=" + allowSocialSecurityNumber +
                ", allowPhoneNumber=" + allowPhoneNumber +
                '}';
    }
}
