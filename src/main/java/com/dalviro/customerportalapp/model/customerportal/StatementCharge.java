package com.dalviro.customerportalapp.model.customerportal;

/**
 * One service's charges on a statement, from StatementDetails' "charges" array. Only a positive
 * total is listed and added to the service charges sum. Unset values read as null and 0.0.
 */
public class StatementCharge {

    /**
     * Upper-case name with underscores, e.g. "WATER_SEWER", shown as "Water Sewer".
     */
    private String serviceType;
    private double total;

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order. Strings are single-quoted, so an unset one shows
        // as 'null'.
        return "StatementCharge{" +
                "serviceType='" + serviceType + '\'' +
                ", total=" + total +
                '}';
    }
}
