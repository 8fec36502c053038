package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.model.OrderCalculationShippingTime;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponseOrder;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.cewe.xtci.model.ShipmentMethodExcluded;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * Static helpers for shipment methods, shipping destinations and formatted delivery times of a
 * checkout.
 */
public class UtilShipment
{

    /**
     * Maps each calculated order's group id, as a string, to a formatted time range. Only the first
     * shipping time found is kept, so later entries never replace it.
     */
    public static Map<String, String> getFormattedShippingTimes ( OrderFamilyCalculationRequest request, OrderFamilyCalculationResponse response )
    {
        Map<String, String> result = new HashMap<String, String>();

        for ( OrderFamilyCalculationResponseOrder familyOrder : response.getContent().getOrders() )
        {
            if ( familyOrder.getShippingTimes() != null && familyOrder.getShippingTimes().getShippingTimes() != null )
            {
                for ( OrderCalculationShippingTime times : familyOrder.getShippingTimes().getShippingTimes() )
                {
                    int express = times.getExpress();

                    Date min = null;
                    Date max = null;

                    // Only non-express times are parsed. For express entries min and max stay
                    // null, the formatter returns null, and the key is left free for a later
                    // entry.
                    if ( express == 0 )
                    {
                        // A new formatter is created each time because SimpleDateFormat is not
                        // thread-safe. The pattern has no zone, so times are read in the default
                        // time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );

                        try
                        {
                            min = sdf.parse( times.getMinTime() );
                            max = sdf.parse( times.getMaxTime() );
                        }
                        catch ( ParseException e )
                        {
                            // If parsing fails, min may already be set while max stays null. The
                            // result is then shown as an open range.
                            LoggerFactory.getLogger( UtilShipment.class ).error( "Failed to parse Shipping-Time!" );
                        }
                    }

                    if ( result.get( "" + familyOrder.getGroupId().getValue() ) == null )
                    {
                        result.put( "" + familyOrder.getGroupId().getValue(), getFormattedShippingTimes( min, max ) );
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null when both dates are null, a single date when both format to the same day, and
     * otherwise "min - max". A missing side becomes an empty string, e.g. " - 12.05.2024".
     */
    public static String getFormattedShippingTimes ( Date min, Date max )
    {

        if ( min == null && max == null )
        {
            return null;
        }

        String minString = "";
        String maxString = "";

        if ( min != null )
        {
            // Uses the default locale's date style with no time, so two times on the same day
            // produce a single date.
            minString = SimpleDateFormat.getDateInstance().format( min );
        }

        if ( max != null )
        {
            maxString = SimpleDateFormat.getDateInstance().format( max );
        }


        if ( minString.equals( maxString ) )
        {
            return minString;
        }
        else
        {
            return minString + " - " + maxString;
        }

    }

    /**
     * Get the allowed shipment methods based on the available shipment methods, the delivery types and the shipping
     * groups of the order parts.
     *
     * @return A set containing the allowed shipment methods. Returns an empty set if mail order is not a delivery type
     *         or no shipment methods are available.
     * @throws XTCIServiceException
     * @throws XTCIException
     */
    static Set<ShipmentMethod> getAllowedShipmentMethods ( Collection<OrderPart> orderParts, XTCIService xtci, CartOrderpartsCalculations calculations, Set<DeliveryType> deliveryTypes ) throws XTCIException, XTCIServiceException
    {
        Set<ShipmentMethod> results = new HashSet<ShipmentMethod>();

        OrderingDetailsResponse detailedResponse = xtci.getOrderingDetails();

        if ( detailedResponse.getContent().getShipmentMethods() == null ||
                detailedResponse.getContent().getShipmentMethods().getMethods() == null )
        {
            return results;
        }
        else
        {
            // Shipment methods only apply to mail order, so no method is allowed without it.
            if ( !deliveryTypes.contains( DeliveryType.MAIL_ORDER ) )
                return results;

            int size = detailedResponse.getContent().getShipmentMethods().getMethods().size();
            for ( int i = 0; i < size; i++ )
            {
                results.add( detailedResponse.getContent().getShipmentMethods().getMethods().get( i ) );
            }

            // Now filter the list with respect to the exclusions.
            for ( ShipmentMethod shipmentMethod : detailedResponse.getContent().getShipmentMethods().getMethods() )
            {

                // A null exclusion list would throw here.
                for ( ShipmentMethodExcluded excluded : shipmentMethod.getExcludeds() )
                {
                    // Filter out all shipping methods whereas the shipping group is in the list of excluded.
                    if ( calculations == null )
                    {
                        // Without calculations the shipping groups are unknown, so no method is
                        // excluded by group.
                        continue;
                    }
                    else
                    {
                        // All order parts must support the method.
                        for ( OrderPart orderPart : orderParts )
                        {
                            // Converts the content's shipping group to a number. A non-numeric
                            // value throws NumberFormatException.
                            int shippingGroup = Integer.valueOf( calculations.getShippingGroupOfContent( orderPart.getOrder().getContentId() ) );

                            if ( excluded.getName().equals( "group" ) )
                            {
                                // Postcards only disable the method if the cart contains nothing but postcards.
                                if ( excluded.getValue() == shippingGroup && ( ( shippingGroup != ShippingGroup.POSTCARD.getId() ) ||
                                        hasJustPostcards( orderParts, calculations ) ) )
                                {
                                    // Is excluded, so can not be headed by this shipping method.
                                    LoggerFactory.getLogger( CEWECartManager.class ).warn( "shipment-method {} not supported for shipping-group {}", shipmentMethod.getId(), excluded.getValue() );
                                    if ( results.contains( shipmentMethod ) )
                                    {
                                        results.remove( shipmentMethod );
                                    }
                                }
                            }
                        }
                    }
                }

                // fromId returns null for ids the client does not know. Such methods are dropped
                // even if no exclusion matched.
                if ( de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId( Integer.valueOf( shipmentMethod.getId() ) ) == null )
                {
                    // Unknown shipping method. We won't use it.
                    if ( results.contains( shipmentMethod ) )
                    {
                        results.remove( shipmentMethod );
                    }
                }
            }
        }

        return results;
    }

    /**
     * Returns true for an empty collection.
     */
    private static boolean hasJustPostcards ( Collection<OrderPart> orderParts, CartOrderpartsCalculations calculations )
    {
        boolean postcardsOnly = true;
        for ( OrderPart orderPart : orderParts )
        {
            if ( Integer.valueOf( calculations.getShippingGroupOfContent( orderPart.getOrder().getContentId() ) ) != ShippingGroup.POSTCARD.getId() )
            {
                postcardsOnly = false;
                break;
            }
        }

        return postcardsOnly;
    }

    /**
     * Determine the possible shipping destinations based on the delivery type and based on the products in the
     * cart.
     * <p/>
     * If the shipping address is not available due to point of sales delivery, then an indicator is set.
     *
     * @param props      The cart properties.
     * @param indicators A set of indicators used to identify if the shipping address is supported.
     * @return The possible shipping destinations.
     */
    static Set<ShippingDestination> determineShippingAddresses (
            List<OrderPart> orderParts,
            CEWECartProperties props,
            Set<CartIndicator> indicators
    )
    {
        // Any delivery type other than point of sales or mail order gives no base destination.
        // Only direct shipping for postcards may be added.
        Set<ShippingDestination> shippingDestinations = new HashSet<ShippingDestination>();

        if ( props.getDeliveryType() == DeliveryType.POINT_OF_SALES )
        {
            indicators.add( CartIndicator.SHPADR_NA_DUE_TO_DELIVERYPOS );
            shippingDestinations.add( ShippingDestination.POINT_OF_SALES );
        }
        else if ( props.getDeliveryType() == DeliveryType.MAIL_ORDER )
        {
            shippingDestinations.add( ShippingDestination.BILLING_ADDRESS );
            shippingDestinations.add( ShippingDestination.ADDRESS );
        }


        for ( OrderPart orderPart : orderParts )
        {
            if ( orderPart.getProjectType() == ProjectType.POSTCARD )
            {
                shippingDestinations.add( ShippingDestination.DIRECT_SHIPPING );
            }
        }

        return shippingDestinations;
    }
}
