package de.torviria.xsvg.xml;

import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.SVGRotation;
import de.brilaro.awt.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * Static helpers that read and write SVG geometry attributes and build or edit the space-separated
 * transform attribute string; all members are static and the constructor is private.
 */
public final class SVGUtil {

	/**
	 * Prefix of a rotation entry in the transform attribute.
	 */
	private static final String ROTATION_STRING_PREFIX = "rotate(";

	/**
	 * Prefix of a scale entry in the transform attribute.
	 */
	private static final String SCALE_STRING_PREFIX = "scale(";

	private static final String TRANSLATE_STRING_PREFIX = "translate(";

	/**
	 * Regular expression for a rotate transformation. The parameters are
	 * contained in the first capturing group.<br>
	 * Note: angle can be positive/negative (like -15)
	 */
	private static final String ROTATION_REGULAR_EXPRESSION = "rotate\\(([^(]*)\\)";

	private static final String SCALE_REGULAR_EXPRESSION = "scale\\([^(]*\\)";

	private static final String TRANSLATE_REGULAR_EXPRESSION = "translate\\([^(]*\\)";

	private static final String ROTATION_KEYWORD = "rotate";

	private static final String SCALE_KEYWORD = "scale";

	private static final String TRANSLATE_KEYWORD = "translate";

	private SVGUtil() {
	}

	/**
	 * Reads the dimension of the given SVG element (tag name: &lt;svg&gt;).
	 * 
	 * @param svgDocumentNode
	 *            The svg element. This has to be an &lt;svg&gt; element or the
	 *            result is undefined.
	 * @return The dimension defined by the width and height attribute of the
	 *         &lt;svg&gt; element. If one of these two attributes are not
	 *         available or the document is missing the width, height will be
	 *         assumed 0 and returned. The same applies if width or height is
	 *         missing.
	 */
	public static DefaultDimension readDimension(final Element svgDocumentNode) {
		try {
			float width = getDefaultFloatAttribute(svgDocumentNode, SVGAttribute.WIDTH, CeWeAttribute.WIDTH);
			float height = getDefaultFloatAttribute(svgDocumentNode, SVGAttribute.HEIGHT, CeWeAttribute.HEIGHT);
			return new DefaultDimension(width, height);
		} catch (NullPointerException e) {
			return new DefaultDimension(0.0f, 0.0f);
		}
	}

	public static DefaultDimension readDimension(final Attributes attributes) {
		try {
			float width = getDefaultFloatAttribute(attributes, SVGAttribute.WIDTH, CeWeAttribute.WIDTH);
			float height = getDefaultFloatAttribute(attributes, SVGAttribute.HEIGHT, CeWeAttribute.HEIGHT);
			return new DefaultDimension(width, height);
		} catch (NullPointerException e) {
			return new DefaultDimension(0.0f, 0.0f);
		}
	}

	/**
	 * @param element
	 * @param attribute
	 * @return Default value 0 if {@code attribute} was not found.
	 */
	private static float getDefaultFloatAttribute(final Element element, final Attribute attribute) {
		return DOMUtil.hasAttribute(element, attribute) ? DOMUtil.getAttributeFloat(element, attribute) : 0.0f;
	}

	/**
	 * @param attributes
	 * @param attribute
	 * @return Default value 0 if {@code attribute} was not found.
	 */
	private static float getDefaultFloatAttribute(final Attributes attributes, final Attribute attribute) {
		return SAXUtil.hasAttribute(attributes, attribute) ? SAXUtil.getAttributeFloat(attributes, attribute) : 0.0f;
	}

	/**
	 * The first attribute wins when present; the second is only a fallback, and 0 is used when
	 * neither exists.
	 */
	private static float getDefaultFloatAttribute(final Element element, final Attribute attribute1,
			final Attribute attribute2) {
		return DOMUtil.hasAttribute(element, attribute1)
				? DOMUtil.getAttributeFloat(element, attribute1)
				: DOMUtil.hasAttribute(element, attribute2) ? DOMUtil.getAttributeFloat(element, attribute2) : 0.0f;
	}

