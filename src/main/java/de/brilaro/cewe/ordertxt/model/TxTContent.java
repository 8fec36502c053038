/*
 * Order-text object for a separately placed content; when an article id is set, that id is written
 * onto its order position part.
 */
package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.model.OrderPositionPart;

/**
 * A content of its own placed on a page (e.g. a produced alternative content), ordered as an
 * article if it has an article id.
 */
public class TxTContent extends TxTObject {
    /**
     * Identifier of the content; asOrderPositionPart does not write it into the part.
     */
    private String contentId;
    private Integer articleId;

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public Integer getArticleId() {
        return articleId;
    }

    public void setArticleId(Integer articleId) {
        this.articleId = articleId;
    }

    @Override
    public OrderPositionPart asOrderPositionPart() {
        OrderPositionPart part = super.asOrderPositionPart();
        // A null article id keeps whatever article id super.asOrderPositionPart set.
        if (articleId != null) {
            part.setArtId(articleId);
        }
        return part;
    }
}
