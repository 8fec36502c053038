/*
 * Builds the set of payment options offered for a cart at checkout, using the ordering details and
 * user data fetched from the XTCI service. getAllowedPayments narrows the service's pay methods by
 * cart properties: order source, delivery type, shipment-method exclusions and permitted ids.
 * getAllPayments takes every pay method without those checks. Both expand each remaining pay
 * method into one or more Payment values via createPaymentsForPaymethod, which may also record
 * CartIndicator flags in the caller's set. Both end by passing the result through
 * filterPaymentsIfNeeded, which drops blockable methods for risky or defaulting users. The sets
 * are built and changed in place, so callers get a mutable set they own.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.CreditCard;
import de.brilaro.cewe.xtci.model.CreditCards;
import de.brilaro.cewe.xtci.model.OnlineTransferMethod;
import de.brilaro.cewe.xtci.model.OnlineTransferMethods;
import de.brilaro.cewe.xtci.model.OrderSource;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PayMethod;
import de.brilaro.cewe.xtci.model.ShipmentMethodExcluded;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.Collections;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

public class UtilPayment {

    public static void filterPaymentsIfNeeded(UserResponseContent userResponse,
                                              CartOrderpartsCalculations cartCalculatedOrderParts, Set<Payment> payments,
                                              OrderingDetailsResponse xtciOrderingDetails) {
        // filter payment if there is risk with user or cart, or the user is already defaulting
        if (cartCalculatedOrderParts != null && cartCalculatedOrderParts.isRiskyCart() && userResponse.isRiskyUser()
                || (userResponse.getDefaultingUser() != null && userResponse.getDefaultingUser().isValue())) {
            filterBlockablePayments(payments, xtciOrderingDetails);
        }
    }

    /**
     * Removes in place every payment whose matching XTCI pay method, found by id, is marked
     * blockable; payments with no matching pay method are kept, and the set must support removal.
     */
    public static void filterBlockablePayments(Set<Payment> payments, OrderingDetailsResponse xtciOrderingDetails) {
        Iterator<Payment> iterator = payments.iterator();

        // Removal goes through the iterator so the set can shrink while it is being walked without
        // a ConcurrentModificationException.
        while (iterator.hasNext()) {
            Payment payment = iterator.next();
            PayMethod xtciPayMethod = Collections.first(xtciOrderingDetails.getContent().getPayMethods().getPaymethods(),
                    p -> p.getId() == payment.getMethod().getId());

            if (xtciPayMethod != null && xtciPayMethod.isBlockable()) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns a fresh, possibly empty set; the user is fetched only when requiresUser is true, and
     * the risk filter then runs only in that case because it needs the user content.
     */
    static Set<Payment> getAllowedPayments(XTCIService xtciService, Cart cart,
                                           CWWorkspace workspace, Set<CartIndicator> indicators, boolean requiresUser,
                                           CartOrderpartsCalculations calculations) throws XTCIException, XTCIServiceException {
        OrderingDetailsResponse details = xtciService.getOrderingDetails();
        CEWECartProperties cwProperties = new CEWECartProperties(cart.getProperties());
        UserResponse userResponse = requiresUser ? xtciService.getUser() : null;

        // Read before the null checks below, but not used until after they pass.
        DeliveryType deliveryType = cwProperties.getDeliveryType();

        List<PayMethod> payMethods = details.getContent().getPayMethods().getPaymethods();

        if (cwProperties.getInputSource() == null) {
            throw new IllegalArgumentException("the cw cart property 'inputSource' must not be null");
        }
        if (cwProperties.getDeliveryType() == null) {
            throw new IllegalArgumentException("the cw cart property 'deliveryType' must not be null");
        }

        // The order source is keyed by the input-source id and the delivery-type id; its permitted
        // pay-method ids decide which methods survive the loop.
        OrderSource orderSource = details.getContent().getOrderSources().get(cwProperties.getInputSource().getId(),
                deliveryType.getId());

        if (orderSource == null) {
            LoggerFactory.getLogger(CEWECartManager.class).warn(
                    "no ordersource for {}  and {} for keyaccount {}. This means that the cart is not configured properly. Check your deliveryType.",
                    cwProperties.getInputSource(), deliveryType, xtciService.getClientData().getKeyaccountId());
            // A missing order source is treated as a configuration gap rather than an error: it is
            // logged, and an empty set is returned so no payment is offered.
            return new TreeSet<>();
        }

        if (payMethods == null) {
            throw new IllegalStateException("could not get paymethods from my orderingdetails, this is a fatal error");
        }

        int payMethodCount = payMethods.size();

        List<PayMethod> filteredPayMethods = payMethods;
        Set<Payment> allowedPayments = new HashSet<>();
        // on-site with an InputSource of KIOSK can not process paymentMethod 0 (paystore) - no shop is available
        if (deliveryType == DeliveryType.ON_SITE && cwProperties.getInputSource() == InputSource.KIOSK) {
            filteredPayMethods = Collections.filter(filteredPayMethods, paymethod -> paymethod.getId() != 0);
        }

        int[] permittedIdsTemp = orderSource.getPermittedPayMethodsAsArray();
        // A null permitted list becomes empty, which means the contains check below fails for
        // every pay method and the result is empty.
        int[] permittedIds = permittedIdsTemp == null ? new int[]{} : permittedIdsTemp;
        // Each pay method passes a chain of skips; it reaches createPaymentsForPaymethod only if
        // it survives the delivery-type rules, the enum and exclusion checks (except at point of
        // sales), and the permitted-id check, in that order.
        for (PayMethod pm : filteredPayMethods) {

            switch (deliveryType) {
                case MAIL_ORDER:
                    if (pm.getId() == 0) {
                        // no shop -> no store sale
                        continue;
                    }
                    // bill and cash on delivery only if shipping goes to the billing address
                    if (pm.getId() == 3 || pm.getId() == 8) {
                        // The addresses are compared with !=, so ids 3 and 8 are kept only when no
                        // shipping address is set or it is the very same object as the billing
                        // address.
                        if (cwProperties.getShippingAddress() != null
                                && cwProperties.getBillingAddress() != cwProperties.getShippingAddress()) {
                            continue;
                        }
                    }

                    break;
                default:
                    break;
            }
            // Point-of-sales carts skip both the enum lookup and the shipment-method exclusions,
            // so an id without a PaymentMethod constant can still pass there.
            if (deliveryType != DeliveryType.POINT_OF_SALES) {
                PaymentMethod method = PaymentMethod.fromId(pm.getId());
                if (method == null) {
                    continue;
                }
                if (isPaymethodExcluded(cwProperties, details, method)) {
                    continue;
                }
            }


            if (Arrays.contains(permittedIds, pm.getId())) {
                List<Payment> payments = createPaymentsForPaymethod(pm, details, userResponse, cart, workspace,
                        indicators);
                allowedPayments.addAll(payments);
            }

        }
        // The filter is applied after every permitted method has been expanded, so it works on
        // concrete Payment values, including each card or transfer variant.
        if (userResponse != null) {
            filterPaymentsIfNeeded(userResponse.getContent(), calculations, allowedPayments, details);
        }
        return allowedPayments;
    }

    /**
     * Returns false when the cart has no shipment method. Otherwise it scans the XTCI shipment
     * methods whose string id equals the decimal form of the cart's id (shipment method 5 matches
     * "5") for a "pay_method" exclusion whose value equals the given method's id.
     */
    private static boolean isPaymethodExcluded(CEWECartProperties cwProperties, OrderingDetailsResponse od,
                                               PaymentMethod method) {
        ShipmentMethod sm = cwProperties.getShipmentMethod();
        if (sm == null) {
            return false;
        }
        for (de.brilaro.cewe.xtci.model.ShipmentMethod xtciShipmentMethod : od.getContent().getShipmentMethods()
                .getMethods()) {
            if (xtciShipmentMethod.getId().equals("" + sm.getId())) {
                for (ShipmentMethodExcluded ex : xtciShipmentMethod.getExcludeds()) {
                    // With no payment method set on the cart, every exclusion is skipped, so such
                    // a cart is never reported as excluded here.
                    if (cwProperties.getPaymentMethod() == null) {
                        continue;
                    }
                    if (ex.getName().equals("pay_method") && ex.getValue() == method.getId()) {
                        LoggerFactory.getLogger(CEWECartManager.class).warn(
                                "shipment-method {} not supported for payment-method {}", sm.getId(), ex.getValue());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Convenience form used by getAllowedPayments; it keeps the postcard check active.
     */
    private static List<Payment> createPaymentsForPaymethod(PayMethod pm,
                                                            OrderingDetailsResponse details, UserResponse userResponse, Cart cart,
                                                            CWWorkspace workspace, Set<CartIndicator> indicators) {
        return createPaymentsForPaymethod(pm, details, userResponse, cart, workspace, indicators, false);

    }

    /**
     * Maps one XTCI pay method id to Payment values and never returns null. Ids not handled here,
     * or handled ones whose data is missing or blocked, yield an empty list, which callers add
     * harmlessly. It may add PYMT_BILL_NA_DUE_TO_DIRECTARTICLE to indicators as a side effect.
     */
    static List<Payment> createPaymentsForPaymethod(PayMethod pm, OrderingDetailsResponse details,
                                                    UserResponse userResponse, Cart cart, CWWorkspace workspace,
                                                    Set<CartIndicator> indicators, boolean ignorePostcardCheck) {
        int id = pm.getId();

        switch (id) {
            case 0:
                return Arrays.toList(new Payment(PaymentMethod.PAYMENT_AT_STORE, null, null));
            case 3:
                // Without user data, bill is offered directly, and no postcard check is made and
                // no indicator recorded.
                if (userResponse == null) {
                    return Arrays.toList(new Payment(PaymentMethod.BILL, null, null));
                }
                final boolean postcard = cartContainsDirectArticle(cart, workspace);
                if (postcard) {
                    indicators.add(CartIndicator.PYMT_BILL_NA_DUE_TO_DIRECTARTICLE);
                }
                // With ignorePostcardCheck true (as getAllPayments passes) bill is still offered
                // even for a postcard cart, though the indicator above is recorded anyway;
                // otherwise the break leads to an empty list.
                if (ignorePostcardCheck || !postcard) {
                    return Arrays.toList(new Payment(PaymentMethod.BILL, null, null));
                }
                break;
            case 8:
                // Cash on delivery always runs the postcard check and does not honour
                // ignorePostcardCheck; it records the same bill indicator when a postcard is
                // found.
                final boolean contains = cartContainsDirectArticle(cart, workspace);
                if (contains) {
                    indicators.add(CartIndicator.PYMT_BILL_NA_DUE_TO_DIRECTARTICLE);
                }

                if (!contains) {
                    return Arrays.toList(new Payment(PaymentMethod.CASH_ON_DELIVERY, null, null));
                }
                break;
            case 2:
                return Arrays.toList(new Payment(PaymentMethod.DEBIT_NOTE, null, null));
            case 9:
                // Online transfer expands into one Payment per transfer method listed in the
                // ordering details; if that list or its holder is null, the break yields an empty
                // list.
                OnlineTransferMethods onlineTransferMethods = details.getContent().getOnlineTransferMethods();
                if (onlineTransferMethods != null) {
                    List<OnlineTransferMethod> onTMethods = onlineTransferMethods.getOnlineTransferMethods();
                    if (onTMethods != null) {
                        int count = onTMethods.size();
                        List<Payment> ontPayments = new ArrayList<>();
                        for (int i = 0; i < count; i++) {

                            OnlineTransferMethod xtciOnlineTransferMethod = onTMethods.get(i);
                            de.brilaro.cewe.xtci.enums.OnlineTransferMethod onlineTransferMethod = createOnlineTransferMethod(
                                    xtciOnlineTransferMethod);
                            ontPayments.add(new Payment(PaymentMethod.ONLINE_TRANSFER, null, onlineTransferMethod));
                        }
                        return ontPayments;
                    }
                }
                break;
            case 16:
                return Arrays.toList(new Payment(PaymentMethod.PAYU, null, null));
            case 1:
                // Credit card likewise expands into one Payment per card type listed in the
                // ordering details, each carrying its card enum; a null list yields an empty
                // result.
                CreditCards creditCards = details.getContent().getCreditCards();
                if (creditCards != null) {
                    List<CreditCard> cards = creditCards.getCreditCards();
                    if (cards != null) {
                        int count = cards.size();
                        List<Payment> creditCardPayments = new ArrayList<>();
                        for (int i = 0; i < count; i++) {
                            CreditCard xtciCard = cards.get(i);
                            de.brilaro.cewe.xtci.enums.CreditCard card = createCreditCard(xtciCard);
                            creditCardPayments.add(new Payment(PaymentMethod.CREDIT_CARD, card, null));
                        }
                        return creditCardPayments;
                    }
                }
                break;
            case 19:
                return Arrays.toList(new Payment(PaymentMethod.BRAZILIANCHECKCARD, null, null));
            case 17:
                return Arrays.toList(new Payment(PaymentMethod.TRUSTLY, null, null));
            case 18:
                return Arrays.toList(new Payment(PaymentMethod.SOFORTUEBERWEISUNG, null, null));
            case 14:
                return Arrays.toList(new Payment(PaymentMethod.PAYPAL, null, null));
            case 24:
                return Arrays.toList(new Payment(PaymentMethod.PAYDIREKT, null, null));
            case 21:
                return Arrays.toList(new Payment(PaymentMethod.PAYROLL, null, null));
            case 30:
                return Arrays.toList(new Payment(PaymentMethod.MOBILE_PAY, null, null));
        }
        return new ArrayList<>(0);
    }

    // a postcard in the cart counts as a direct article
    private static boolean cartContainsDirectArticle(Cart cart, CWWorkspace workspace) {
        // Scans every order and stops at the first whose project type key equals the postcard id;
        // an empty cart or unresolved keys give false.
        for (int i = 0; i < cart.getOrders().size(); i++) {
            Order order = cart.getOrders().get(i);
            String projectKey = CEWECartManager.get(workspace, order.getContentId(), DTProjectType.class);
            if (projectKey != null && projectKey.equals(ProjectType.POSTCARD.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps the XTCI card model to the card enum by id, relying on the enum's fromId lookup.
     */
    private static de.brilaro.cewe.xtci.enums.CreditCard createCreditCard(CreditCard xtciCard) {
        return de.brilaro.cewe.xtci.enums.CreditCard.fromId(xtciCard.getId());
    }

    /**
     * Maps the XTCI transfer model to the transfer enum by id, in the same way as
     * createCreditCard.
     */
    private static de.brilaro.cewe.xtci.enums.OnlineTransferMethod createOnlineTransferMethod(
            OnlineTransferMethod xtciOnlineTransferMethod) {
        return de.brilaro.cewe.xtci.enums.OnlineTransferMethod.fromId(xtciOnlineTransferMethod.getId());
    }

    /**
     * Unlike getAllowedPayments, this ignores order source, delivery type, permitted ids and
     * shipment exclusions, and it always fetches the user, whose content the final filter needs.
     */
    public static Set<Payment> getAllPayments(XTCIService xtciService, Cart cart,
                                              CWWorkspace workspace, Set<CartIndicator> indicators,
                                              CartOrderpartsCalculations calculations) throws XTCIException, XTCIServiceException {
        OrderingDetailsResponse details = xtciService.getOrderingDetails();
        UserResponse userResponse = xtciService.getUser();
        List<PayMethod> payMethods = details.getContent().getPayMethods().getPaymethods();

        int payMethodCount = payMethods.size();
        Set<Payment> allPayments = new HashSet<>();
        for (int i = 0; i < payMethodCount; i++) {
            PayMethod pm = payMethods.get(i);
            // Passing true keeps bill available for postcard carts, while the indicator is still
            // recorded.
            List<Payment> payments = createPaymentsForPaymethod(pm, details, userResponse, cart, workspace, indicators,
                    true);
            allPayments.addAll(payments);

        }
        // The same risk and defaulting filter as in getAllowedPayments, applied to the
        // unrestricted set.
        filterPaymentsIfNeeded(userResponse.getContent(), calculations, allPayments, details);

        return allPayments;
    }

}