	private static float getDefaultFloatAttribute(final Attributes attributes, final Attribute attribute1,
			final Attribute attribute2) {
		return SAXUtil.hasAttribute(attributes, attribute1)
				? SAXUtil.getAttributeFloat(attributes, attribute1)
				: SAXUtil.hasAttribute(attributes, attribute2) ? SAXUtil.getAttributeFloat(attributes, attribute2) : 0.0f;
	}

	/**
	 * Reads the left upper location point of a (circle, text, etc.).
	 * 
	 * @param element
	 *            The element having the x- and y-attribute.
	 * @return The point defined by the x and y attribute of the element. If one
	 *         of these two attributes are not available, x, y or both will be
	 *         assumed 0 and returned.
	 */
	public static DefaultPoint readPoint(Element element) {
		try {
			return new DefaultPoint(getDefaultFloatAttribute(element, SVGAttribute.X),
					getDefaultFloatAttribute(element, SVGAttribute.Y));
		} catch (NullPointerException e) {
			return new DefaultPoint(0.0, 0.0);
		}
	}

	public static DefaultPoint readPoint(Attributes attributes) {
		try {
			return new DefaultPoint(getDefaultFloatAttribute(attributes, SVGAttribute.X),
					getDefaultFloatAttribute(attributes, SVGAttribute.Y));
		} catch (NullPointerException e) {
			return new DefaultPoint(0.0, 0.0);
		}
	}

	/**
	 * Sets the width and height to the passed element attributes.
	 * 
	 * @param svgDocumentElement
	 *            The element for which the width/height is to be set.
	 * @param dimension
	 *            The dimension which contains the width/height to set.
	 */
	public static void setDimension(Element svgDocumentElement, Dimension dimension) {
		DOMUtil.setAttributeFloat(svgDocumentElement, SVGAttribute.WIDTH, dimension.getWidth());
		DOMUtil.setAttributeFloat(svgDocumentElement, SVGAttribute.HEIGHT, dimension.getHeight());
	}

	/**
	 * Sets the x, y value (location of the left upper point) to the passed
	 * element attributes.
	 * 
	 * @param element
	 *            The element for which the x/y is to be set.
	 * @param point
	 *            The point which contains the x/y to set.
	 */
	public static void setPoint(Element element, Point point) {
		DOMUtil.setAttributeFloat(element, SVGAttribute.X, point.getX());
		DOMUtil.setAttributeFloat(element, SVGAttribute.Y, point.getY());
	}

	public static void setBox(Element element, Attribute attribute, Point point, Dimension dim) {
		DOMUtil.setAttributeString(element, attribute, getBoxString(point, dim));
	}

	public static String getBoxString(Point point, Dimension dim) {
		// Produces the four space-separated values "x y width height", e.g. "0.0 0.0 100.0 50.0".
		return Float.toString(point.getX()) + " " + Float.toString(point.getY()) + " "
				+ Float.toString(dim.getWidth()) + " " + Float.toString(dim.getHeight());
	}

	/**
	 * Returns a rotation string to be set in the transform attribute of the
	 * document.
	 * 
	 * @param rotateDegree
	 *            The degree by which the image should be rotated.
	 * @param rotateCenter
	 *            The center around which the image should be rotated (can be
	 *            null).
	 * @return The rotation string.
	 */
	public static String getRotationString(float rotateDegree, Point rotateCenter) {
		StringBuilder rotationStringBuilder = new StringBuilder(ROTATION_STRING_PREFIX);
		rotationStringBuilder.append(Float.toString(rotateDegree));
		if (rotateCenter != null) {
			rotationStringBuilder.append(",");
			rotationStringBuilder.append(Float.toString(rotateCenter.getX()));
			rotationStringBuilder.append(",");
			rotationStringBuilder.append(Float.toString(rotateCenter.getY()));
		}
		rotationStringBuilder.append(")");
		return rotationStringBuilder.toString();
	}

