/*
 * Base for the style's lists. unmarshal reads the attributes apply, iterate, reset and order, each
 * with a default when absent, plus the names of the direct "ref" children. Subclasses call
 * super.unmarshal first and then parse their own entries. They override processReferences to
 * replace name references with resolved entries once the whole style is known. joinOf merges the
 * settings of two lists, the second one winning.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A list of a design style (cliparts, borders, backgrounds, ...) with the attributes that decide
 * how its entries are used: "apply" (byList: the entries are listed inline; byName: "ref" child
 * elements name entries defined elsewhere in the style), "iterate", "reset" and "order".
 */
public class IterableList implements CustomUnmarshalling {

    public enum ApplyEnum implements XMLEnum.IXMLEnum {
        BY_LIST("byList"),
        BY_NAME("byName");

        final String xmlString;

        ApplyEnum(String xmlString) {
            this.xmlString = xmlString;
        }

        @Override
        public String xmlString() {
            return xmlString;
        }
    }

    /**
     * These defaults hold until unmarshal runs, and unmarshal assigns the same defaults for absent
     * attributes.
     */
    ApplyEnum mApply = ApplyEnum.BY_LIST;
    Iterate mIterate = Iterate.PER_AREA;
    Reset mReset = Reset.END_OF_LIST;
    Order mOrder = Order.SEQUENTIAL;
    /**
     * The names of the referenced entries with apply byName.
     */
    List<String> mNameReferences = new ArrayList<>();

    public ApplyEnum getApply() {
        return mApply;
    }

    public Iterate getIterate() {
        return mIterate;
    }

    public Reset getReset() {
        return mReset;
    }

    public Order getOrder() {
        return mOrder;
    }

    /**
     * Takes the attributes of b, or of a where b has none (b's name references if it has any).
     */
    protected void joinOf(IterableList a, IterableList b) {
        // Each setting comes from b unless b's is null. The name references are taken as a whole,
        // not merged: a with [x, y] and b with [] gives [x, y], and b with [z] gives [z].
        mApply = b.mApply != null ? b.mApply : a.mApply;
        mIterate = b.mIterate != null ? b.mIterate : a.mIterate;
        mReset = b.mReset != null ? b.mReset : a.mReset;
        mOrder = b.mOrder != null ? b.mOrder : a.mOrder;
        // Copied so later changes to this list don't reach a or b.
        mNameReferences = new ArrayList<>(b.mNameReferences.isEmpty() ? a.mNameReferences : b.mNameReferences);
    }

    private static String attr(Element e, String name) {
        // Returns null for an absent attribute, where getAttribute would give an empty string, so
        // the parsers below can tell absent from present and apply their default.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    @Override
    public void unmarshal(Element xmlElement) throws UnmarshallingException {
        try {
            mApply = XMLEnum.fromXml(attr(xmlElement, "apply"), ApplyEnum.class, ApplyEnum.BY_LIST);
            mIterate = Iterate.fromXML(attr(xmlElement, "iterate"), Iterate.PER_AREA);
            String reset = attr(xmlElement, "reset");
            // The null check and trim mirror what Iterate.fromXML and Order.fromXML do for their
            // attributes.
            mReset = reset == null ? Reset.END_OF_LIST : XMLEnum.fromXml(reset.trim(), Reset.class, Reset.END_OF_LIST);
            mOrder = Order.fromXML(attr(xmlElement, "order"), Order.SEQUENTIAL);
            // Reset before filling, so a second unmarshal does not append to the earlier names.
            mNameReferences = new ArrayList<>();
            for (Element ref : children(xmlElement, "ref")) {
                // The name comes from the "name" attribute if present, else from the element text.
                // Blank names are dropped and kept names are trimmed, so <ref> a </ref> gives "a".
                String name = ref.hasAttribute("name") ? ref.getAttribute("name") : ref.getTextContent();
                if (name != null && !name.trim().isEmpty()) {
                    mNameReferences.add(name.trim());
                }
            }
        } catch (Exception e) {
            // Any parse failure becomes one UnmarshallingException, and fields assigned before the
            // failure keep their new values.
            throw new UnmarshallingException(e);
        }
    }

    /**
     * Matches only direct children, not deeper descendants, by exact node name.
     */
    private static List<Element> children(Element parent, String tag) {
        List<Element> ret = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                ret.add((Element) n);
            }
        }
        return ret;
    }

    /**
     * The immediate child elements with the tag, unmarshalled.
     */
    protected <T> List<T> unmarshallList(XMLUnmarshaller unmarshaller, Element parent, String tag, Class<T> type) throws Exception {
        // Each element is handed to the given unmarshaller as the type, in document order, and the
        // first failure propagates.
        List<T> ret = new ArrayList<>();
        for (Element e : children(parent, tag)) {
            ret.add(unmarshaller.unmarshal(e, type));
        }
        return ret;
    }

    /**
     * Resolves name references against the style; nothing to do by default.
     */
    public void processReferences(DesignStyleV2 designStyle) throws InvalidReferenceException {
    }
}
