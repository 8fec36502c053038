/*
 * Prices a cart by sending it to the XTCI order calculation service and turning the response into
 * a CartOrderpartsCalculations result. createCartWithCalculation converts the cart into a request
 * and calls the service. It then walks every returned order and position, matching each one to its
 * request declaration by position number, to build per-order part lists, per-shipping-group costs
 * and coupons, and cart-wide totals. If anything in that step throws,
 * getCouponRecommendationFromException turns a coupon error into a CouponRecommendation, the named
 * coupon is dropped from the cart properties, and the calculation runs again recursively. Any
 * other failure is rethrown as a ConversionException.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import androidx.annotation.Nullable;

import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.cart.XTCIBuilderConverter;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.CouponSum;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponseOrder;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.AbstractCartManager;
import de.brilaro.shoppingcart.ArticlePaidFromCredit;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.Cost;
import de.brilaro.shoppingcart.CostAggregated;
import de.brilaro.shoppingcart.CostNetGross;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Coupon;
import de.brilaro.shoppingcart.Order;
import de.brilaro.shoppingcart.OrderPartCalculation;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;
import de.brilaro.shoppingcart.ShippingGroupCosts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds only static helpers and no state, so every call works from its arguments alone.
 */
public class UtilCalculation {

    /**
     * Maps a coupon error from the service to a recommendation to remove that coupon, carrying the
     * coupon code taken from the exception. It returns null when the throwable is not a coupon
     * exception or its code is not one of those listed. The checks run in order and the first
     * match wins. Only the combination case (65) also passes the exception message on to the
     * recommendation.
     */
    @Nullable
    static CouponRecommendation getCouponRecommendationFromException(Throwable e) {
        if (XTCIException.isCouponException(e)) {
            // The cast relies on isCouponException having already identified an XTCIException. The
            // code may be null, and the caller treats a null code as "clear all coupons".
            String couponCode = ((XTCIException) e).getCouponCode();
            if (XTCIException.isException(e, 66)) {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD, couponCode);
            }
            if (XTCIException.isException(e, 67)) {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_CLIENT, couponCode);
            }
            if (XTCIException.isException(e, 70)) {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_AVAILABLE, couponCode);
            }
            if (XTCIException.isException(e, 71)) {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_QUANTITY, couponCode);
            }
            if (XTCIException.isException(e, 72)) {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_EXPIRED, couponCode);
            }
            // Both the positive and the negative code are passed for this case and the next, so
            // either sign gives the same recommendation.
            if (XTCIException.isException(e, 73, -73)) {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NEEDS_MINIMUM_VALUE, couponCode);
            }
            if (XTCIException.isException(e, 74, -74)) {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_ARTICLES, couponCode);
            }
            if (XTCIException.isException(e, 75)) {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_NEW_CUSTOMERS, couponCode);
            }
            if (XTCIException.isException(e, 77)) {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE, couponCode);
            }
            if (XTCIException.isException(e, 78)) {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ONLY_VALID_FOR_EXISTING_CUSTOMERS, couponCode);
            }
            if (XTCIException.isException(e, 79)) {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_CASHED, couponCode);
            }
            if (XTCIException.isException(e, 65)) {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_COUPONS_CANNOT_BE_COMBINED, couponCode, e.getMessage());
            }
            if (XTCIException.isException(e, 64)) {
                return new CouponRecommendation(RecommendationType.REMOVE_COUPON_BECAUSE_ALREADY_ENTERED, couponCode);
            }
        }
        // Null tells the caller this is not a recoverable coupon problem, so it rethrows the
        // original error.
        return null;
    }

    /**
     * Returns the full calculation for the cart, retrying after removing a rejected coupon each
     * time the service reports one. Each retry passes the same dataToClean set along, so it
     * gathers every recommendation applied across all attempts, and it may be null. A call ends
     * with an exception when an error maps to no recommendation or when nothing could be removed
     * for it.
     */
    public static CartOrderpartsCalculations createCartWithCalculation(CWResources cwResources, CWWorkspace cwWorkspace, Cart cart, XTCIService xtciService, boolean useTestData, Set<Recommendation> dataToClean) throws AbstractCartManager.ConversionException {
        XTCIBuilderConverter converter = new XTCIBuilderConverter(cwWorkspace, cwResources);

        // Starts empty and is handed to the converter. The lookups further down read it by order
        // content id, and it is also placed in the result.
        Map contentIdsToOrder = new HashMap<>();
        TypedMap cartProperties = cart.getProperties();
        // Wraps the cart's property map so that the catch block can read and replace the coupon
        // list on it.
        CEWECartProperties properties = new CEWECartProperties(cartProperties);

        OrderFamilyCalculationResponse response;
        OrderFamilyCalculationRequest request;

        try {
            request = converter.createOrdercalculations(cart, contentIdsToOrder);

            response = xtciService.calculateOrder(request);

            Map groupIdMappingForShipment = new HashMap<>();

            Map<String, String> shippingTime = UtilShipment.getFormattedShippingTimes(request, response);

            Map<String, ShippingGroupCosts> shippingCostsMap = new HashMap<>();
            Map<Integer, List<Coupon>> couponsPerShipment = new HashMap<>();

            long totalPriceOrder = response.getContent().getTotalBillSum().getValue();
            long productSum = response.getContent().getTotalProductsSum().getValue();

            // A missing coupon total counts as zero. It is stored as a negative refund further
            // down.
            long creditSum = response.getContent().getTotalCouponSum() != null ? response.getContent().getTotalCouponSum().getValue() : 0;
            int productsCount = response.getContent().getTotalProductsQuantity().getValue();

            // instantiate cost information for order list
            CurrencyCode currency = cwResources.getArticleProvider().getCurrency();
            double currencyVATShare = cwResources.getArticleProvider().getVATShare();

            List<ArticlePaidFromCredit> articlePaidFromCredit = new ArrayList<>();

            List<CostAggregated> orderListTotalCostCalculations = new ArrayList<>();

            // calculation of all orders
            List<OrderWithPartsCalculation> cartCalculations;
            // projection of all orders to all positions.
            Map<Order, List<OrderPartCalculation>> positionsByOrder = new HashMap<>();
            // Adds the shipping of each shipping group only once, even when several orders share
            // the group (see the check before shippingCostsMap is filled).
            long totalShipmentCosts = 0;

            // Unique order positions id required when using subparts
            int orderPosIdCounter = 0;

            // One pass over the response orders. Coupons are grouped per shipping group, and each
            // position is turned into part calculations under the cart Order that declared it.
            for (OrderFamilyCalculationResponseOrder order : response.getContent().getOrders()) {
                if (order.getCouponSum() != null) {
                    for (CouponSum couponSum : order.getCouponSum()) {
                        // Creates the coupon list for a group id the first time the group appears.
                        // For example, two orders in group 1 with one coupon each end with two
                        // Coupons under key 1.
                        if (couponsPerShipment.get(order.getGroupId().getValue()) == null) {
                            couponsPerShipment.put(order.getGroupId().getValue(), new ArrayList<>());
                        }
                        couponsPerShipment.get(order.getGroupId().getValue()).add(new Coupon(couponSum.getCode(), CostNetGross.costOfGross(Money.moneyOf(currency, couponSum.getValue()), currencyVATShare)));
                    }
                }

                // Every position and every sub-part takes the next orderPosIdCounter value. For
                // example, a position with two parts gets 0, its parts get 1 and 2, and the next
                // position starts at 3.
                for (int i = 0; i < order.getOrderpositions().size(); i++) {
                    OrderPosition orderPos = order.getOrderpositions().get(i);

                    // If the content was paid from credit we add it to the article list
                    if (orderPos.getDiscountType() != null && orderPos.getDiscountType().equals(DiscountType.PHOTOPACKS.getId())) {
                        // Each position with the photo-pack discount adds its own entry, so one
                        // article can appear several times in the list.
                        int quantity = orderPos.getNumberOfPhotos();
                        // apply number of coupons to each found occurence of an article paid from the credit
                        ArticlePaidFromCredit freeArticle = new ArticlePaidFromCredit();
                        freeArticle.setQuantity(quantity);
                        freeArticle.setArticleId(orderPos.getArtId());
                        articlePaidFromCredit.add(freeArticle);
                    }

                    // now we need to map the calculation result to the appropriate order struct
                    // because there is no direct mapping from result to n=article value we scan through each received article to find the matching article in the payload
                    OrderPosition orderPosDeclaration = null;
                    // There is no break, so if several declarations share a position number, the
                    // last one wins.
                    for (OrderPosition dec : request.getOrderPositions()) {
                        // TODO optimize. A lot!
                        if (dec.getPos().equals(orderPos.getPos())) {
                            orderPosDeclaration = dec;
                        }
                    }

                    // This is thrown inside the try, so it reaches the catch below, which rethrows
                    // it as a ConversionException unless it maps to a coupon recommendation.
                    if (orderPosDeclaration == null) {
                        // that should not happen. is likely to be a programming error.
                        throw new RuntimeException("orderPosDeclaration is null. This should not happen.");
                    }

                    long totalShippingCosts;
                    long shipmentFeeCosts;
                    long paymentFeeCosts;
                    long salesTaxCosts;

                    long provincialSalesTax;
                    long totalCost;
                    // These order-level amounts are recomputed for every position of the order,
                    // but they are used only when the order's Order payload is first seen below.
                    totalShippingCosts = order.getTransfer().getPrice().intValue();
                    totalCost = order.getBillSum().getValue();

                    shipmentFeeCosts = 0;
                    paymentFeeCosts = 0;
                    salesTaxCosts = 0;
                    provincialSalesTax = 0;

                    if (order.getShipmentMethodFee() != null) {
                        shipmentFeeCosts += order.getShipmentMethodFee().getPrice();
                    }
                    if (order.getPaymethodFee() != null) {
                        paymentFeeCosts += order.getPaymethodFee().getPrice().intValue();
                    }

                    if (order.getSalesTax() != null) {
                        salesTaxCosts += order.getSalesTax().getValue();
                    }

                    if (order.getProvincialSalesTax() != null) {
                        provincialSalesTax += order.getProvincialSalesTax().getValue();
                    }

                    // first, check whether the order is already know to the result set.
                    List<OrderPartCalculation> partCalculations = positionsByOrder.get(orderPosDeclaration.getWdyOrderPayload());
                    // Null means this is the first position for this cart Order. Only then are its
                    // list, its group-id mapping and its group costs created.
                    if (partCalculations == null) {
                        // create the calculation result set for this order
                        partCalculations = new ArrayList<>();
                        positionsByOrder.put((Order) orderPosDeclaration.getWdyOrderPayload(), partCalculations);

                        // The key is whatever contentIdsToOrder holds for the order's content id,
                        // and the value is the shipping group id as a string.
                        groupIdMappingForShipment.put(contentIdsToOrder.get(((Order) orderPosDeclaration.getWdyOrderPayload()).getContentId()), "" + order.getGroupId().getValue());

                        // we can also collect costs on order basis
                        List<CostAggregated> costs = new ArrayList<>();
                        costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, shipmentFeeCosts), currencyVATShare), CostType.SHIPMENT_FEE));
                        costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, paymentFeeCosts), currencyVATShare), CostType.PAYMENT_FEE));
                        costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, totalShippingCosts), currencyVATShare), CostType.SHIPPING));
                        // Sales taxes are built with a VAT share of 0, while the other fee lines
                        // use the article provider's VAT share.
                        costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, salesTaxCosts), 0), CostType.SALES_TAX));
                        costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, provincialSalesTax), 0), CostType.PROVINCIAL_SALES_TAX));
                        costs.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, totalCost), currencyVATShare), CostType.TOTAL));

                        // For multiple shipping groups
                        if (shippingCostsMap.get("" + order.getGroupId().getValue()) == null) {
                            totalShipmentCosts += totalShippingCosts;
                        }
                        shippingCostsMap.put("" + order.getGroupId().getValue(), new ShippingGroupCosts(costs, cwResources.getArticleProvider().getCurrency()));
                    }
                    // add the calculation result to the calculated order list regardless of existing or new list
                    Money positionPrice = Money.moneyOf(cwResources.getArticleProvider().getCurrency(), orderPos.getPrice().intValue());
                    // The price is treated as gross or net depending on pricesIncludesVAT. The
                    // first flag is true only when both the declaration and the response position
                    // have non-null part lists and the response list is not empty. The last flag
                    // is false only for the photo base price discount, and a null discount type
                    // gives true.
                    OrderPartCalculation ocRes = new OrderPartCalculation(new de.brilaro.shoppingcart.OrderPart(orderPosIdCounter++, orderPosDeclaration.getArtId().toString(), orderPosDeclaration.getQuantity()), cwResources.getArticleProvider().pricesIncludesVAT()
                            ? CostNetGross.costOfGross(positionPrice, cwResources.getArticleProvider().getVATShare())
                            : CostNetGross.costOfNet(positionPrice, cwResources.getArticleProvider().getVATShare()), orderPosDeclaration.getParts() != null &&
                            orderPosDeclaration.getParts().getParts() != null && orderPos.getParts() != null && orderPos.getParts().getParts() != null
                            && orderPos.getParts().getParts().size() > 0, !Objects.equals(orderPos.getDiscountType(), DiscountType.PHOTO_BASE_PRICE.getId()));
                    partCalculations.add(ocRes);
                    // Sub-parts of the position
                    if (orderPos.getParts() != null && orderPos.getParts().getParts() != null) {
                        // Sub-parts are added to the same list right after their parent position,
                        // each with its own id and always without the two flags.
                        for (OrderPositionPart part : orderPos.getParts().getParts()) {
                            Money partPrice = Money.moneyOf(cwResources.getArticleProvider().getCurrency(), ((Number) part.getPrice()).intValue());
                            OrderPartCalculation subOcRes = new OrderPartCalculation(new de.brilaro.shoppingcart.OrderPart(orderPosIdCounter++, String.valueOf(part.getArtId()), part.getQuantity()), cwResources.getArticleProvider().pricesIncludesVAT()
                                    ? CostNetGross.costOfGross(partPrice, cwResources.getArticleProvider().getVATShare())
                                    : CostNetGross.costOfNet(partPrice, cwResources.getArticleProvider().getVATShare()));
                            partCalculations.add(subOcRes);
                        }
                    }
                }
            }

            // we go through the list of projected orders and recreate thier parts relating to each order.
            cartCalculations = new ArrayList<>();
            // positionsByOrder is a HashMap, so the order of cartCalculations does not follow the
            // response order. The same articlePaidFromCredit list is passed to every entry.
            for (Map.Entry<Order, List<OrderPartCalculation>> orderPartCalculationEntry : positionsByOrder.entrySet()) {
                Order order = orderPartCalculationEntry.getKey();
                List<OrderPartCalculation> orderPartCalculations = orderPartCalculationEntry.getValue();
                cartCalculations.add(new OrderWithPartsCalculation(order, orderPartCalculations, articlePaidFromCredit));
            }

            orderListTotalCostCalculations.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, totalPriceOrder), currencyVATShare), CostType.TOTAL));
            orderListTotalCostCalculations.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, totalShipmentCosts), currencyVATShare), CostType.SHIPPING));
            // The coupon total is negated, so a creditSum of 500 becomes a REFUND_COUPON cost of
            // -500.
            orderListTotalCostCalculations.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, -creditSum), currencyVATShare), CostType.REFUND_COUPON));
            orderListTotalCostCalculations.add(new CostAggregated(CostNetGross.costOfGross(Money.moneyOf(currency, productSum), currencyVATShare), CostType.PRODUCT_SUM));

            TypedMap ordersCalculationProperties = cart.getProperties();
            CartOrderpartsCalculations result = new CartOrderpartsCalculations(cartCalculations, ordersCalculationProperties, orderListTotalCostCalculations, cart, shippingTime,
                    groupIdMappingForShipment, shippingCostsMap, couponsPerShipment, productsCount, contentIdsToOrder);
            result.setRiskyCart(response.getContent().isRiskyCart());

            return result;
        } catch (Exception e) {
            // A non-null recommendation means a coupon caused the failure and the calculation can
            // be retried without that coupon.
            CouponRecommendation recommendation = getCouponRecommendationFromException(e);
            if (recommendation == null) {
                throw new AbstractCartManager.ConversionException(e);
            }

            // Remove coupon from cart because the entered one is wrong
            boolean removed = false;
            // With no coupon code, all coupon data is cleared. This counts as a removal only if
            // there was coupon data before, so clearing an already empty list rethrows instead of
            // retrying.
            if (recommendation.getCouponCode() == null) {
                removed = properties.getCouponData() != null;
                properties.setCouponData(null);
            } else if (properties.getCouponData() != null) {
                // Removal happens on the list returned by getCouponData and breaks right away, so
                // the list is never touched again by the loop after the change. If no coupon
                // matches the code, nothing is removed and no retry is made.
                for (CouponData couponData : properties.getCouponData()) {
                    if (couponData.getCampaign().getCode().equals(recommendation.getCouponCode())) {
                        ArrayList<CouponData> coupons = properties.getCouponData();
                        coupons.remove(couponData);
                        properties.setCouponData(coupons);
                        removed = true;
                        break;
                    }
                }
            }
            // Without a removal the retry would send the same cart again and get the same error,
            // so the original error is rethrown instead.
            if (!removed) {
                throw new AbstractCartManager.ConversionException(e);
            }
            // The recommendation is recorded only after a coupon was actually removed, so callers
            // can report the removal.
            if (dataToClean != null) {
                dataToClean.add(recommendation);
            }

            // Redo calculation with updated cart
            return createCartWithCalculation(cwResources, cwWorkspace, cart, xtciService, useTestData, dataToClean);
        }
    }
}
