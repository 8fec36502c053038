/*
 * Picks a delivery type for an article id or for an article category, preferring mail order. Both
 * overloads apply the same rule to the list the provider returns.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;

import java.util.ArrayList;
import java.util.List;

public class UtilDelivery {

    public static DeliveryType getMailOrderOrFirstAvailableDeliveryType(ArticleProvider articleProvider, int articleId){
        DeliveryType preferredDeliveryType = DeliveryType.MAIL_ORDER;
        List<DeliveryType> deliveryTypes;
        try {
            deliveryTypes = articleProvider.getDeliveryTypes(articleId);
        } catch (EntityNotFoundException e) {
            deliveryTypes = new ArrayList<>();
        }

        // Mail order is kept if it is offered or if the list is empty, so an unknown article also
        // returns MAIL_ORDER. Otherwise the first listed type wins: for example, a list [A, B]
        // without mail order gives A.
        if (!deliveryTypes.contains(preferredDeliveryType) && deliveryTypes.size() > 0){
            preferredDeliveryType = deliveryTypes.get(0);
        }

        return preferredDeliveryType;
    }

    public static DeliveryType getMailOrderOrFirstAvailableDeliveryType(ArticleProvider articleProvider, ArticleCategory articleCategory){
        DeliveryType preferredDeliveryType = DeliveryType.MAIL_ORDER;
        List<DeliveryType> deliveryTypes;
        try {
            deliveryTypes = articleProvider.getDeliveryTypes(articleCategory);
        } catch (EntityNotFoundException e) {
            deliveryTypes = new ArrayList<>();
        }

        // As in the id overload, an unknown category gives an empty list and therefore MAIL_ORDER.
        if (!deliveryTypes.contains(preferredDeliveryType) && deliveryTypes.size() > 0){
            preferredDeliveryType = deliveryTypes.get(0);
        }

        return preferredDeliveryType;
    }
}