	public static String getTranslateString(Point xyTranslate) {
		return TRANSLATE_STRING_PREFIX + Float.toString(xyTranslate.getX()) + "," + Float.toString(xyTranslate.getY())
				+ ")";
	}

	/**
	 * Returns a scale string to be set in the transform attribute of the
	 * document.
	 * 
	 * @param scale
	 *            The scale by which the image should be scaled.
	 * @return The scale string of the current document. Like scale(64)
	 */
	public static String getScaleString(float scale) {
		return SCALE_STRING_PREFIX + Float.toString(scale) + ")";
	}

	/**
	 * Removes the first rotation within the transform attribute in the given
	 * element.
	 * 
	 * @param element
	 *            The element from where to remove the rotation.
	 * @return true if a rotation was removed, false otherwise.
	 */
	public static boolean removeFirstRotation(final Element element) {
		// No rotation transform attribute.
		if (!DOMUtil.hasAttribute(element, SVGAttribute.TRANSFORM)) {
			return false;
		}
		String transform = DOMUtil.getAttributeString(element, SVGAttribute.TRANSFORM).trim();
		// Not starting with a rotation.
		if (!transform.startsWith(ROTATION_STRING_PREFIX)) {
			return false;
		}
		// The first ')' after the prefix closes the rotation, since the parameter list holds no
		// brackets; the trimmed rest becomes the new transform.
		int indexClosingBracket = transform.indexOf(')', ROTATION_STRING_PREFIX.length());
		String scaledTransform = transform.substring(indexClosingBracket + 1).trim();
		if (scaledTransform.isEmpty()) {
			DOMUtil.removeAttribute(element, SVGAttribute.TRANSFORM);
		} else {
			DOMUtil.setAttributeString(element, SVGAttribute.TRANSFORM, scaledTransform);
		}
		return true;
	}

	/**
	 * Removes the last rotation within the transform attribute in the given
	 * element.
	 * 
	 * @param element
	 *            The element from where to remove the rotation.
	 * @return true if a rotation was removed and the transform attribute still
	 *         exists, false otherwise.
	 */
	public static boolean removeLastRotation(final Element element) {
		// Unlike removeFirstRotation there is no attribute check here, so a missing transform is
		// read as-is and passed on.
		final String transform = DOMUtil.getAttributeString(element, SVGAttribute.TRANSFORM).trim();
		String rotatedTransform = removeLastRotation(transform);
		// An empty remainder drops the attribute entirely and returns false, even when a rotation
		// was actually removed.
		if (rotatedTransform.isEmpty()) {
			DOMUtil.removeAttribute(element, SVGAttribute.TRANSFORM);
			return false;
		} else {
			if (rotatedTransform.equals(transform)) {
				// no rotation was found to be removed
				return false;
			}
		}
		DOMUtil.setAttributeString(element, SVGAttribute.TRANSFORM, rotatedTransform);
		return true;
	}
	
	/*
	 * Removes the last rotation from the passed <code>transform</code> string and returns
	 * the rest of the string (even if no rotation was found)
	 * 
	 * @return <code>transform</code> without the last rotation
	 */
	public static String removeLastRotation(String transform) {
		// Only a rotate(...) at the very end counts; a transform such as "rotate(30) scale(2)" is
		// returned unchanged because the pattern is anchored with $.
		if (transform.matches(".*" + ROTATION_REGULAR_EXPRESSION + "$")) {
			// search from end of transform to remove the last rotation
			transform = transform.substring(0, transform.lastIndexOf(ROTATION_STRING_PREFIX)).trim();
		}
		return transform;
	}

