package com.dalviro.customerportalapp.text.validator;

import android.util.Patterns;

/**
 * Accepts an email address such as "name@example.com".
 */
public class EmailValidator {

    public boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}
