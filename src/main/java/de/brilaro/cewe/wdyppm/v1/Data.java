/*
 * Holds the content of one Area (resource id, text markup and address, background styling, image
 * matrix, filters, border, mask and overlay) as fields read and written by the XML serializer.
 * Many accessors from the implemented interfaces map onto the same fields: image, SVG, drawing,
 * background and id all use `file`, and the image, drawing and inner matrices all share
 * `innerImageMatrix`. Fields stored as strings are parsed lazily into transient caches, and each
 * setter updates both forms. beforeMarshal turns the live filter and border settings into
 * serializable wrappers, and unmarshalComplete does the reverse after reading. Geometry setters
 * and the type checks in setMarkup and isEmpty go through the parent Area, so updateParent must be
 * called before them.
 */
package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.skia.Matrix;

import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.OperationNotSupportedException;
import de.brilaro.core.text.UtilText;
import de.brilaro.property.Properties;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.MarshalledObject;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import std.Optional;
import std.datasource.abstractions.dao.Id;

/**
 * One class serves every area kind; the parent area's type is consulted only in setMarkup and
 * isEmpty, so the other accessors work on any instance.
 */
@Root(name = "data")
public class Data implements AreaDecoration, AreaHtml, AreaHtmlWithAddress, AreaImage, AreaSVG, AreaProductionBackground, AreaSVGCalendarium, Hashable, MarshalledObject, UnmarshalledObject, AreaDrawing , AreaBorder{
    /**
     * Defaults to CROP, and setScaleType maps null back to CROP, so hashCode can call ordinal() on
     * it.
     */
    @Attribute
    AreaImage.ScaleType scaleType = AreaImage.ScaleType.CROP;
    @Attribute
    private boolean automaticallyManageTextSize;
    /**
     * Id of the area's single resource as the JSON text from Id.toJson; the image, SVG, drawing,
     * background and id accessors all read and write this one field.
     */
    @Attribute
    private String file;
    /**
     * Serialized mirror of mFilterSettings; it is rebuilt by beforeMarshal and read back by
     * unmarshalComplete, so code should change filters through setImageEffects rather than this
     * list.
     */
    @ElementList(entry = "filter")
    private List<ImageEffect> imageEffects;
    @Attribute
    private String backgroundHue;
    @Attribute
    private String backgroundFading;
    @Attribute
    private String backgroundRotation;
    @Attribute
    private String backgroundAlignment;
    @Element
    private Address address;
    @Element
    private Markup markup;
    /**
     * Nine floats joined by ';' with a trailing separator, e.g. the identity is
     * "1.0;0.0;0.0;0.0;1.0;0.0;0.0;0.0;1.0;".
     */
    @Attribute
    private String innerImageMatrix;
    @Attribute
    private Float maxAutoSize;

    /**
     * Parsed form of innerImageMatrix; null until first read or set, after which every matrix
     * getter copies from it.
     */
    private transient float[] innerImageMatrixCache;
    /**
     * Parsed Id of file, filled on the first getSVG call or directly by setSVG.
     */
    private transient Id fileCache;
    /**
     * Owning Area, set only through updateParent and never copied by createCopy.
     */
    private transient Area parent;
    /**
     * Live filter list handed out by getImageEffects; imageEffects is only its serialized form.
     */
    private transient List<FilterSettings> mFilterSettings;
    /**
     * Scratch matrix reused by getDPI so that each call does not allocate a new one.
     */
    private transient Matrix mTmpM;
    private transient BorderSettings borderSettings;

    /**
     * Serialized wrapper of borderSettings, kept in step by beforeMarshal and unmarshalComplete.
     */
    @Element
    private DataBorder dataBorder;
    @Attribute
    private Boolean isPlaceHolderAddress;
    @Attribute
    private Boolean empty;
    @Attribute
    private Integer backgroundColor;
    @Attribute
    private String ceweTag;

    /**
     * The id of a mask, serialized as json.
     */
    @Attribute
    String mask;
    /**
     * Parsed Id of mask, filled lazily by getMask; createCopy leaves it null, so a copy parses
     * mask again on first use.
     */
    private transient Id maskCache;

    @Attribute
    private Float maskRatio;


    @Element
    private Rect maskRelativeRect;
    @Attribute
    private String clipartOverlay;

    @Attribute
    private Float overlayRatio;


    @Element
    private Rect overlayRelativeRect;

    @Element
    private Rect originRelativeRect;

