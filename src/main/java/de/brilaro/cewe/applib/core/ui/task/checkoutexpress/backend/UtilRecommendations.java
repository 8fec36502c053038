/*
 * Checks a checkout's cart, payment, address, delivery, shipment and coupon settings and collects
 * recommendations that say what the user should set, remove or edit. Two helpers add to a Set the
 * caller supplies. getOrderRecommendations also removes orders whose project cannot be converted
 * or whose articles or addons are unknown from the cart itself. determineRecommendations reads
 * only the cart properties and the remote XTCI service. It relies on the caller having already
 * computed the allowed payments, shipping destinations, delivery types and shipment methods.
 * getCouponRecommendation returns the recommendation for the first coupon the service rejects, or
 * null.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.MisconfigurationRecommendation;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.core.text.UtilText;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import std.Result;
import std.datasource.DSErr;

/**
 * Holds no fields; every method is static and works only on its arguments, so call order between
 * the helpers does not matter.
 */
public class UtilRecommendations
{

    /**
     * Walks every cart order and checks that its project exists, converts and uses only known
     * articles and addons. An order missing from the workspace only gets a REMOVE_ARTICLE
     * recommendation and stays in the cart. An order that fails conversion or uses an unknown
     * article or addon is both recommended for removal and removed. An order whose project exists
     * but fails to load gets nothing.
     */
    static void getOrderRecommendations ( CWWorkspace wsp, CWResources res, Cart cart, Set<Recommendation> recommendations ) throws Exception
    {

        // Orders to drop are collected here and removed after the loop, so the order collection is
        // not changed while the iterator is walking it.
        List<Order> ordersToRemove = new ArrayList<Order>();

        for ( Iterator<Order> iterator = cart.getOrders().iterator(); iterator.hasNext(); )
        {
            Order order = iterator.next();
            // An error from the lookup counts the same as "not present": has stays false unless
            // the result is ok and true.
            Result<Boolean, DSErr> result = wsp.has( order.getContentId() );
            boolean has = false;

            if ( !result.hasErr() && result.get() )
            {
                has = true;
            }

            if ( !has )
            {

                recommendations.add( new OrderRecommendation( RecommendationType.REMOVE_ARTICLE, order.getId() ) );

            }
            else
            {
                // A failed load is skipped silently; only a successful load leads to the article
                // checks below.
                Result projectResult = wsp.load( order.getContentId() );
                if ( projectResult.isOk() )
                {
                    CWProject project = (CWProject) projectResult.get();

                    XTCIConverter converter = project.createXTCIConverter();
                    // The rest of the checks need a converter, so a null converter is treated as a
                    // programming error and ends the whole call with an exception rather than a
                    // recommendation.
                    if ( converter == null )
                        throw new RuntimeException( project.getDisplayName() + " is not allowed to return null in createXTCIConverter" );

                    // Starts as an empty list, so if convert throws, the article loop below has
                    // nothing to check and the order is judged only by the catch block.
                    List<OrderPosition> positions = new ArrayList<OrderPosition>();
                    try
                    {
                        positions = converter.convert( project, order.getCount() );
                        positions = converter.postProcessPositions( positions, null );
                    }
                    catch ( RuntimeException e )
                    {
                        // The project can not be converted, so the article is broken.
                        recommendations.add( new OrderRecommendation( RecommendationType.REMOVE_ARTICLE, order.getId() ) );
                        ordersToRemove.add( order );
                    }

                    // Every article and addon must still be known.
                    for ( OrderPosition position : positions )
                    {
                        if ( !res.getArticleProvider().hasArticle( position.getArtId() ) )
                        {
                            recommendations.add( new OrderRecommendation( RecommendationType.REMOVE_ARTICLE, order.getId() ) );
                            ordersToRemove.add( order );
                            // One unknown article is enough to condemn the order, so the rest of
                            // its positions are not checked.
                            break;
                        }

                        if ( position.getParts() != null && position.getParts().getParts() != null )
                        {
                            for ( OrderPositionPart part : position.getParts().getParts() )
                            {
                                if ( !res.getArticleProvider().hasAddon( part.getArtId() ) )
                                {
                                    recommendations.add( new OrderRecommendation( RecommendationType.REMOVE_ARTICLE, order.getId() ) );
                                    ordersToRemove.add( order );
                                    // This break leaves only the parts loop, so later positions of
                                    // the same order are still checked and can add the order to
                                    // ordersToRemove again.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Removal happens here, after iteration, using the Order objects collected above.
        for ( Order order : ordersToRemove )
        {
            cart.getOrders().remove( order );
        }


    }

    /**
     * Builds payment, address, delivery, point of sales, pickup point and shipment method
     * recommendations from the current cart properties. Each check adds to the shared Set
     * independently, so one call can yield several recommendations at once, for example both
     * SET_DELIVERY and REMOVE_POINT_OF_SALES_LOCATION. Address checks run only for a logged-in
     * user.
     */
    static void determineRecommendations (
            XTCIService xtci,
            CEWECartProperties props,
            Set<Payment> payments,
            Set<ShippingDestination> shippingDestinations,
            Set<DeliveryType> deliveryTypes,
            Set<Recommendation> recommendations,
            Set<ShipmentMethod> allowedShipmentMethods

    ) throws XTCIException, XTCIServiceException
    {
        de.brilaro.cewe.xtci.enums.PaymentMethod selectedPayment = props.getPaymentMethod();
        de.brilaro.cewe.xtci.enums.CreditCard selectedCC = props.getCreditCardType();
        de.brilaro.cewe.xtci.enums.OnlineTransferMethod selectedTransfer = props.getOnlineTransferMethod();

        // If no payment method is set yet.
        if ( selectedPayment == null )
        {
            recommendations.add( new Recommendation( RecommendationType.SET_PAYMENT ) );
        }


        if ( selectedPayment == de.brilaro.cewe.xtci.enums.PaymentMethod.ONLINE_TRANSFER && selectedTransfer == null )
        {
            recommendations.add( new Recommendation( RecommendationType.SET_ONLINE_TRANSFER_METHOD ) );
        }

        // Also fires when no payment is selected at all, so a leftover transfer method is flagged
        // whenever it no longer matches the payment.
        if ( selectedPayment != de.brilaro.cewe.xtci.enums.PaymentMethod.ONLINE_TRANSFER && selectedTransfer != null )
        {
            recommendations.add( new Recommendation( RecommendationType.REMOVE_ONLINE_TRANSFER_METHOD ) );
        }

        // If no credit card is chosen yet.
        if ( selectedPayment == de.brilaro.cewe.xtci.enums.PaymentMethod.CREDIT_CARD && selectedCC == null )
        {
            recommendations.add( new Recommendation( RecommendationType.SET_CREDIT_CARD ) );
        }

        // If there is a credit card but the payment is something else than credit card.
        if ( selectedPayment != de.brilaro.cewe.xtci.enums.PaymentMethod.CREDIT_CARD && selectedCC != null )
        {
            recommendations.add( new Recommendation( RecommendationType.REMOVE_CREDIT_CARD ) );
        }
        else if ( selectedPayment == null || selectedCC == null ) // Check if credit card even matches.
        {
            // Nothing to check.
        }
        else
        {
            // Reached only when the payment is CREDIT_CARD and a card type is set, because every
            // other combination was handled by the two branches above. Example: payment
            // CREDIT_CARD with a card type that no Payment entry lists adds SET_CREDIT_CARD.
            boolean foundCC = false;
            for ( Payment entry : payments )
            {
                if ( props.getCreditCardType() == entry.getCreditCard() )
                {
                    foundCC = true;
                }
            }

            if ( !foundCC )
            {
                recommendations.add( new Recommendation( RecommendationType.SET_CREDIT_CARD ) );
            }
        }

        // Revalidate the payment method.
        if ( selectedPayment == null )
        {
            // Payment is not selected so we don't check.
        }
        else
        {
            // A selected payment method that none of the allowed Payment entries offers is
            // reported as SET_PAYMENT; a null selection was already reported at the top.
            boolean foundPayment = false;

            for ( Payment entry : payments )
            {
                if ( entry.getMethod() == selectedPayment )
                {
                    foundPayment = true;
                }
            }

            if ( !foundPayment )
            {
                recommendations.add( new Recommendation( RecommendationType.SET_PAYMENT ) );
            }
        }


        // Check missing billing or shipping addresses.
        // 1. Check if there is any address.
        // 2. Check for a billing address

        if ( xtci.isLoggedIn() )
        {
            UserResponseContent user = xtci.getUser().getContent();

            // True only when the address container, its list and at least one entry all exist;
            // later lookups depend on this to avoid null access.
            boolean addressesAvailable = user.getAddresses() != null
                    && user.getAddresses().getAddresses() != null
                    && user.getAddresses().getAddresses().size() != 0;


            // The short-circuit means getByType is called only when addresses exist. No addresses,
            // or none of billing type, both lead to ADD_BILLING_ADDRESS.
            if ( !addressesAvailable || user.getAddresses().getByType( AddressEnums.Type.Billing.getId() ) == null )
            {
                recommendations.add( new Recommendation( RecommendationType.ADD_BILLING_ADDRESS ) );
            }

            if ( props.getBillingAddress() == null )
            {
                recommendations.add( new Recommendation( RecommendationType.SET_BILLING_ADDRESS ) );
            }


            if ( addressesAvailable && props.getBillingAddress() != null )
            {
                // The selected id is resolved against the user's own addresses; an unknown id or
                // an address of another type gives SET_BILLING_ADDRESS.
                Address billingAddress = user.getAddresses().getById( props.getBillingAddress() );

                if ( billingAddress == null || billingAddress.getAddressType() != AddressEnums.Type.Billing )
                {
                    // The selected billing address is not a valid billing address.
                    recommendations.add( new Recommendation( RecommendationType.SET_BILLING_ADDRESS ) );
                }

                if ( billingAddress != null && billingAddress.getAddressType() == AddressEnums.Type.Billing )
                {
                    // Only the status strings "verified" and "trusted" are accepted; any other
                    // status asks the user to edit the address.
                    if ( !billingAddress.getStatus().equals( "verified" ) && !billingAddress.getStatus().equals( "trusted" ) )
                    {
                        recommendations.add( new Recommendation( RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_BILLING_ADDRESS ) );
                    }
                }
            }

            // If the user has address data...
            if ( addressesAvailable )
            {
                // Uses the billing address returned by the type lookup, not the selected one, so a
                // blank city or street there requests a new billing address even when the
                // selection itself is valid.
                Address billingAddress = user.getAddresses().getByType( AddressEnums.Type.Billing.getId() );
                if ( billingAddress != null )
                {
                    if ( UtilText.isBlank( billingAddress.getCity() ) ||
                            UtilText.isBlank( billingAddress.getStreet() ) )
                    {
                        recommendations.add( new Recommendation( RecommendationType.ADD_BILLING_ADDRESS ) );
                    }
                }
            }


            // If shipping to an address is not an allowed destination, any set shipping address is
            // simply removed and not validated further.
            if ( !shippingDestinations.contains( ShippingDestination.ADDRESS ) && props.getShippingAddress() != null )
            {
                recommendations.add( new Recommendation( RecommendationType.REMOVE_SHIPPING_ADDRESS ) );
            }
            else
            {
                if ( addressesAvailable && props.getShippingAddress() != null )
                {
                    // A selected id that is not found, or that points to a non-shipping address,
                    // is recommended for removal rather than replacement.
                    Address shippingAddress = user.getAddresses().getById( props.getShippingAddress() );

                    if ( shippingAddress == null || shippingAddress.getAddressType() != AddressEnums.Type.Shipping )
                    {
                        recommendations.add( new Recommendation( RecommendationType.REMOVE_SHIPPING_ADDRESS ) );
                    }

                    if ( shippingAddress != null && shippingAddress.getAddressType() == AddressEnums.Type.Shipping )
                    {
                        if ( !shippingAddress.getStatus().equals( "verified" ) && !shippingAddress.getStatus().equals( "trusted" ) )
                        {
                            recommendations.add( new Recommendation( RecommendationType.EDIT_UNVERIFIED_AND_UNTRUSTED_SHIPPING_ADDRESS ) );
                        }

                    }
                }
            }

        }

        // Check for valid delivery setup.
        if ( deliveryTypes.size() == 0 )
        {
            // There are no delivery type , so the project has some problems.
            recommendations.add( new MisconfigurationRecommendation( "There are no delivery types available" ) );
        }
        else
        {
            // There is no delivery type set.
            if ( props.getDeliveryType() == null )
            {
                recommendations.add( new Recommendation( RecommendationType.SET_DELIVERY ) );
            }

            // The selected delivery type is not in the list of possible delivery types of the products.
            else if ( !deliveryTypes.contains( props.getDeliveryType() ) )
            {
                // Delivery type must be invalid as there is no matching in the list of possible ones.
                if ( deliveryTypes.size() == 1 )
                {
                    // With exactly one allowed type the recommendation can name it. Example:
                    // allowed {POINT_OF_SALES} while MAIL_ORDER is selected gives
                    // SET_DELIVERY_TO_POS.
                    switch ( deliveryTypes.iterator().next() )
                    {
                        case MAIL_ORDER:
                            recommendations.add( new Recommendation( RecommendationType.SET_DELIVERY_TO_MAIL ) );
                            break;
                        case POINT_OF_SALES:
                            recommendations.add( new Recommendation( RecommendationType.SET_DELIVERY_TO_POS ) );
                            break;
                        default:
                            recommendations.add( new Recommendation( RecommendationType.SET_DELIVERY ) );
                            break;
                    }
                }
                else
                {
                    // With two or more allowed types the user must choose, so only the generic
                    // SET_DELIVERY is given.
                    recommendations.add( new Recommendation( RecommendationType.SET_DELIVERY ) );
                }
            }
        }

        // Check point of sales location.
        if ( props.getDeliveryType() == DeliveryType.POINT_OF_SALES || props.getDeliveryType() == DeliveryType.ON_SITE )
        {
            if ( props.getPointOfSalesLocationId() == null )
            {
                recommendations.add( new Recommendation( RecommendationType.SET_POINT_OF_SALES_LOCATION ) );
            }
            else
            {
                try
                {
                    // A null store is turned into an exception so that "not found" and any lookup
                    // failure both end in the same catch and the same recommendation.
                    if ( xtci.getStore( props.getPointOfSalesLocationId() ) == null )
                    {
                        throw new RuntimeException();
                    }
                }
                catch ( Exception e )
                {
                    recommendations.add( new Recommendation( RecommendationType.SET_POINT_OF_SALES_LOCATION ) );
                }
            }
        }

        // Check for packstation
        de.brilaro.cewe.xtci.enums.ShipmentMethod currentShipmentMethod = props.getShipmentMethod();
        if ( currentShipmentMethod != null && currentShipmentMethod == de.brilaro.cewe.xtci.enums.ShipmentMethod.DHL_PACKSTATION )
        {
            if ( props.getShipmentMethodPickupPointId() != null )
            {
                try
                {
                    // The return value is not used; the call only serves to see whether the
                    // service rejects the pickup point. Only InvalidPickupPoint is turned into a
                    // recommendation, and other exceptions are not caught here.
                    xtci.getPickupPoint( props.getShipmentMethodPickupPointId(), currentShipmentMethod.getId() );
                }
                catch ( XTCIException.InvalidPickupPoint e )
                {
                    recommendations.add( new Recommendation( RecommendationType.SET_SHIPPING_METHOD ) );
                }
            }
        }

        // Check invalid shipping arrangements.
        if ( ( props.getShipmentMethod() != null && props.getShipmentMethodPickupPointId() != null ) && ( props.getShippingAddress() != null ) &&
                ( props.getShipmentMethod().arePickupPointsAvailable() )
        )
        {
            // Remove shipping address.
            recommendations.add( new Recommendation( RecommendationType.REMOVE_SHIPPING_ADDRESS ) );
        }

        // Check invalid point of sales locations
        if ( props.getDeliveryType() == DeliveryType.POINT_OF_SALES || props.getDeliveryType() == DeliveryType.ON_SITE )
        {
            // OK - valid arrangement
        }
        else
        {
            // Reached only for delivery types other than POINT_OF_SALES and ON_SITE, where a
            // stored location has no use and is recommended for removal.
            if ( props.getPointOfSalesLocationId() != null )
            {
                // Remove point of sales location.
                recommendations.add( new Recommendation( RecommendationType.REMOVE_POINT_OF_SALES_LOCATION ) );
            }
        }

        // Check invalid delivery method or pickup point of sales location.
        {
            boolean shipmentMethodOK;
            // Stays false when allowedShipmentMethods or the current method is null, so a
            // pickup-point method then always fails the check below.
            boolean shippingMethodContained = false;

            // Check if the currently selected shipping method is in list.
            {
                if ( allowedShipmentMethods != null && currentShipmentMethod != null )
                {
                    for ( ShipmentMethod allowedMethod : allowedShipmentMethods )
                    {
                        // Model ids are strings and enum ids are numbers, so the enum id is turned
                        // into text before comparing. Example: enum id 3 is compared as "3".
                        if ( allowedMethod.getId().equals( currentShipmentMethod.getId() + "" ) )
                            shippingMethodContained = true;
                    }
                }

                // Only methods that use pickup points are validated: they must be allowed and have
                // a pickup point id. Other methods are accepted as they are.
                if ( props.getShipmentMethod() != null && props.getShipmentMethod().arePickupPointsAvailable() )
                {
                    // The method must be allowed and a pickup point id must be given.
                    shipmentMethodOK = shippingMethodContained && props.getShipmentMethodPickupPointId() != null;
                }
                else
                {
                    // Can not check this or this is correct.
                    shipmentMethodOK = true;
                }
            }

            if ( !shipmentMethodOK )
            {
                recommendations.add( new Recommendation( RecommendationType.SET_SHIPPING_METHOD ) );
            }

            // A shipment method only belongs to mail order delivery.
            boolean needToRemove = props.getDeliveryType() != DeliveryType.MAIL_ORDER && props.getShipmentMethod() != null;

            // Further check: If a pickup point is set and a shipment method is unset.
            if ( !needToRemove && props.getShipmentMethod() == null && props.getShipmentMethodPickupPointId() != null )
            {
                // A pickup point without any shipment method is leftover data, so the method
                // settings are recommended for removal.
                needToRemove = true;
            }

            // Further check: If a mobile phone is set and a shipment method is unset.
            if ( !needToRemove && props.getShipmentMethod() == null && props.getShipmentMethodMobilePhone() != null )
            {
                // Same rule as above, for a mobile phone number left without a shipment method.
                needToRemove = true;
            }

            // Further check: If a user id is set and a shipment method is unset.
            if ( !needToRemove && props.getShipmentMethod() == null && props.getShipmentMethodUserId() != null )
            {
                // Same rule again, for a user id left without a shipment method.
                needToRemove = true;
            }

            // Further check: There is only one method left and it is standard delivery.
            if ( !needToRemove && props.getShipmentMethod() != null && !shippingMethodContained )
            {
                // Example: the only allowed method maps to STANDARD_DELIVERY and the selected
                // method is not allowed, so the selection is removed. A non-numeric id here would
                // make Integer.valueOf throw.
                if ( allowedShipmentMethods != null && allowedShipmentMethods.size() == 1 )
                {
                    // Find the single option.
                    for ( ShipmentMethod m : allowedShipmentMethods )
                    {
                        de.brilaro.cewe.xtci.enums.ShipmentMethod mEnum = de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId( Integer.valueOf( m.getId() ) );
                        if ( mEnum == de.brilaro.cewe.xtci.enums.ShipmentMethod.STANDARD_DELIVERY )
                            needToRemove = true;
                    }
                }
            }

            // All four removal conditions lead to one REMOVE_SHIPPING_METHOD, added at most once.
            if ( needToRemove )
            {
                recommendations.add( new Recommendation( RecommendationType.REMOVE_SHIPPING_METHOD ) );
            }
        }

    }

    /**
     * Checks each stored coupon code with the service and returns the recommendation for the first
     * one it rejects. Returns null when there is no coupon list or every checked code passes.
     */
    static Recommendation getCouponRecommendation ( CEWECartProperties props, XTCIService xtci )
    {
        Recommendation result = null;
        ArrayList<CouponData> availableCoupons = props.getCouponData();

        if ( availableCoupons == null )
            return null;

        for ( CouponData data : availableCoupons )
        {
            // This uses break, not continue, so the first incomplete coupon entry ends the whole
            // check and later coupons are not checked.
            if ( data == null ||
                    data.getCampaign() == null ||
                    data.getCampaign().getCode() == null )
                break;

            String code = data.getCampaign().getCode();
            try
            {
                xtci.checkCoupon( code );
            }
            catch ( Throwable t )
            {
                // Any Throwable from the check is mapped to a coupon recommendation. A Throwable
                // that cannot be mapped is rethrown, wrapped in a RuntimeException.
                CouponRecommendation couponRecommendation = UtilCalculation.getCouponRecommendationFromException( t );

                if ( couponRecommendation == null )
                {
                    throw new RuntimeException( "is this a programming error or normal?", t );
                }
                else
                {
                    return couponRecommendation;
                }
            }
        }

        // result is never reassigned, so reaching this line always returns null.
        return result;
    }

}
