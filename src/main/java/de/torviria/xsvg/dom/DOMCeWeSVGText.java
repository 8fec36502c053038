/*
 * Binds one SVG text element to the text model of its base class. The constructor reads geometry,
 * style and content rotation from the element, and the overridden hooks write text, tspan lines,
 * size, style and rotation back into that same element. Move, resize and delete all pass through
 * checkSupported, which allows them only for text areas whose document offers the operation. Line
 * placement depends on the stored area rotation and the box, so setTextAreaRotation has to run
 * before setTextLineLocation for the turn to take effect.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.ContentOperation;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.SVGText;
import de.torviria.xsvg.UnsupportedContentOperationException;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.common.AbstractCeWeSVGText;
import de.torviria.xsvg.common.DefaultCeWeSVGLayer;
import de.torviria.xsvg.font.Anchor;
import de.torviria.xsvg.font.StyleAttribute;
import de.torviria.xsvg.font.TextStyle;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.DefaultRectangle;
import de.torviria.xsvg.geometry.SVGRotation;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.CeWeTag;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGAttribute;
import de.torviria.xsvg.xml.SVGTag;
import de.torviria.xsvg.xml.SVGUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SVG text using the DOM technology.
 * <p>
 * A text area is a &lt;text&gt; element with an xsvg:width and xsvg:height (its box starts at x/y);
 * each of its lines is a &lt;tspan&gt;, placed relative to the box centre. A plain text is a
 * &lt;text&gt; element with its baseline at x/y. Whether the text is still the template's default
 * text is kept in xsvg:default_text.
 */
public class DOMCeWeSVGText extends AbstractCeWeSVGText<DOMCeWeSVGDocument> {

	private final Element element;
	private float areaRotation;

	@SuppressWarnings("unchecked")
	DOMCeWeSVGText(final DOMCeWeSVGLayer parent, final Element element) throws CeWeSVGDocumentException {
		super((DefaultCeWeSVGLayer<DOMCeWeSVGDocument>) parent, DOMUtil.getAttributeString(element, CeWeAttribute.CONTENT_ID),
			readArea(element), readStyle(element).getFontSize().getPxSize(), isTextArea(element),
			new DOMTransformListParserFactory(element));
		this.element = element;
		// The style is read a second time here because the super call above could only use it for
		// the font size.
		TextStyle style = readStyle(element);
		getStyle().updateFrom(style);
		// Clears the modified flag so that a style just read from the file does not count as a
		// pending change.
		getStyle().setModified(false);
		// The rotation is taken from the last rotation in the transform only when no
		// xsvg:rotation_of_content is stored on the element.
		if (!DOMUtil.hasAttribute(element, CeWeAttribute.ROTATION_OF_CONTENT)) {
			readContentRotation(SVGUtil.readLastRotation(element));
		}
	}

	private static boolean isTextArea(Element element) {
		return DOMUtil.hasAttribute(element, CeWeAttribute.WIDTH) && DOMUtil.hasAttribute(element, CeWeAttribute.HEIGHT);
	}

	/**
	 * The style of the element: its presentation attributes, overridden by its style attribute.
	 */
	static TextStyle readStyle(Element element) {
		TextStyle style = new TextStyle();
		// Presentation attributes go in first. Entries of the style attribute are applied
		// afterwards, so they overwrite any value set here.
		for (StyleAttribute attribute : StyleAttribute.values()) {
			if (element.hasAttribute(attribute.getAttributeName())) {
				applyStyleValue(style, attribute.getAttributeName(), element.getAttribute(attribute.getAttributeName()));
			}
		}
		if (DOMUtil.hasAttribute(element, SVGAttribute.STYLE)) {
			for (String entry : DOMUtil.getAttributeString(element, SVGAttribute.STYLE).split(";")) {
				int colon = entry.indexOf(':');
				// Entries with no colon, or with nothing before it, are skipped. For example
				// "font-size:12px;" yields "font-size"/"12px" and then an empty entry that is
				// ignored.
				if (colon > 0) {
					applyStyleValue(style, entry.substring(0, colon).trim(), entry.substring(colon + 1).trim());
				}
			}
		}
		return style;
	}

