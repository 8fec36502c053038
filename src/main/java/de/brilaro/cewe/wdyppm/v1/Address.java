/*
 * Holds the 23 text fields of a postal address, each mapped to an XML attribute of an address
 * element through the serializer's reflection annotations. Every getter and setter, as well as
 * hash and hashCode, locks the instance, so a reader on one thread sees what a setter on another
 * thread wrote. createCopy reads a source address under its monitor and copies it field by field.
 * equals uses that copy so it only ever holds one monitor at a time. The 23 fields are listed in
 * createCopy, hash, equals and hashCode, so a new field has to be added in all four.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A postal address, serialized as an {@code <address>} element whose fields are attributes.
 */
@Root(name = "address")
public class Address implements Hashable {

    /**
     * layout and area are the only attributes without a chars value; the other 21 each carry one,
     * and the values differ per field, for example 2 for isoCountry and 80 for street.
     */
    @Attribute
    private String layout;

    @Attribute(chars = 16)
    private String status;

    @Attribute(chars = 20)
    private String salutation;

    @Attribute(chars = 25)
    private String title;

    @Attribute(chars = 25)
    private String firstname;

    @Attribute(chars = 25)
    private String lastname;

    @Attribute(chars = 25)
    private String company;

    @Attribute(chars = 80)
    private String street;

    /**
     * stateProvince, cityPart, companyTaxNo, isoCountry, mobilePhone and companyRegisterNo give
     * the annotation a name that differs from the Java field name.
     */
    @Attribute(chars = 80, name = "state_province")
    private String stateProvince;

    @Attribute(chars = 10)
    private String zip;

    @Attribute(chars = 80)
    private String city;

    @Attribute(chars = 80, name = "city_part")
    private String cityPart;

    @Attribute(chars = 80, name = "company_tax_no")
    private String companyTaxNo;

    @Attribute(chars = 25)
    private String country;

    @Attribute(chars = 2, name = "iso_country")
    private String isoCountry;

    @Attribute(chars = 35)
    private String phone;

    @Attribute(chars = 25, name = "mobile_phone")
    private String mobilePhone;

    @Attribute(chars = 20)
    private String fax;

    /**
     * middle_name, house_no and house_no_additional carry underscores in the field names
     * themselves, and their accessors repeat them, as in getMiddle_name.
     */
    @Attribute(chars = 25)
    private String middle_name;

    @Attribute(chars = 10)
    private String house_no;

    @Attribute(chars = 80)
    private String house_no_additional;

    @Attribute(chars = 80, name = "company_register_no")
    private String companyRegisterNo;

    @Attribute
    private String area;

    /**
     * Package-private copy used by equals. Strings are immutable, so copying the references yields
     * an independent address: later setters on either object do not affect the other. A null
     * argument fails with a NullPointerException at the synchronized statement.
     */
    static Address createCopy(Address deliveryAddress) {
        // Locking the source blocks its synchronized setters while the fields are read, so the
        // copy never mixes values from before and after a concurrent update. The new address is
        // not yet visible to other threads, so it needs no lock of its own.
        synchronized (deliveryAddress) {
            final Address address = new Address();

            address.city = deliveryAddress.city;
            address.cityPart = deliveryAddress.cityPart;
            address.company = deliveryAddress.company;
            address.companyTaxNo = deliveryAddress.companyTaxNo;
            address.country = deliveryAddress.country;
            address.fax = deliveryAddress.fax;
            address.firstname = deliveryAddress.firstname;
            address.isoCountry = deliveryAddress.isoCountry;
            address.lastname = deliveryAddress.lastname;
            address.layout = deliveryAddress.layout;
            address.mobilePhone = deliveryAddress.mobilePhone;
            address.phone = deliveryAddress.phone;
            address.salutation = deliveryAddress.salutation;
            address.stateProvince = deliveryAddress.stateProvince;
            address.status = deliveryAddress.status;
            address.street = deliveryAddress.street;
            address.title = deliveryAddress.title;
            address.zip = deliveryAddress.zip;
            address.middle_name = deliveryAddress.middle_name;
            address.house_no = deliveryAddress.house_no;
            address.house_no_additional = deliveryAddress.house_no_additional;
            address.companyRegisterNo = deliveryAddress.companyRegisterNo;
            // This is the last of the 23 assignments, one for each field; a field left out here
            // would stay null in every copy and make equals report a difference.
            address.area = deliveryAddress.area;

            return address;
        }
    }

    /**
     * Returns an address whose fields are all null, so serializing it emits no values until
     * setters fill them in.
     */
    public static Address createAddress() {
        return new Address();
    }

    /**
     * The getters are synchronized like the setters, which gives the reads visibility of writes
     * made under the same monitor by other threads.
     */
    public synchronized String getLayout() {
        return layout;
    }

