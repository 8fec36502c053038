/*
 * Builds an OrderFamilyCalculationRequest from a cart in two stages. First each order's project is
 * loaded, converted and post-processed into positions, which are tagged with their order and
 * numbered across the whole cart. Then the checkout settings read through CEWECartProperties, and
 * the article provider's discount types and transfer models, are copied onto the request.
 * repairDeliveryType runs last because it needs the positions' article ids to check the declared
 * delivery type.
 */
package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.Currency;
import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.InputSource;
import de.brilaro.cewe.xtci.model.Location;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationShipmentMethod;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.PayMethod;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * Turns a cart into the order family calculation request of the order server: the positions of
 * every order (from the projects' converters, without producing files) plus the checkout settings
 * of the cart.
 */
public class XTCIBuilderConverter {
    private final CWWorkspace mProjectWorkspace;
    private final CWResources mCWResources;

    public XTCIBuilderConverter(CWWorkspace projectWorkspace, CWResources cwResources) {
        mProjectWorkspace = projectWorkspace;
        mCWResources = cwResources;
    }

    /**
     * Builds the calculation request of the cart. If contentIdsToOrder is given, it is filled with
     * each order's content id mapped to the content id its positions carry after post processing.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public OrderFamilyCalculationRequest createOrdercalculations(Cart cart, Map contentIdsToOrder) throws Exception {
        List<OrderPosition> positions = new ArrayList<>();
        for (Order order : cart.getOrders()) {
            // A project that fails to load throws IOException through unwrap, which aborts the
            // whole request instead of skipping the order.
            CWProject<?> project = UtilCheck.unwrap(mProjectWorkspace.load(order.getContentId()));
            XTCIConverter converter = project.createXTCIConverter();
            List<OrderPosition> converted = converter.postProcessPositions(converter.convert(project, order.getCount()), null);
            for (OrderPosition position : converted) {
                // Every position of one order gets that same Order object as its payload.
                position.setWdyOrderPayload(order);
                if (contentIdsToOrder != null) {
                    // An order with several positions writes its key once per position, so the
                    // content id of its last position wins; a null position content id falls back
                    // to the order's own.
                    contentIdsToOrder.put(order.getContentId(),
                            position.getContentId() != null ? position.getContentId() : order.getContentId());
                }
            }
            positions.addAll(converted);
        }
        // Numbering runs after all orders are collected, so the numbers are cart-wide: two
        // positions from the first order and one from the second get 1, 2 and 3.
        enumeratePositions(positions);

        CEWECartProperties props = new CEWECartProperties(cart.getProperties());
        OrderFamilyCalculationRequest request = new OrderFamilyCalculationRequest();
        request.setOrderPositions(positions);
        // Each getter decodes its map entry again; settings that are unset are simply left off the
        // request.
        if (props.getInputSource() != null) {
            request.setInputSource(new InputSource(props.getInputSource().getId()));
        }
        if (props.getCurrency() != null) {
            request.setCurrency(new Currency(props.getCurrency().getISOCode()));
        }
        if (props.getDeliveryType() != null) {
            request.setDeliveryType(new de.brilaro.cewe.xtci.model.DeliveryType(props.getDeliveryType().getId()));
        }
        if (props.getPaymentMethod() != null) {
            request.setPayMethod(new PayMethod(props.getPaymentMethod().getId()));
        }
        Location location = new Location();
        // Without a point of sales id, the location is still sent, with id 0.
        location.setId(props.getPointOfSalesLocationId() != null ? props.getPointOfSalesLocationId() : 0);
        request.setLocation(location);
        if (props.getShipmentMethod() != null) {
            OrderDeclarationShipmentMethod shipmentMethod = new OrderDeclarationShipmentMethod();
            shipmentMethod.setId(props.getShipmentMethod().getId());
            shipmentMethod.setPickupPointId(props.getShipmentMethodPickupPointId());
            shipmentMethod.setUserId(props.getShipmentMethodUserId());
            shipmentMethod.setMobilePhone(props.getShipmentMethodMobilePhone());
            request.setShipmentMethod(shipmentMethod);
        }
        if (props.getBillingAddress() != null) {
            request.setBillingAddress(new Address(props.getBillingAddress()));
        }
        // The shipping address is sent only for mail order; for other delivery types, only the
        // billing address goes out.
        if (props.getShippingAddress() != null && props.getDeliveryType() == DeliveryType.MAIL_ORDER) {
            request.setShippingAddress(new Address(props.getShippingAddress()));
        }
        // Only the campaign of each coupon is sent; setCouponData stores empty lists as null, so
        // an empty campaign list is never set.
        if (props.getCouponData() != null) {
            List<CouponCampaign> campaigns = new ArrayList<>();
            for (CouponData data : props.getCouponData()) {
                campaigns.add(data.getCampaign());
            }
            request.setCouponCampaign(campaigns);
        }
        // Discount types and transfer models come from the article provider, not from the values
        // setDiscountTypes and setTransferModels store in the cart.
        ArticleProvider articles = mCWResources.getArticleProvider();
        List<InnerElementString> discountTypes = new ArrayList<>();
        for (DiscountType type : articles.getDiscountTypes()) {
            discountTypes.add(new InnerElementString(type.getId()));
        }
        request.setDiscountTypes(discountTypes);
        List<InnerElementInt> transferModels = new ArrayList<>();
        for (TransferModel model : articles.getTransferModels()) {
            transferModels.add(new InnerElementInt(model.getId()));
        }
        request.setTransferModels(transferModels);
        // Runs after the positions and the delivery type are set, because the check needs both.
        if (request.getDeliveryType() != null) {
            repairDeliveryType(mCWResources, request);
        }
        return request;
    }

    /**
     * Numbers the positions 1..n in list order.
     */
    public static void enumeratePositions(List<OrderPosition> positions) {
        int pos = 1;
        for (OrderPosition position : positions) {
            position.setPos(pos++);
        }
    }

    /**
     * If the declared delivery type is not offered for every article of the request, it is
     * replaced by one that is (mail order preferred, then point of sales).
     */
    public static void repairDeliveryType(CWResources resources, OrderDeclarationRequest request) {
        // There is nothing to check without a declared type or without positions.
        if (request.getDeliveryType() == null || request.getOrderPositions() == null) {
            return;
        }
        try {
            ArticleProvider articles = resources.getArticleProvider();
            Set<DeliveryType> common = null;
            for (OrderPosition position : request.getOrderPositions()) {
                // Positions without an article id take no part in the intersection.
                if (position.getArtId() == null) {
                    continue;
                }
                // Copied into a LinkedHashSet, so retainAll never changes the provider's
                // collection and the provider's order is kept for the final fallback pick.
                Set<DeliveryType> types = new LinkedHashSet<>(articles.getDeliveryTypes(position.getArtId()));
                if (common == null) {
                    common = types;
                } else {
                    common.retainAll(types);
                }
            }
            DeliveryType declared = DeliveryType.fromId(request.getDeliveryType().getValue());
            // Leaves the request unchanged when no position had an article id, when the articles
            // share no delivery type, or when the declared type is shared; a null declared type
            // counts as not offered. Example: articles offering {MAIL_ORDER, POINT_OF_SALES} and
            // {POINT_OF_SALES} share {POINT_OF_SALES}, so a declared MAIL_ORDER is replaced by
            // POINT_OF_SALES.
            if (common == null || common.isEmpty() || (declared != null && common.contains(declared))) {
                return;
            }
            DeliveryType repaired = common.contains(DeliveryType.MAIL_ORDER) ? DeliveryType.MAIL_ORDER
                    : common.contains(DeliveryType.POINT_OF_SALES) ? DeliveryType.POINT_OF_SALES : common.iterator().next();
            LoggerFactory.getLogger(XTCIBuilderConverter.class).warn("delivery type {} not offered for the articles, using {}", declared, repaired);
            request.setDeliveryType(new de.brilaro.cewe.xtci.model.DeliveryType(repaired.getId()));
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(XTCIBuilderConverter.class).warn("cannot check the delivery type", e);
        }
    }
}
