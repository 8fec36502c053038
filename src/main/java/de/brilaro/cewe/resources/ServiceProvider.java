/*
 * Read-only queries on service data: key account logos, name and id, articles by id, and shipment
 * fees and methods. Every lookup declares the EntityNotFoundException imported from the xtci
 * package, which is a different class from the one of the same name in this package. Logo lookups
 * can also be interrupted.
 */
package de.brilaro.cewe.resources;

import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.i18n.Money;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * Service data of the key account and the order server in the resource database: logos, the key
 * account's name, articles and shipment fees.
 */
public interface ServiceProvider {

    /**
     * The logo variants of a key account, with the ids they are stored under.
     */
    enum LogoType {
        /**
         * The ids 1, 2 and 3 are stored values independent of ordinal(), which starts at 0.
         */
        Landscape(1),
        Square(2),
        Menubar(3);

        private final int id;

        LogoType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    Id getKeyaccountLogo(LogoType type) throws EntityNotFoundException, InterruptedException;

    Id getKeyaccountLogo(LogoType type, boolean showMissing) throws EntityNotFoundException, InterruptedException;

    String getKeyaccountName() throws EntityNotFoundException;

    /**
     * The id of the key account the resources are set up for.
     */
    int getKeyaccount() throws EntityNotFoundException;

    Article getArticleById(int articleId) throws EntityNotFoundException;

    Money getShipmentFees(DeliveryType deliveryType, int inputSource) throws EntityNotFoundException;

    /**
     * The ShipmentMethod parameter is the xtci enum, while getShipmentMethods returns the xtci
     * model class of the same simple name.
     */
    Money getShipmentFees(ShipmentMethod shipmentMethod, DeliveryType deliveryType, int inputSource) throws EntityNotFoundException;

    List<de.brilaro.cewe.xtci.model.ShipmentMethod> getShipmentMethods() throws EntityNotFoundException;
}
