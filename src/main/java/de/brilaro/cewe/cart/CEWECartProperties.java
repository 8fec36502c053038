/*
 * Typed facade over a cart's TypedMap that reads and writes checkout settings under the string
 * keys declared here, with no state of its own beyond the wrapped map. Enum settings go through
 * getInt and setInt as integer ids, currency as its ISO code string, addresses and the location as
 * longs, and discount types and transfer models as comma-joined strings. Coupon data and transfer
 * coupon orders are Java-serialized and Base64-encoded by writeObject, then decoded by readObject.
 * The enum, currency and serialized-object setters store null for a null argument, and their
 * getters return null when nothing is stored.
 */
package de.brilaro.cewe.cart;

import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.CurrencyCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * The checkout settings of the cart (delivery, payment, addresses, shipment method, coupons),
 * kept as typed values in the cart's property map. Enums are stored by their ids, addresses by
 * their ids, coupon data serialized.
 */
public class CEWECartProperties {
    /**
     * Within this class each key is used by one getter and one setter, and that pair fixes the
     * stored form (id, ISO code, long, joined string or Base64 text).
     */
    public static final String DELIVERY_TYPE = "DELIVERY_TYPE";
    public static final String INPUT_SOURCE = "INPUT_SOURCE";
    public static final String PAYMENT_METHOD = "PAYMENT_METHOD";
    public static final String CREDIT_CARD_TYPE = "CREDIT_CARD_TYPE";
    public static final String ONLINE_TRANSFER_METHOD = "ONLINE_TRANSFER_METHOD";
    public static final String CURRENCY = "CURRENCY";
    public static final String BILLING_ADDRESS = "BILLING_ADDRESS";
    public static final String SHIPPING_ADDRESS = "SHIPPING_ADDRESS";
    public static final String POINT_OF_SALES_LOCATION_ID = "POINT_OF_SALES_LOCATION_ID";
    public static final String SHIPMENT_METHOD = "SHIPMENT_METHOD";
    public static final String SHIPMENT_METHOD_USER_ID = "SHIPMENT_METHOD_USER_ID";
    public static final String SHIPMENT_METHOD_MOBILE_PHONE = "SHIPMENT_METHOD_MOBILE_PHONE";
    public static final String SHIPMENT_METHOD_PICKUP_POINT_ID = "SHIPMENT_METHOD_PICKUP_POINT_ID";
    public static final String COUPON_DATA = "COUPON_DATA";
    public static final String DISCOUNT_TYPES = "DISCOUNT_TYPES";
    public static final String TRANSFER_MODELS = "TRANSFER_MODELS";
    public static final String ORDERS_APPLICABLE_FOR_TRANSFER_COUPON = "ORDERS_APPLICABLE_FOR_TRANSFER_COUPON";

    /**
     * The cart's own map, held without copying: every setter writes straight into it, and
     * getProperties returns this same instance.
     */
    private final TypedMap properties;

    public CEWECartProperties(TypedMap properties) {
        this.properties = properties;
    }

    public TypedMap getProperties() {
        return properties;
    }

    /**
     * Shared by all enum-typed settings; the getters pass a null result on as null without calling
     * fromId.
     */
    private Integer getInt(String key) {
        return properties.getEntry(key).getInteger();
    }

    private void setInt(String key, Integer value) {
        properties.getEntry(key).setInteger(value);
    }

    public DeliveryType getDeliveryType() {
        Integer id = getInt(DELIVERY_TYPE);
        return id == null ? null : DeliveryType.fromId(id);
    }

    public void setDeliveryType(DeliveryType deliveryType) {
        setInt(DELIVERY_TYPE, deliveryType == null ? null : deliveryType.getId());
    }

    public InputSource getInputSource() {
        Integer id = getInt(INPUT_SOURCE);
        return id == null ? null : InputSource.fromId(id);
    }

    public void setInputSource(InputSource inputSource) {
        setInt(INPUT_SOURCE, inputSource == null ? null : inputSource.getId());
    }

    public PaymentMethod getPaymentMethod() {
        Integer id = getInt(PAYMENT_METHOD);
        return id == null ? null : PaymentMethod.fromId(id);
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        setInt(PAYMENT_METHOD, paymentMethod == null ? null : paymentMethod.getId());
    }

    public CreditCard getCreditCardType() {
        Integer id = getInt(CREDIT_CARD_TYPE);
        return id == null ? null : CreditCard.fromId(id);
    }

    public void setCreditCardType(CreditCard creditCard) {
        setInt(CREDIT_CARD_TYPE, creditCard == null ? null : creditCard.getId());
    }

    public OnlineTransferMethod getOnlineTransferMethod() {
        Integer id = getInt(ONLINE_TRANSFER_METHOD);
        return id == null ? null : OnlineTransferMethod.fromId(id);
    }

    public void setOnlineTransferMethod(OnlineTransferMethod method) {
        setInt(ONLINE_TRANSFER_METHOD, method == null ? null : method.getId());
    }

    public CurrencyCode getCurrency() {
        // Stored as the ISO code string and resolved back with CurrencyCode.getByCode; a null
        // string yields null.
        String code = properties.getEntry(CURRENCY).getString();
        return code == null ? null : CurrencyCode.getByCode(code);
    }

    public void setCurrency(CurrencyCode currency) {
        properties.getEntry(CURRENCY).setString(currency == null ? null : currency.getISOCode());
    }

    /**
     * The id of the billing address of the user.
     */
    public Long getBillingAddress() {
        return properties.getEntry(BILLING_ADDRESS).getLong();
    }

