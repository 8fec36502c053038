/*
 * Reference layer that parses a two-character price class into a price type digit and a price
 * category digit, and forwards position, size, rotation and image URI queries to its single image.
 * The content reference is built by the parent document from the reassembled price class and the
 * basename given at construction. The constructor that takes a finished image wraps it in a
 * factory that ignores the layer, so both constructors go through the same validation.
 */
package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.CeWeSVGReferenceLayer;
import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.ReferenceLayerSVGImage;

import java.net.URI;

public abstract class AbstractCeWeSVGReferenceLayer<I extends ReferenceLayerSVGImage, D extends AbstractCeWeSVGDocument<?, ? extends CeWeSVGLayer>> extends AbstractCeWeSVGImageLayer<I, D> implements CeWeSVGReferenceLayer {

    private final int priceType;
    private final int priceCategory;
    private final String referenceBasename;

    public <L extends AbstractCeWeSVGReferenceLayer<I, D>> AbstractCeWeSVGReferenceLayer(D parent, Type type,
            final I image, String priceClass, String referenceBasename) throws CeWeSVGDocumentException {
        // The anonymous factory returns the given image without using the layer, so that image is
        // not linked to this layer by construction.
        this(parent, type, new SVGImageFactory<I, L>() {
            @Override
            public I createImage(L layer) throws CeWeSVGDocumentException {
                return image;
            }
        }, priceClass, referenceBasename);
    }

    public <L extends AbstractCeWeSVGReferenceLayer<I, D>> AbstractCeWeSVGReferenceLayer(D parent, Type type,
            SVGImageFactory<I, L> svgImageFactory, String priceClass, String referenceBasename) throws CeWeSVGDocumentException {
        super(parent, type, svgImageFactory);
        // The length check comes before parsing, so "345" fails here, while "3a" or "-1" passes it
        // and fails in parseInt below. A null priceClass throws NullPointerException at this call.
        if (priceClass.length() != 2) {
            throw new CeWeSVGDocumentException("priceclass must have a two digit value");
        }
        try {
            // The first character becomes the price type and the second the category: "34" gives
            // type 3 and category 4.
            this.priceType = Integer.parseInt(priceClass.substring(0, 1));
            this.priceCategory = Integer.parseInt(priceClass.substring(1, 2));
        } catch (NumberFormatException e) {
            throw new CeWeSVGDocumentException("could not parse priceclass", e);
        }
        this.referenceBasename = referenceBasename;
    }

    public Point getCenterPositionMM() {
        return this.getImage().getCenterPositionMM();
    }

    @Override
    public int getContentPriceCategory() {
        return priceCategory;
    }

    @Override
    public int getContentPriceType() {
        return priceType;
    }

    @Override
    public String getContentReference() {
        // The document builds the reference from the rebuilt price class and the basename;
        // getContentReferenceSuffix returns only the basename.
        return getParent().generateContentReference(getPriceClass(), referenceBasename);
    }

    @Override
    public String getContentReferenceSuffix() {
        return this.referenceBasename;
    }

    @Override
    public URI getHiresImage() {
        return this.getImage().getHiresImage();
    }

    @Override
    public Dimension getMMDimension() {
        return this.getImage().getMMDimension();
    }

    @Override
    public URI getPreviewImage() {
        return this.getImage().getPreviewImage();
    }

    @Override
    public String getPriceClass() {
        // Rebuilds the two digits from the parsed ints, so "34" yields "34" again and a leading
        // zero as in "05" is kept.
        return new StringBuilder().append(Integer.toString(priceType)).append(Integer.toString(priceCategory)).toString();
    }

    public float getRotation() {
        return this.getImage().getRotation();
    }

    public void useHiResImage() {
        this.getImage().useHiResImage();
    }

    public void usePreviewImage() {
        this.getImage().usePreviewImage();
    }


    @Override
    public Point getProductionCenterPositionMM() {
        return this.getImage().getProductionCenterPositionMM();
    }

    @Override
    public float getProductionRotation() {
        return this.getImage().getProductionRotation();
    }

}
