package com.dalviro.customerportalapp.model.customerportal;

/**
 * The profile screen's data, from route_profile_settings. createDate is shown as received and not
 * parsed: the portal sends it ready to show, as MM/dd/yyyy (e.g. 05/31/2024). Unset values read as
 * null and false.
 */
public class UserProfile {

    private String fullName;
    private String email;
    /**
     * Digits only (e.g. "5551234567"), the form the profile screen compares and sends. Null or
     * empty means none on file.
     */
    private String phoneCell;
    /**
     * MM/dd/yyyy, shown as received.
     */
    private String createDate;
    private boolean allowSms;
    private boolean allowEmail;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneCell() {
        return phoneCell;
    }

    public void setPhoneCell(String phoneCell) {
        this.phoneCell = phoneCell;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public boolean isAllowSms() {
        return allowSms;
    }

    public void setAllowSms(boolean allowSms) {
        this.allowSms = allowSms;
    }

    public boolean isAllowEmail() {
        return allowEmail;
    }

    public void setAllowEmail(boolean allowEmail) {
        this.allowEmail = allowEmail;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order. Strings are single-quoted, so an unset one shows
        // as 'null'.
        return "UserProfile{" +
                "fullName='" + fullName + '\'' +
                ", email='" + email + '\'' +
                ", phoneCell='" + phoneCell + '\'' +
                ", createDate='" + createDate + '\'' +
                ", allowSms=" + allowSms +
                ", allowEmail=" + allowEmail +
                '}';
    }
}
