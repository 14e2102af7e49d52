package com.dalviro.customerportalapp.fragment;

/**
 * Chart point spacing. The usage page names it in lower case ("interval", "daily", "monthly"),
 * and UsageFragment upper-cases the name before valueOf. It lives beside UsageFragment, which
 * uses it without an import.
 */
public enum UsageInterval {
    INTERVAL,
    DAILY,
    MONTHLY
}