    public void setBillingAddress(Long addressId) {
        properties.getEntry(BILLING_ADDRESS).setLong(addressId);
    }

    /**
     * The id of the shipping address of the user, or null for the billing address.
     */
    public Long getShippingAddress() {
        return properties.getEntry(SHIPPING_ADDRESS).getLong();
    }

    public void setShippingAddress(Long addressId) {
        properties.getEntry(SHIPPING_ADDRESS).setLong(addressId);
    }

    public Long getPointOfSalesLocationId() {
        return properties.getEntry(POINT_OF_SALES_LOCATION_ID).getLong();
    }

    public void setPointOfSalesLocationId(Long locationId) {
        properties.getEntry(POINT_OF_SALES_LOCATION_ID).setLong(locationId);
    }

    public ShipmentMethod getShipmentMethod() {
        Integer id = getInt(SHIPMENT_METHOD);
        return id == null ? null : ShipmentMethod.fromId(id);
    }

    public void setShipmentMethod(ShipmentMethod shipmentMethod) {
        setInt(SHIPMENT_METHOD, shipmentMethod == null ? null : shipmentMethod.getId());
    }

    public String getShipmentMethodUserId() {
        return properties.getEntry(SHIPMENT_METHOD_USER_ID).getString();
    }

    public void setShipmentMethodUserId(String userId) {
        properties.getEntry(SHIPMENT_METHOD_USER_ID).setString(userId);
    }

    public String getShipmentMethodMobilePhone() {
        return properties.getEntry(SHIPMENT_METHOD_MOBILE_PHONE).getString();
    }

    public void setShipmentMethodMobilePhone(String mobilePhone) {
        properties.getEntry(SHIPMENT_METHOD_MOBILE_PHONE).setString(mobilePhone);
    }

    public String getShipmentMethodPickupPointId() {
        return properties.getEntry(SHIPMENT_METHOD_PICKUP_POINT_ID).getString();
    }

    public void setShipmentMethodPickupPointId(String pickupPointId) {
        properties.getEntry(SHIPMENT_METHOD_PICKUP_POINT_ID).setString(pickupPointId);
    }

    /**
     * The coupons entered for the cart, or null if there are none.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<CouponData> getCouponData() {
        // Null when the entry is unset, empty or cannot be decoded; the cast assumes the entry was
        // written by setCouponData.
        return (ArrayList<CouponData>) readObject(COUPON_DATA);
    }

    public void setCouponData(ArrayList<CouponData> couponData) {
        // An empty list clears the entry, so getCouponData returns null rather than an empty list
        // afterwards; the elements must be serializable, or writeObject throws.
        writeObject(COUPON_DATA, couponData == null || couponData.isEmpty() ? null : couponData);
    }

    /**
     * Joins the enum names with commas, e.g. types named A and B become "A,B" and an empty list
     * becomes the empty string; the list must not be null.
     */
    public void setDiscountTypes(List<DiscountType> discountTypes) {
        StringBuilder sb = new StringBuilder();
        for (DiscountType t : discountTypes) {
            // The separator is added only once the builder holds text, so there is no leading
            // comma.
            sb.append(sb.length() > 0 ? "," : "").append(t.name());
        }
        properties.getEntry(DISCOUNT_TYPES).setString(sb.toString());
    }

    /**
     * Same joining as setDiscountTypes but with each model's id instead of its name, e.g. ids 1
     * and 3 give "1,3".
     */
    public void setTransferModels(List<TransferModel> transferModels) {
        StringBuilder sb = new StringBuilder();
        for (TransferModel t : transferModels) {
            sb.append(sb.length() > 0 ? "," : "").append(t.getId());
        }
        properties.getEntry(TRANSFER_MODELS).setString(sb.toString());
    }

    /**
     * The order calculations a transfer coupon applies to; null clears them.
     */
    public void setOrdersApplicableForTransferCoupon(List<OrderApplicableForTransferCoupon> orders) {
        // Copied into an ArrayList because writeObject takes a Serializable and an arbitrary List
        // need not be one; an empty list clears the entry just as null does.
        writeObject(ORDERS_APPLICABLE_FOR_TRANSFER_COUPON, orders == null || orders.isEmpty() ? null : new ArrayList<>(orders));
    }

    /**
     * @return the order calculations a transfer coupon applies to, or null
     */
    @SuppressWarnings("unchecked")
    public List<OrderApplicableForTransferCoupon> getOrdersApplicableForTransferCoupon() {
        return (List<OrderApplicableForTransferCoupon>) readObject(ORDERS_APPLICABLE_FOR_TRANSFER_COUPON);
    }

    /**
     * Reverses writeObject: Base64-decodes the stored string and reads one object back with Java
     * serialization. A missing or empty string yields null, and so does any failure, which is
     * logged with the key instead of thrown, so callers cannot tell a corrupt entry from an unset
     * one.
     */
    private Object readObject(String key) {
        String data = properties.getEntry(key).getString();
        if (data == null || data.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            LoggerFactory.getLogger(CEWECartProperties.class).warn("dropping unreadable cart property {}", key, e);
            return null;
        }
    }

    /**
     * Stores the Base64 text of the value's Java serialization, and null clears the entry. A
     * serialization failure, such as a non-serializable element inside the value, is rethrown
     * unchecked and leaves the entry unchanged.
     */
    private void writeObject(String key, Serializable value) {
        if (value == null) {
            properties.getEntry(key).setString(null);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Read only after the try block has closed the ObjectOutputStream, which flushes its
        // buffered data into bytes; reading inside the block could store a truncated stream.
        properties.getEntry(key).setString(Base64.getEncoder().encodeToString(bytes.toByteArray()));
    }
}