	/**
	 * Returns the parameters of the last rotation within the 
	 * transform attribute of the given <code>element</code>.
	 * 
	 * @param element
	 *            the element from which to read
	 * @return the parameters of the last rotation or <code>null</code>, if no
	 *         transform or not last rotation is found
	 */
	public static SVGRotation readLastRotation(Element element) {
		if (!DOMUtil.hasAttribute(element, SVGAttribute.TRANSFORM)) {
			return null;
		}
		return readLastRotation(DOMUtil.getAttributeString(element, SVGAttribute.TRANSFORM));
	}

	/**
	 * Returns the parameters of the last rotation within the 
	 * passed <code>transform</code> string.
	 * 
	 * @param transform
	 *            the transform string
	 * @return the parameters of the last rotation or <code>null</code>, if no
	 *         transform or not last rotation is found
	 */
	public static SVGRotation readLastRotation(String transform) {
		if (transform == null) {
			return null;
		}
		// The leading ".*" is greedy, so group 1 captures the parameters of the last rotate(...)
		// only when it ends the string.
		Pattern p = Pattern.compile(".*" + ROTATION_REGULAR_EXPRESSION + "$");
		Matcher m = p.matcher(transform);
		if (!m.matches()) {
			return null;
		}
		String params = m.group(1);
		// Parameters may be separated by commas, spaces or both, e.g. "30, 5 7" splits into three
		// values.
		String[] rotateParams = params.split("[ ,]+");
		DefaultPoint rotateCenter = null;
		// Only the three-value form carries a center; a single angle yields a null center, meaning
		// rotation about the origin.
		if (rotateParams.length == 3) {
			// format: angle, cx, cy
			rotateCenter = new DefaultPoint(Double.parseDouble(rotateParams[1]),
					Double.parseDouble(rotateParams[2]));
		}
		return new SVGRotation(Float.parseFloat(rotateParams[0]), rotateCenter);
	}
	
	/*
	 * Removes the last scale parameters from the transform attribute in the
	 * given element.
	 * 
	 * @param element
	 *            The element from where to remove the scale.
	 * @return true if a scale parameters were removed, false otherwise.
	 */
	 public static boolean removeLastScale(final Element element) {
		// No scale transform attribute.
		if (!DOMUtil.hasAttribute(element, SVGAttribute.TRANSFORM)) {
			return false;
		}
		final String transform = DOMUtil.getAttributeString(element, SVGAttribute.TRANSFORM).trim();
		// Not ending with a scaling.
		if (!transform.matches(".*" + SCALE_REGULAR_EXPRESSION + "$")) {
			return false;
		}
		final String removeTransform = transform
				.substring(0, transform.lastIndexOf(SCALE_STRING_PREFIX)).trim();
		if (removeTransform.isEmpty()) {
			DOMUtil.removeAttribute(element, SVGAttribute.TRANSFORM);
		} else {
			DOMUtil.setAttributeString(element, SVGAttribute.TRANSFORM, removeTransform);
		}
		return true;
	}
	
	/**
	 * Prepends a new rotation to the beginning of the transform string
	 * (attribute). This will result in the new rotation being applied first to
	 * the document. This might be useful, when the rotation is applied to an
	 * offset center point, since that calculation can be done once and the
	 * additional rotation is added at the beginning afterwards.
	 * 
	 * @param element
	 *            The element to whom the new rotation is to be prepended.
	 * @param degree
	 *            The rotation degree to apply (positive = counter clockwise,
	 *            negative = clockwise).
	 * @param centerPoint
	 *            The center point of the rotation. Null results in using (0, 0)
	 *            as rotation center.
	 */
	public static void prependRotation(final Element element, final float degree, final Point centerPoint) {
		StringBuilder transformStringBuilder = new StringBuilder(getRotationString(degree, centerPoint));
		if (DOMUtil.hasAttribute(element, SVGAttribute.TRANSFORM)) {
			transformStringBuilder.append(" ");
			transformStringBuilder.append(DOMUtil.getAttributeString(element, SVGAttribute.TRANSFORM));
		}
		DOMUtil.setAttributeString(element, SVGAttribute.TRANSFORM, transformStringBuilder.toString());
	}