	private static void applyStyleValue(TextStyle style, String name, String value) {
		try {
			style.setAttribute(name, value);
		} catch (RuntimeException e) {
			// a value the style can't read keeps the default
		}
	}

	private static DefaultRectangle readArea(Element element) {
		DefaultPoint point = SVGUtil.readPoint(element);
		if (isTextArea(element)) {
			return new DefaultRectangle(point, new DefaultDimension(DOMUtil.getAttributeFloat(element, CeWeAttribute.WIDTH),
				DOMUtil.getAttributeFloat(element, CeWeAttribute.HEIGHT)));
		}
		// A plain text has no stored box, so its box is measured from the text content, the font
		// size and the anchor.
		TextStyle style = readStyle(element);
		float fontSize = style.getFontSize().getPxSize();
		float width = (float) getTextWidth(style, element.getTextContent());
		float x = point.getX();
		Anchor anchor = style.getTextAnchor();
		// x is the anchor point, and the box starts left of it. With x=100 and width 40, MIDDLE
		// gives 80, END gives 60 and START keeps 100.
		if (anchor == Anchor.MIDDLE) {
			x -= width / 2f;
		} else if (anchor == Anchor.END) {
			x -= width;
		}
		// y is the baseline, so the box top is raised by the baseline offset and the box is one
		// default line high.
		return new DefaultRectangle(new DefaultPoint(x, point.getY() - getBaseLineOffset(fontSize)),
			new DefaultDimension(width, (float) getDefaultLineOffset(fontSize)));
	}

	private DOMCeWeSVGDocument getDocument() {
		return getParent().getParent();
	}

	Element getElement() {
		return element;
	}

	// ---------------------------------------------------------------- text content

	private List<Element> getLines() {
		return DOMUtil.getChildElements(element, SVGTag.TSPAN);
	}

	@Override
	public String getText() {
		if (isTextArea()) {
			StringBuilder sb = new StringBuilder();
			List<Element> lines = getLines();
			// Each tspan becomes one line, joined by '\n', which is the inverse of setTextForArea.
			// An area with no tspans gives an empty string.
			for (int i = 0; i < lines.size(); i++) {
				if (i > 0) {
					sb.append('\n');
				}
				sb.append(lines.get(i).getTextContent());
			}
			return useBreakableSpaces(sb.toString());
		}
		return useBreakableSpaces(element.getTextContent());
	}

	@Override
	protected void setTextForArea(final String newText) {
		// Every child is removed first, including text nodes and any non-tspan elements, so only
		// the new lines remain.
		while (element.getFirstChild() != null) {
			element.removeChild(element.getFirstChild());
		}
		// The limit -1 keeps trailing empty lines. "a\n" becomes two tspans, "a" and "", and an
		// empty text becomes one empty tspan.
		for (String line : newText.split("\n", -1)) {
			Element tspan = DOMUtil.createElement(element.getOwnerDocument(), SVGTag.TSPAN);
			tspan.setTextContent(line);
			element.appendChild(tspan);
		}
	}

	/**
	 * A single tspan keeps its own formatting; otherwise the text replaces the element's content.
	 */
	@Override
	protected void setTextToElement(final String newText) {
		List<Element> lines = getLines();
		if (lines.size() == 1) {
			lines.get(0).setTextContent(newText);
		} else {
			// Any other count, zero or several tspans, has all its children replaced by a single
			// text node.
			element.setTextContent(newText);
		}
	}

	@Override
	protected int getLineCount() {
		return getLines().size();
	}

	@Override
	protected void setTextAreaRotation(final SVGRotation newRotation) {
		// Only the angle is kept. It is applied later, in setTextLineLocation.
		this.areaRotation = newRotation.getAngle();
	}

