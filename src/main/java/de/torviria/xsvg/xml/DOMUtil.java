package de.torviria.xsvg.xml;

import de.torviria.xsvg.CeWeSVGDocumentException;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Namespace aware access to DOM elements by {@link Attribute} and {@link TagName}.
 */
public final class DOMUtil {

    private DOMUtil() {
    }

    public static boolean hasAttribute(Element element, Attribute attribute) {
        return element.hasAttributeNS(attribute.namespace(), attribute.toString());
    }

    /**
     * The attribute's value; "" if absent (as the DOM answers).
     */
    public static String getAttributeString(Element element, Attribute attribute) {
        return element.getAttributeNS(attribute.namespace(), attribute.toString());
    }

    /**
     * @throws CeWeSVGDocumentException with the message if the attribute is absent
     */
    public static String getAttributeStringOrFail(Element element, Attribute attribute, String message) throws CeWeSVGDocumentException {
        if (!hasAttribute(element, attribute)) {
            throw new CeWeSVGDocumentException(message);
        }
        return getAttributeString(element, attribute);
    }

    /**
     * The attribute as number; a trailing unit (e.g. "mm", "px") is ignored.
     *
     * @throws NumberFormatException if it is no number
     */
    public static float getAttributeFloat(Element element, Attribute attribute) {
        String s = getAttributeString(element, attribute).trim();
        int end = s.length();
        while (end > 0 && Character.isLetter(s.charAt(end - 1))) {
            end--;
        }
        return Float.parseFloat(s.substring(0, end));
    }

    public static void setAttributeString(Element element, Attribute attribute, String value) {
        if (attribute.namespace() == null) {
            element.setAttributeNS(null, attribute.toString(), value);
            return;
        }
        String prefix = element.lookupPrefix(attribute.namespace());
        String qname = prefix == null ? attribute.toString() : prefix + ":" + attribute.toString();
        element.setAttributeNS(attribute.namespace(), qname, value);
    }

    public static void setAttributeFloat(Element element, Attribute attribute, float value) {
        setAttributeString(element, attribute, Float.toString(value));
    }

    public static void removeAttribute(Element element, Attribute attribute) {
        if (hasAttribute(element, attribute)) {
            element.removeAttributeNS(attribute.namespace(), attribute.toString());
        }
    }

    public static boolean hasTagName(Element element, TagName tag) {
        String local = element.getLocalName() != null ? element.getLocalName() : element.getTagName();
        if (!tag.toString().equals(local)) {
            return false;
        }
        String ns = element.getNamespaceURI();
        return ns == null || ns.equals(tag.namespace());
    }

    public static Element createElement(Document document, TagName tag) {
        String prefix = document.getDocumentElement() == null ? null : document.getDocumentElement().lookupPrefix(tag.namespace());
        return document.createElementNS(tag.namespace(), prefix == null ? tag.toString() : prefix + ":" + tag.toString());
    }

    /**
     * The direct child elements with the tag.
     */
    public static List<Element> getChildElements(Element parent, TagName tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && hasTagName((Element) n, tag)) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /**
     * All descendant elements with the tag, in document order.
     */
    public static List<Element> getDescendentElementsByName(Element root, TagName tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = root.getElementsByTagNameNS(tag.namespace(), tag.toString());
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        if (result.isEmpty()) {
            // documents parsed without namespaces
            nodes = root.getElementsByTagName(tag.toString());
            for (int i = 0; i < nodes.getLength(); i++) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    /**
     * Moves (or copies) a node of another document to the end of the parent's children.
     *
     * @param deep whether the node's descendants come along
     */
    public static Node moveNodeToDocument(Node node, Node newParent, boolean deep) {
        Document target = newParent.getOwnerDocument();
        Node moved = target.adoptNode(node);
        if (moved == null) {
            moved = target.importNode(node, deep);
            if (node.getParentNode() != null) {
                node.getParentNode().removeChild(node);
            }
        }
        return newParent.appendChild(moved);
    }

    /**
     * Resolves a reference against the document's URI to a local file.
     *
     * @throws CeWeSVGDocumentException with the message if it is no local file
     */
    public static File resolveToFile(String reference, URI documentURI, String message) throws CeWeSVGDocumentException {
        try {
            URI uri = documentURI == null ? new URI(reference) : documentURI.resolve(reference);
            if (uri.getScheme() == null) {
                return new File(uri.getPath());
            }
            if (!"file".equals(uri.getScheme())) {
                throw new CeWeSVGDocumentException(message + ": " + uri);
            }
            return new File(uri);
        } catch (java.net.URISyntaxException | IllegalArgumentException e) {
            throw new CeWeSVGDocumentException(message, e);
        }
    }
}
