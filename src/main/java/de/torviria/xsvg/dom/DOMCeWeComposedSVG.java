/*
 * Builds a composed document whose elements carrying an embedid are slots. The slots are kept in a
 * map and read again whenever the DOM changes. Setting a slot imports the slot document's
 * children, apart from template elements, with content ids and image runtime keys prefixed by the
 * slot id. Reading a slot reverses this onto a clone of the stored slot document, so edits made in
 * the composed DOM are returned. setDom and deepCopy carry slot contents over by slot id.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeComposedSVG;
import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGDocumentWrapper;
import de.torviria.xsvg.Rectangle;
import de.torviria.xsvg.common.ImageRuntimeAttributes;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.CeWeTag;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGTag;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A document with slots: every element with an xsvg:embedid is a slot. The content of a slot
 * document is copied into its slot element, with the content ids prefixed by "&lt;embedid&gt;.", so
 * the images and texts of all slots are images and texts of the composed document.
 */
public class DOMCeWeComposedSVG extends DOMCeWeSVGDocument implements CeWeComposedSVG {

	/**
	 * Slots in document order. An embedid that occurs twice keeps only the later element.
	 */
	private final Map<String, DocumentSlot> slots = new LinkedHashMap<String, DocumentSlot>();

	public DOMCeWeComposedSVG(final DOMCeWeSVGDocument document) throws CeWeSVGDocumentException {
		super(document.getDom(), document.getDocumentURI());
		// State is copied before the slots are read from the shared DOM.
		copyStateFrom(document);
		readSlots();
	}

	/**
	 * Used only by deepCopy, which copies state and slot contents afterwards.
	 */
	private DOMCeWeComposedSVG(final Document dom, final URI uri) throws CeWeSVGDocumentException {
		super(dom, uri);
		readSlots();
	}

	private void readSlots() {
		// Cleared so that slots of a replaced DOM don't remain.
		slots.clear();
		for (Element embed : getElementsWithAttribute(getDom().getDocumentElement(), CeWeAttribute.EMBEDID)) {
			slots.put(DOMUtil.getAttributeString(embed, CeWeAttribute.EMBEDID), new DocumentSlot(embed));
		}
	}

	private DocumentSlot getSlot(String slotID) throws CeWeSVGDocumentException {
		DocumentSlot slot = slots.get(slotID);
		if (slot == null) {
			throw new CeWeSVGDocumentException("unknown slot " + slotID + " in " + getDocumentURI());
		}
		return slot;
	}

	private static String getPrefix(String slotID) {
		return slotID + ".";
	}

	@Override
	public Set<String> getSlotIDs() {
		return Collections.unmodifiableSet(slots.keySet());
	}

	@Override
	public int getSlotCount() {
		return slots.size();
	}

	/**
	 * Puts a copy of the document's content into the slot. With mkConsistent the slot document is
	 * the master: its style sheet title and layout become the composed document's.
	 */
	@Override
	public void setSlotDocument(String slotID, CeWeSVGDocument svgDocument, boolean mkConsistent) throws CeWeSVGDocumentException {
		DocumentSlot slot = getSlot(slotID);
		if (svgDocument instanceof CeWeSVGDocumentWrapper) {
			// A wrapper is unwrapped so the slot holds the real document.
			svgDocument = ((CeWeSVGDocumentWrapper) svgDocument).getWrappedDocument();
		}
		Element embed = slot.getElement();
		slot.setDocument(this, embed, svgDocument);
		clearElement(embed);
		if (svgDocument != null) {
			// Runtime attributes are read from the slot document before import, with keys prefixed
			// so they match the prefixed content ids.
			Map<String, ImageRuntimeAttributes> runtime = ImageRuntimeAttributes.patchKeys(
				ImageRuntimeAttributes.storeImageRuntimeAttributes(svgDocument), getPrefix(slotID), true);
			Element source = slot.getDocument().getDocumentElement();
			for (Node child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
				// Template elements stay only in the slot's stored document, and getSlotDocument
				// takes them from there.
				if (child instanceof Element && DOMUtil.hasTagName((Element) child, CeWeTag.TEMPLATE)) {
					continue;
				}
				Node imported = getDom().importNode(child, true);
				if (imported instanceof Element) {
					// Prefixing keeps equal content ids of different slots apart. For example,
					// img1 in slot a becomes a.img1.
					patchContentIds((Element) imported, getPrefix(slotID), true);
				}
				embed.appendChild(imported);
			}
			updateLayers();
			// Restored only after updateLayers, once the imported images exist in this document.
			ImageRuntimeAttributes.restoreImageRuntimeAtrributes(runtime, this, true);
			// The style sheet is switched only if the composed document offers the same title.
			if (mkConsistent && svgDocument.getCurrentCSSTitle() != null
					&& getCSSTitles().contains(svgDocument.getCurrentCSSTitle())) {
				setCSSByTitle(svgDocument.getCurrentCSSTitle());
			}
		} else {
			updateLayers();
		}
	}

	private static void clearElement(Element element) {
		while (element.getFirstChild() != null) {
			element.removeChild(element.getFirstChild());
		}
	}

