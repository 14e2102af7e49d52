package com.dalviro.customerportalapp.model.type;

/**
 * State of the payment service, sent by the portal as the constant name in a JSON string. Only
 * UNAVAILABLE and EXPERIENCING_INTERMITTENT_ISSUES change what the payment screen shows.
 */
public enum ServiceStatus {
    AVAILABLE,
    UNAVAILABLE,
    EXPERIENCING_INTERMITTENT_ISSUES
}