	/**
	 * Places the line's baseline; the location is relative to the box centre and turned by the
	 * area rotation.
	 */
	@Override
	protected void setTextLineLocation(final int lineNo, final Point newLocation) {
		List<Element> lines = getLines();
		// A line number outside the existing tspans is ignored without an error.
		if (lineNo < 0 || lineNo >= lines.size()) {
			return;
		}
		DefaultPoint location = new DefaultPoint(newLocation);
		// The turn is about the origin, which is the box centre, and is skipped for whole turns
		// such as 0 or 360.
		if (areaRotation % 360 != 0) {
			location.rotate(areaRotation, 0, 0);
		}
		DefaultPoint upperLeft = getUpperLeft();
		DefaultDimension size = getLocalSize();
		// The point is shifted from the centre into element coordinates. With upper left (10,20)
		// and size 100×40 the centre is (60,40), so a location of (-30,5) becomes (30,45).
		location.translate(upperLeft.getX() + size.getWidth() / 2f, upperLeft.getY() + size.getHeight() / 2f);
		SVGUtil.setPoint(lines.get(lineNo), location);
	}

	void clearText() {
		clearDefaultText();
	}

	@Override
	public boolean hasDefaultText() {
		// Any value other than "false" (case and surrounding blanks ignored) counts as default
		// text.
		return !"false".equalsIgnoreCase(DOMUtil.getAttributeString(element, CeWeAttribute.DEFAULT_TEXT).trim());
	}

	@Override
	public void setIsDefaultText(boolean isDefault) {
		DOMUtil.setAttributeString(element, CeWeAttribute.DEFAULT_TEXT, Boolean.toString(isDefault));
	}

	/**
	 * True while the template's text is shown unchanged and is not empty.
	 */
	@Override
	public boolean hasInitialText() {
		// Default text made only of whitespace does not count as initial text.
		return hasDefaultText() && !getText().trim().isEmpty();
	}

	/**
	 * Writes the text style into the element's style attribute.
	 */
	@Override
	public void synchronizeTextStyle() {
		DOMUtil.setAttributeString(element, SVGAttribute.STYLE, getStyle().getStyleString());
		// The presentation attributes are removed, so the style attribute becomes the only style
		// source the next readStyle sees.
		for (StyleAttribute attribute : StyleAttribute.values()) {
			element.removeAttribute(attribute.getAttributeName());
		}
		getStyle().setModified(false);
		// For a text area the line positions depend on the style, so the tspans are placed again.
		if (isTextArea()) {
			updateAreaTextPositions();
		}
	}

	// ---------------------------------------------------------------- operations

	@Override
	public Set<ContentOperation> getSupportedOperations() {
		EnumSet<ContentOperation> operations = EnumSet.noneOf(ContentOperation.class);
		// A plain text always gets an empty set, so move, setSize and delete all throw for it.
		if (isTextArea()) {
			for (ContentOperation operation : getDocument().getSupportedOperations()) {
				if (operation == ContentOperation.MOVE || operation == ContentOperation.RESIZE || operation == ContentOperation.DELETE) {
					operations.add(operation);
				}
			}
		}
		return operations;
	}

	private void checkSupported(ContentOperation operation) throws UnsupportedContentOperationException {
		if (!getSupportedOperations().contains(operation)) {
			throw new UnsupportedContentOperationException(operation, operation + " not supported for text " + getContentId());
		}
	}

	/**
	 * Moves the text by the given millimetres; the returned text holds the new geometry.
	 */
	@Override
	public SVGText move(float xMM, float yMM) throws UnsupportedContentOperationException {
		checkSupported(ContentOperation.MOVE);
		// The millimetre offsets are divided by this scale to get pixels. For example, 10 mm with
		// a scale of 0.25 gives 40.
		double scale = getPixelToMMScale();
		String translate = SVGUtil.getTranslateString(new DefaultPoint(xMM / scale, yMM / scale));
		String transform = DOMUtil.getAttributeString(element, SVGAttribute.TRANSFORM).trim();
		// The translate is put in front of the existing transform list, so it acts in the parent's
		// coordinates and is not turned by a rotation already in the list.
		DOMUtil.setAttributeString(element, SVGAttribute.TRANSFORM, transform.isEmpty() ? translate : translate + " " + transform);
		return getDocument().notifyTextMoved(this);
	}