	public static void prependRotation(final Element element, final SVGRotation rotation) {
		prependRotation(element, rotation.getAngle(), rotation.getCenter());
	}

	/**
	 * Appends a new rotation to the end of the transform string (attribute).
	 * This will result in the new rotation being applied last to the document.
	 * 
	 * @param element
	 *            The element to whom the new rotation is to be appended.
	 * @param svgRotation
	 *            The rotation to apply and the rotation center. The <code>null</code> point results in using (0, 0)
	 *            as rotation center.
	 */
	public static void appendRotation(final Element element, final SVGRotation svgRotation) {
		String rotatedTransform = appendRotation(DOMUtil.getAttributeString(element, SVGAttribute.TRANSFORM), svgRotation);
		DOMUtil.setAttributeString(element, SVGAttribute.TRANSFORM, rotatedTransform);
	}

	/*
	 * Appends the <code>svgRotation</code> to the <code>transform</code> string.
	 */
	public static String appendRotation(String transform, final SVGRotation svgRotation) {
		StringBuilder rotatedTransformBuilder = new StringBuilder();
		
		// The separating space is only added for non-empty input, so an empty transform yields
		// just the rotation string.
		if (transform.length() > 0) {
			rotatedTransformBuilder.append(transform);
			rotatedTransformBuilder.append(' ');
		}
		
		rotatedTransformBuilder.append(getRotationString(svgRotation.getAngle(), svgRotation.getCenter()));
		
		return rotatedTransformBuilder.toString();
	}

	public static void appendScale(final Element element, float additionalScale) {
		StringBuilder transformStringBuilder = new StringBuilder();
		if (DOMUtil.hasAttribute(element, SVGAttribute.TRANSFORM)) {
			transformStringBuilder.append(DOMUtil.getAttributeString(element, SVGAttribute.TRANSFORM));
			transformStringBuilder.append(" ");
		}
		transformStringBuilder.append(getScaleString(additionalScale));
		DOMUtil.setAttributeString(element, SVGAttribute.TRANSFORM, transformStringBuilder.toString());
	}

	public static void appendTranslate(Element element, DefaultPoint xyTranslate) {
		StringBuilder transformStringBuilder = new StringBuilder();
		if (DOMUtil.hasAttribute(element, SVGAttribute.TRANSFORM)) {
			transformStringBuilder.append(DOMUtil.getAttributeString(element, SVGAttribute.TRANSFORM));
			transformStringBuilder.append(" ");
		}
		transformStringBuilder.append(getTranslateString(xyTranslate));
		DOMUtil.setAttributeString(element, SVGAttribute.TRANSFORM, transformStringBuilder.toString());
	}

	/**
	 * Returns the hex string representation of a color.
	 * 
	 * @param color
	 *            The color to convert.
	 * @return The String e.g. "#ff0000"
	 */
	public static String toHexString(Color color) {
		String red, green, blue;
		red = Integer.toHexString(color.getRed());
		green = Integer.toHexString(color.getGreen());
		blue = Integer.toHexString(color.getBlue());

		// Each channel is padded to two hex digits so the result always has six digits; red 255,
		// green 0, blue 8 gives "#ff0008".
		return "#" + ((red.length() == 1) ? ("0" + red) : red) + ((green.length() == 1) ? ("0" + green) : green)
				+ ((blue.length() == 1) ? ("0" + blue) : blue);
	}

