package com.dalviro.customerportalapp.model.customerportal;

/**
 * The answer to route_make_payment. An accepted payment shows confirmationNumber when it has one; a
 * declined one shows text as the decline reason. Unset values read as false and null.
 */
public class ScheduledPaymentConfirmation {

    private boolean accepted;
    private String confirmationNumber;
    private String text;

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order. Strings are single-quoted, so an unset one shows
        // as 'null'.
        return "ScheduledPaymentConfirmation{" +
                "accepted=" + accepted +
                ", confirmationNumber='" + confirmationNumber + '\'' +
                ", text='" + text + '\'' +
                '}';
    }
}
