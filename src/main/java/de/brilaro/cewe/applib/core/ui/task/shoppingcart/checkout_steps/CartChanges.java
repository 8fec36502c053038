/*
 * Collects the checkout choices made across the delivery and payment dialogs (payment, card type,
 * transfer method, address, delivery type, point-of-sale id, shipment method and its user id,
 * mobile phone and pickup point) as plain mutable state. The dialogs change it through the setters
 * while the user moves through the steps, and applyChanges writes every field into the cart
 * properties and commits the cart module. When a point-of-sale id is set, applyChanges also starts
 * a background call that records it as the user's last location and shows any service error in a
 * dialog on the main thread.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.core.concurrent.Forked;

/**
 * Nothing is written to the cart until applyChanges runs, so setters alone only change this
 * object.
 */
public class CartChanges {
  private PaymentMethod paymentMethod;
  private CreditCard creditCard;
  private OnlineTransferMethod onlineTransferMethod;
  private Long address;
  private DeliveryType deliveryType;
  private Long posId;
  private ShipmentMethod shipmentMethod;
  private String userId;
  private String mobilePhone;
  private String shipmentMethodPickupPointId;
  private UIController controller;


  /**
   * Stores every argument as given; posId is not normalised here, unlike setPosId, so a -1 passed
   * in is kept.
   */
  public CartChanges(UIController controller, PaymentMethod paymentMethod, CreditCard creditCard, OnlineTransferMethod onlineTransferMethod, Long address, DeliveryType deliveryType, Long posId, ShipmentMethod shipmentMethod, String userId, String mobilePhone, String shipmentMethodPickupPointId) {
    this.paymentMethod = null;
    this.creditCard = null;
    this.onlineTransferMethod = null;
    this.address = null;
    this.deliveryType = null;
    this.controller = controller;

    this.paymentMethod = paymentMethod;
    this.creditCard = creditCard;
    this.onlineTransferMethod = onlineTransferMethod;
    this.address = address;
    this.deliveryType = deliveryType;
    this.posId = posId;
    this.shipmentMethod = shipmentMethod;
    this.userId = userId;
    this.mobilePhone = mobilePhone;
    this.shipmentMethodPickupPointId = shipmentMethodPickupPointId;
  }

  public PaymentMethod getPaymentMethod() {
    return paymentMethod;
  }

  public void setPaymentMethod(PaymentMethod pm) {
    paymentMethod = pm;
  }

  public CreditCard getCreditCard() {
    return creditCard;
  }

  public void setCreditCard(CreditCard cc) {
    creditCard = cc;
  }

  public OnlineTransferMethod getOnlineTransferMethod() {
    return onlineTransferMethod;
  }

  public void setOnlineTransferMethod(OnlineTransferMethod otm) {
    onlineTransferMethod = otm;
  }

  public Long getAddress() {
    return address;
  }

  public void setAddress(Long l) {
    address = l;
  }

  public DeliveryType getDeliveryType() {
    return deliveryType;
  }

  public void setDeliveryType(DeliveryType dt) {
    deliveryType = dt;
  }

  public Long getPosId() {
    return posId;
  }

  /**
   * Both null and -1 mean no point of sale and are stored as null, which also stops applyChanges
   * from sending a location update.
   */
  public void setPosId(Long posId) {
    if (posId != null && posId != -1L) {
      this.posId = posId;
    } else {
      this.posId = null;
    }
  }

  public void setShipmentMethod(ShipmentMethod sm) {
    this.shipmentMethod = sm;
  }

  public ShipmentMethod getShipmentMethod() {
    return this.shipmentMethod;
  }

  /**
   * Pushes every selection, nulls included, to the cart properties in one pass and then commits
   * the cart module before any location update starts.
   */
  public void applyChanges() {
    CEWECartProperties properties = new CEWECartProperties(this.controller.getCEWE().getModule(CWMCart.class).getProperties().getProperties());
    properties.setDeliveryType(deliveryType);
    properties.setPaymentMethod(paymentMethod);
    properties.setCreditCardType(creditCard);
    properties.setOnlineTransferMethod(onlineTransferMethod);
    properties.setShippingAddress(address);
    properties.setPointOfSalesLocationId(this.posId);
    properties.setShipmentMethod(this.shipmentMethod);
    properties.setShipmentMethodUserId(this.userId);
    properties.setShipmentMethodMobilePhone(this.mobilePhone);
    properties.setShipmentMethodPickupPointId(this.shipmentMethodPickupPointId);
    this.controller.getCEWE().getModule(CWMCart.class).commit();

    // The local copy is captured by the background task, so a later setPosId cannot change the id
    // that is sent.
    Long posId = this.posId;
    if (posId != null) {
      // The service call runs forked from the caller, so applyChanges returns without waiting for
      // it.
      Forked.fork(() -> {
        try {
          XTCIService xtci = this.controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();
          xtci.updateUserLastLocationId(xtci.getLoginName(), posId.intValue());
        } catch (XTCIServiceException | XTCIException e) {
          // The error dialog is posted to the main thread because the failure is caught on the
          // forked task.
          main.run(() -> {
            DefaultFutureManager.showExceptionDialog(this.controller.getContext(), e, null, null, null);
          });
        }
      });
    }
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getMobilePhone() {
    return mobilePhone;
  }

  public void setMobilePhone(String mobilePhone) {
    this.mobilePhone = mobilePhone;
  }

  public String getShipmentMethodPickupPointId() {
    return shipmentMethodPickupPointId;
  }

  public void setShipmentMethodPickupPointId(String shipmentMethodPickupPointId) {
    this.shipmentMethodPickupPointId = shipmentMethodPickupPointId;
  }
}