    /**
     * Builds a new instance under src's monitor so that no setter on src can run in the middle of
     * the copy. Address, markup, rects, the matrix cache and each filter setting are copied into
     * new objects, while fileCache is shared. parent, maskCache, imageEffects and dataBorder are
     * not copied: the copy has no parent until updateParent, and the wrappers are rebuilt by the
     * next beforeMarshal.
     */
    static Data createCopy(Data src) {
        final Data res = new Data();
        synchronized (src) {
            if (src.address != null) {
                res.address = Address.createCopy(src.address);
            }

            res.backgroundAlignment = src.backgroundAlignment;
            res.backgroundFading = src.backgroundFading;
            res.backgroundHue = src.backgroundHue;
            res.backgroundRotation = src.backgroundRotation;
            res.backgroundColor = src.backgroundColor == null ? null : new Integer(src.backgroundColor.intValue());
            res.empty = src.empty;
            res.scaleType = src.scaleType;
            res.automaticallyManageTextSize = src.automaticallyManageTextSize;
            res.maxAutoSize = src.maxAutoSize;
            res.ceweTag = src.ceweTag;
            res.file = src.file;
            if (src.mFilterSettings != null) {
                res.mFilterSettings = new ArrayList<FilterSettings>(src.mFilterSettings.size());
                for (int i = 0; i < src.mFilterSettings.size(); i++) {
                    // Each filter setting goes through Properties.mixedCopy, so the copy's list
                    // does not hold src's FilterSettings objects.
                    res.mFilterSettings.add(Properties.mixedCopy(src.mFilterSettings.get(i)));
                }
            }
            if(src.borderSettings != null){
                res.borderSettings = Properties.mixedCopy(src.borderSettings);
            }
            res.innerImageMatrix = src.innerImageMatrix;
            if (src.innerImageMatrixCache != null) {
                res.innerImageMatrixCache = Arrays.copyOf(src.innerImageMatrixCache, src.innerImageMatrixCache.length);
            }
            res.fileCache = src.fileCache;
            if (src.markup != null) {
                res.markup = Markup.createCopy(src.markup);
            }

            res.isPlaceHolderAddress = src.isPlaceHolderAddress;
            res.mask = src.mask;
            res.clipartOverlay = src.clipartOverlay;
            if (src.overlayRelativeRect != null) {
                res.overlayRelativeRect = new Rect(src.overlayRelativeRect);
            }
            if (src.maskRelativeRect != null) {
                res.maskRelativeRect = new Rect(src.maskRelativeRect);
            }
            res.maskRatio = src.maskRatio;
            res.overlayRatio = src.overlayRatio;
            if (src.originRelativeRect != null) {
                res.originRelativeRect = new Rect(src.originRelativeRect);
            }
        }
        return res;
    }

    /**
     * Parses file into an Id on first use and caches it; if file is set but Id.parse finds
     * nothing, a ValidationException is thrown on every call, because the cache stays null.
     */
    @Override
    public synchronized Id getSVG() {
        if (fileCache == null && file != null) {
            Optional<Id> id = Id.parse(file);
            if (id.isPresent()) {
                fileCache = id.get();
            } else {
                throw new ProjectDocument.ValidationException("unparsable id: " + file);
            }
        }
        return fileCache;
    }

    @Override
    public synchronized void setSVG(Id id) {
        this.fileCache = id;
        if (id == null) {
            this.file = null;
        } else {
            this.file = id.toJson();
        }

    }

    @Override
    public synchronized void setDrawing(Id id) {
        setSVG(id);
    }

    @Override
    public synchronized Id getDrawing() {
        return getSVG();
    }

    @Override
    public synchronized Id getImage() {
        return getSVG();
    }

    @Override
    public synchronized void setImage(Id id) {
        setSVG(id);
    }

    @Override
    public synchronized Address getAddress() {
        return address;
    }

    @Override
    public synchronized void setAddress(Address address, AddressMarkupGenerator f) {
        this.address = address;
        if (f == null) {
            throw new IllegalArgumentException();
        }
        final String m = f.createMarkup(this);
        if (m == null) {
            markup = null;
        } else {
            markup = new Markup();
            markup.setMarkup(m);
        }
    }

    @Override
    public synchronized String getMarkup() {
        if (markup == null) {
            return null;
        }
        return markup.getMarkup();
    }

