package com.dalviro.customerportalapp.model.customerportal;

/**
 * One row of the "rows" array of route_statement_history. The date is shown as received and not
 * parsed: the portal sends it ready to show, as MM/dd/yyyy (e.g. 05/31/2024). Unset values read as
 * null and 0.0.
 */
public class StatementHistory {

    /**
     * The statement's id, passed to StatementDetailActivity.
     */
    private String statementFile;
    /**
     * MM/dd/yyyy, shown as received.
     */
    private String statementDate;
    private double statementTotal;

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

    public double getStatementTotal() {
        return statementTotal;
    }

    public void setStatementTotal(double statementTotal) {
        this.statementTotal = statementTotal;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order. Strings are single-quoted, so an unset one shows
        // as 'null'.
        return "StatementHistory{" +
                "statementFile='" + statementFile + '\'' +
                ", statementDate='" + statementDate + '\'' +
                ", statementTotal=" + statementTotal +
                '}';
    }
}
