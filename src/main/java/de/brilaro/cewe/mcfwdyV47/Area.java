/*
 * Holds one placed area: a type string, position (left, top), width and height, rotation, z-order,
 * border, shadow and colour settings, and optional nested Text, Image, Clipart and ImageBackground
 * objects. Accessors read and write fields directly with no checks. move shifts the position, and
 * clone builds a copy whose nested objects are cloned as well. Nothing in this class ties the
 * nested objects to areaType, so any of them can be set whatever the type.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "area")
public class Area implements Serializable, Cloneable {
    /**
     * Values used for areaType; the field itself is a plain String and nothing here checks it
     * against these constants.
     */
    public static final String AREATYPE_IMAGE = "IMAGEAREA";
    public static final String AREATYPE_IMAGEBACKGROUND = "IMAGEBACKGROUNDAREA";
    public static final String AREATYPE_FREETEXT = "FREETEXTAREA";
    public static final String AREATYPE_CLIPART = "CLIPARTAREA";
    public static final String AREATYPE_SPINELOGO = "SPINELOGOAREA";

    @Attribute(name = "areatype")
    private String areaType;

    @Attribute
    private double width;

    @Attribute
    private int rotation;

    @Attribute
    private int zposition;

    @Attribute
    private double left;

    @Attribute
    private double top;

    @Attribute
    private double height;

    @Attribute
    private boolean borderenabled;


    @Attribute
    private int sizeborder;

    /**
     * The only field with a non-default initial value: a new Area is selectable unless set
     * otherwise, and clone copies the current value.
     */
    @Attribute
    private boolean mIsSelectable = true;


    @Attribute
    private String colorborder;

    /**
     * Shadow settings are boxed, so null stays distinct from 0 or false; the getters return null
     * unchanged and clone shares the references.
     */
    @Attribute
    private Integer shadowIntensity;
    @Attribute
    private Integer shadowDistance;
    @Attribute
    private Boolean shadowEnabled;
    @Element
    private Text text;

    @Element
    private Image image;

    @Attribute
    private String backgroundcolor;

    @Element
    private Clipart clipart;


    @Attribute
    private String foregroundcolor;

    @Attribute
    private Boolean emptyText;

    /**
     * isImmutableSize reads null here as false, but clone passes the raw value through
     * setImmutableSize, so a null stays null in the copy.
     */
    @Attribute
    private Boolean immutableSize;

    @Element(name = "imagebackground")
    private ImageBackground imageBackground;

    public Area() {
        // intentionally left empty
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double aWidth) {
        width = aWidth;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int aRotation) {
        rotation = aRotation;
    }

    public int getZposition() {
        return zposition;
    }

    public void setZposition(int aZposition) {
        zposition = aZposition;
    }

    public String getAreaType() {
        return areaType;
    }

    public void setAreaType(String aAreaType) {
        areaType = aAreaType;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(double aLeft) {
        left = aLeft;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double aHeight) {
        height = aHeight;
    }

    public boolean isBorderenabled() {
        return borderenabled;
    }

    public void setBorderenabled(boolean aBorderenabled) {
        borderenabled = aBorderenabled;
    }

    public boolean isIsSelectable() {
        return mIsSelectable;
    }

    public void setIsSelectable(boolean aValue) {
        mIsSelectable = aValue;
    }

    public int getSizeborder() {
        return sizeborder;
    }

    public void setSizeborder(int aSizeborder) {
        sizeborder = aSizeborder;
    }

    public double getTop() {
        return top;
    }

    /**
     * This overload takes an int, which widens to double. An int argument selects it, so setTop(5)
     * stores 5.0, while setTop(5.0) goes to setTop(double).
     */
    public void setTop(int value) {
        top = value;
    }

    public String getColorborder() {
        return colorborder;
    }

    public void setColorborder(String aColorborder) {
        colorborder = aColorborder;
    }

    public Text getText() {
        return text;
    }

    public void setText(Text aText) {
        text = aText;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image aImage) {
        image = aImage;
    }

    public Boolean getShadowEnabled() {
        return shadowEnabled;
    }

    public void setShadowEnabled(Boolean aShadowEnabled) {
        shadowEnabled = aShadowEnabled;
    }

    public Integer getShadowIntensity() {
        return shadowIntensity;
    }

    public void setShadowIntensity(Integer aShadowIntensity) {
        shadowIntensity = aShadowIntensity;
    }

    public Integer getShadowDistance() {
        return shadowDistance;
    }

    public void setShadowDistance(Integer aShadowDistance) {
        shadowDistance = aShadowDistance;
    }

    public void setTop(double aTop) {
        top = aTop;
    }

    public String getForegroundColor() {
        return foregroundcolor;
    }

    public void setForegroundColor(String aForegroundcolor) {
        foregroundcolor = aForegroundcolor;
    }

    public String getBackgroundColor() {
        return backgroundcolor;
    }

    public Clipart getClipart() {
        return clipart;
    }

    public void setClipart(Clipart aClipart) {
        clipart = aClipart;
    }

    @Override
    public String toString() {
        // Includes only width, rotation, zposition, areaType, left, height, top and image, with
        // image rendered through its own toString.
        return "Area [width=" + width + ", rotation=" + rotation
                + ", zposition=" + zposition + ", areaType=" + areaType
                + ", left=" + left + ", height=" + height + ", top=" + top
                + ", image=" + image + "]";
    }

    public Boolean getEmptyText() {
        return emptyText;
    }

    public void setEmptyText(Boolean aEmptyText) {
        emptyText = aEmptyText;
    }

    /**
     * Shifts the area without resizing it: with left 10 and top 5, move(2, -3) gives left 12 and
     * top 2.
     */
    public void move(double dx, double dy) {
        left += dx;
        top += dy;
    }

    @Override
    public Area clone() {
        // The copy is built field by field from the no-arg constructor rather than through
        // Object.clone, so a field added to the class must also be added here, or the copy keeps
        // its default.
        Area area = new Area();
        area.areaType = areaType;
        area.backgroundcolor = backgroundcolor;
        area.borderenabled = borderenabled;
        // Nested objects get their own copies through their clone methods, and null stays null;
        // Strings and boxed values are immutable, so sharing those references is enough.
        area.clipart = clipart == null ? null : clipart.clone();
        area.colorborder = colorborder;
        area.emptyText = emptyText;
        area.foregroundcolor = foregroundcolor;
        area.height = height;
        area.image = image == null ? null : image.clone();
        area.mIsSelectable = mIsSelectable;
        area.left = left;
        area.rotation = rotation;
        area.shadowDistance = shadowDistance;
        area.shadowEnabled = shadowEnabled;
        area.shadowIntensity = shadowIntensity;
        area.sizeborder = sizeborder;
        area.text = text == null ? null : text.clone();
        area.top = top;
        area.width = width;
        area.zposition = zposition;
        area.setImmutableSize(immutableSize);

        // Uses the same null-preserving copy as clipart, image and text, written as an if/else
        // through the setter.
        if (imageBackground != null){
            area.setImageBackground(imageBackground.clone());
        }else {
            area.setImageBackground(null);
        }
        return area;
    }

    public ImageBackground getImageBackground() {
        return imageBackground;
    }

    public void setImageBackground(ImageBackground imageBackground) {
        this.imageBackground = imageBackground;
    }

    public Boolean isImmutableSize() {
        // Unboxes with null treated as false, so callers get a non-null value even when the
        // attribute was never set.
        return immutableSize == null ? false : immutableSize;
    }

    public void setImmutableSize(Boolean immutableSize) {
        this.immutableSize = immutableSize;
    }


}