    @Override
    public synchronized void setMarkup(String markup) {
        if (getArea().getType() == AreaType.HtmlWithAddress) {
            throw new OperationNotSupportedException("use setAddress with a MarkupFormatter");
        }
        if (markup == null) {
            this.markup = null;
        } else {
            this.markup = new Markup();
            this.markup.setMarkup(markup);
        }
    }

    @Override
    public void setAutomaticallyManagedTextSize(boolean automaticallyManagedTextSize) {
        this.automaticallyManageTextSize = automaticallyManagedTextSize;
    }

    @Override
    public boolean isAutomaticallyManagedTextSize() {
        return automaticallyManageTextSize;
    }

    @Override
    public synchronized Id getBackground() {
        return getSVG();
    }

    @Override
    public synchronized void setBackground(Id src) {
        setSVG(src);
    }

    @Override
    public synchronized void setMulticolorHue(BackgroundHue hue) {
        if (hue == null) {
            backgroundHue = null;
        } else {
            backgroundHue = hue.name();
        }
    }

    @Override
    public synchronized BackgroundHue getMulticolorHue() {
        return BackgroundHue.fromString(backgroundHue);
    }

    @Override
    public synchronized void setMulticolorFading(BackgroundFading fading) {
        if (fading == null) {
            backgroundFading = null;
        } else {
            backgroundFading = fading.name();
        }
    }

    @Override
    public synchronized BackgroundFading getMulticolorFading() {
        return BackgroundFading.fromString(backgroundFading);
    }

    @Override
    public synchronized BackgroundAlignment getAlignment() {
        return BackgroundAlignment.fromString(backgroundAlignment);
    }

    @Override
    public synchronized void setAlignment(BackgroundAlignment alignment) {
        if (alignment == null) {
            backgroundAlignment = null;
        } else {
            backgroundAlignment = alignment.name();
        }
    }

    @Override
    public synchronized BackgroundRotation getRotation() {
        return BackgroundRotation.fromString(backgroundRotation);
    }

    @Override
    public synchronized void setRotation(BackgroundRotation rotation) {
        this.backgroundRotation = rotation.name();
    }

    @Override
    public synchronized Area getArea() {
        return parent;
    }

    /**
     * Must run before any geometry setter, setMarkup or isEmpty, since each of them calls into the
     * parent.
     */
    synchronized void updateParent(Area parent) {
        this.parent = parent;
    }

    @Override
    public synchronized void setLeft(float left) {
        getArea().setLeft(left);
    }

    @Override
    public synchronized void setTop(float top) {
        getArea().setTop(top);
    }

    @Override
    public synchronized void setWidth(float width) {
        getArea().setWidth(width);
    }

    @Override
    public synchronized void setHeight(float height) {
        getArea().setHeight(height);
    }

    @Override
    public synchronized void setRotation(int angle) {
        getArea().setRotation(angle);
    }

    @Override
    public synchronized void setZ(int z) {
        getArea().setZ(z);
    }

    @Override
    public synchronized void getImageMatrix(float[] src) {
        if (innerImageMatrixCache == null) {
            if (innerImageMatrix == null) {
                setImageMatrix(matrixCreateIdentity());
                getImageMatrix(src);
            } else {
                // parseMatrix already stores a copy via setImageMatrix; this assignment then makes
                // m itself the cache.
                innerImageMatrixCache = parseMatrix(innerImageMatrix);
                getImageMatrix(src);
            }
        } else {
            System.arraycopy(innerImageMatrixCache, 0, src, 0, 9);
        }

    }


    @Override
    public synchronized void setImageMatrix(float[] mat) {
        if (innerImageMatrixCache == null) {
            innerImageMatrixCache = new float[9];
        }
        System.arraycopy(mat, 0, innerImageMatrixCache, 0, 9);
        innerImageMatrix = flatten(mat);
    }

    private synchronized String flatten(float[] mat) {
        // The capacity is only a starting size; the builder grows as floats are appended, e.g.
        // nine "1.0;" parts need 36 characters.
        final StringBuilder sb = new StringBuilder(9 * 2);
        for (int i = 0; i < 9; i++) {
            sb.append(mat[i]);
            sb.append(";");
        }
        return sb.toString();
    }

