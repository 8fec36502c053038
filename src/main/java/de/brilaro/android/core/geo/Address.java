/*
 * Holds the fields of a postal address and a position as plain mutable values; only the combined
 * street line and the text form are derived.
 */
package de.brilaro.android.core.geo;

/**
 * A postal address with an optional position, e.g. from the geocoder or from a contact.
 */
public class Address {
    private String mFirstname;
    private String mLastname;
    private String mCompany;
    private String mStreet;
    private String mStreetNumber;
    private String mPostalCode;
    private String mCity;
    private String mCountry;
    private String mCountryISO;
    /**
     * Latitude and longitude are primitives, so an address without a position reads 0.0 for both.
     */
    private double mLatitude;
    private double mLongitude;

    public String getFirstname() { return mFirstname; }
    public void setFirstname(String firstname) { mFirstname = firstname; }
    public String getLastname() { return mLastname; }
    public void setLastname(String lastname) { mLastname = lastname; }
    public String getCompany() { return mCompany; }
    public void setCompany(String company) { mCompany = company; }
    public String getStreet() { return mStreet; }
    public void setStreet(String street) { mStreet = street; }
    public String getStreetNumber() { return mStreetNumber; }
    public void setStreetNumber(String streetNumber) { mStreetNumber = streetNumber; }
    public String getPostalCode() { return mPostalCode; }
    public void setPostalCode(String postalCode) { mPostalCode = postalCode; }
    public String getCity() { return mCity; }
    public void setCity(String city) { mCity = city; }
    public String getCountry() { return mCountry; }
    public void setCountry(String country) { mCountry = country; }
    public String getCountryISO() { return mCountryISO; }
    public void setCountryISO(String countryISO) { mCountryISO = countryISO; }
    public double getLatitude() { return mLatitude; }
    public void setLatitude(double latitude) { mLatitude = latitude; }
    public double getLongitude() { return mLongitude; }
    public void setLongitude(double longitude) { mLongitude = longitude; }

    /**
     * @return street and number joined by a space (either may be missing)
     */
    public String getEntireStreet() {
        // Street "Main" with number "5" gives "Main 5". With no street the result is "5" alone, an
        // empty number gives just the street, and with both missing the result is empty.
        StringBuilder sb = new StringBuilder();
        if (mStreet != null) sb.append(mStreet);
        if (mStreetNumber != null && !mStreetNumber.isEmpty()) {
            // The space is added only when text is already present, so an empty street leaves no
            // leading space.
            if (sb.length() > 0) sb.append(' ');
            sb.append(mStreetNumber);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Missing fields appear as the word null in the text; the country ISO code and the
        // position are not included.
        return "Address{" + mFirstname + " " + mLastname + ", " + getEntireStreet() + ", " + mPostalCode + " " + mCity + ", " + mCountry + "}";
    }
}