    public synchronized void setLayout(String layout) {
        this.layout = layout;
    }

    public synchronized String getStatus() {
        return status;
    }

    public synchronized void setStatus(String status) {
        this.status = status;
    }

    public synchronized String getSalutation() {
        return salutation;
    }

    public synchronized void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public synchronized String getTitle() {
        return title;
    }

    public synchronized void setTitle(String title) {
        this.title = title;
    }

    public synchronized String getFirstname() {
        return firstname;
    }

    /**
     * Some setters return this so calls can be chained, such as setFirstname(a).setZip(b); others,
     * like setLastname, return void, so a chain has to stop at those.
     */
    public synchronized Address setFirstname(String firstname) {
        this.firstname = firstname;
        return this;
    }

    public synchronized String getLastname() {
        return lastname;
    }

    public synchronized void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public synchronized String getCompany() {
        return company;
    }

    public synchronized void setCompany(String company) {
        this.company = company;
    }

    public synchronized String getStreet() {
        return street;
    }

    public synchronized void setStreet(String street) {
        this.street = street;
    }

    public synchronized String getStateProvince() {
        return stateProvince;
    }

    public synchronized void setStateProvince(String stateProvince) {
        this.stateProvince = stateProvince;
    }

    public synchronized String getZip() {
        return zip;
    }

    public synchronized Address setZip(String zip) {
        this.zip = zip;
        return this;
    }

    public synchronized String getCity() {
        return city;
    }

    public synchronized Address setCity(String city) {
        this.city = city;
        return this;
    }

    public synchronized String getCityPart() {
        return cityPart;
    }

    public synchronized Address setCityPart(String cityPart) {
        this.cityPart = cityPart;
        return this;
    }

    public synchronized String getCompanyTaxNo() {
        return companyTaxNo;
    }

    public synchronized void setCompanyTaxNo(String companyTaxNo) {
        this.companyTaxNo = companyTaxNo;
    }

    public synchronized String getCountry() {
        return country;
    }

    public synchronized Address setCountry(String country) {
        this.country = country;
        return this;
    }

    public synchronized String getIsoCountry() {
        return isoCountry;
    }

    public synchronized Address setIsoCountry(String isoCountry) {
        this.isoCountry = isoCountry;
        return this;
    }

    public synchronized String getPhone() {
        return phone;
    }

    public synchronized Address setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public synchronized String getMobilePhone() {
        return mobilePhone;
    }

