package com.dalviro.customerportalapp.model.type;

/**
 * Chart data kinds. The usage page names them in lower case ("consumption", "cost", "demand",
 * "roc"), and UsageFragment upper-cases the name before valueOf.
 */
public enum UsageType {
    CONSUMPTION,
    COST,
    DEMAND,
    ROC
}
