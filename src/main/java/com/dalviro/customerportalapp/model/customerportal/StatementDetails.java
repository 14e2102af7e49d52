package com.dalviro.customerportalapp.model.customerportal;

import java.util.List;

/**
 * A statement's amounts and charges, from route_statement_detail_info and PaymentState's
 * "statementDetails". The first payment step hands it to StatementDetailActivity through
 * JSONUtil.toJSONObject. Dates are shown as received and not parsed: the portal sends them ready to
 * show, as MM/dd/yyyy (e.g. 05/31/2024). Unset numbers read as 0.0, flags as false and strings as
 * null; JSONUtil sets charges to an empty list when the key is missing.
 */
public class StatementDetails {

    /**
     * The statement's id in the statement and PDF routes; "N/A" or null means there is no current
     * statement.
     */
    private String statementFile;
    /**
     * MM/dd/yyyy, shown as received.
     */
    private String statementDate;
    /**
     * MM/dd/yyyy, shown as received.
     */
    private String statementDueDate;
    private double statementAmount;
    private double budgetAmount;
    private double penaltyAmount;
    /**
     * Positive shows as other debits, negative as other credits, zero not at all.
     */
    private double balanceForward;
    private boolean pdfAvailable;
    /**
     * Stored by reference, not copied.
     */
    private List<StatementCharge> charges;

    public String getStatementFile() {
        return statementFile;
    }

    public void setStatementFile(String statementFile) {
        this.statementFile = statementFile;
    }

    public String getStatementDate() {
        return statementDate;
    }

    public void setStatementDate(String statementDate) {
        this.statementDate = statementDate;
    }

    public String getStatementDueDate() {
        return statementDueDate;
    }

    public void setStatementDueDate(String statementDueDate) {
        this.statementDueDate = statementDueDate;
    }

    public double getStatementAmount() {
        return statementAmount;
    }

    public void setStatementAmount(double statementAmount) {
        this.statementAmount = statementAmount;
    }

    public double getBudgetAmount() {
        return budgetAmount;
    }

    public void setBudgetAmount(double budgetAmount) {
        this.budgetAmount = budgetAmount;
    }

    public double getPenaltyAmount() {
        return penaltyAmount;
    }

    public void setPenaltyAmount(double penaltyAmount) {
        this.penaltyAmount = penaltyAmount;
    }

    public double getBalanceForward() {
        return balanceForward;
    }

    public void setBalanceForward(double balanceForward) {
        this.balanceForward = balanceForward;
    }

    public boolean isPdfAvailable() {
        return pdfAvailable;
    }

    public void setPdfAvailable(boolean pdfAvailable) {
        this.pdfAvailable = pdfAvailable;
    }

    public List<StatementCharge> getCharges() {
        return charges;
    }

    public void setCharges(List<StatementCharge> charges) {
        this.charges = charges;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order. Strings are single-quoted, so an unset one shows
        // as 'null', and the charges print through their own toString.
        return "StatementDetails{" +
                "statementFile='" + statementFile + '\'' +
                ", statementDate='" + statementDate + '\'' +
                ", statementDueDate='" + statementDueDate + '\'' +
                ", statementAmount=" + statementAmount +
                ", budgetAmount=" + budgetAmount +
                ", penaltyAmount=" + penaltyAmount +
                ", balanceForward=" + balanceForward +
                ", pdfAvailable=" + pdfAvailable +
                ", charges=" + charges +
                '}';
    }
}
