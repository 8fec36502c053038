/*
 * The user data of a user response: everything User holds, plus flags about payment risk, the last
 * payment choices, loyalty partner data, client strategy exceptions and photopacks. Two
 * convenience checks turn nullable boolean wrappers into plain answers and treat a missing element
 * as false. The other fields are read and replaced through plain accessors.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "user_response_content")
public class UserResponseContent extends User implements java.io.Serializable {

    /**
     * defaultingUser has no convenience check, so callers read the wrapper and must handle null.
     */
    @Element(name = "defaulting_user", order = 1)
    protected InnerElementBoolean defaultingUser;

    @Element(name = "risky_user", order = 2)
    protected InnerElementBoolean riskyUser;

    @Element(name = "acknowledged_payment_datas", order = 3)
    protected InnerElementBoolean acknowledgedPaymentDatas;

    /**
     * The last credit card, payment method, online transfer method and shipping address are
     * wrapped ints, so a missing value shows as null rather than 0.
     */
    @Element(name = "last_credit_card", order = 4)
    protected InnerElementInt lastCreditCard;

    @Element(name = "last_payment_method", order = 5)
    protected InnerElementInt lastPaymentMethod;

    @Element(name = "last_online_transfer_method", order = 6)
    protected InnerElementInt lastOnlineTransferMethod;

    @Element(name = "last_shipping_address_id", order = 7)
    protected InnerElementInt lastShippingAddressId;

    /**
     * This loyalty partner data field is separate from the one on UserRequest; the two classes
     * share no base type in this package beyond what each extends.
     */
    @Element(name = "loyalty_partner_data", order = 8)
    protected LoyaltyPartnerData loyaltyPartnerData;

    @Element(name = "client_strategy_exceptions", order = 9)
    protected ClientStrategyExceptions clientStrategyExceptions;

    @Element(name = "photopacks", order = 10)
    protected Photopacks photopacks;

    /**
     * Gives false both when the element is absent and when it holds false; only a present wrapper
     * whose isValue is true gives true. Use getRiskyUser to tell absent apart from false.
     */
    public boolean isRiskyUser() {
        return riskyUser != null && riskyUser.isValue();
    }

    /**
     * Follows the same rule as isRiskyUser: a null wrapper counts as not acknowledged.
     */
    public boolean hasAcknowledgedPaymentDatas() {
        return acknowledgedPaymentDatas != null && acknowledgedPaymentDatas.isValue();
    }

    public InnerElementBoolean getDefaultingUser() {
        return defaultingUser;
    }

    public void setDefaultingUser(InnerElementBoolean defaultingUser) {
        this.defaultingUser = defaultingUser;
    }

    public InnerElementBoolean getRiskyUser() {
        return riskyUser;
    }

    public void setRiskyUser(InnerElementBoolean riskyUser) {
        this.riskyUser = riskyUser;
    }

    public InnerElementBoolean getAcknowledgedPaymentDatas() {
        return acknowledgedPaymentDatas;
    }

    public void setAcknowledgedPaymentDatas(InnerElementBoolean acknowledgedPaymentDatas) {
        this.acknowledgedPaymentDatas = acknowledgedPaymentDatas;
    }

    public InnerElementInt getLastCreditCard() {
        return lastCreditCard;
    }

    public void setLastCreditCard(InnerElementInt lastCreditCard) {
        this.lastCreditCard = lastCreditCard;
    }

    public InnerElementInt getLastPaymentMethod() {
        return lastPaymentMethod;
    }

    public void setLastPaymentMethod(InnerElementInt lastPaymentMethod) {
        this.lastPaymentMethod = lastPaymentMethod;
    }

    public InnerElementInt getLastOnlineTransferMethod() {
        return lastOnlineTransferMethod;
    }

    public void setLastOnlineTransferMethod(InnerElementInt lastOnlineTransferMethod) {
        this.lastOnlineTransferMethod = lastOnlineTransferMethod;
    }

    public InnerElementInt getLastShippingAddressId() {
        return lastShippingAddressId;
    }

    public void setLastShippingAddressId(InnerElementInt lastShippingAddressId) {
        this.lastShippingAddressId = lastShippingAddressId;
    }

    public LoyaltyPartnerData getLoyaltyPartnerData() {
        return loyaltyPartnerData;
    }

    public void setLoyaltyPartnerData(LoyaltyPartnerData loyaltyPartnerData) {
        this.loyaltyPartnerData = loyaltyPartnerData;
    }

    public ClientStrategyExceptions getClientStrategyExceptions() {
        return clientStrategyExceptions;
    }

    public void setClientStrategyExceptions(ClientStrategyExceptions clientStrategyExceptions) {
        this.clientStrategyExceptions = clientStrategyExceptions;
    }

    public Photopacks getPhotopacks() {
        return photopacks;
    }

    public void setPhotopacks(Photopacks photopacks) {
        this.photopacks = photopacks;
    }

}
