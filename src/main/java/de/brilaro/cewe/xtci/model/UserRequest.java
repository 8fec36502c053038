/*
 * The body of a request that creates or changes a user account, built on ClientSessionRequest,
 * with its own elements numbered from 2. It carries the account fields of User plus consent flags,
 * a doi element, loyalty partner data and an acknowledge_payment_datas attribute.
 * UserInsertRequest and UserUpdateRequest only rename the root, so both send exactly this layout.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "user_request")
public class UserRequest extends ClientSessionRequest implements java.io.Serializable {

    /**
     * Login and pwd come first among these elements; each order value fixes the position of its
     * element in the message.
     */
    @Element(name = "login", order = 2)
    protected InnerElementString login;

    @Element(name = "pwd", order = 3)
    protected InnerElementString pwd;

    @Element(name = "contact_email", order = 4)
    protected InnerElementString contactEmail;

    @Element(name = "accept_news_letter", order = 5)
    protected InnerElementBoolean acceptNewsLetter;

    @Element(name = "doi", order = 6)
    protected Doi doi;

    @Element(name = "last_location_id", order = 7)
    protected InnerElementString lastLocationId;

    @Element(name = "minimum_age_confirmed", order = 8)
    protected InnerElementInt minimumAgeConfirmed;

    /**
     * The advertising lock, reorder reminder and survey consent are wrapped booleans, so each one
     * is null when the request leaves it unset.
     */
    @Element(name = "advertising_lock", order = 9)
    protected InnerElementBoolean advertisingLock;

    @Element(name = "reorder_reminder", order = 10)
    protected InnerElementBoolean reorderReminder;

    @Element(name = "accept_survey", order = 11)
    protected InnerElementBoolean acceptSurvey;

    @Element(name = "loyalty_partner_data", order = 12)
    protected LoyaltyPartnerData loyaltyPartnerData;

    @Element(name = "addresses", order = 13)
    protected Addresses addresses;

    /**
     * The attribute is a Boolean object, so it can be left null as well as set to true or false.
     */
    @Attribute(name = "acknowledge_payment_datas")
    protected Boolean acknowledgePaymentDatas;

    /**
     * This primitive overload autoboxes into the same field as the Boolean overload below. A
     * literal true or false picks this one, while a Boolean variable or a null literal picks the
     * other.
     */
    public void setAcknowledgePaymentDatas(boolean acknowledge) {
        this.acknowledgePaymentDatas = acknowledge;
    }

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

    public Doi getDoi() {
        return doi;
    }

    public void setDoi(Doi doi) {
        this.doi = doi;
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

    public InnerElementBoolean getAdvertisingLock() {
        return advertisingLock;
    }

    public void setAdvertisingLock(InnerElementBoolean advertisingLock) {
        this.advertisingLock = advertisingLock;
    }

    public InnerElementBoolean getReorderReminder() {
        return reorderReminder;
    }

    public void setReorderReminder(InnerElementBoolean reorderReminder) {
        this.reorderReminder = reorderReminder;
    }

    public InnerElementBoolean getAcceptSurvey() {
        return acceptSurvey;
    }

    public void setAcceptSurvey(InnerElementBoolean acceptSurvey) {
        this.acceptSurvey = acceptSurvey;
    }

    public LoyaltyPartnerData getLoyaltyPartnerData() {
        return loyaltyPartnerData;
    }

    public void setLoyaltyPartnerData(LoyaltyPartnerData loyaltyPartnerData) {
        this.loyaltyPartnerData = loyaltyPartnerData;
    }

    public Addresses getAddresses() {
        return addresses;
    }

    public void setAddresses(Addresses addresses) {
        this.addresses = addresses;
    }

    /**
     * Returns null when neither setter has been called.
     */
    public Boolean getAcknowledgePaymentDatas() {
        return acknowledgePaymentDatas;
    }

    public void setAcknowledgePaymentDatas(Boolean acknowledgePaymentDatas) {
        this.acknowledgePaymentDatas = acknowledgePaymentDatas;
    }

}