    /**
     * Reads only the first nine tokens; fewer tokens or a token that is not a number makes this
     * throw. It also stores the result through setImageMatrix, so the string is re-encoded in the
     * flatten format.
     */
    private synchronized float[] parseMatrix(String s) {
        float[] m = matrixCreateIdentity();
        String[] tokens = UtilText.split(s, ';');
        m[0] = Float.parseFloat(tokens[0]);
        m[1] = Float.parseFloat(tokens[1]);
        m[2] = Float.parseFloat(tokens[2]);
        m[3] = Float.parseFloat(tokens[3]);
        m[4] = Float.parseFloat(tokens[4]);
        m[5] = Float.parseFloat(tokens[5]);
        m[6] = Float.parseFloat(tokens[6]);
        m[7] = Float.parseFloat(tokens[7]);
        m[8] = Float.parseFloat(tokens[8]);
        setImageMatrix(m);

        return m;
    }

    /**
     * Returns a new array on each call, with ones at 0, 4 and 8, the diagonal of a 3x3 matrix, so
     * callers may change it.
     */
    public static final float[] matrixCreateIdentity() {
        float[] m = new float[9];
        m[0] = 1;
        m[1] = 0;
        m[2] = 0;
        m[3] = 0;
        m[4] = 1;
        m[5] = 0;
        m[6] = 0;
        m[7] = 0;
        m[8] = 1;
        return m;
    }

    @Override
    public synchronized void beforeMarshal() {
        if (mFilterSettings == null || mFilterSettings.size() == 0) {
            imageEffects = null;
        } else {
            imageEffects = new ArrayList<ImageEffect>(mFilterSettings.size());
            for (int i = 0; i < mFilterSettings.size(); i++) {
                final FilterSettings s = mFilterSettings.get(i);
                final ImageEffect e = new ImageEffect();
                e.setFilterSettings(s);
                imageEffects.add(e);
            }
        }
        if(borderSettings == null){
            dataBorder = null;
        } else {
            final BorderSettings e = borderSettings;
            dataBorder = new DataBorder();
            dataBorder.setBorderSettings(e);
        }
    }

    @Override
    public synchronized void unmarshalComplete() {
        setScaleType(scaleType);

        if (imageEffects != null) {
            this.mFilterSettings = new ArrayList<FilterSettings>(imageEffects.size());
            for (int i = 0; i < imageEffects.size(); i++) {
                ImageEffect e = imageEffects.get(i);
                mFilterSettings.add(e.getFilterSettings());
            }
        } else {
            this.mFilterSettings = null;
        }
        if(dataBorder != null){
            borderSettings = dataBorder.getBorderSettings();
        } else {
            borderSettings = null;
        }

    }

    @Override
    public synchronized List<FilterSettings> getImageEffects() {
        return mFilterSettings;
    }

    @Override
    public synchronized void setImageEffects(List<FilterSettings> b) {
        this.mFilterSettings = b;
    }

    @Override
    public synchronized float getDPI() {
        if (mTmpM == null) {
            mTmpM = new Matrix();
        }
        if (innerImageMatrixCache == null) {
            getImageMatrix(matrixCreateIdentity());
        }
        mTmpM.setValues(innerImageMatrixCache);
        // 0.03937008 converts millimetres to inches
        float unitPerDPI = 1f / mTmpM.mapRadius(1f) / 0.03937008f * 10;
        return unitPerDPI;

    }

    @Override
    public synchronized void setEmpty(boolean empty) {
        this.empty = empty;
    }

    @Override
    public synchronized boolean isEmpty() {
        if (getArea().getType() == AreaType.Html) {
            final boolean a = empty == null ? false : empty.booleanValue();
            final int background = getBackgroundColor();
            final int alpha = Color.alpha(background);
            return alpha == 0 ? a : false;
        }
        return file == null && address == null;
    }

    @Override
    public synchronized Object getMonth() {
        throw new NotYetImplementedException();
    }

    @Override
    public synchronized void setPlaceholderAddress(boolean placeholder) {
        isPlaceHolderAddress = placeholder;
    }

    @Override
    public synchronized boolean isPlaceholderAddress() {
        return isPlaceHolderAddress == null ? false : isPlaceHolderAddress;
    }

    @Override
    public synchronized void hash(HashCalculator h) {
        beforeMarshal();
        h.update(address);
        h.update(backgroundAlignment);
        h.update(backgroundFading);
        h.update(backgroundHue);
        // A null colour adds nothing to the hash, rather than a zero.
        if (backgroundColor != null) {
            h.update(backgroundColor.intValue());
        }
        h.update(empty);
        h.update(file);
        if (imageEffects != null) {
            for (ImageEffect e : imageEffects) {
                e.beforeMarshal();
                h.update(e);
            }
        }
        if (dataBorder != null) {
            dataBorder.beforeMarshal();
            h.update(dataBorder);
        }
        h.update(innerImageMatrix);
        h.update(isPlaceHolderAddress);
        h.update(markup);

    }

