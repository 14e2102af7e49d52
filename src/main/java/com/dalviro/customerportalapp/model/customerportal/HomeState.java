/*
 * Holds statement, due-date, scheduled-payment, processing-payment and deposit values for one
 * account view as a plain mutable bean. Each of the twelve fields has one getter and one setter
 * that copy the value straight through. toString prints all twelve in declaration order. No value
 * is derived from another.
 */
package com.dalviro.customerportalapp.model.customerportal;

public class HomeState {

    /**
     * statementFile and dueDate are plain Strings stored as given. Nothing checks that the file
     * name points anywhere or that the date parses.
     */
    private String statementFile;
    private double statementBalance;
    private String dueDate;
    private boolean budgetCustomer;
    /**
     * The scheduled count, total and date come from three independent setters, and none of them
     * adjusts the others. A new object reads count 0, total 0.0 and date null.
     */
    private int scheduledPaymentCount;
    private double scheduledPaymentTotal;
    private String scheduledPaymentDate;
    /**
     * processingPaymentTotal and processingDepositPaymentTotal are kept apart. Neither is added
     * into depositBalance or accountAmountDue by this class.
     */
    private double processingPaymentTotal;
    private double processingDepositPaymentTotal;
    private double depositBalance;
    private boolean inWork;
    /**
     * Not computed from statementBalance or any payment total. It returns only what
     * setAccountAmountDue was last given, or 0.0 if it was never set.
     */
    private double accountAmountDue;

    public String getStatementFile() {
        return statementFile;
    }

    public void setStatementFile(String statementFile) {
        this.statementFile = statementFile;
    }

    public double getStatementBalance() {
        return statementBalance;
    }

    public void setStatementBalance(double statementBalance) {
        this.statementBalance = statementBalance;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public boolean isBudgetCustomer() {
        return budgetCustomer;
    }

    public void setBudgetCustomer(boolean budgetCustomer) {
        this.budgetCustomer = budgetCustomer;
    }

    public int getScheduledPaymentCount() {
        return scheduledPaymentCount;
    }

    public void setScheduledPaymentCount(int scheduledPaymentCount) {
        this.scheduledPaymentCount = scheduledPaymentCount;
    }

    public double getScheduledPaymentTotal() {
        return scheduledPaymentTotal;
    }

    public void setScheduledPaymentTotal(double scheduledPaymentTotal) {
        this.scheduledPaymentTotal = scheduledPaymentTotal;
    }

    public String getScheduledPaymentDate() {
        return scheduledPaymentDate;
    }

    public void setScheduledPaymentDate(String scheduledPaymentDate) {
        this.scheduledPaymentDate = scheduledPaymentDate;
    }

    public double getProcessingPaymentTotal() {
        return processingPaymentTotal;
    }

    public void setProcessingPaymentTotal(double processingPaymentTotal) {
        this.processingPaymentTotal = processingPaymentTotal;
    }

    public double getProcessingDepositPaymentTotal() {
        return processingDepositPaymentTotal;
    }

    public void setProcessingDepositPaymentTotal(double processingDepositPaymentTotal) {
        this.processingDepositPaymentTotal = processingDepositPaymentTotal;
    }

    public double getDepositBalance() {
        return depositBalance;
    }

    public void setDepositBalance(double depositBalance) {
        this.depositBalance = depositBalance;
    }

    public boolean isInWork() {
        return inWork;
    }

    public void setInWork(boolean inWork) {
        this.inWork = inWork;
    }

    public double getAccountAmountDue() {
        return accountAmountDue;
    }

    public void setAccountAmountDue(double accountAmountDue) {
        this.accountAmountDue = accountAmountDue;
    }

    @Override
    public String toString() {
        // String fields print inside single quotes and numbers and booleans print bare. A fresh
        // object starts with statementFile='null', statementBalance=0.0 and budgetCustomer=false.
        return "HomeState{" +
                "statementFile='" + statementFile + '\'' +
                ", statementBalance=" + statementBalance +
                ", dueDate='" + dueDate + '\'' +
                ", budgetCustomer=" + budgetCustomer +
                ", scheduledPaymentCount=" + scheduledPaymentCount +
                ", scheduledPaymentTotal=" + scheduledPaymentTotal +
                ", scheduledPaymentDate='" + scheduledPaymentDate + '\'' +
                ", processingPaymentTotal=" + processingPaymentTotal +
                ", processingDepositPaymentTotal=" + processingDepositPaymentTotal +
                ", depositBalance=" + depositBalance +
                ", inWork=" + inWork +
                ", accountAmountDue=" + accountAmountDue +
                '}';
    }
}
