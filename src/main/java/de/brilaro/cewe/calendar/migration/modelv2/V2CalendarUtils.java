/*
 * Static DOM helpers that rewrite SVG calendar page documents. They embed CSS into defs, strip
 * xml-stylesheet references, remove transfer layers and user texts, and replace the first image
 * element with the nodes of a calendarium document. The image search both finds and detaches, so
 * addCalendariumNormalPage and removeNodeNormalPage each remove one image per call.
 */
package de.brilaro.cewe.calendar.migration.modelv2;

import de.brilaro.cewe.ppm.CalendarSVGUtils;
import de.brilaro.core.lang.Predicate;

import java.io.IOException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * Package-private holder whose static methods change the passed documents in place.
 */
class V2CalendarUtils {

    /**
     * Any existing child elements of the first defs are replaced by a single style element holding
     * the CSS in a CDATA section; text nodes there remain.
     */
    public static void addEmbeddedCSS(Document document, String css) throws DOMException, IOException {
        // Check for the 'defs' element
        Node defsElement = null;
        // Matches defs elements anywhere in the document by tag name, not only directly under the
        // root.
        NodeList defs = document.getElementsByTagName("defs");
        if (defs.getLength() == 0) {
            // If the 'defs' element doesn't exist, create it
            Element root = document.getDocumentElement();
            defsElement = document.createElement("defs");
            // A new defs is put first in the root so later elements can refer to the styles.
            root.insertBefore(defsElement, root.getFirstChild());
        } else {
            // Only the first defs is reused; any further defs elements keep their children.
            defsElement = defs.item(0);

            // Remove all child elements from the 'defs' element
            removeChildNodeIf(defsElement, node -> node.getNodeType() == Node.ELEMENT_NODE);
        }

        // Create the 'style' element
        Element styleElement = document.createElement("style");
        styleElement.setAttribute("type", "text/css");
        defsElement.appendChild(styleElement);

        // A CDATA section keeps characters such as < or & in the CSS from being read as markup.
        styleElement.appendChild(document.createCDATASection(css));
    }


    /**
     * Works on the direct children only; passing the Document itself is how removeStyleReferences
     * reaches top-level processing instructions.
     */
    private static void removeChildNodeIf(Node defsElement, Predicate<Node> nodePredicate) {
        NodeList children = defsElement.getChildNodes();
        // Iterates backwards because the child NodeList is live and removing a node shifts later
        // indices.
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);

            if (nodePredicate.apply(child)) {
                defsElement.removeChild(child);
            }
        }
    }

    public static void removeCEWENodesAndAttributes(Document document) {
        CalendarSVGUtils.removeTransferLayersAndUserTexts(document.getDocumentElement());
    }

    /**
     * Only xml-stylesheet instructions that have an href and a text/css type are removed, and only
     * at the document's top level.
     */
    public static void removeStyleReferences(Document document) {
        // Entferne alle CSS-Stylesheet Processing Instructions
        removeChildNodeIf(document, node -> {
            // Elements, comments and text at the top level are always kept.
            if (!(node instanceof ProcessingInstruction)) {
                return false;
            }

            ProcessingInstruction instruction = (ProcessingInstruction) node;
            // Data and target must both match; an xml-stylesheet with type="text/xsl" is kept.
            String data = instruction.getData();
            String target = instruction.getTarget();

            // Prüfe, ob es die richtige Instruction ist
            if (data.contains("href=")
                    && data.contains("type=\"text/css")
                    && target.equals("xml-stylesheet")) {
                return true;
            }

            return false;
        });
    }

    /**
     * The first image element found depth-first is removed and the calendarium's root children are
     * deep-imported into that image's parent; with no image nothing changes.
     */
    public static void addCalendariumNormalPage(Document document, Document calendarium) {
        Node tmp = getPlaceToPutCalendarium(document.getDocumentElement());
        if (tmp == null) {
            // how shall this happen?
            return;
        }

        // Deep import is needed because nodes of another Document cannot be appended directly.
        NodeList subNodes = calendarium.getDocumentElement().getChildNodes();
        for (int i = 0; i < subNodes.getLength(); i++) {
            Node item = subNodes.item(i);
            // Imported nodes go after the parent's remaining children, not at the image's former
            // position.
            tmp.appendChild(document.importNode(item, true));
        }
    }

    public static void removeNodeNormalPage(Document document) {
        // removes the first 'image' node as a side effect
        getPlaceToPutCalendarium(document.getDocumentElement());
    }

    /**
     * Depth-first search that detaches the first image node it meets and returns its former
     * parent, or null if none exists.
     */
    private static Node getPlaceToPutCalendarium(Node element) {
        NodeList nodeList = element.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node tmp = nodeList.item(i);
            // Compared against the plain node name, so a prefixed name such as svg:image does not
            // match.
            if ("image".equals(tmp.getNodeName())) {
                Node parent = tmp.getParentNode();
                parent.removeChild(tmp);
                return parent;
            }

            // Descends into a child before moving on to the next sibling, giving depth-first
            // document order.
            Node child = getPlaceToPutCalendarium(tmp);
            if (child != null) {
                return child;
            }
        }

        return null;
    }


}
