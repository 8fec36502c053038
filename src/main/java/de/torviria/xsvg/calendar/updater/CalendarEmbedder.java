/*
 * Replaces SVG image elements marked for embedding with the content of the SVG documents they
 * reference. Each marked image becomes a group that copies its transform and adds a translation to
 * its position, and the referenced root's children are moved into that group. The root is then
 * marked with embed "false", so a later call returns at once. A size mismatch between an image and
 * its document throws CeWeSVGDocumentException.
 */
package de.torviria.xsvg.calendar.updater;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.calendar.CeWeCalAttribute;
import de.torviria.xsvg.xml.DOMFactory;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGAttribute;
import de.torviria.xsvg.xml.SVGTag;
import de.torviria.xsvg.xml.SVGUtil;
import de.torviria.xsvg.xml.XLinkAttribute;

import java.net.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class CalendarEmbedder {

    private CalendarEmbedder() {
    }

    public static void embedIfRequired(Element root, URI baseURI) throws
            CeWeSVGDocumentException {
        // An embed value of "false" on the root, in any letter case, means the root was already
        // processed and nothing is done.
        if (DOMUtil.hasAttribute(root, CeWeCalAttribute.EMBED) &&
                DOMUtil.getAttributeString(root, CeWeCalAttribute.EMBED).
                equalsIgnoreCase("false")) {
            return;
        }

        for (Element image : DOMUtil.getDescendentElementsByName(root,
                SVGTag.IMAGE)) {
            // Only images whose embed value parses as true (case-insensitive "true") are replaced;
            // images without the attribute stay as they are.
            if (DOMUtil.hasAttribute(image, CeWeCalAttribute.EMBED) &&
                    Boolean.parseBoolean(
                            DOMUtil.getAttributeString(image, CeWeCalAttribute.EMBED))) {
                embedReferencedImage(image, baseURI);
            }
        }

        //mark as processed
        DOMUtil.setAttributeString(root, CeWeCalAttribute.EMBED, "false");
    }

    private static void embedReferencedImage(Element image, URI baseURI) throws
            CeWeSVGDocumentException {
        String xlinkHRef = DOMUtil.getAttributeString(image, XLinkAttribute.HREF);
        //resolve the referenced SVG file against the base document
        URI uri = baseURI.resolve(xlinkHRef);

        Document doc = DOMFactory.createDocument(uri);
        // The image's dimension must equal that of the referenced document's root element, so the
        // embedded content needs no scaling.
        if (!SVGUtil.readDimension(image).equals(SVGUtil.readDimension(doc.getDocumentElement()))) {
            throw new CeWeSVGDocumentException(String.format(
                    "Embedding document '%s' into document '%s' not possible, sizes do not match!", uri, baseURI));
        }

        Element group = DOMUtil.createElement(image.getOwnerDocument(),
                SVGTag.GROUP);
        DOMUtil.setAttributeString(group, SVGAttribute.TRANSFORM,
                DOMUtil.getAttributeString(image, SVGAttribute.TRANSFORM));
        // The copied transform is kept, and the image's position is added as a translate so the
        // content sits where the image was.
        SVGUtil.appendTranslate(group, SVGUtil.readPoint(image));
        // The group takes the image's place among its siblings.
        image.getParentNode().replaceChild(group, image);

        //move all children of the embedded root into the new group
        NodeList nodes = doc.getDocumentElement().getChildNodes();
        // getChildNodes returns a live list, and the loop always takes item 0, relying on each
        // move to remove that node from the list. A loop with a counter would skip every other
        // node.
        while (nodes.getLength() > 0) {
            DOMUtil.moveNodeToDocument(nodes.item(0), group, true);
        }
    }
}
