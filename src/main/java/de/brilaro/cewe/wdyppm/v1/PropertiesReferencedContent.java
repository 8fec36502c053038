/*
 * Holds the content produced for one area in place of its own: a file path, a content id, an
 * article id and a price class, kept as one properties entry under a fixed id. toJSON writes the
 * fields under the keys path, contentId, articleId and priceClass, and read restores them from the
 * same keys. All mutable fields are guarded by the instance monitor, so serializing and setting
 * can run on different threads.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.json.JSONObject;

/**
 * Content produced for an area instead of its own content (the area's
 * AREA_ALTERNATIVE_PRODUCTION_CONTENT marker holds the id): a file, its content id and the
 * article or price class it is ordered as. Kept in the document's properties.
 */
public class PropertiesReferencedContent implements ProjectDocument.PropertiesEntry {
    /**
     * Final and set once, so getId needs no lock.
     */
    private final String id;
    private String contentPath;
    private String contentId;
    /**
     * An Integer rather than an int, so an absent article stays null instead of becoming 0; only
     * read assigns it.
     */
    private Integer articleId;
    private String priceClass;

    PropertiesReferencedContent(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public synchronized String getContentPath() {
        return contentPath;
    }

    public synchronized void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    public synchronized String getContentId() {
        return contentId;
    }

    public synchronized void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public synchronized Integer getArticleId() {
        return articleId;
    }

    public synchronized String getPriceClass() {
        return priceClass;
    }

    public synchronized void setPriceClass(String priceClass) {
        this.priceClass = priceClass;
    }

    @Override
    public synchronized JSONObject toJSON() {
        JSONObject o = new JSONObject();
        o.putOpt("path", contentPath);
        o.putOpt("contentId", contentId);
        o.putOpt("articleId", articleId);
        o.putOpt("priceClass", priceClass);
        return o;
    }

    @Override
    public synchronized void read(JSONObject o) {
        contentPath = o.optString("path", null);
        contentId = o.optString("contentId", null);
        // The has check keeps a missing key as null instead of a number, so reading {} leaves all
        // four fields null.
        articleId = o.has("articleId") ? o.optInt("articleId") : null;
        priceClass = o.optString("priceClass", null);
    }
}
