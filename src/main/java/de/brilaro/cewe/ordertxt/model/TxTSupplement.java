/*
 * Article id and quantity of an extra article, turned into a position part of type supplement.
 */
package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.model.OrderPositionPart;

/**
 * An additional article ordered with the product (e.g. extra page packs), with its quantity.
 */
public class TxTSupplement {
    private int articleId;
    /**
     * Defaults to 1, so a supplement whose quantity is never set orders one.
     */
    private int quantity = 1;

    public int getArticleId() {
        return articleId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public OrderPositionPart asOrderPositionPart() {
        // Builds a fresh part with no base-class call; only type, article id and quantity are set.
        OrderPositionPart part = new OrderPositionPart();
        part.setType("supplement");
        part.setArtId(articleId);
        part.setQuantity(quantity);
        return part;
    }
}
