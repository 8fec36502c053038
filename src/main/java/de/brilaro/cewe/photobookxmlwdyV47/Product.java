package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * <p>
 * This class holds all general declarations that can be made within a product definition.
 * </p>
 * <p>
 * Including the product name and generall information e.g. does the product have a assistant, how is it bound, which pages are allowed to contain background images, and many others.
 * </p>
 */
@Root(name = "album")
public class Product implements Serializable {
    /**
     * Binding values are compared against the binding attribute text, so they must match the XML
     * spelling exactly.
     */
    public static final String BINDING_ARTIFICIALLEATHER = "artificialleather"; // auƟenhartfolie (laminiert)
    public static final String BINDING_BOOKLET          = "booklet"; // taschenheftchen
    public static final String BINDING_CLAMP            = "clamp"; // klammerheftung
    /**
     * english: cromolinen
     */
    public static final String BINDING_CROMOLINEN       = "cromolinen";
    public static final String BINDING_CALENDARSIMPLEX  = "calendar_simplex";
    public static final String BINDING_HARDCOVER        = "hardcover"; // hardcover
    public static final String BINDING_LEATHER          = "leather"; // lederglanz
    public static final String BINDING_SOFTCOVER        = "softcover"; // softcover
    public static final String ASSEMBLYWAY_CLIENT       = "client";
    public static final String ASSEMBLYWAY_FACTORY      = "factory";
    /**
     * Used by: cover_is_0<br>
     * special assistant: Cover = {0}
     */
    public static final String PRODUCTIONPAGENUMBERING_COVERIS0 = "cover_is_0";
    /**
     * Used by: cover_is_1<br>
     * special assistant: Cover = {1}
     */
    public static final String PRODUCTIONPAGENUMBERING_COVERIS1 = "cover_is_1";
    /**
     * Page type names are upper case. The naming style values below are lower case, so the two
     * groups are not interchangeable.
     */
    public static final String PAGETYPE_EMPTY                 = "EMPTY";
    public static final String PAGETYPE_FULLCOVER             = "FULLCOVER";
    public static final String PAGETYPE_CONTENT               = "CONTENT";
    public static final String PAGETYPE_NORMAL                = "NORMAL";
    public static final String PAGETYPE_SPINE                 = "SPINE";
    /**
     * Naming style values must match the pageNamingStyle attribute text exactly.
     */
    public static final String PAGENAMINGSTYLE_BOOK           = "book"; // saddle: BuNr, left is even
    public static final String PAGENAMINGSTYLE_COLLEGEBLOCK   = "college_block"; // noStitch: Name & signa
    public static final String PAGENAMINGSTYLE_ADDRESSBOOK    = "addressbook"; // infinityRing: Name & signa
    public static final String PAGENAMINGSTYLE_STICKER        = "sticker"; // sticker specific paging
    public static final String PAGENAMINGSTYLE_COPYBOOK       = "copybook"; // AppBook: Name & signa
    public static final String PAGENAMINGSTYLE_MEMORY         = "memory"; // Card: empty
    public static final String PAGENAMINGSTYLE_BOTHSIDESCARD  = "both_sided_card"; // Greeting card with bleed on left
                                                                                    // side and on right side
    public static final String PAGENAMINGSTYLE_XMLFILE        = "xml_file";
    /**
     * The attributes are boxed types, so a missing XML attribute stays null. Callers must check
     * for null before unboxing.
     */
    @Attribute
    private String              name;
    @Attribute
    private Integer             version;
    @Attribute
    private Integer             sortSequence;
    @Attribute
    private String              space;
    @Attribute
    private Boolean             canHaveBackground;
    @Attribute
    private Boolean             showLayoutTab;
    @Attribute
    private Boolean             hasLogoOnSpine;
    @Attribute
    private String              pageNamingStyle;
    @Attribute
    private String              pageNamingFile;
    @Attribute
    private Boolean             hasAssistant;
    // define safe margins staring from the edge
    @Attribute(name = "safetymargin")
    private Integer             safetyMargin;
    // define bleed margins staring from the edge
    @Attribute(name = "bleedmargin")
    private Integer             bleedMargin;
    @Attribute(name = "bleedmargincover")
    private Integer             bleedMarginCover;
    @Attribute(name = "bleedmargincoverhorizontal")
    private Integer             bleedMarginCoverHorizontal;
    @Attribute(name = "bleedmargincoververtical")
    private Integer             bleedMarginCoverVertical;
    /**
     * Number can not be used for printing<br>
     * normalpagehorizontalclamp is the sum of the number pixels of the two
     * pages in common width. That are the clamps.<br>
     * If the width of the one page is different from the width of the opposite
     * page then the exceeding pixels will be used for safety regions (left and
     * right) against the common values of top/bottom <br>
     * So the first clamp would be range[ base - n / 4, base + n / 4 ], the
     * second [ base + n / 4, base + 3 * n / 4 ]
     */
    @Attribute(name = "normalpagehorizontalclamp")
    private Integer             normalPageHorizontalClamp;
    @Attribute
    /** page safety around the cover: horizontal */
    private Integer             coverExtraHorizontal;
    @Attribute
    /** page safety around the cover: vertical */
    private Integer             coverExtraVertical;
    @Element(name = "usablesize")
    private Size                useableSize;
    /** specially for calendars this defines the border width of the page */
    @Element
    private Surroundings        surroundings;
    /** specially for photobook2 this defines the block configuration for spine pages */
    @Element
    private Spines              spines;
    @Element
    private InnerElementString  pages;
    @Attribute
    private Boolean             canBeRotated;
    @Element(name = "productionnumbering")
    private InnerElementString  productionNumbering;
    @Attribute
    private String              productionPageNumbering;
    @Attribute
    private String              binding;
    @Attribute
    private String              assemblyWay;
    @Attribute
    private Integer             numOfNormalPages;
    @Attribute
    private Integer             defaultSellingPages;
    @Element
    private ProductDefaults     defaults;
    @Element
    private Barcodes            barcodes;
    @Element(name = "rotationredirects")
    private RotationRedirects   rotationRedirects;
    /**
     * When a page gets rotated within a cover (and the other way round) we need to know which template, and such,
     * might fit instead of the
     * current. The offered replacements are sorted, with the most suitable replacement as first one. Furthermore, if
     * the same page number of
     * the current page is used within the redirection range then that page should be used.
     */
    @Element(name = "contentredirects")
    private ContentRedirects    contentRedirects;
    @Element
    /** (Photobook2) Show stamp when product hasn't been completely finished. */
    private Stamp               stamp;
    /**
     * transient used to indicate if the logo on spine must be shown.
     */
    private transient boolean   mShowLogoOnSpine;