    public synchronized Address setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
        return this;
    }

    public synchronized String getFax() {
        return fax;
    }

    public synchronized Address setFax(String fax) {
        this.fax = fax;
        return this;
    }

    public synchronized String getMiddle_name() {
        return middle_name;
    }

    public synchronized Address setMiddle_name(String middle_name) {
        this.middle_name = middle_name;
        return this;
    }

    public synchronized String getHouse_no() {
        return house_no;
    }

    public synchronized Address setHouse_no(String house_no) {
        this.house_no = house_no;
        return this;
    }

    public synchronized String getHouse_no_additional() {
        return house_no_additional;
    }

    public synchronized Address setHouse_no_additional(String house_no_additional) {
        this.house_no_additional = house_no_additional;
        return this;
    }

    public synchronized String getCompanyRegisterNo() {
        return companyRegisterNo;
    }

    public synchronized Address setCompanyRegisterNo(String companyRegisterNo) {
        this.companyRegisterNo = companyRegisterNo;
        return this;
    }

    public synchronized String getArea() {
        return area;
    }

    public synchronized void setArea(String area) {
        this.area = area;
    }

    /**
     * Feeds every field into the calculator in this fixed order, while holding the lock so the
     * values come from one consistent state. The result depends on the order, so moving a line
     * changes every hash computed here.
     */
    @Override
    public synchronized void hash(HashCalculator calculator) {
        calculator.update(city);
        calculator.update(cityPart);
        calculator.update(company);
        calculator.update(companyTaxNo);
        calculator.update(country);
        calculator.update(fax);
        calculator.update(firstname);
        calculator.update(isoCountry);
        calculator.update(lastname);
        calculator.update(layout);
        calculator.update(mobilePhone);
        calculator.update(phone);
        calculator.update(salutation);
        calculator.update(stateProvince);
        calculator.update(status);
        calculator.update(street);
        calculator.update(title);
        calculator.update(zip);
        calculator.update(middle_name);
        calculator.update(house_no);
        calculator.update(house_no_additional);
        calculator.update(companyRegisterNo);
        calculator.update(area);
    }


    /**
     * The other address is copied under its own monitor first, then compared under this one's,
     * so no two monitors are held at once; take care before adding more locking around this.
     */
    @Override
    public boolean equals(Object o) {
        // Same reference: equal without copying or locking.
        if (this == o) return true;
        // Requires the exact runtime class, so a subclass instance is never equal to a plain
        // Address, and the cast below cannot fail.
        if (o == null || getClass() != o.getClass()) return false;

        // Snapshots the other address under its own monitor, which is released before this one is
        // taken.
        final Address address = createCopy((Address) o);
        synchronized (this) {

            // Each field check treats two nulls as equal and null against a value as different;
            // the first mismatch returns false at once.
            if (status != null ? !status.equals(address.status) : address.status != null) return false;
            if (salutation != null ? !salutation.equals(address.salutation) : address.salutation != null)
                return false;
            if (title != null ? !title.equals(address.title) : address.title != null) return false;
            if (firstname != null ? !firstname.equals(address.firstname) : address.firstname != null) return false;
            if (lastname != null ? !lastname.equals(address.lastname) : address.lastname != null) return false;
            if (company != null ? !company.equals(address.company) : address.company != null) return false;
            if (street != null ? !street.equals(address.street) : address.street != null) return false;
            if (stateProvince != null ? !stateProvince.equals(address.stateProvince) : address.stateProvince != null)
                return false;
            if (zip != null ? !zip.equals(address.zip) : address.zip != null) return false;
            if (city != null ? !city.equals(address.city) : address.city != null) return false;
            if (cityPart != null ? !cityPart.equals(address.cityPart) : address.cityPart != null) return false;
            if (companyTaxNo != null ? !companyTaxNo.equals(address.companyTaxNo) : address.companyTaxNo != null)
                return false;
            if (country != null ? !country.equals(address.country) : address.country != null) return false;
            if (isoCountry != null ? !isoCountry.equals(address.isoCountry) : address.isoCountry != null) return false;
            if (phone != null ? !phone.equals(address.phone) : address.phone != null) return false;
            if (mobilePhone != null ? !mobilePhone.equals(address.mobilePhone) : address.mobilePhone != null)
                return false;
            if (middle_name != null ? !middle_name.equals(address.middle_name) : address.middle_name != null)
                return false;
            if (house_no != null ? !house_no.equals(address.house_no) : address.house_no != null) return false;
            if (house_no_additional != null ? !house_no_additional.equals(address.house_no_additional) : address.house_no_additional != null)
                return false;
            if (companyRegisterNo != null ? !companyRegisterNo.equals(address.companyRegisterNo) : address.companyRegisterNo != null)
                return false;
            if (area != null ? !area.equals(address.area) : address.area != null) return false;
            if (fax != null ? !fax.equals(address.fax) : address.fax != null) return false;
            // The last check is negated and returned directly: true only when layout also matches,
            // after all 22 earlier fields passed.
            return !(layout != null ? !layout.equals(address.layout) : address.layout != null);

        }
    }

    /**
     * Combines the same 23 fields that equals compares, so equal addresses get equal codes. A null
     * field adds 0, and int overflow simply wraps.
     */
    @Override
    public synchronized int hashCode() {
        // Seeds the result with status; a null status starts at 0.
        int result = status != null ? status.hashCode() : 0;
        // Each step multiplies by 31 and adds the next field's hash. With status null and
        // salutation "a", whose hash is 97, the result here is 31 * 0 + 97 = 97.
        result = 31 * result + (salutation != null ? salutation.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (firstname != null ? firstname.hashCode() : 0);
        result = 31 * result + (lastname != null ? lastname.hashCode() : 0);
        result = 31 * result + (company != null ? company.hashCode() : 0);
        result = 31 * result + (street != null ? street.hashCode() : 0);
        result = 31 * result + (stateProvince != null ? stateProvince.hashCode() : 0);
        result = 31 * result + (zip != null ? zip.hashCode() : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + (cityPart != null ? cityPart.hashCode() : 0);
        result = 31 * result + (companyTaxNo != null ? companyTaxNo.hashCode() : 0);
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (isoCountry != null ? isoCountry.hashCode() : 0);
        result = 31 * result + (phone != null ? phone.hashCode() : 0);
        result = 31 * result + (mobilePhone != null ? mobilePhone.hashCode() : 0);
        result = 31 * result + (fax != null ? fax.hashCode() : 0);
        result = 31 * result + (layout != null ? layout.hashCode() : 0);
        result = 31 * result + (middle_name != null ? middle_name.hashCode() : 0);
        result = 31 * result + (house_no != null ? house_no.hashCode() : 0);
        result = 31 * result + (house_no_additional != null ? house_no_additional.hashCode() : 0);
        result = 31 * result + (companyRegisterNo != null ? companyRegisterNo.hashCode() : 0);
        result = 31 * result + (area != null ? area.hashCode() : 0);
        // The order differs from hash and equals, which is harmless because only the set of fields
        // must match equals.
        return result;
    }
}