	/**
	 * Adds or removes the prefix of the content ids of the element and its descendants.
	 */
	private static void patchContentIds(Element element, String prefix, boolean add) {
		for (Element e : getElementsWithAttribute(element, CeWeAttribute.CONTENT_ID)) {
			String id = DOMUtil.getAttributeString(e, CeWeAttribute.CONTENT_ID);
			// Ids that already carry the prefix are not prefixed twice, and removal strips only a
			// matching prefix.
			if (add && !id.startsWith(prefix)) {
				DOMUtil.setAttributeString(e, CeWeAttribute.CONTENT_ID, prefix + id);
			} else if (!add && id.startsWith(prefix)) {
				DOMUtil.setAttributeString(e, CeWeAttribute.CONTENT_ID, id.substring(prefix.length()));
			}
		}
	}

	/**
	 * The slot's document as it is now shown in the slot (changes made through the composed
	 * document included); null for an empty slot.
	 */
	@Override
	public CeWeSVGDocument getSlotDocument(String slotID) throws CeWeSVGDocumentException {
		DocumentSlot slot = getSlot(slotID);
		if (!slot.hasDocument()) {
			return null;
		}
		Document dom = slot.getDocumentClone();
		Element root = dom.getDocumentElement();
		Node child = root.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			// Only templates are kept from the stored clone, and the rest is replaced by what the
			// slot element shows now.
			if (!(child instanceof Element && DOMUtil.hasTagName((Element) child, CeWeTag.TEMPLATE))) {
				root.removeChild(child);
			}
			child = next;
		}
		for (Node shown = slot.getElement().getFirstChild(); shown != null; shown = shown.getNextSibling()) {
			Node imported = dom.importNode(shown, true);
			if (imported instanceof Element) {
				patchContentIds((Element) imported, getPrefix(slotID), false);
			}
			root.appendChild(imported);
		}
		DOMCeWeSVGDocument document = new DOMCeWeSVGDocument(dom, slot.getURI());
		// This document's runtime attributes for the slot's prefix are unprefixed and restored
		// onto the new document.
		ImageRuntimeAttributes.restoreImageRuntimeAtrributes(ImageRuntimeAttributes.patchKeys(
			ImageRuntimeAttributes.storeFilteredImageRuntimeAttributes(this, getPrefix(slotID)), getPrefix(slotID), false),
			document, true);
		document.setDefaultImage(getDefaultImage());
		return document;
	}

	@Override
	public Map<String, CeWeSVGDocument> getEmbeddedDocuments() throws CeWeSVGDocumentException {
		Map<String, CeWeSVGDocument> documents = new LinkedHashMap<String, CeWeSVGDocument>();
		for (Map.Entry<String, DocumentSlot> entry : slots.entrySet()) {
			// Empty slots are left out of the map.
			if (entry.getValue().hasDocument()) {
				documents.put(entry.getKey(), getSlotDocument(entry.getKey()));
			}
		}
		return documents;
	}

	@Override
	public void removeSlotDocument(String slotID) throws CeWeSVGDocumentException {
		DocumentSlot slot = getSlot(slotID);
		slot.setDocument(this, slot.getElement(), null);
		clearElement(slot.getElement());
		updateLayers();
	}

	@Override
	public Map<String, String> getTemplateProperties() {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		for (DocumentSlot slot : slots.values()) {
			properties.putAll(slot.getTemplateProperties());
		}
		// The composed document's own properties are added last, so they win over slot properties
		// with the same key, and among slots a later one wins.
		properties.putAll(super.getTemplateProperties());
		return properties;
	}

	/**
	 * The box of the slot's content in the composed page, null for an empty slot.
	 */
	@Override
	public Rectangle getBoundingBoxForText(String contentId, float ratioPriceToTextHeight) {
		// The content id is looked up as a slot id.
		DocumentSlot slot = slots.get(contentId);
		if (slot == null || !slot.hasDocument()) {
			return null;
		}
		return slot.getBoundingBoxForText(this, ratioPriceToTextHeight);
	}

	@Override
	public void setDom(Document dom) throws CeWeSVGDocumentException {
		// The old slots are copied before super.setDom, because readSlots clears the map.
		Map<String, DocumentSlot> old = new LinkedHashMap<String, DocumentSlot>(slots);
		super.setDom(dom);
		readSlots();
		// Only slot ids present in the new DOM receive old content, and other old slots are
		// dropped.
		carrySlots(old);
	}

	/**
	 * Gives the slots of the same ids the content of the old slots.
	 */
	private void carrySlots(Map<String, DocumentSlot> old) throws CeWeSVGDocumentException {
		for (Map.Entry<String, DocumentSlot> entry : old.entrySet()) {
			DocumentSlot slot = slots.get(entry.getKey());
			if (slot != null) {
				try {
					slot.cloneContentFrom(entry.getValue());
				} catch (CloneNotSupportedException e) {
					throw new CeWeSVGDocumentException(e);
				}
			}
		}
	}

	@Override
	public DOMCeWeComposedSVG deepCopy() {
		try {
			// The DOM is deep-cloned, and the private constructor reads the copy's slots from the
			// clone before state and slot contents are carried over.
			DOMCeWeComposedSVG copy = new DOMCeWeComposedSVG((Document) getDom().cloneNode(true), getDocumentURI());
			copy.copyStateFrom(this);
			copy.carrySlots(slots);
			return copy;
		} catch (CeWeSVGDocumentException e) {
			// Turned unchecked because deepCopy declares no checked exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public DOMCeWeComposedSVG clone() {
		return deepCopy();
	}
}