    @Override
    public synchronized boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        synchronized (o) {
            Data data = (Data) o;

            if (fileCache != null ? !fileCache.equals(data.fileCache) : data.fileCache != null) return false;
            if (address != null ? !address.equals(data.address) : data.address != null) return false;
            if (markup != null ? !markup.equals(data.markup) : data.markup != null) return false;

            if (backgroundHue != null ? !backgroundHue.equals(data.backgroundHue) : data.backgroundHue != null)
                return false;
            if (backgroundColor != null ? !backgroundColor.equals(data.backgroundColor) : data.backgroundColor != null)
                return false;
            if (backgroundFading != null ? !backgroundFading.equals(data.backgroundFading) : data.backgroundFading != null)
                return false;
            if (backgroundAlignment != null ? !backgroundAlignment.equals(data.backgroundAlignment) : data.backgroundAlignment != null)
                return false;
            if (backgroundRotation != null ? !backgroundRotation.equals(data.backgroundRotation) : data.backgroundRotation != null)
                return false;
            if (empty != null ? !empty.equals(data.empty) : data.empty != null) return false;
            if (isPlaceHolderAddress != null ? !isPlaceHolderAddress.equals(data.isPlaceHolderAddress) : data.isPlaceHolderAddress != null)
                return false;

            if (!Arrays.equals(innerImageMatrixCache, data.innerImageMatrixCache)) return false;
            if (mFilterSettings != null) {
                if (!mFilterSettings.equals(data.mFilterSettings)) {
                    return false;
                }
            } else if (data.mFilterSettings != null) {
                return false;
            }

            if (borderSettings != null) {
                if (!borderSettings.equals(data.borderSettings)) {
                    return false;
                }
            } else if (data.borderSettings != null) {
                return false;
            }

            if (mask != null) {
                if (!mask.equals(data.mask)) {
                    return false;
                }
            } else if (data.mask != null) {
                return false;
            }
            if (scaleType != data.scaleType) {
                return false;
            }
        }

