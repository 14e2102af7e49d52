package com.dalviro.customerportalapp.model.type;

/**
 * How a convenience fee amount is applied: FIXED adds the amount as is, PERCENTAGE takes that
 * many percent of the payment. The portal sends the constant name as a JSON string.
 */
public enum FeeType {
    FIXED,
    PERCENTAGE
}