	/*
	 * Increases the current angle of the last rotation with the passed <code>angle</code> and
	 * applies this to the passed <code>element</code>.
	 * 
	 * @param element the element the transform attribute of which is updated
	 * @param angle rotate angle to be added to the current rotation
	 * @param center rotate center
	 */
	public static void increaseRotation(Element element, float angle, DefaultPoint center) {
		// Zero in either sign leaves the transform untouched, so no empty rotate entry is added.
		if (angle == 0.0f || angle == -0.0f)
			return;

		SVGRotation currentRotation = readLastRotation(element);

		// The new angle is merged into the last rotation only when that rotation has the same
		// explicit center; otherwise a separate rotation is appended, e.g. 10 then 20 around the
		// same center gives one rotate(30,...).
		if ((currentRotation != null) && (currentRotation.getCenter() != null)
				&& currentRotation.getCenter().equals(center)) {
			// Rotation ändern
			removeLastRotation(element);
			angle += currentRotation.getAngle();
		}

		appendRotation(element, new SVGRotation(angle, center));
	}
	
	public static ViewportRotation getViewportRotation(Element element, CeWeAttribute ceweAttribute) {
		if (DOMUtil.hasAttribute(element, ceweAttribute))
			return ViewportRotation.getViewportRotationFromString(DOMUtil.getAttributeString(element, ceweAttribute));
		else
			return null;
	}

	public static void setViewportRotation(Element element, CeWeAttribute ceweAttribute,
			ViewportRotation viewportRotation) {
		DOMUtil.setAttributeString(element, ceweAttribute, Integer.toString(viewportRotation.getAngle()));
	}

	/**
	 * Removes all nodes from the given <code>node</code>'s parent that are not
	 * the passed <code>node</code>. Text nodes are removed, too; defs,
	 * metadata and clip path elements are kept.
	 * 
	 * @param node
	 *            The node within a document that should remain within the
	 *            document along with all its direct parent elements (not
	 *            children).<br>
	 *            Note: all elements above this <code>node</code> element will
	 *            be kept, too.
	 * @param keepElements
	 *            optional additional <code>Element</code>s which
	 *            should not be removed
	 */
	public static void stripDocument(Element node, Element... keepElements) {
		final Node parentDOMNode = node.getParentNode();
		if (parentDOMNode == null || parentDOMNode.getNodeType() != Node.ELEMENT_NODE) {
			return;
		}
		NodeList childNodes = parentDOMNode.getChildNodes();
		// Capacity is only a hint; for a parent whose only child is the node it is 0, which
		// ArrayList accepts.
		List<Node> deleteNodeList = new ArrayList<Node>(childNodes.getLength() - 1);
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node childNode = childNodes.item(i);
			switch (childNode.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element curchildElement = (Element) childNode;
				if (!isElementToKeep(curchildElement, node, keepElements)) {
					// exclude definitions, metadata and clippath
					if (!DOMUtil.hasTagName(curchildElement, SVGTag.DEFS)
							&& !DOMUtil.hasTagName(curchildElement, SVGTag.METADATA)
							&& !DOMUtil.hasTagName(curchildElement, SVGTag.CLIP_PATH)) {
						deleteNodeList.add(curchildElement);
					}
				}
				break;
			case Node.TEXT_NODE:
				deleteNodeList.add(childNode);
				break;
			default:
				// Keep other node types.
				break;
			}
		}
		// Removal happens after the scan because the live NodeList would shift indexes if children
		// were removed while iterating it.
		for (Node deleteNode : deleteNodeList) {
			parentDOMNode.removeChild(deleteNode);
		}
		// Recurses upward one level per call, so every ancestor keeps only the path child plus
		// kept elements; it stops once the parent is the Document, which is not an element node.
		stripDocument((Element) parentDOMNode, keepElements);
	}

	/**
	 * Is the element the node or one of the other elements to keep?
	 * 
	 * @param curchildElement
	 * @param node
	 * @param keepElements
	 * @return
	 */
	private static boolean isElementToKeep(Element curchildElement, Element node, Element... keepElements) {
		// Identity comparison is intended; an equal but different element instance is not kept.
		if (curchildElement == node) {
			return true;
		}
		// contains keepElement?
		for (Element keepElement : keepElements) {
			if (keepElement != null && curchildElement == keepElement) {
				return true;
			}
		}
		return false;
	}
}