        return true;
    }

    @Override
    public synchronized int hashCode() {
        int result = fileCache != null ? fileCache.hashCode() : 0;
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (markup != null ? markup.hashCode() : 0);
        result = 31 * result + (backgroundHue != null ? backgroundHue.hashCode() : 0);
        result = 31 * result + (backgroundColor != null ? backgroundColor.hashCode() : 0);
        result = 31 * result + (backgroundFading != null ? backgroundFading.hashCode() : 0);
        result = 31 * result + (backgroundAlignment != null ? backgroundAlignment.hashCode() : 0);
        result = 31 * result + (backgroundRotation != null ? backgroundRotation.hashCode() : 0);
        result = 31 * result + (empty != null ? empty.hashCode() : 0);
        result = 31 * result + (isPlaceHolderAddress != null ? isPlaceHolderAddress.hashCode() : 0);
        result = 31 * result + (innerImageMatrixCache != null ? Arrays.hashCode(innerImageMatrixCache) : 0);
        result = 31 * result + (mFilterSettings != null ? mFilterSettings.hashCode() : 0);
        result = 31 * result + (borderSettings != null ? borderSettings.hashCode() : 0);
        result = 31 * result + (mask != null ? mask.hashCode() : 0);
        result = 31 * result + scaleType.ordinal();
        return result;
    }


    @Override
    public synchronized void getDrawingMatrix(float[] src) {
        if (innerImageMatrixCache == null) {
            if (innerImageMatrix == null) {
                setImageMatrix(matrixCreateIdentity());
                getImageMatrix(src);
            } else {
                innerImageMatrixCache = parseMatrix(innerImageMatrix);
                getImageMatrix(src);
            }
        } else {
            System.arraycopy(innerImageMatrixCache, 0, src, 0, 9);
        }

    }

    @Override
    public synchronized void setDrawingMatrix(float[] src) {
        if (innerImageMatrixCache == null) {
            innerImageMatrixCache = new float[9];
        }
        System.arraycopy(src, 0, innerImageMatrixCache, 0, 9);
        innerImageMatrix = flatten(src);
    }

    @Override
    public synchronized void getInnerMatrix(float[] src) {
        if (innerImageMatrixCache == null) {
            if (innerImageMatrix == null) {
                setImageMatrix(matrixCreateIdentity());
                getImageMatrix(src);
            } else {
                innerImageMatrixCache = parseMatrix(innerImageMatrix);
                getImageMatrix(src);
            }
        } else {
            System.arraycopy(innerImageMatrixCache, 0, src, 0, 9);
        }
    }

    @Override
    public synchronized void setInnerMatrix(float[] src) {
        if (innerImageMatrixCache == null) {
            innerImageMatrixCache = new float[9];
        }
        System.arraycopy(src, 0, innerImageMatrixCache, 0, 9);
        innerImageMatrix = flatten(src);
    }

    @Override
    public synchronized BorderSettings getBorderSettings() {
        return borderSettings;
    }

    @Override
    public synchronized void setBorderSettings(BorderSettings src) {
        this.borderSettings = src;

    }

    @Override
    public synchronized void setBackgroundColor(int backgroundColor) {
        if (backgroundColor == 0) {
            this.backgroundColor = null;
        } else {
            this.backgroundColor = new Integer(backgroundColor);
        }
    }

    @Override
    public synchronized int getBackgroundColor() {
        return backgroundColor == null ? 0 : backgroundColor.intValue();
    }

    @Override
    public synchronized void setId(@Nullable Id id) {
        setImage(id);
    }

    @Nullable
    @Override
    public synchronized Id getId() {
        return getImage();
    }

    @Override
    public float getMaxAutoTextSize() {
        Float maxAutoSize = this.maxAutoSize;
        if (maxAutoSize != null) {
            return maxAutoSize;
        }
        return 0;
    }

    @Override
    public void setMaxAutoTextSize(float value) {
        if (value > 0) {
            this.maxAutoSize = new Float(value);
        } else {
            maxAutoSize = null;
        }
    }

    @Override
    public String getCeweTag() {
        return ceweTag;
    }

    @Override
    public void setCeweTag(String e) {
        this.ceweTag = e;
    }


    @Override
    public synchronized void setMask(Id id) {
        maskCache = id;
        if (id == null) {
            mask = null;
        } else {
            mask = id.toJson();
        }
    }

    @Override
    public synchronized Id getMask() {
        if (maskCache == null && mask != null) {
            Optional<Id> id = Id.parse(mask);
            if (id.isPresent()) {
                maskCache = id.get();
            } else {
                throw new ProjectDocument.ValidationException("unparsable id: " + mask);
            }
        }
        return maskCache;
    }

    @Override
    public void setMaskRatio(float ratio) {
        if(ratio > 0) {
            this.maskRatio = ratio;
        } else {
            this.maskRatio = null;
        }
    }

    @Override
    public float getMaskRatio() {
        Float maskRatio = this.maskRatio;
        if (maskRatio != null) {
            return maskRatio;
        }
        return 0;
    }

    @Override
    public void setMaskRelativeRect(Rect maskRelativeRect) {
        this.maskRelativeRect = maskRelativeRect;
    }

    @Override
    public Rect getMaskRelativeRect() {
        return this.maskRelativeRect;
    }

    @Override
    public void setOverlay(Id id) {
        if(id != null) {
            clipartOverlay = id.toJson();
        } else {
            clipartOverlay = null;
        }
    }

    @Override
    public Id getOverlay() {
        String clipartOverlay = this.clipartOverlay;
        if (clipartOverlay != null) {
            return Id.parse(clipartOverlay).get();
        }
        return null;
    }

    @Override
    public void setOverlayRatio(float ratio) {
        if (ratio > 0) {
            overlayRatio = ratio;
        } else {
            overlayRatio = null;
        }
    }

    @Override
    public float getOverlayRatio() {
        Float overlayRatio = this.overlayRatio;
        if (overlayRatio != null) {
            return overlayRatio;
        }
        return 0;
    }

    @Override
    public void setOverlayRelativeRect(Rect overlayRelativeRect) {
        this.overlayRelativeRect = overlayRelativeRect;
    }

    @Override
    public Rect getOverlayRelativeRect() {
        return overlayRelativeRect;
    }

    @Override
    public Rect getOriginRelativeRect() {
        return originRelativeRect;
    }

    @Override
    public void setOriginRelativeRect(Rect originRelativeRect) {
        this.originRelativeRect = originRelativeRect;
    }

    @Override
    public AreaImage.ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType == null ? ScaleType.CROP : scaleType;
    }
}
