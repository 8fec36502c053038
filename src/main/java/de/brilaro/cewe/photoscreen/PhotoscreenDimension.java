/*
 * Maps each photoscreen size in centimetres, width first, to an order article id and back: each
 * constant fixes its width, height and id, the getters read them, and getDimensionForId finds the
 * constant for an id.
 */
package de.brilaro.cewe.photoscreen;

/**
 * The sizes (width x height in cm) a photoscreen can be switched between, each tied to its
 * article id.
 *
 * <p>NOTE: the article ids are placeholders: the real
 * ids of the order server's article list were not in the tree. Replace them with the ids of the
 * article database (table articles) before shipping.</p>
 */
public enum PhotoscreenDimension {
    P20x20(20, 20, 7001),
    P20x30(20, 30, 7002),
    P20x40(20, 40, 7003),
    P20x60(20, 60, 7004),
    P20x80(20, 80, 7005),
    P30x30(30, 30, 7006),
    P30x40(30, 40, 7007),
    P30x60(30, 60, 7008),
    P30x90(30, 90, 7009),
    P40x40(40, 40, 7010),
    P40x50(40, 50, 7011),
    P40x60(40, 60, 7012),
    P40x80(40, 80, 7013),
    P50x50(50, 50, 7014),
    P50x60(50, 60, 7015),
    P50x70(50, 70, 7016),
    P60x60(60, 60, 7017),
    P60x80(60, 80, 7018),
    P60x90(60, 90, 7019);

    private final int widthCm;
    private final int heightCm;
    private final int articleId;

    PhotoscreenDimension(int widthCm, int heightCm, int articleId) {
        this.widthCm = widthCm;
        this.heightCm = heightCm;
        this.articleId = articleId;
    }

    public int getWidthCm() {
        return widthCm;
    }

    public int getHeightCm() {
        return heightCm;
    }

    public int getAssociatedArticleId() {
        return articleId;
    }

    /**
     * Plain int equality with this constant's id; getDimensionForId uses it as its match test.
     */
    public boolean isAssociatedWith(int articleId) {
        return this.articleId == articleId;
    }

    /**
     * @return the dimension of the article, or null when the article is no known photoscreen size
     */
    public static PhotoscreenDimension getDimensionForId(int articleId) {
        // Scans in declaration order and returns the first match, so with duplicate ids the
        // earlier constant wins; 7010 gives P40x40, and an id of no constant gives null, which
        // callers must check.
        for (PhotoscreenDimension d : values()) {
            if (d.isAssociatedWith(articleId)) {
                return d;
            }
        }
        return null;
    }
}
