/*
 * Layer that owns exactly one SVG image and exposes it through getImage. The image is either
 * passed in ready-made or built by a factory that receives this layer under construction, which
 * lets the image keep a reference to its parent layer. Cloning copies the image too and re-parents
 * the copy to the new layer.
 */
package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGImageLayer;
import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.SVGImage;

public abstract class AbstractCeWeSVGImageLayer<I extends SVGImage, D extends AbstractCeWeSVGDocument<?, ? extends CeWeSVGLayer>> extends DefaultCeWeSVGLayer<D> implements CeWeSVGImageLayer {

    public interface SVGImageFactory<I extends SVGImage, L extends CeWeSVGLayer> {
        I createImage(L layer) throws CeWeSVGDocumentException;
    }

    private I image;

    public AbstractCeWeSVGImageLayer(D parent, Type type, I image) {
        super(parent, type);
        this.image = image;
    }

    protected <L extends CeWeSVGLayer> AbstractCeWeSVGImageLayer(D parent, Type type, SVGImageFactory<I, L> svgImageFactory) throws CeWeSVGDocumentException {
        super(parent, type);
        // The factory receives this layer before any subclass constructor has finished, so it must
        // not rely on subclass fields. The cast to L is unchecked.
        this.image = svgImageFactory.createImage((L)this);
    }

    @Override
    public I getImage() {
        return this.image;
    }

    @Override
    public AbstractCeWeSVGImageLayer<I, D> clone() throws CloneNotSupportedException {
        AbstractCeWeSVGImageLayer<I, D> clone = (AbstractCeWeSVGImageLayer<I, D>) super.clone();
        // Deep copies the image. Only an AbstractCeWeSVGImage can be re-parented, through its
        // package-private setParent; any other image type keeps whatever parent it had.
        clone.image = (I) clone.image.clone();
        if (clone.image instanceof AbstractCeWeSVGImage) {
            ((AbstractCeWeSVGImage)clone.image).setParent(clone);
        }
        return clone;
    }
}