    public Integer getCoverExtraVertical() {
        return coverExtraVertical;
    }

    public void setCoverExtraVertical(Integer coverExtraVertical) {
        this.coverExtraVertical = coverExtraVertical;
    }

    public Integer getCoverExtraHorizontal() {
        return coverExtraHorizontal;
    }

    public void setCoverExtraHorizontal(Integer coverExtraHorizontal) {
        this.coverExtraHorizontal = coverExtraHorizontal;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSafetyMargin() {
        return safetyMargin;
    }

    public void setSafetyMargin(Integer safetyMargin) {
        this.safetyMargin = safetyMargin;
    }

    public Integer getBleedMargin() {
        return bleedMargin;
    }

    public void setBleedMargin(Integer bleedMargin) {
        this.bleedMargin = bleedMargin;
    }

    public Integer getBleedMarginCover() {
        return bleedMarginCover;
    }

    public void setBleedMarginCover(Integer bleedMarginCover) {
        this.bleedMarginCover = bleedMarginCover;
    }

    public Boolean getHasAssistant() {
        return hasAssistant;
    }

    public void setHasAssistant(Boolean hasAssistant) {
        this.hasAssistant = hasAssistant;
    }

    public Integer getNormalPageHorizontalClamp() {
        return normalPageHorizontalClamp;
    }

    public void setNormalPageHorizontalClamp(Integer normalPageHorizontalClamp) {
        this.normalPageHorizontalClamp = normalPageHorizontalClamp;
    }

    public String getProductionPageNumbering() {
        return productionPageNumbering;
    }

    public void setProductionPageNumbering(String productionPageNumbering) {
        this.productionPageNumbering = productionPageNumbering;
    }

    public Integer getDefaultSellingPages() {
        return defaultSellingPages;
    }

    public void setDefaultSellingPages(Integer defaultSellingPages) {
        this.defaultSellingPages = defaultSellingPages;
    }

    public String getSpace() {
        return space;
    }

    public void setSpace(String space) {
        this.space = space;
    }

    public String getBinding() {
        return binding;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    public String getPageNamingStyle() {
        return pageNamingStyle;
    }

    public void setPageNamingStyle(String pageNamingStyle) {
        this.pageNamingStyle = pageNamingStyle;
    }

    public String getPageNamingFile() {
        return pageNamingFile;
    }

    public void setPageNamingFile(String pageNamingFile) {
        this.pageNamingFile = pageNamingFile;
    }

    public Integer getSortSequence() {
        return sortSequence;
    }

    public void setSortSequence(Integer sortSequence) {
        this.sortSequence = sortSequence;
    }

    public Boolean getCanBeRotated() {
        return canBeRotated;
    }

    public void setCanBeRotated(Boolean canBeRotated) {
        this.canBeRotated = canBeRotated;
    }

    public Integer getNumOfNormalPages() {
        return numOfNormalPages;
    }

    public void setNumOfNormalPages(Integer numOfNormalPages) {
        this.numOfNormalPages = numOfNormalPages;
    }

    public String getAssemblyWay() {
        return assemblyWay;
    }

    public void setAssemblyWay(String assemblyWay) {
        this.assemblyWay = assemblyWay;
    }

    public Boolean getCanHaveBackground() {
        return canHaveBackground;
    }

    public void setCanHaveBackground(Boolean canHaveBackground) {
        this.canHaveBackground = canHaveBackground;
    }

    public Boolean getShowLayoutTab() {
        return showLayoutTab;
    }

    public void setShowLayoutTab(Boolean showLayoutTab) {
        this.showLayoutTab = showLayoutTab;
    }

    public Boolean getHasLogoOnSpine() {
        return hasLogoOnSpine;
    }

    public void setHasLogoOnSpine(Boolean hasLogoOnSpine) {
        this.hasLogoOnSpine = hasLogoOnSpine;
    }

    public Barcodes getBarcodes() {
        return barcodes;
    }

    public void setBarcodes(Barcodes barcodes) {
        this.barcodes = barcodes;
    }

    public Size getUseableSize() {
        return useableSize;
    }

    public void setUseableSize(Size useableSize) {
        this.useableSize = useableSize;
    }

    public InnerElementString getProductionNumbering() {
        return productionNumbering;
    }

    public void setProductionNumbering(InnerElementString productionNumbering) {
        this.productionNumbering = productionNumbering;
    }

    public InnerElementString getPages() {
        return pages;
    }

    public void setPages(InnerElementString pages) {
        this.pages = pages;
    }

    public Spines getSpines() {
        return spines;
    }

    public void setSpines(Spines spines) {
        this.spines = spines;
    }

    public Surroundings getSurroundings() {
        return surroundings;
    }

    public void setSurroundings(Surroundings surroundings) {
        this.surroundings = surroundings;
    }

    public RotationRedirects getRotationRedirects() {
        return rotationRedirects;
    }

    public void setRotationRedirects(RotationRedirects rotationRedirects) {
        this.rotationRedirects = rotationRedirects;
    }

    public ContentRedirects getContentRedirects() {
        return contentRedirects;
    }

    public void setContentRedirects(ContentRedirects contentRedirects) {
        this.contentRedirects = contentRedirects;
    }

    public ProductDefaults getDefaults() {
        return defaults;
    }

    public void setDefaults(ProductDefaults defaults) {
        this.defaults = defaults;
    }

    public Integer getBleedMarginCoverVertical() {
        return bleedMarginCoverVertical;
    }

    public void setBleedMarginCoverVertical(Integer bleedMarginCoverVertical) {
        this.bleedMarginCoverVertical = bleedMarginCoverVertical;
    }

    public Integer getBleedMarginCoverHorizontal() {
        return bleedMarginCoverHorizontal;
    }

    public void setBleedMarginCoverHorizontal(Integer bleedMarginCoverHorizontal) {
        this.bleedMarginCoverHorizontal = bleedMarginCoverHorizontal;
    }

    public Stamp getStamp() {
        return stamp;
    }

    public void setStamp(Stamp stamp) {
        this.stamp = stamp;
    }

    /**
     * get the maximum font height of the spine text
     *
     * @param pageCount
     *            number of pages for which the font height is to be retrieved
     * @return the maximum font height, or 0 if no spines are declared
     */
    public float getSpineTextSize(int pageCount) {
        // A product without spine declarations has no spine text, so 0 is returned instead of
        // failing. This covers a missing spines element and an empty spine list element.
        if (getSpines() == null || getSpines().getSpines() == null)
            return 0;
        // Stays true until a spine with exactly this page count is found. There is no
        // interpolation between neighbouring page counts.
        boolean defaultValue = true;
        float descriptionFontSize = 0;
        // search for the right spine information according to the pageCount value
        for (Spine spine : getSpines().getSpines())
            if (spine.getPages() == pageCount) {
                // maxfontheight is widened from Integer to float. A missing attribute throws
                // NullPointerException on unboxing.
                descriptionFontSize = spine.getMaxFontHeight();
                defaultValue = false;
                break;
            }
        // A declared spine list that lacks the requested page count is a data error, not a zero
        // size. Callers must only pass page counts listed in the spine declaration.
        if (defaultValue)
            throw new RuntimeException("paranoia exception: given pageCount("
                                            + pageCount
                                            + ") not found in spine declaration for "
                                            + name);
        return descriptionFontSize;
    }

    /**
     * get the physical spine width
     *
     * @param pageCount
     *            number of pages in the kmf for and which the width is to be
     *            retrieved
     * @return the physical width of the spine, or 0 if no spines are declared
     */
    public double getSpineWidth(int pageCount) {
        // Same contract as getSpineTextSize: 0 when nothing is declared, an exception when the
        // page count is not listed.
        if (getSpines() == null || getSpines().getSpines() == null)
            return 0;
        boolean defaultValue = true;
        double spineWidth = 0f;
        for (Spine spine : getSpines().getSpines())
            if (spine.getPages() == pageCount) {
                // The integer width attribute is widened to double without scaling. For example,
                // width 12 returns 12.0 in the same units as the XML.
                spineWidth = spine.getWidth();
                defaultValue = false;
                break;
            }
        if (defaultValue)
            throw new RuntimeException("paranoia exception: given pageCount("
                                            + pageCount
                                            + ") not found in spine declaration for "
                                            + name);
        return spineWidth;
    }


    /**
     * Reads only the transient flag, never the hasLogoOnSpine attribute. After Java
     * deserialization it is always false until setShowSpineLogo is called again.
     */
    public boolean showSpineLogo() {
        return mShowLogoOnSpine;
    }

    public void setShowSpineLogo(boolean showSpineLogo) {
        mShowLogoOnSpine = showSpineLogo;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

}
