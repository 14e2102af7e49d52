package com.dalviro.customerportalapp.model.customerportal;

/**
 * One entry of the JSON array that route_contact_us returns. Unset strings read as null and the
 * phone as 0.
 */
public class UtilityContact {

    private String name;
    private String addr1;
    /**
     * Optional second address line; null or empty hides it.
     */
    private String addr2;
    private String city;
    private String state;
    /**
     * A string, so leading zeros are kept.
     */
    private String zip;
    /**
     * The number as a JSON number of digits only (e.g. 5551234567). It is dialed as those digits
     * and shown through PhoneFormatter.
     */
    private long phone;
    /**
     * Optional; null or empty hides it and the email button.
     */
    private String email;
    /**
     * Optional link opened as a URI exactly as received; null or empty hides it.
     */
    private String twitter;
    /**
     * Optional link opened as a URI exactly as received; null or empty hides it.
     */
    private String facebook;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddr1() {
        return addr1;
    }

    public void setAddr1(String addr1) {
        this.addr1 = addr1;
    }

    public String getAddr2() {
        return addr2;
    }

    public void setAddr2(String addr2) {
        this.addr2 = addr2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public long getPhone() {
        return phone;
    }

    public void setPhone(long phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order. Strings are single-quoted, so an unset one shows
        // as 'null'.
        return "UtilityContact{" +
                "name='" + name + '\'' +
                ", addr1='" + addr1 + '\'' +
                ", addr2='" + addr2 + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", zip='" + zip + '\'' +
                ", phone=" + phone +
                ", email='" + email + '\'' +
                ", twitter='" + twitter + '\'' +
                ", facebook='" + facebook + '\'' +
                '}';
    }
}
