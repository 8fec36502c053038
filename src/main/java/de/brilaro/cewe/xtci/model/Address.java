/*
 * One postal address with its header attributes (id, no, type, status, action, layout), about two
 * dozen text elements and an optional error element. Copying, the emptiness check and both kinds
 * of equality all work on field values. plainData() is the single list of postal fields that
 * isEmpty, equalsJustByPlainAddressData, equals and hashCode walk in the same order. The copy
 * constructor, clone and fillNullWithEmptyStrings reach every instance field by reflection, so a
 * field added to the class is picked up there without further edits.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.xml.serializer.reflection.*;
import java.lang.reflect.Field;

@Root(name = "address")
public class Address implements Cloneable, java.io.Serializable {

    /**
     * A Long, so null means no id is known. By contrast `no` is an int and defaults to 0.
     */
    @Attribute(name = "id")
    protected Long id;

    @Attribute(name = "no")
    protected int no;

    @Attribute(name = "type")
    protected String type;

    @Attribute(name = "status")
    protected String status;

    @Attribute(name = "action")
    protected String action;

    @Attribute(name = "layout")
    protected String layout;

    @InnerElementText(name = "salutation", order = 7)
    protected String salutation;

    @InnerElementText(name = "title", order = 8)
    protected String title;

    @InnerElementText(name = "firstname", order = 9)
    protected String firstname;

    @InnerElementText(name = "middle_name", order = 10)
    protected String middle_name;

    @InnerElementText(name = "lastname", order = 11)
    protected String lastname;

    @InnerElementText(name = "company", order = 12)
    protected String company;

    @InnerElementText(name = "company_register_no", order = 13)
    protected String companyRegisterNo;

    @InnerElementText(name = "company_tax_no", order = 14)
    protected String companyTaxNo;

    @InnerElementText(name = "private_tax_no", order = 15)
    protected String privateTaxNo;

    @InnerElementText(name = "street", order = 16)
    protected String street;

    @InnerElementText(name = "house_no", order = 17)
    protected String house_no;

    @InnerElementText(name = "house_no_additional", order = 18)
    protected String house_no_additional;

    @InnerElementText(name = "zip", order = 19)
    protected String zip;

    @InnerElementText(name = "city", order = 20)
    protected String city;

    @InnerElementText(name = "city_part", order = 21)
    protected String cityPart;

    @InnerElementText(name = "area", order = 22)
    protected String area;

    @InnerElementText(name = "state_province", order = 23)
    protected String stateProvince;

    @InnerElementText(name = "country", order = 24)
    protected String country;

    @InnerElementText(name = "iso_country", order = 25)
    protected String isoCountry;

    @InnerElementText(name = "phone", order = 26)
    protected String phone;

    @InnerElementText(name = "mobile_phone", order = 27)
    protected String mobilePhone;

    @InnerElementText(name = "fax", order = 28)
    protected String fax;

    @InnerElementText(name = "birthdate", order = 29)
    protected String birthdate;

    @Element(name = "error", order = 30)
    protected AddressError error;

    /**
     * Leaves every field null, or 0 for `no`, until setters fill it in.
     */
    public Address() {
    }

    /**
     * An address given only by its id (an address of the user known to the server).
     */
    public Address(Long id) {
        this.id = id;
    }

    /**
     * A copy with all fields of the given address.
     */
    public Address(Address source) {
        // getDeclaredFields lists only the fields this class declares, so fields of a subclass are
        // not copied.
        for (Field f : Address.class.getDeclaredFields()) {
            // Skips static fields, so only per-instance state moves across.
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                try {
                    // Copies references, not values. The AddressError object is shared by the copy
                    // and the source, while the Strings and the Long cannot be changed anyway.
                    f.set(this, f.get(source));
                } catch (IllegalAccessException e) {
                    // Turns the checked reflection exception into an unchecked one. The class
                    // reads its own fields, so this is not expected to happen.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public Address clone() {
        // Goes through the copy constructor instead of super.clone(), so the copy is just as
        // shallow.
        return new Address(this);
    }

    public AddressEnums.Type getAddressType() {
        // The type text is turned into an enum by AddressEnums.Type.getById. Addresses.getByType
        // treats a null result as a type it does not know.
        return AddressEnums.Type.getById(type);
    }

    public boolean isLayoutPrivate() {
        // A layout that was never set counts as private. An empty string does not: after
        // fillNullWithEmptyStrings, layout is "" and this returns false.
        return layout == null || "private".equals(layout);
    }

    /**
     * True when no part of the postal data is filled in.
     */
    public boolean isEmpty() {
        // Walks the same fields that plainData() returns. The company register and tax numbers are
        // not among them, so they never make an address non-empty.
        for (String s : plainData()) {
            // A value made only of spaces counts as empty, because "   ".trim() is "".
            if (s != null && !s.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private String[] plainData() {
        // The order of this array matters: equalsJustByPlainAddressData compares the fields by
        // index, and equals and hashCode use Arrays.equals and Arrays.hashCode on it. Add a field
        // at the same position for every caller.
        return new String[] { salutation, title, firstname, middle_name, lastname, company, street, house_no,
                house_no_additional, zip, city, cityPart, area, stateProvince, country, isoCountry, phone,
                mobilePhone, fax, birthdate };
    }

    /**
     * Every text field that is still null becomes "".
     */
    public void fillNullWithEmptyStrings() {
        // Covers every String instance field, the header attributes type, status, action and
        // layout included, not only the postal fields.
        for (Field f : Address.class.getDeclaredFields()) {
            if (f.getType() == String.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                try {
                    // Only nulls are replaced, so values already set, including blanks, stay as
                    // they are.
                    if (f.get(this) == null) {
                        f.set(this, "");
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Compares the postal data only (no id, number, type, status or action); null and "" count as equal.
     */
    public boolean equalsJustByPlainAddressData(Address other) {
        // A null argument gives false and no exception.
        if (other == null) {
            return false;
        }
        String[] a = plainData();
        String[] b = other.plainData();
        for (int i = 0; i < a.length; i++) {
            // Null is mapped to "" on both sides, so null and "" match. The values are not
            // trimmed, so " " and "" do not match.
            if (!java.util.Objects.equals(a[i] == null ? "" : a[i], b[i] == null ? "" : b[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Address)) {
            return false;
        }
        Address other = (Address) o;
        // Unlike equalsJustByPlainAddressData, this compares the raw values, so a null firstname
        // and an empty one differ here. The action, the error and the three register and tax
        // numbers take no part in it.
        return java.util.Objects.equals(id, other.id) && no == other.no && java.util.Objects.equals(type, other.type)
                && java.util.Objects.equals(status, other.status) && java.util.Objects.equals(layout, other.layout)
                && java.util.Arrays.equals(plainData(), other.plainData());
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so two equal addresses always give the same hash.
        // If equals gets a new field, add it here too.
        return 31 * java.util.Objects.hash(id, no, type, status, layout) + java.util.Arrays.hashCode(plainData());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getMiddle_name() {
        return middle_name;
    }

    public void setMiddle_name(String middle_name) {
        this.middle_name = middle_name;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompanyRegisterNo() {
        return companyRegisterNo;
    }

    public void setCompanyRegisterNo(String companyRegisterNo) {
        this.companyRegisterNo = companyRegisterNo;
    }

    public String getCompanyTaxNo() {
        return companyTaxNo;
    }

    public void setCompanyTaxNo(String companyTaxNo) {
        this.companyTaxNo = companyTaxNo;
    }

    public String getPrivateTaxNo() {
        return privateTaxNo;
    }

    public void setPrivateTaxNo(String privateTaxNo) {
        this.privateTaxNo = privateTaxNo;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse_no() {
        return house_no;
    }

    public void setHouse_no(String house_no) {
        this.house_no = house_no;
    }

    public String getHouse_no_additional() {
        return house_no_additional;
    }

    public void setHouse_no_additional(String house_no_additional) {
        this.house_no_additional = house_no_additional;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityPart() {
        return cityPart;
    }

    public void setCityPart(String cityPart) {
        this.cityPart = cityPart;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getStateProvince() {
        return stateProvince;
    }

    public void setStateProvince(String stateProvince) {
        this.stateProvince = stateProvince;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getIsoCountry() {
        return isoCountry;
    }

    public void setIsoCountry(String isoCountry) {
        this.isoCountry = isoCountry;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public AddressError getError() {
        return error;
    }

    public void setError(AddressError error) {
        this.error = error;
    }

}
