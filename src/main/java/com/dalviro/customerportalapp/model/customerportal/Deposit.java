package com.dalviro.customerportalapp.model.customerportal;

/**
 * A deposit the account owes, from PaymentState's "deposits" array. The first payment step offers
 * one amount option per deposit with a positive balance, and a payment made with that option
 * carries the deposit id. Unset values read as 0, 0.0 and null.
 */
public class Deposit {

    /**
     * An int, because the payment step passes it on as an Integer deposit id.
     */
    private int id;
    /**
     * Service name such as "WATER"; the step lower-cases it and capitalizes each word for the
     * label.
     */
    private String serviceType;
    private double balance;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order. Strings are single-quoted, so an unset one shows
        // as 'null'.
        return "Deposit{" +
                "id=" + id +
                ", serviceType='" + serviceType + '\'' +
                ", balance=" + balance +
                '}';
    }
}
