/*
 * Backs an SVG image with a DOM element. Image references, type, content rotation, video file and
 * the initial-reference flag are all read from or written to attributes of that element. Image
 * references are resolved against the owning document's URI, so switching between hi-res and
 * preview copies one stored attribute into xlink:href. getOverlayDocument builds a separate
 * document from a deep copy that holds only what is drawn after the image's layer, shifted and
 * rotated onto a canvas the size of the image.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.ReferenceLayerSVGImage;
import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.common.AbstractCeWeSVGImage;
import de.torviria.xsvg.common.DefaultCeWeSVGLayer;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.xml.Attribute;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.CeWeTag;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGAttribute;
import de.torviria.xsvg.xml.SVGTag;
import de.torviria.xsvg.xml.SVGUtil;
import de.torviria.xsvg.xml.XLinkAttribute;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SVG image using the DOM technology
 * 
 * 
 */
class DOMCeWeSVGImage extends AbstractCeWeSVGImage<DOMCeWeSVGDocument> implements ReferenceLayerSVGImage {

	private Element element;

	DOMCeWeSVGImage(final DefaultCeWeSVGLayer<DOMCeWeSVGDocument> parent, Element element) throws CeWeSVGDocumentException {
		super(parent, DOMUtil.getAttributeString(element, CeWeAttribute.CONTENT_ID), SVGUtil.readPoint(element), SVGUtil.readDimension(element),
			new DOMTransformListParserFactory(element));
		// Must be assigned before getRotationOfContent runs, because that method reads the
		// element. A missing content rotation defaults to the viewport's default rotation.
		this.element = element;
		if (getRotationOfContent() == null) {
			setRotationOfContent(parent.getParent().getViewport().getDefaultViewportRotation());
		}
	}

	@Override
	protected void setImage(String imageReference) {
		// Relative references resolve against the document URI: a document at file:/a/b/page.svg
		// with "img/x.jpg" gives file:/a/b/img/x.jpg, which is stored in xlink:href as an absolute
		// string.
		URI referenceUri = getParent().getParent().getDocumentURI().resolve(imageReference);
		DOMUtil.setAttributeString(element, XLinkAttribute.HREF, referenceUri.toString());
	}

	@Override
	public URI getHiresImage() {
		return getImageURI(CeWeAttribute.HIRESREF);
	}

	@Override
	public URI getPreviewImage() {
		return getImageURI(CeWeAttribute.PREVIEWREF);
	}

	@Override
	public void useHiResImage() {
		setImageByAttribute(CeWeAttribute.HIRESREF);
	}

	@Override
	public void usePreviewImage() {
		setImageByAttribute(CeWeAttribute.PREVIEWREF);
	}

	private boolean hasAttribute(Attribute attribute) {
		return DOMUtil.hasAttribute(element, attribute);
	}

	private String getAttributeString(Attribute attribute) {
		return DOMUtil.getAttributeString(element, attribute);
	}

	protected URI getImageURI(Attribute attr) {
		// Returns null when the attribute is absent; otherwise the stored reference is resolved
		// the same way setImage resolves it.
		if (hasAttribute(attr)) {
			String imageReference = getAttributeString(attr);
			return getParent().getParent().getDocumentURI().resolve(imageReference);
		}
		return null;
	}

	protected void setImageByAttribute(Attribute attr) {
		// If the attribute is absent nothing changes, so xlink:href keeps whatever image it
		// pointed to before.
		if (hasAttribute(attr)) {
			setImage(getAttributeString(attr));
		}
	}