	/**
	 * Sets the size of the text area in millimetres.
	 */
	@Override
	public void setSize(float width, float height) throws UnsupportedContentOperationException {
		checkSupported(ContentOperation.RESIZE);
		double scale = getPixelToMMScale();
		setLocalSize(new DefaultDimension((float) (width / scale), (float) (height / scale)));
		// Changing the box moves its centre, so the lines are placed again after the size is
		// stored.
		updateAreaTextPositions();
	}

	@Override
	protected void storeLocalSize(DefaultDimension localSize) {
		// Only an element that already has xsvg:width and xsvg:height gets them written, so a
		// plain text never becomes a text area this way.
		if (isTextArea(element)) {
			DOMUtil.setAttributeFloat(element, CeWeAttribute.WIDTH, localSize.getWidth());
			DOMUtil.setAttributeFloat(element, CeWeAttribute.HEIGHT, localSize.getHeight());
		}
	}

	@Override
	public void delete() throws UnsupportedContentOperationException {
		checkSupported(ContentOperation.DELETE);
		// A detached element is skipped. The layers are still refreshed so the document no longer
		// lists the text.
		if (element.getParentNode() != null) {
			element.getParentNode().removeChild(element);
		}
		getDocument().updateLayersUnchecked();
	}

	// ---------------------------------------------------------------- rotation

	@Override
	protected void storeAdditionalRotation(ViewportRotation rotation, DefaultPoint center) {
		// The angle is added to the element's existing rotation, turning about the given centre.
		SVGUtil.increaseRotation(element, rotation.getAngle(), center);
	}

	@Override
	public ViewportRotation getRotationOfContent() {
		ViewportRotation rotation = SVGUtil.getViewportRotation(element, CeWeAttribute.ROTATION_OF_CONTENT);
		// Without a stored xsvg:rotation_of_content, the document's default viewport rotation
		// applies.
		return rotation != null ? rotation : getDocument().getDefaultViewportRotation();
	}

	@Override
	protected void setRotationOfContent(ViewportRotation rotation) {
		SVGUtil.setViewportRotation(element, CeWeAttribute.ROTATION_OF_CONTENT, rotation);
	}

	// ---------------------------------------------------------------- copies

	/**
	 * A copy of the document that shows nothing but this text (definitions and template data stay).
	 */
	@Override
	public CeWeSVGDocument getTextOnlyDocument() {
		DOMCeWeSVGDocument copy = getDocument().deepCopy();
		Document dom = copy.getDom();
		Element textCopy = null;
		// The copy has fresh elements, so the matching text is found by its content id, and the
		// first match wins.
		for (Element text : DOMUtil.getDescendentElementsByName(dom.getDocumentElement(), SVGTag.TEXT)) {
			if (getContentId().equals(DOMUtil.getAttributeString(text, CeWeAttribute.CONTENT_ID))) {
				textCopy = text;
				break;
			}
		}
		if (textCopy == null) {
			throw new IllegalStateException("text " + getContentId() + " not found in copy");
		}
		List<Element> templates = DOMUtil.getDescendentElementsByName(dom.getDocumentElement(), CeWeTag.TEMPLATE);
		// Everything except this text and the template elements is stripped from the copy.
		SVGUtil.stripDocument(textCopy, templates.toArray(new Element[0]));
		Node child = textCopy.getFirstChild();
		// The next sibling is saved before a removal so the walk goes on. Text nodes and tspans
		// stay, and other child elements are dropped.
		while (child != null) {
			Node next = child.getNextSibling();
			if (child instanceof Element && !DOMUtil.hasTagName((Element) child, SVGTag.TSPAN)) {
				textCopy.removeChild(child);
			}
			child = next;
		}
		// The copy's layers are rebuilt to match the stripped DOM before it is returned.
		copy.updateLayersUnchecked();
		return copy;
	}

	/**
	 * Refused: the text is bound to its live DOM element.
	 */
	@Override
	public DOMCeWeSVGText clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("clone() not supported for " + getClass().getName());
	}
}
