package com.dalviro.customerportalapp.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * Values the register steps share through RegisterActivity. Step 1 stores the verified location
 * and customer, step 2 sends them with the sign-up form and stores the email and raw phone, and
 * step 3 shows the email the activation mail went to. Unset values are null.
 */
public class RegisterViewModel extends ViewModel {

    private String location;
    private String customer;
    private String email;
    private String phone;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Digits only, as step 2 sends it. No step reads it back.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }
}