	@Override
	public DOMCeWeSVGImage clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("clone() not supported for " + getClass().getName());
	}

	@Override
	public CeWeSVGDocument getOverlayDocument(final float opacity) {
		// Get a clean document copy and apply the image overlay
		DOMCeWeSVGDocument doc = getParent().getParent().deepCopy();
		if (doc.hasImageOverlay()) {
			doc.applyImageOverlay();
		}
		// The image is looked up in the copy by content id, so all the edits below touch only the
		// copy and leave this document as it is.
		DOMCeWeSVGImage selectedImage = (DOMCeWeSVGImage) doc.getImageByContentId(getContentId());
		Node layerNode = selectedImage.element.getParentNode();
		if (layerNode == null || layerNode.getNodeType() != Node.ELEMENT_NODE) {
			throw new IllegalStateException("Parent node of image element is not an element node!");
		} else {
			@SuppressWarnings("null")  // node not null
			final Element layerElement = (Element) layerNode;
			// Removes the image's layer and everything drawn before it at each ancestor level,
			// leaving only the content above the image.
			selectedImage.stripDocument(layerElement, true);
			@SuppressWarnings("null")  // node not null
			final Element rootElement = layerNode.getOwnerDocument().getDocumentElement();
			// Each root group gets a translation by the negative upper-left corner followed by a
			// rotation by the negative image angle. For example, a corner at (100, 50) gives a
			// translation of (-100, -50), applied before the rotation.
			final DefaultPoint upperLeftCorner = selectedImage.getUpperLeftCorner(1, false);
			final DefaultDimension dim = this.getPixelDimension(1);
			String translation = SVGUtil.getTranslateString(new DefaultPoint(-upperLeftCorner.getX(), -upperLeftCorner.getY()));
			String matrix = SVGUtil.getRotationString(-this.getRotation(), null);
			StringBuilder transformation = new StringBuilder();
			transformation.append(matrix);
			transformation.append(" ");
			transformation.append(translation);
			for (Element ge : DOMUtil.getChildElements(rootElement, SVGTag.GROUP)) {
				String groupTransformation = transformation.toString();
				if (DOMUtil.hasAttribute(ge, SVGAttribute.TRANSFORM)) {
					// An existing transform of the group is appended last, so it applies before
					// the new offset and rotation. Each group gets only its own transform added.
					groupTransformation += " " + DOMUtil.getAttributeString(ge, SVGAttribute.TRANSFORM);
				}
				DOMUtil.setAttributeString(ge, SVGAttribute.TRANSFORM, groupTransformation);
			}
			// The canvas takes the image's pixel size at scale 1, and the requested opacity
			// applies to the whole overlay.
			SVGUtil.setDimension(rootElement, dim);
			DOMUtil.setAttributeFloat(rootElement, SVGAttribute.OPACITY, opacity);
			for (Element tpl : DOMUtil.getDescendentElementsByName (rootElement, CeWeTag.TEMPLATE)) {
				// The trimming attributes and rotation children of every template are dropped, so
				// they no longer act on the copied canvas.
				DOMUtil.removeAttribute(tpl, CeWeAttribute.TRIMMING);
				DOMUtil.removeAttribute(tpl, CeWeAttribute.TRIMMING_BOTTOM);
				DOMUtil.removeAttribute(tpl, CeWeAttribute.TRIMMING_TOP);
				DOMUtil.removeAttribute(tpl, CeWeAttribute.TRIMMING_LEFT);
				DOMUtil.removeAttribute(tpl, CeWeAttribute.TRIMMING_RIGHT);
				for (Element rot : DOMUtil.getChildElements (tpl, CeWeTag.ROTATION)) {
					rot.getParentNode().removeChild(rot);
				}
			}
			try {
				// Layers are rebuilt from the edited DOM, then the document is copied again and
				// set to NORMAL rotation. A document exception here becomes an
				// IllegalStateException.
				doc.updateLayers();
				@SuppressWarnings("null")
				final DOMCeWeSVGDocument cloneDocument = doc.deepCopy();
				cloneDocument.setViewportRotation(ViewportRotation.NORMAL);
				return cloneDocument;
			} catch (CeWeSVGDocumentException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * On every ancestor level, removes the siblings preceding the element, except defs, metadata and
	 * clip paths. The element itself is removed as well if requested.
	 */
	private void stripDocument(final Element element, final boolean removeElement) {
		// Recursion ends at the document node, whose type is not ELEMENT_NODE.
		Node parent = element.getParentNode();
		if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
			NodeList childNodes = parent.getChildNodes();
			// Nodes are collected first and removed afterwards, because the NodeList is live and
			// removing while iterating would shift the indices. The element is one of the
			// children, so length minus 1 is never negative.
			List<Node> toDeleteNodes = new ArrayList<Node>(childNodes.getLength() - 1);
			int i = 0;
			for (; i < childNodes.getLength(); i++) {
				Node childNode = childNodes.item(i);
				if (childNode == element) {
					if (removeElement) {
						toDeleteNodes.add(childNode);
					}
					// Only siblings before the element are considered; those after it stay.
					break;
				}
				switch (childNode.getNodeType()) {
				case Node.ELEMENT_NODE:
					Element childElement = (Element) childNode;
					// keep defs, metadata and clip paths
					if (!(DOMUtil.hasTagName(childElement, SVGTag.DEFS) || DOMUtil.hasTagName(childElement, SVGTag.METADATA) || DOMUtil.hasTagName(
						childElement, SVGTag.CLIP_PATH))) {
						toDeleteNodes.add(childElement);
					}
					break;
				case Node.TEXT_NODE:
					// Text nodes before the element are removed. Comments and other node types
					// fall through to default and are kept.
					toDeleteNodes.add(childNode);
				default:
					break;
				}
			}
			for (Node node : toDeleteNodes) {
				parent.removeChild(node);
			}
			// On the ancestor levels the ancestor itself is kept, and only its preceding siblings
			// are removed.
			stripDocument((Element)parent, false);
		}
	}

	@Override
	protected void storeAdditionalRotation(ViewportRotation rotation, DefaultPoint center) {
		SVGUtil.increaseRotation(element, rotation.getAngle(), center);
	}

	@Override
	public ViewportRotation getRotationOfContent() {
		return SVGUtil.getViewportRotation(element, CeWeAttribute.ROTATION_OF_CONTENT);
	}

	@Override
	protected void setRotationOfContent(ViewportRotation rotation) {
		SVGUtil.setViewportRotation(element, CeWeAttribute.ROTATION_OF_CONTENT, rotation);
	}

	@Override
	public void setHasInitialReference(boolean hasInitialReference) {
		DOMUtil.setAttributeString(element, CeWeAttribute.HAS_INITIAL_REFERENCE, Boolean.toString(hasInitialReference));
	}

	@Override
	protected boolean hasInitialReference() {
		String s = DOMUtil.getAttributeString(element, CeWeAttribute.HAS_INITIAL_REFERENCE);
		// Anything other than a case-insensitive "false" counts as true, including a missing
		// attribute.
		boolean hasInitialReference = !"false".equalsIgnoreCase(s);
		return hasInitialReference;
	}

	@Override
	protected void storeLocalSize(DefaultDimension localSize) {
		SVGUtil.setDimension(element, localSize);
	}

	@Override
	public SVGImage.ImageType getImageType() {
		final String imageTypeName = DOMUtil.getAttributeString(element, CeWeAttribute.IMAGE_TYPE);
		// Enum names are matched case-insensitively, and missing or unknown values fall back to
		// CUSTOMIZABLE.
		if (imageTypeName != null) {
			for (SVGImage.ImageType type : SVGImage.ImageType.values()) {
				if (type.name().equalsIgnoreCase(imageTypeName)) {
					return type;
				}
			}
		}
		return SVGImage.ImageType.CUSTOMIZABLE;
	}

	@Override
	public void setImageType(final SVGImage.ImageType imageType) {
		// Writes the enum name as it is, which getImageType reads back case-insensitively. A null
		// type throws NullPointerException.
		DOMUtil.setAttributeString(element, CeWeAttribute.IMAGE_TYPE, imageType.name());
	}

	@Override
	public String getImageString() {
		return DOMUtil.getAttributeString(element, XLinkAttribute.HREF);
	}

	@Override
	public File getVideoFile() {
		// Without the attribute there is no video. The stored path is used as given and may be
		// relative.
		if (!DOMUtil.hasAttribute(element, CeWeAttribute.VIDEO_FILE)) {
			return null;
		}
		final String path = DOMUtil.getAttributeString(element, CeWeAttribute.VIDEO_FILE);
		return new File(path);
	}

	@Override
	public void setVideoFile(final File file) {
		// Passing null clears the attribute; otherwise the file's path string replaces any
		// previous value.
		if (file == null) {
			if (DOMUtil.hasAttribute(element, CeWeAttribute.VIDEO_FILE)) {
				DOMUtil.removeAttribute(element, CeWeAttribute.VIDEO_FILE);
			}
		}
		else {
			DOMUtil.setAttributeString(element, CeWeAttribute.VIDEO_FILE, file.getPath());
		}
	}

}
