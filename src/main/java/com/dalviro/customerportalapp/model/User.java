/*
 * Holds the signed-in user as a single process-wide instance: initialize replaces it, getInstance
 * returns it or null, and clear drops it and resets the portal manager's override host. The user
 * can hold several authorized accounts; currentAccountIndex picks one, and the location, customer
 * and account-name getters all read through that selection.
 */
package com.dalviro.customerportalapp.model;

import android.util.Log;

import com.dalviro.customerportalapp.model.customerportal.AccountDetail;
import com.dalviro.customerportalapp.net.CustomerPortalManager;

import java.util.List;

public final class User {

    /**
     * Null until initialize and again after clear; getInstance logs but does not throw when it is
     * null.
     */
    private static User instance;

    private final long id;
    private final boolean isMultiLocation;

    private List<AccountDetail> authorizedUserAccountList;

    /**
     * Starts at 0 on initialize and is not range-checked, so a bad index fails only when
     * getCurrentAccount reads it.
     */
    private int currentAccountIndex;

    private String name;
    private String email;

    /**
     * Do not use this constructor. Use User.initialize(long, String, String, boolean, List) instead.
     */
    private User(long id, String name, String email, boolean isMultiLocation, List<AccountDetail> authorizedUserAccountList, int accountIndex) {
        this.id                     = id;
        this.name                   = name;
        this.email                  = email;
        this.isMultiLocation        = isMultiLocation;
        this.authorizedUserAccountList = authorizedUserAccountList;
        this.currentAccountIndex    = accountIndex;
    }

    public static User initialize(long id, String name, String email, boolean isMultiLocation, List<AccountDetail> authorizedUserAccountList) {
        if (instance != null) {
            Log.w("User", "User is already initialized, overwriting.");
        }
        return instance = new User(id, name, email, isMultiLocation, authorizedUserAccountList, 0);
    }

    public static User getInstance() {
        if (instance == null) {
            Log.w("User", "User has not been initialized");
        }
        return instance;
    }

    public static boolean exists() {
        return instance != null;
    }

    public static void clear() {
        // Resets the manager's override host to null along with the instance.
        CustomerPortalManager.getInstance().setOverrideHost(null);
        instance = null;
    }

    public final void setCurrentAccount(int index) {
        currentAccountIndex = index;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final AccountDetail getCurrentAccount() {
        // Throws IndexOutOfBoundsException if the list is empty or the index is past its end.
        return authorizedUserAccountList.get(currentAccountIndex);
    }

    public final long getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final boolean isMultiLocation() {
        return isMultiLocation;
    }

    public final String getCurrentLocation() {
        return getCurrentAccount().getLocation();
    }

    public final String getCurrentCustomer() {
        return getCurrentAccount().getCustomer();
    }

    public final String getAccountName() {
        // Joined with a hyphen: location "A1" and customer "B2" give "A1-B2".
        return getCurrentLocation() + "-" + getCurrentCustomer();
    }

    public void setAuthorizedUserAccountList(List<AccountDetail> authorizedUserAccountList) {
        // Replaces the list without resetting currentAccountIndex, so the old index is applied to
        // the new list.
        this.authorizedUserAccountList = authorizedUserAccountList;
    }

    public final List<AccountDetail> getAuthorizedUserAccountList() {
        return authorizedUserAccountList;
    }
}
