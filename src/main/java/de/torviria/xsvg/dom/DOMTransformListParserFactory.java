package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.common.AbstractSVGRectangle;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGAttribute;
import de.brilaro.batik.ParseException;
import de.brilaro.batik.TransformListParser;

import org.w3c.dom.Element;

/**
 * This factory creates a {@link TransformListParser transformListParser}
 * in order to parse transformations, e.g. when creating a rectangle object.
 * Values are read from the {@link SVGAttribute#TRANSFORM} attribute.
 * This {@link DOMTransformListParserFactory factory} reads the transformations
 * from this element and all its parents.
 */
public class DOMTransformListParserFactory implements AbstractSVGRectangle.TransformListParserFactory {

    private Element element;

    public DOMTransformListParserFactory(Element element) {
        this.element = element;
    }

    @Override
    public TransformListParser createParser(final AbstractSVGRectangle.TransformHandler transformHandler) throws CeWeSVGDocumentException {
        TransformListParser createParser = new TransformListParser();
        createParser.setTransformListHandler(transformHandler);
        try {
            while (element != null) {
                if (DOMUtil.hasAttribute(element, SVGAttribute.TRANSFORM)) {
                    createParser.parse(DOMUtil.getAttributeString(element, SVGAttribute.TRANSFORM));
                }
                if (element.getParentNode() instanceof Element) {
                    element = (Element) element.getParentNode();
                } else {
                    element = null;
                }
            }
            return createParser;
        } catch (ParseException e) {
            throw new CeWeSVGDocumentException("could not read image transformations!", e);
        }
    }
}
