/*
 * Mutable serializable record of an article id and the number of its units covered by credit. The
 * id may be null, and the quantity defaults to 0.
 */
package de.brilaro.shoppingcart;

import java.io.Serializable;

/**
 * A number of units of an article which were paid from prepaid credit (e.g. a photo pack).
 */
public class ArticlePaidFromCredit implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer mArticleId;
    private int mQuantity;

    public Integer getArticleId() {
        return mArticleId;
    }

    public void setArticleId(Integer articleId) {
        mArticleId = articleId;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }
}
