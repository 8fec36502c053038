/*
 * Describes a user account as a user element: login, password, contact email, newsletter consent,
 * last location id, minimum-age confirmation and addresses. Each is a child element written in the
 * listed order. UserResponseContent extends this layout with account and payment details. Every
 * field is a wrapper or an Addresses object, so unset values stay null and never hold defaults.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "user")
public class User implements java.io.Serializable {

    @Element(name = "login", order = 1)
    protected InnerElementString login;

    @Element(name = "pwd", order = 2)
    protected InnerElementString pwd;

    @Element(name = "contact_email", order = 3)
    protected InnerElementString contactEmail;

    @Element(name = "accept_news_letter", order = 4)
    protected InnerElementBoolean acceptNewsLetter;

    /**
     * The last location id is a string here, while StoreLocation keeps loc_id as an int.
     */
    @Element(name = "last_location_id", order = 5)
    protected InnerElementString lastLocationId;

    /**
     * The minimum-age confirmation is an int wrapper, not a boolean.
     */
    @Element(name = "minimum_age_confirmed", order = 6)
    protected InnerElementInt minimumAgeConfirmed;

    @Element(name = "addresses", order = 7)
    protected Addresses addresses;


    public InnerElementString getLogin() {
        return login;
    }

    public void setLogin(InnerElementString login) {
        this.login = login;
    }

    public InnerElementString getPwd() {
        return pwd;
    }

    public void setPwd(InnerElementString pwd) {
        this.pwd = pwd;
    }

    public InnerElementString getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(InnerElementString contactEmail) {
        this.contactEmail = contactEmail;
    }

    public InnerElementBoolean getAcceptNewsLetter() {
        return acceptNewsLetter;
    }

    public void setAcceptNewsLetter(InnerElementBoolean acceptNewsLetter) {
        this.acceptNewsLetter = acceptNewsLetter;
    }

    public InnerElementString getLastLocationId() {
        return lastLocationId;
    }

    public void setLastLocationId(InnerElementString lastLocationId) {
        this.lastLocationId = lastLocationId;
    }

    public InnerElementInt getMinimumAgeConfirmed() {
        return minimumAgeConfirmed;
    }

    public void setMinimumAgeConfirmed(InnerElementInt minimumAgeConfirmed) {
        this.minimumAgeConfirmed = minimumAgeConfirmed;
    }

    public Addresses getAddresses() {
        return addresses;
    }

    public void setAddresses(Addresses addresses) {
        this.addresses = addresses;
    }

}
