/*
 * Strips editor-only content from calendar SVG DOM trees in place:
 * removeTransferLayersAndUserTexts walks the children, asks isRemovable for each element, and
 * either drops it with its whole subtree or recurses into it. isRemovable and getCeweAttribute
 * decide by the cewe prefix or namespace, so they work for DOMs parsed with and without namespace
 * support.
 */
package de.brilaro.cewe.ppm;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for the calendar SVGs of the design styles. The templates mark editor-only content in
 * the "cewe" namespace: layers with cewe:layertype="transfer" (guides/previews that are not
 * printed) and user text placeholders (cewe:layertype="usertext" or cewe:usertext="true").
 */
public final class CalendarSVGUtils {

    public static final String CEWE_PREFIX = "cewe";
    public static final String ATTR_LAYERTYPE = "layertype";
    public static final String ATTR_USERTEXT = "usertext";

    private CalendarSVGUtils() {
    }

    /**
     * Removes (in place, recursively) all transfer layers and user text placeholders below the
     * element, and all elements of the cewe namespace.
     */
    public static void removeTransferLayersAndUserTexts(Element element) {
        NodeList children = element.getChildNodes();
        // backwards: the list is live
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);
            if (!(child instanceof Element)) {
                continue;
            }
            Element e = (Element) child;
            if (isRemovable(e)) {
                element.removeChild(e);
            } else {
                removeTransferLayersAndUserTexts(e);
            }
        }
    }

    static boolean isRemovable(Element e) {
        // Checked in order: element in the cewe namespace, layertype transfer or usertext, then
        // usertext true; a g element with cewe:layertype transfer and a text element with
        // cewe:usertext true are both removed.
        if (isCeweNamespace(e.getNamespaceURI(), e.getPrefix(), e)) {
            return true;
        }
        String layerType = getCeweAttribute(e, ATTR_LAYERTYPE);
        if ("transfer".equals(layerType) || ATTR_USERTEXT.equals(layerType)) {
            return true;
        }
        return "true".equals(getCeweAttribute(e, ATTR_USERTEXT));
    }

    private static boolean isCeweNamespace(String nsUri, String prefix, Element e) {
        if (CEWE_PREFIX.equals(prefix)) {
            return true;
        }
        // With no namespace URI only the literal tag name is left to test, e.g. cewe:guide; this
        // covers DOMs parsed without namespace support.
        if (nsUri == null) {
            return e.getTagName().startsWith(CEWE_PREFIX + ":");
        }
        // Otherwise the URI bound to cewe on the document element is compared, so an element using
        // another prefix bound to that same URI is still removed.
        String ceweUri = e.getOwnerDocument().getDocumentElement().lookupNamespaceURI(CEWE_PREFIX);
        return ceweUri != null && ceweUri.equals(nsUri);
    }

    /**
     * Reads cewe:name namespace-aware, falling back to the literal attribute name for documents
     * parsed without namespace support.
     *
     * @return the value, or null when missing
     */
    public static String getCeweAttribute(Element e, String name) {
        String ns = e.lookupNamespaceURI(CEWE_PREFIX);
        if (ns != null && e.hasAttributeNS(ns, name)) {
            return e.getAttributeNS(ns, name);
        }
        if (e.hasAttribute(CEWE_PREFIX + ":" + name)) {
            return e.getAttribute(CEWE_PREFIX + ":" + name);
        }
        return null;
    }
}
