/*
 * Wraps a W3C DOM SVG template as a CeWe SVG document. The constructor and setDom hand the DOM to
 * setContent, which declares the xsvg and xlink prefixes on the root, rebuilds the viewport
 * wrapper and calls updateLayers. updateLayers walks the DOM once and caches layers, images,
 * texts, click areas and videos in lists that the getters and bulk operations read, so any direct
 * DOM change must be followed by updateLayers before those caches can be relied on. Template
 * metadata, custom fill colours and style sheets are not cached; they are read from the xsvg
 * template element and the xml-stylesheet processing instructions on each call. Copies clone the
 * DOM and carry over the state kept outside it, and the access key hashes the serialized DOM
 * together with the rotation.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.CeWeSVGSubCategory;
import de.torviria.xsvg.ContentOperation;
import de.torviria.xsvg.Layout;
import de.torviria.xsvg.LayoutArea;
import de.torviria.xsvg.LayoutException;
import de.torviria.xsvg.ReferenceLayerSVGImage;
import de.torviria.xsvg.SVGClickArea;
import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.SVGText;
import de.torviria.xsvg.TextTranslator;
import de.torviria.xsvg.UnsupportedContentOperationException;
import de.torviria.xsvg.Video;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.common.AbstractCeWeSVGDocument;
import de.torviria.xsvg.common.DefaultCeWeSVGDocumentMetadata;
import de.torviria.xsvg.common.DefaultCeWeSVGSubCategory;
import de.torviria.xsvg.common.ImageRuntimeAttributes;
import de.torviria.xsvg.common.Modification;
import de.torviria.xsvg.common.StyleEntry;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.helper.MD5Helper;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.CeWeTag;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGAttribute;
import de.torviria.xsvg.xml.SVGTag;
import de.torviria.xsvg.xml.SVGUtil;
import de.torviria.xsvg.xml.XLinkAttribute;
import de.brilaro.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * A CeWe SVG document over an org.w3c.dom document.
 * <p>
 * The template data sits in the xsvg namespace: the &lt;xsvg:template&gt; element of the root holds
 * the metadata (template_id, design_id, category, subcategories, products, resolution, trimming,
 * has_variants, content_operations) and the &lt;xsvg:rotation&gt; settings. Layers are the elements with
 * an xsvg:layertype; images and texts are the &lt;image&gt; and &lt;text&gt; elements with an
 * xsvg:content_id, click areas the elements with an xsvg:click. The style sheets are the
 * xml-stylesheet processing instructions, one of them active, the others alternate.
 */
public class DOMCeWeSVGDocument extends AbstractCeWeSVGDocument<DOMCeWeSVGText, DOMCeWeSVGLayer> implements DOMTextMoveListener {

	private static final Logger LOG = LoggerFactory.getLogger(DOMCeWeSVGDocument.class);
	/**
	 * Namespace that xmlns declarations must use with setAttributeNS; DOM level 2 rejects an xmlns
	 * attribute placed under any other namespace.
	 */
	private static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";
	private static final String STYLESHEET_PI = "xml-stylesheet";
	/**
	 * Matches one pseudo-attribute of a processing instruction, written as name="value" or
	 * name='value'. Group 2 holds a double-quoted value and group 3 a single-quoted one, so
	 * exactly one of them is set per match. For the data type="text/css" href='a.css' it yields
	 * type -> text/css and href -> a.css.
	 */
	private static final Pattern PSEUDO_ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

	/**
	 * The live DOM. It is replaced only through setContent, and the caches below are derived from
	 * it.
	 */
	private Document content;
	private URI documentURI;
	private DOMViewportWrapper viewport;
	/**
	 * The caches are filled by updateLayers, and each one is replaced by a fresh list rather than
	 * edited. A caller holding an earlier list or view therefore keeps seeing the state from the
	 * time it fetched it.
	 */
	private List<DOMCeWeSVGLayer> layers = new ArrayList<DOMCeWeSVGLayer>();
	/**
	 * Holds the images of layers and also those of free-standing image elements, so it can have
	 * more entries than there are image layers.
	 */
	private List<SVGImage> images = new ArrayList<SVGImage>();
	private List<DOMCeWeSVGText> texts = new ArrayList<DOMCeWeSVGText>();
	private List<SVGClickArea> clickAreas = new ArrayList<SVGClickArea>();
	/**
	 * Keyed by click id. Insertion order keeps document order, and elements that share a click id
	 * are merged into the first video found.
	 */
	private Map<String, Video> videos = new LinkedHashMap<String, Video>();
	/**
	 * The active style sheet at construction time. Later setCSS calls do not update it, so it
	 * keeps reporting the document's default.
	 */
	private String defaultCSSTitle;
	private URI defaultCSSURI;
	private File defaultImage;
	/**
	 * Once set, this overrides the template's design element id; null means the attribute is used.
	 */
	private Long designElementID;
	private Layout appliedLayout;
	/**
	 * Tracks the last access key seen, so it can report when the content changed; it starts with
	 * no key.
	 */
	private Modification<String> modification = new Modification<String>(null);

	/**
	 * documentURI must be set before setContent, because setContent writes it into the DOM and
	 * getActiveStyle resolves hrefs against it. The root check comes first because setContent uses
	 * the document element without checking it.
	 */
	public DOMCeWeSVGDocument(final Document content, final URI documentURI) throws CeWeSVGDocumentException {
		if (content == null || content.getDocumentElement() == null) {
			throw new CeWeSVGDocumentException("document without root element: " + documentURI);
		}
		this.documentURI = documentURI;
		setContent(content);
		StyleEntry active = getActiveStyle();
		if (active != null) {
			defaultCSSTitle = active.getKey();
			defaultCSSURI = active.getValue();
		}
	}

	/**
	 * Takes over the DOM and reads everything derived from it; the current rotation is kept if the
	 * new content allows it.
	 */
	private void setContent(final Document content) throws CeWeSVGDocumentException {
		// Read before viewport is replaced. It is null on the first call from the constructor, so
		// a fresh document always starts in its default rotation.
		final ViewportRotation oldRotation = viewport != null ? viewport.getViewportRotation() : null;
		this.content = content;
		// With a null URI, the DOM's own document URI is left as it is.
		if (documentURI != null) {
			content.setDocumentURI(documentURI.toString());
		}
		// Declared before any layer is read, so later setAttributeNS calls for xsvg and xlink
		// attributes are serialized under these prefixes.
		declareNamespace(content.getDocumentElement(), "xsvg", CeWeAttribute.NAMESPACE);
		declareNamespace(content.getDocumentElement(), "xlink", XLinkAttribute.NAMESPACE);
		viewport = new DOMViewportWrapper(this);
		// setViewportRotation returns false when the new content does not allow the old rotation;
		// the content's default rotation is used instead.
		if (oldRotation == null || !viewport.setViewportRotation(oldRotation)) {
			viewport.setViewportRotation(viewport.getDefaultViewportRotation());
		}
		// Runs last, so the caches match both the content and the viewport that were just set.
		updateLayers();
	}

	/**
	 * Declares the namespace on the root if it has no prefix yet, so attributes set later are
	 * written with that prefix.
	 */
	private static void declareNamespace(Element root, String prefix, String namespace) {
		// lookupPrefix finds a declaration of the namespace under any prefix. The hasAttribute
		// check avoids overwriting an existing xmlns declaration that binds the same prefix to
		// another namespace.
		if (root.lookupPrefix(namespace) == null && !root.hasAttribute("xmlns:" + prefix)) {
			root.setAttributeNS(XMLNS_NAMESPACE, "xmlns:" + prefix, namespace);
		}
	}

	/**
	 * The DOM document; changes made to it are seen after {@link #updateLayers()}.
	 */
	public Document getContent() {
		return content;
	}

	/**
	 * The &lt;xsvg:template&gt; element of the root; an empty one is added if the document has none.
	 */
	public Element getTemplateTag() {
		// Search order is a direct child of the root first, then the first nested template in
		// document order, and only then a new empty element. Getters that call this can therefore
		// add the element to the DOM.
		Element root = content.getDocumentElement();
		List<Element> templates = DOMUtil.getChildElements(root, CeWeTag.TEMPLATE);
		if (!templates.isEmpty()) {
			return templates.get(0);
		}
		List<Element> nested = DOMUtil.getDescendentElementsByName(root, CeWeTag.TEMPLATE);
		if (!nested.isEmpty()) {
			return nested.get(0);
		}
		Element template = content.createElementNS(CeWeAttribute.NAMESPACE, "xsvg:" + CeWeTag.TEMPLATE);
		// Inserted as the first child so that it precedes the drawing. insertBefore with a null
		// reference child appends, so a root with no children also works.
		root.insertBefore(template, root.getFirstChild());
		return template;
	}

	@Override
	public DOMViewportWrapper getViewport() {
		return viewport;
	}

	// ---------------------------------------------------------------- structure

	/**
	 * Reads layers, images, texts, click areas and videos again from the DOM.
	 */
	@Override
	public void updateLayers() throws CeWeSVGDocumentException {
		final Element root = content.getDocumentElement();
		final List<DOMCeWeSVGLayer> newLayers = new ArrayList<DOMCeWeSVGLayer>();
		final List<SVGImage> newImages = new ArrayList<SVGImage>();
		// Keyed by identity, so each node is matched as the very same object, whatever equals the
		// DOM implementation defines.
		final Map<Element, DOMCeWeSVGLayer> layerByElement = new IdentityHashMap<Element, DOMCeWeSVGLayer>();
		// Image elements already owned by a layer, so that the free-image pass below does not wrap
		// them a second time.
		final Set<Element> layerImages = Collections.newSetFromMap(new IdentityHashMap<Element, Boolean>());

		// Layers are visited in document order, so a nested layer comes after the layer that
		// encloses it.
		for (Element layerTag : getElementsWithAttribute(root, CeWeAttribute.LAYERTYPE)) {
			Element imageTag = null;
			// Only the first qualifying image becomes the layer's image. Other content images in
			// the same layer stay out of layerImages and are picked up by the free-image pass
			// below.
			for (Element image : DOMUtil.getDescendentElementsByName(layerTag, SVGTag.IMAGE)) {
				// images of a nested layer (e.g. an embedded slot's) are that layer's
				if (DOMUtil.hasAttribute(image, CeWeAttribute.CONTENT_ID) && getLayerElement(image) == layerTag) {
					imageTag = image;
					break;
				}
			}
			// The type is parsed for every layer but only matters when an image was found: a
			// reference layer without a content image becomes a plain DefaultDOMCeWeSVGLayer.
			final CeWeSVGLayer.Type type = CeWeSVGLayer.Type.fromString(DOMUtil.getAttributeString(layerTag, CeWeAttribute.LAYERTYPE));
			DOMCeWeSVGLayer layer;
			if (imageTag != null && type == CeWeSVGLayer.Type.REFERENCE) {
				DOMCeWeSVGReferenceLayer referenceLayer = new DOMCeWeSVGReferenceLayer(this, layerTag, imageTag);
				newImages.add(referenceLayer.getImage());
				layer = referenceLayer;
			} else if (imageTag != null) {
				DOMCeWeSVGImageLayer imageLayer = new DOMCeWeSVGImageLayer(this, layerTag, imageTag);
				newImages.add(imageLayer.getImage());
				layer = imageLayer;
			} else {
				layer = new DefaultDOMCeWeSVGLayer(this, layerTag);
			}
			if (imageTag != null) {
				layerImages.add(imageTag);
			}
			newLayers.add(layer);
			layerByElement.put(layerTag, layer);
		}
		// images outside of layers get a layer of their own, which is no layer of the document
		for (Element image : DOMUtil.getDescendentElementsByName(root, SVGTag.IMAGE)) {
			// For example, an image with a content id directly under the root gets a
			// DOMCeWeSVGImageLayer whose layer element is the image itself. Only that layer's
			// image enters the images list.
			if (DOMUtil.hasAttribute(image, CeWeAttribute.CONTENT_ID) && !layerImages.contains(image)) {
				newImages.add(new DOMCeWeSVGImageLayer(this, image, image).getImage());
			}
		}
		this.layers = newLayers;
		this.images = newImages;

		final List<DOMCeWeSVGText> newTexts = new ArrayList<DOMCeWeSVGText>();
		DefaultDOMCeWeSVGLayer rootLayer = null;
		for (Element textTag : DOMUtil.getDescendentElementsByName(root, SVGTag.TEXT)) {
			// Texts without a content id are plain SVG text and are skipped.
			if (!DOMUtil.hasAttribute(textTag, CeWeAttribute.CONTENT_ID)) {
				continue;
			}
			// The nearest enclosing layer element wins, so a text inside a nested layer belongs to
			// the inner layer.
			DOMCeWeSVGLayer layer = findLayer(textTag, layerByElement);
			if (layer == null) {
				// One root layer is created lazily and shared by all texts outside any layer. Like
				// the free-image layers, it is not added to layers.
				if (rootLayer == null) {
					rootLayer = new DefaultDOMCeWeSVGLayer(this, root);
				}
				layer = rootLayer;
			}
			newTexts.add(new DOMCeWeSVGText(layer, textTag));
		}
		this.texts = newTexts;

		final List<SVGClickArea> newClickAreas = new ArrayList<SVGClickArea>();
		for (Element clickTag : getElementsWithAttribute(root, CeWeAttribute.CLICK)) {
			// The content id names the click area when it is present; otherwise the value of the
			// click attribute itself serves as the id.
			String id = DOMUtil.hasAttribute(clickTag, CeWeAttribute.CONTENT_ID)
					? DOMUtil.getAttributeString(clickTag, CeWeAttribute.CONTENT_ID)
					: DOMUtil.getAttributeString(clickTag, CeWeAttribute.CLICK);
			newClickAreas.add(new DOMSVGClickArea(this, clickTag, id));
		}
		this.clickAreas = newClickAreas;

		final Map<String, Video> newVideos = new LinkedHashMap<String, Video>();
		// An element qualifies through either video attribute. Elements with the same click id are
		// merged into the first one found, leaving one video per click id.
		for (Element videoTag : getElementsWithAttribute(root, CeWeAttribute.VIDEO_FRAMES, CeWeAttribute.VIDEO_QRCODE)) {
			String clickId = DOMUtil.getAttributeString(videoTag, CeWeAttribute.CLICK);
			DOMVideo video = new DOMVideo(videoTag, clickId, this);
			Video known = newVideos.get(clickId);
			if (known instanceof DOMVideo) {
				((DOMVideo) known).merge(video);
			} else {
				newVideos.put(clickId, video);
			}
		}
		this.videos = newVideos;
	}

	/**
	 * The nearest ancestor of the element that is a layer, null if there is none.
	 */
	private static Element getLayerElement(Element element) {
		// The walk starts at the parent, so a layer element is not its own layer. It stops at the
		// Document node, which is not an Element.
		Node node = element.getParentNode();
		while (node instanceof Element) {
			if (DOMUtil.hasAttribute((Element) node, CeWeAttribute.LAYERTYPE)) {
				return (Element) node;
			}
			node = node.getParentNode();
		}
		return null;
	}

	/**
	 * Same upward walk as getLayerElement, but it returns the layer object already built. Only
	 * ancestors registered in layerByElement count.
	 */
	private static DOMCeWeSVGLayer findLayer(Element element, Map<Element, DOMCeWeSVGLayer> layerByElement) {
		Node node = element.getParentNode();
		while (node instanceof Element) {
			DOMCeWeSVGLayer layer = layerByElement.get(node);
			if (layer != null) {
				return layer;
			}
			node = node.getParentNode();
		}
		return null;
	}

	/**
	 * The elements below root (root included) having one of the attributes, in document order.
	 */
	static List<Element> getElementsWithAttribute(Element root, CeWeAttribute... attributes) {
		List<Element> result = new ArrayList<Element>();
		collect(root, result, attributes);
		return result;
	}

	private static void collect(Element element, List<Element> result, CeWeAttribute... attributes) {
		// The break keeps an element that has several of the attributes from being added twice.
		for (CeWeAttribute attribute : attributes) {
			if (DOMUtil.hasAttribute(element, attribute)) {
				result.add(element);
				break;
			}
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				collect((Element) children.item(i), result, attributes);
			}
		}
	}

	@Override
	public List<DOMCeWeSVGLayer> getLayers() {
		// A read-only view of the current cache. Because updateLayers replaces the list, a view
		// taken earlier keeps showing the old layers.
		return Collections.unmodifiableList(layers);
	}

	@Override
	public void removeLayersBut(DOMCeWeSVGLayer layer) {
		for (DOMCeWeSVGLayer other : layers) {
			if (other != layer) {
				Element element = other.getLayerElement();
				// a layer enclosing the kept one stays, its other nested layers are removed on their own
				boolean enclosesKept = false;
				// Walks from the kept element's parent up to the Document node. Example: layer A
				// contains B and C, and B is kept. A encloses B and stays, while C is removed on
				// its own turn in the loop.
				for (Node node = layer != null ? layer.getLayerElement().getParentNode() : null; node != null; node = node.getParentNode()) {
					enclosesKept |= node == element;
				}
				// The parent check skips elements that are already detached because an enclosing
				// layer was removed earlier in the loop.
				if (!enclosesKept && element.getParentNode() != null) {
					element.getParentNode().removeChild(element);
				}
			}
		}
		// The caches are rebuilt so they no longer hold layers whose elements were detached.
		updateLayersUnchecked();
	}

	@Override
	public void removeDisplayNoneFromLayers() {
		// Only the layer elements themselves are changed, not their children. The caches are not
		// rebuilt, since no layer is added or removed.
		for (DOMCeWeSVGLayer layer : layers) {
			Element element = layer.getLayerElement();
			// The attribute is removed only when its whole trimmed value is none, so a value such
			// as inline stays.
			if ("none".equals(DOMUtil.getAttributeString(element, SVGAttribute.DISPLAY).trim())) {
				DOMUtil.removeAttribute(element, SVGAttribute.DISPLAY);
			}
			if (DOMUtil.hasAttribute(element, SVGAttribute.STYLE)) {
				// Example: "fill:red; display : none;opacity:1". The first replacement drops the
				// display declaration, giving "fill:red;;opacity:1". The second collapses ";;" to
				// ";". The third strips a leading or trailing ";". The result is
				// "fill:red;opacity:1".
				String style = DOMUtil.getAttributeString(element, SVGAttribute.STYLE)
						.replaceAll("(^|;)\\s*display\\s*:\\s*none\\s*(?=;|$)", "$1")
						.replaceAll(";{2,}", ";").replaceAll("^;|;$", "").trim();
				// A style that held only display:none ends up empty, and the attribute is dropped
				// altogether.
				if (style.isEmpty()) {
					DOMUtil.removeAttribute(element, SVGAttribute.STYLE);
				} else {
					DOMUtil.setAttributeString(element, SVGAttribute.STYLE, style);
				}
			}
		}
	}

	/**
	 * Turns the checked exception into an IllegalStateException for callers whose signatures
	 * cannot declare it.
	 */
	void updateLayersUnchecked() {
		try {
			updateLayers();
		} catch (CeWeSVGDocumentException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- images

	@Deprecated
	@Override
	public List<SVGImage> getImages() {
		// The deprecated form returns only customizable images, the same as calling getImages with
		// that single type.
		return getImages(EnumSet.of(SVGImage.ImageType.CUSTOMIZABLE));
	}

	@Override
	public List<SVGImage> getImages(EnumSet<SVGImage.ImageType> includedImageTypes) {
		// Returns a new list on each call, filtered from the cache in cache order: layer images
		// first, then free images.
		List<SVGImage> result = new ArrayList<SVGImage>(images.size());
		for (SVGImage image : images) {
			if (includedImageTypes.contains(image.getImageType())) {
				result.add(image);
			}
		}
		return result;
	}

	@Override
	public SVGImage getImageByContentId(String contentId) {
		for (SVGImage image : images) {
			// The first image with the id wins.
			if (image.getContentId().equals(contentId)) {
				return image;
			}
		}
		return null;
	}

	@Override
	public boolean containsImage(File imageFile) {
		// A null file matches nothing. Otherwise File.equals compares the abstract paths, not the
		// file contents.
		if (imageFile == null) {
			return false;
		}
		for (SVGImage image : images) {
			if (imageFile.equals(image.getImageFile())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The images the customer fills: customizable ones outside of reference layers (a reference
	 * layer's image is bought content such as a frame).
	 */
	private List<SVGImage> getContentImages() {
		List<SVGImage> result = new ArrayList<SVGImage>();
		for (SVGImage image : getImages(EnumSet.of(SVGImage.ImageType.CUSTOMIZABLE))) {
			// An image whose parent is null counts as content.
			if (image.getParent() == null || !image.getParent().isReferenceLayer()) {
				result.add(image);
			}
		}
		return result;
	}

	@Override
	public int getNumberOfImageAreas() {
		// Counts only content images, so reference layer images and application controlled images
		// are excluded.
		return getContentImages().size();
	}

	@Override
	public void replaceAllImages(File image) {
		// Reference layer images keep their content.
		for (SVGImage svgImage : getContentImages()) {
			svgImage.setImage(image);
		}
	}

	@Override
	public void useHiResImages() {
		// Only ReferenceLayerSVGImage instances are switched; other images are left unchanged.
		for (SVGImage image : images) {
			if (image instanceof ReferenceLayerSVGImage) {
				((ReferenceLayerSVGImage) image).useHiResImage();
			}
		}
	}

	@Override
	public void usePreviewImages() {
		for (SVGImage image : images) {
			if (image instanceof ReferenceLayerSVGImage) {
				((ReferenceLayerSVGImage) image).usePreviewImage();
			}
		}
	}

	@Override
	public File getDefaultImage() {
		return defaultImage;
	}

	@Override
	public CeWeSVGDocument setDefaultImage(File defaultImage) {
		// Only stores the file and leaves the images unchanged, unlike setDefaultToAllImages.
		this.defaultImage = defaultImage;
		return this;
	}

	@Override
	public CeWeSVGDocument setDefaultToAllImages(File defaultImage) {
		setDefaultImage(defaultImage);
		// A null file clears the stored default but leaves the images as they are.
		if (defaultImage != null) {
			replaceAllImages(defaultImage);
		}
		return this;
	}

	/**
	 * An image with an overlay is one of the application controlled images (e.g. a frame drawn over
	 * the customer's picture).
	 */
	boolean hasImageOverlay() {
		return !getImages(EnumSet.of(SVGImage.ImageType.APPLICATION_CONTROLLED)).isEmpty();
	}

	/**
	 * Shows the overlay images in their high resolution.
	 */
	void applyImageOverlay() {
		for (SVGImage image : getImages(EnumSet.of(SVGImage.ImageType.APPLICATION_CONTROLLED))) {
			if (image instanceof ReferenceLayerSVGImage) {
				((ReferenceLayerSVGImage) image).useHiResImage();
			}
		}
	}

	private Element findImageElement(String contentId) {
		// Searches the DOM rather than the cache, so it also finds elements added since the last
		// updateLayers. The first image in document order with the id wins; contentId must not be
		// null.
		for (Element image : DOMUtil.getDescendentElementsByName(content.getDocumentElement(), SVGTag.IMAGE)) {
			if (contentId.equals(DOMUtil.getAttributeString(image, CeWeAttribute.CONTENT_ID))) {
				return image;
			}
		}
		return null;
	}

	@Override
	public String getReferencesContentId() {
		// Returns the content id of the first image, in cache order, whose parent is a reference
		// layer; null when the document has none.
		for (SVGImage image : images) {
			if (image.getParent() != null && image.getParent().isReferenceLayer()) {
				return image.getContentId();
			}
		}
		return null;
	}

	@Override
	public Collection<String> getPriceClasses() {
		// One entry per reference layer in layer order; duplicates are kept.
		List<String> priceClasses = new ArrayList<String>();
		for (DOMCeWeSVGLayer layer : layers) {
			if (layer instanceof DOMCeWeSVGReferenceLayer) {
				priceClasses.add(((DOMCeWeSVGReferenceLayer) layer).getPriceClass());
			}
		}
		return priceClasses;
	}

	@Override
	public boolean hasLayoutSupport() {
		return getLayoutImageLayer() != null;
	}

	/**
	 * Finds the first image layer whose image element carries a layout support attribute that
	 * parses as true. Boolean.parseBoolean accepts "true" in any letter case and treats every
	 * other value as false.
	 */
	private DOMCeWeSVGImageLayer getLayoutImageLayer() {
		for (DOMCeWeSVGLayer layer : layers) {
			if (layer instanceof DOMCeWeSVGImageLayer) {
				Element image = findImageElement(((DOMCeWeSVGImageLayer) layer).getImage().getContentId());
				if (image != null && Boolean.parseBoolean(DOMUtil.getAttributeString(image, CeWeAttribute.LAYOUT_SUPPORT).trim())) {
					return (DOMCeWeSVGImageLayer) layer;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- texts

	@Override
	public List<DOMCeWeSVGText> getTexts() {
		return Collections.unmodifiableList(texts);
	}

	@Override
	public SVGText getTextByContentId(String contentId) {
		for (DOMCeWeSVGText text : texts) {
			if (text.getContentId().equals(contentId)) {
				return text;
			}
		}
		return null;
	}

	@Override
	public CeWeSVGDocument setDefaultText(String text) {
		for (DOMCeWeSVGText svgText : texts) {
			// Only texts that still show their default text are replaced, so texts the customer
			// edited keep their content.
			if (svgText.hasDefaultText()) {
				svgText.setDefaultText(text);
			}
		}
		return this;
	}

	@Override
	public void setDefaultTexts(TextTranslator tt) {
		for (DOMCeWeSVGText svgText : texts) {
			if (svgText.hasDefaultText()) {
				// The translator receives the text currently shown, and its result becomes the new
				// default text.
				svgText.setDefaultText(tt.translate(svgText.getText()));
			}
		}
	}

	@Override
	public boolean hasDefaultContent() {
		// Returns true as soon as one content image still has default content or one text still
		// has its initial text. Reference layer images are not checked.
		for (SVGImage image : getContentImages()) {
			if (image.hasDefaultContent()) {
				return true;
			}
		}
		for (DOMCeWeSVGText text : texts) {
			if (text.hasInitialText()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void removeDefaultImagesAndText() {
		for (SVGImage image : getContentImages()) {
			Element element = findImageElement(image.getContentId());
			// Removing the href empties the image, and setting has_initial_reference to false
			// records that the initial reference is gone.
			if (image.hasDefaultContent() && element != null) {
				DOMUtil.removeAttribute(element, XLinkAttribute.HREF);
				DOMUtil.setAttributeString(element, CeWeAttribute.HAS_INITIAL_REFERENCE, "false");
			}
		}
		for (DOMCeWeSVGText text : texts) {
			if (text.hasDefaultText()) {
				text.clearText();
			}
		}
	}

	@Override
	public Set<ContentOperation> getSupportedOperations() {
		EnumSet<ContentOperation> operations = EnumSet.noneOf(ContentOperation.class);
		String names = DOMUtil.getAttributeString(getTemplateTag(), CeWeAttribute.CONTENT_OPERATIONS).trim();
		if (!names.isEmpty()) {
			// Names are split at commas and spaces and matched against the enum names, ignoring
			// case; unknown names are ignored. For "create_text, delete" the set becomes
			// CREATE_TEXT and DELETE.
			for (String name : names.split("[, ]+")) {
				for (ContentOperation operation : ContentOperation.values()) {
					if (operation.name().equalsIgnoreCase(name.trim())) {
						operations.add(operation);
					}
				}
			}
		}
		// Layout support is derived from the layers, so APPLY_LAYOUT is offered even when the
		// attribute does not list it.
		if (hasLayoutSupport()) {
			operations.add(ContentOperation.APPLY_LAYOUT);
		}
		return operations;
	}

	/**
	 * A new text area in the middle of the page, half as wide and a fifth as high as the page, in
	 * the topmost layer without an image (the root if there is none).
	 */
	@Override
	public SVGText createTextArea() throws UnsupportedContentOperationException {
		if (!getSupportedOperations().contains(ContentOperation.CREATE_TEXT)) {
			throw new UnsupportedContentOperationException(ContentOperation.CREATE_TEXT, "the document does not allow new texts");
		}
		Element parent = content.getDocumentElement();
		// The loop keeps the last plain layer in document order, which SVG paints topmost.
		for (DOMCeWeSVGLayer layer : layers) {
			if (layer instanceof DefaultDOMCeWeSVGLayer) {
				parent = layer.getLayerElement();
			}
		}
		// Numbering starts after the current text count and skips ids already taken. With text1
		// and text3 present, number starts at 3; text3 is taken, so the new id is text4.
		int number = texts.size() + 1;
		while (getTextByContentId("text" + number) != null) {
			number++;
		}
		final String contentId = "text" + number;
		de.torviria.xsvg.Dimension page = viewport.getDimension();
		Element text = DOMUtil.createElement(content, SVGTag.TEXT);
		DOMUtil.setAttributeString(text, CeWeAttribute.CONTENT_ID, contentId);
		// For a 400 x 300 page, the text starts at (100, 120) and is 200 wide and 60 high. It is
		// therefore centred horizontally, and its middle sits at y = 150.
		SVGUtil.setPoint(text, new DefaultPoint(page.getWidth() / 4f, page.getHeight() * 0.4f));
		DOMUtil.setAttributeFloat(text, CeWeAttribute.WIDTH, page.getWidth() / 2f);
		DOMUtil.setAttributeFloat(text, CeWeAttribute.HEIGHT, page.getHeight() / 5f);
		DOMUtil.setAttributeString(text, CeWeAttribute.DEFAULT_TEXT, "false");
		parent.appendChild(text);
		// The caches are rebuilt so the new element gets its DOMCeWeSVGText; the lookup below then
		// returns that new object.
		updateLayersUnchecked();
		return getTextByContentId(contentId);
	}

	@Override
	public void deleteTextByContentId(String textContentId) throws UnsupportedContentOperationException {
		SVGText text = getTextByContentId(textContentId);
		// A missing id is reported as an unsupported DELETE instead of being ignored.
		if (text == null) {
			throw new UnsupportedContentOperationException(ContentOperation.DELETE, "no text " + textContentId);
		}
		text.delete();
	}

	/**
	 * A moved text is read again from its element, so its geometry follows the new transform.
	 */
	@Override
	public DOMCeWeSVGText notifyTextMoved(DOMCeWeSVGText rectangle) {
		// Rebuilds all caches, so every text object handed out earlier is replaced. The caller
		// gets the new object for the same id, or its own argument if the id is gone.
		updateLayersUnchecked();
		SVGText moved = getTextByContentId(rectangle.getContentId());
		return moved instanceof DOMCeWeSVGText ? (DOMCeWeSVGText) moved : rectangle;
	}

	// ---------------------------------------------------------------- click areas and videos

	@Override
	public List<SVGClickArea> getClickAreas() {
		return Collections.unmodifiableList(clickAreas);
	}

	@Override
	public SVGClickArea getClickAreaByContentId(String contentId) {
		for (SVGClickArea area : clickAreas) {
			if (area.getContentId().equals(contentId)) {
				return area;
			}
		}
		return null;
	}

	@Override
	public Video getVideoByClickId(String clickId) {
		// Returns null for an unknown click id.
		return videos.get(clickId);
	}

	@Override
	public List<Video> getVideos() {
		// Returns a copy, so changes to the list do not touch the cache.
		return new ArrayList<Video>(videos.values());
	}

	// ---------------------------------------------------------------- CSS

	private List<ProcessingInstruction> getStyleSheetInstructions() {
		List<ProcessingInstruction> result = new ArrayList<ProcessingInstruction>();
		// Only children of the Document node are inspected, so style sheet instructions nested
		// inside the root element are not seen.
		NodeList children = content.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof ProcessingInstruction && STYLESHEET_PI.equals(((ProcessingInstruction) node).getTarget())) {
				result.add((ProcessingInstruction) node);
			}
		}
		return result;
	}

	private static Map<String, String> readPseudoAttributes(ProcessingInstruction pi) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		Matcher m = PSEUDO_ATTRIBUTE.matcher(pi.getData());
		while (m.find()) {
			// When a name is repeated, its last value is kept.
			attributes.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		}
		return attributes;
	}

	private static void writePseudoAttributes(ProcessingInstruction pi, Map<String, String> attributes) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			// Values are always written in double quotes, with embedded double quotes escaped,
			// whatever quoting the input used.
			sb.append(e.getKey()).append("=\"").append(e.getValue().replace("\"", "&quot;")).append('"');
		}
		pi.setData(sb.toString());
	}

	private StyleEntry toStyleEntry(Map<String, String> attributes) {
		String href = attributes.get("href");
		String title = attributes.get("title");
		// Relative hrefs are resolved against the document URI: href css/red.css in file:/t/a.svg
		// becomes file:/t/css/red.css.
		URI uri = href == null ? null : (documentURI != null ? documentURI.resolve(href) : URI.create(href));
		// Without a title, the file name is used, so file:/t/css/red.css gets the title red.css.
		// An entry with neither href nor title keeps a null title.
		if (title == null && uri != null) {
			title = new File(uri.getPath()).getName();
		}
		return new StyleEntry(title, uri);
	}

	private List<StyleEntry> getStyles() {
		List<StyleEntry> styles = new ArrayList<StyleEntry>();
		for (ProcessingInstruction pi : getStyleSheetInstructions()) {
			styles.add(toStyleEntry(readPseudoAttributes(pi)));
		}
		return styles;
	}

	/**
	 * The first style sheet that is not an alternate one.
	 */
	private StyleEntry getActiveStyle() {
		for (ProcessingInstruction pi : getStyleSheetInstructions()) {
			Map<String, String> attributes = readPseudoAttributes(pi);
			// The alternate value is compared ignoring case. Any other value, or no value at all,
			// makes the sheet active.
			if (!"yes".equalsIgnoreCase(attributes.get("alternate"))) {
				return toStyleEntry(attributes);
			}
		}
		return null;
	}

	@Override
	public String getCurrentCSSTitle() {
		StyleEntry active = getActiveStyle();
		return active != null ? active.getKey() : null;
	}

	@Override
	public List<String> getCSSTitles() {
		List<String> titles = new ArrayList<String>();
		for (StyleEntry style : getStyles()) {
			// Titles are de-duplicated in first-occurrence order, and null titles are skipped.
			if (style.getKey() != null && !titles.contains(style.getKey())) {
				titles.add(style.getKey());
			}
		}
		return titles;
	}

	@Override
	public URI getCSSURIByTitle(String title) {
		for (StyleEntry style : getStyles()) {
			// The first sheet with the title wins.
			if (style.getKey() != null && style.getKey().equals(title)) {
				return style.getValue();
			}
		}
		return null;
	}

	@Override
	public String getDefaultCSSTitle() {
		return defaultCSSTitle;
	}

	@Override
	public URI getDefaultCSSURI() {
		return defaultCSSURI;
	}

	@Override
	public int getNumberOfCSS() {
		// Counts every xml-stylesheet instruction in the prolog, including those without an href
		// or title.
		return getStyleSheetInstructions().size();
	}

	/**
	 * Makes the style sheet with the title the active one; an unknown title changes nothing.
	 */
	@Override
	public void setCSSByTitle(String title) {
		// The guard keeps an unknown title from marking every sheet as alternate.
		if (title == null || !getCSSTitles().contains(title)) {
			LOG.warn("unknown style sheet title {} in {}", title, documentURI);
			return;
		}
		for (ProcessingInstruction pi : getStyleSheetInstructions()) {
			Map<String, String> attributes = readPseudoAttributes(pi);
			// Every sheet with the title becomes active and all others alternate. Since
			// getActiveStyle takes the first non-alternate sheet, when several sheets share the
			// title the first of them is the one in effect.
			if (title.equals(toStyleEntry(attributes).getKey())) {
				attributes.remove("alternate");
			} else {
				attributes.put("alternate", "yes");
			}
			// Every instruction is rewritten, so quoting is normalized even where the alternate
			// flag did not change.
			writePseudoAttributes(pi, attributes);
		}
	}

	/**
	 * Makes the style sheet at the URI the active one; it is added if the document doesn't list it.
	 */
	@Override
	public void setCSSURI(URI uri) {
		for (StyleEntry style : getStyles()) {
			// Style URIs are already resolved against the document URI, so the argument must be in
			// that resolved form to match an existing sheet.
			if (uri.equals(style.getValue()) && style.getKey() != null) {
				setCSSByTitle(style.getKey());
				return;
			}
		}
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put("type", "text/css");
		attributes.put("href", uri.toString());
		// The title is the file's name, so file:/x/blue.css gets the title blue.css.
		String title = new File(uri.getPath()).getName();
		attributes.put("title", title);
		ProcessingInstruction pi = content.createProcessingInstruction(STYLESHEET_PI, "");
		writePseudoAttributes(pi, attributes);
		// Inserted directly before the root, so it becomes the last style sheet instruction in the
		// prolog.
		content.insertBefore(pi, content.getDocumentElement());
		setCSSByTitle(title);
	}

	@Override
	public void setCSSFile(File css) throws CeWeSVGDocumentException {
		if (css == null) {
			throw new CeWeSVGDocumentException("no css file");
		}
		setCSSURI(css.toURI());
	}

	// ---------------------------------------------------------------- template data

	private String getTemplateAttribute(CeWeAttribute attribute) {
		Element template = getTemplateTag();
		// Returns null when the attribute is absent, otherwise its trimmed value; an empty string
		// means present but blank.
		return DOMUtil.hasAttribute(template, attribute) ? DOMUtil.getAttributeString(template, attribute).trim() : null;
	}

	@Override
	public URI getDocumentURI() {
		return documentURI;
	}

	@Override
	public String getTemplateID() {
		// Falls back to the file name without its last extension: /t/xmas.card.svg gives
		// xmas.card. A name whose only dot is at position 0, such as .svg, is kept whole.
		String id = getTemplateAttribute(CeWeAttribute.TEMPLATE_ID);
		if (id == null && documentURI != null && documentURI.getPath() != null) {
			String name = new File(documentURI.getPath()).getName();
			int dot = name.lastIndexOf('.');
			id = dot > 0 ? name.substring(0, dot) : name;
		}
		return id;
	}

	@Override
	public String getDesignID() {
		return getTemplateAttribute(CeWeAttribute.DESIGN_ID);
	}

	@Override
	public String getCategory() {
		return getTemplateAttribute(CeWeAttribute.CATEGORY);
	}

	@Override
	public String[] getProducts() {
		String products = getTemplateAttribute(CeWeAttribute.PRODUCTS);
		if (products == null || products.isEmpty()) {
			return new String[0];
		}
		// Splits at a comma or space with any surrounding whitespace, so "a, b c" gives a, b and
		// c.
		return products.split("\\s*[, ]\\s*");
	}

	/**
	 * The sub categories are separated by ';', a sub category's path by '/'.
	 */
	@Override
	public Set<CeWeSVGSubCategory> getCeWeSVGSubCategories() {
		Set<CeWeSVGSubCategory> categories = new LinkedHashSet<CeWeSVGSubCategory>();
		String value = getTemplateAttribute(CeWeAttribute.SUBCATEGORIES);
		if (value != null) {
			// Example: "Cards/Xmas; Photo" gives two sub categories, Cards/Xmas and Photo. Empty
			// segments, such as those from a doubled ';', are skipped.
			for (String path : value.split(";")) {
				if (!path.trim().isEmpty()) {
					categories.add(DefaultCeWeSVGSubCategory.getSubCategory(path.trim()));
				}
			}
		}
		return categories;
	}

	@Deprecated
	@Override
	public Set<String> getSubCategories() {
		return DefaultCeWeSVGDocumentMetadata.getRootSubCategoryNames(getCeWeSVGSubCategories());
	}

	/**
	 * All xsvg attributes of the template element by their local name.
	 */
	@Override
	public Map<String, String> getTemplateProperties() {
		// Unprefixed attributes and attributes of other namespaces are left out. The keys are
		// local names without the xsvg prefix.
		Map<String, String> properties = new HashMap<String, String>();
		NamedNodeMap attributes = getTemplateTag().getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attr = (Attr) attributes.item(i);
			if (CeWeAttribute.NAMESPACE.equals(attr.getNamespaceURI())) {
				properties.put(attr.getLocalName(), attr.getValue());
			}
		}
		return properties;
	}

	@Override
	public Long getDesignElementID() {
		// A value set at runtime wins over the template attribute.
		if (designElementID != null) {
			return designElementID;
		}
		String id = getTemplateAttribute(CeWeAttribute.DESIGN_ELEMENT_ID);
		try {
			// A non-numeric attribute yields null rather than an exception.
			return id == null || id.isEmpty() ? null : Long.valueOf(id);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void setDesignElementID(Long id) {
		this.designElementID = id;
	}

	@Override
	public boolean hasThumbnail() {
		File thumbnail = getThumbnail();
		// Only an existing regular file counts.
		return thumbnail != null && thumbnail.isFile();
	}

	@Override
	public File getThumbnail() {
		String thumbnail = getTemplateAttribute(CeWeAttribute.THUMBNAIL);
		if (thumbnail == null || thumbnail.isEmpty()) {
			return null;
		}
		try {
			// A reference that cannot be resolved is reported as no thumbnail.
			return DOMUtil.resolveToFile(thumbnail, documentURI, "can not resolve thumbnail");
		} catch (CeWeSVGDocumentException e) {
			return null;
		}
	}

	@Override
	public float getSVGResolution() {
		String resolution = getTemplateAttribute(CeWeAttribute.RESOLUTION);
		// The trimmed string only tests for presence; the value itself is parsed again from the
		// element. Zero, negative or unparseable values fall back to DEFAULT_SVG_RESOLUTION.
		if (resolution != null && !resolution.isEmpty()) {
			try {
				float dpi = DOMUtil.getAttributeFloat(getTemplateTag(), CeWeAttribute.RESOLUTION);
				if (dpi > 0) {
					return dpi;
				}
			} catch (NumberFormatException e) {
				LOG.warn("bad resolution {} in {}", resolution, documentURI);
			}
		}
		return DEFAULT_SVG_RESOLUTION;
	}

	@Override
	public float getRenderResolution() {
		return getSVGResolution();
	}

	@Override
	public void setHasVariants(boolean hasVariants) {
		// Written as the literal true or false. hasVariants reads it with Boolean.parseBoolean,
		// which maps a missing attribute (null) to false.
		DOMUtil.setAttributeString(getTemplateTag(), CeWeAttribute.HAS_VARIANTS, Boolean.toString(hasVariants));
	}

	@Override
	public boolean hasVariants() {
		return Boolean.parseBoolean(getTemplateAttribute(CeWeAttribute.HAS_VARIANTS));
	}

	// ---------------------------------------------------------------- custom fill

	private List<Element> getCustomFillElements() {
		return getElementsWithAttribute(content.getDocumentElement(), CeWeAttribute.CUSTOM_FILL);
	}

	@Override
	public boolean isCustomFillSupport() {
		for (Element element : getCustomFillElements()) {
			// The template element is excluded, so the attribute on it alone does not enable
			// custom fill.
			if (element != getTemplateTag()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Color getCustomFill() {
		// The colour comes from the first element whose fill starts with #. A
		// NumberFormatException while decoding it ends the search with null, without trying later
		// elements.
		for (Element element : getCustomFillElements()) {
			String fill = DOMUtil.getAttributeString(element, SVGAttribute.FILL).trim();
			if (fill.startsWith("#")) {
				try {
					return Color.decode(fill);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public void setCustomFill(Color color) {
		for (Element element : getCustomFillElements()) {
			if (element == getTemplateTag()) {
				continue;
			}
			// A null colour removes the fill attribute from every element instead of setting one.
			if (color == null) {
				DOMUtil.removeAttribute(element, SVGAttribute.FILL);
			} else {
				DOMUtil.setAttributeString(element, SVGAttribute.FILL, SVGUtil.toHexString(color));
			}
		}
	}

	// ---------------------------------------------------------------- layouts

	@Override
	public Layout getAppliedLayout() {
		return appliedLayout;
	}

	/**
	 * A copy in which the layout's image areas replace the layout image of the template (each area
	 * a copy of that image's layer, sized and turned as the area, in millimetres) and its text areas
	 * are added as new text areas.
	 */
	@Override
	public CeWeSVGDocument applyLayout(Layout layout) throws CeWeSVGDocumentException {
		// Works on a deep copy, so this document stays unchanged and a failure leaves no
		// half-applied layout in it.
		DOMCeWeSVGDocument copy = deepCopy();
		DOMCeWeSVGImageLayer layoutLayer = copy.getLayoutImageLayer();
		if (layoutLayer == null) {
			throw new UnsupportedContentOperationException(ContentOperation.APPLY_LAYOUT, "the document has no layout image");
		}
		List<LayoutArea> areas;
		try {
			areas = layout.getLayoutAreas();
		} catch (LayoutException e) {
			throw new CeWeSVGDocumentException("could not read layout " + layout.getFile(), e);
		}
		final Element layerElement = layoutLayer.getLayerElement();
		final String baseId = layoutLayer.getImage().getContentId();
		// Layout sizes are in millimetres and are divided by this scale. With 0.5 mm per unit, an
		// area 50 mm wide becomes 100 units wide.
		final double mm = copy.getPixelToMMScale();
		int imageNo = 0;
		int textNo = 0;
		for (LayoutArea area : areas) {
			float width = (float) (area.getSize().getWidth() / mm);
			float height = (float) (area.getSize().getHeight() / mm);
			float cx = (float) (area.getCenter().getX() / mm);
			float cy = (float) (area.getCenter().getY() / mm);
			Element target;
			if (area.getType() == LayoutArea.AreaType.IMAGE) {
				// Each image area gets a full copy of the layout layer, inserted before the
				// original. The copies end up in layout order at the original's place in paint
				// order.
				Element layerCopy = (Element) layerElement.cloneNode(true);
				layerElement.getParentNode().insertBefore(layerCopy, layerElement);
				DOMUtil.removeAttribute(layerCopy, SVGAttribute.TRANSFORM);
				target = null;
				for (Element image : DOMUtil.getDescendentElementsByName(layerCopy, SVGTag.IMAGE)) {
					if (DOMUtil.hasAttribute(image, CeWeAttribute.CONTENT_ID)) {
						target = image;
						break;
					}
				}
				// Ids are numbered from 1 in layout order: baseId_1, baseId_2. The layout support
				// flag is removed so getLayoutImageLayer does not pick a copy as a new layout
				// image.
				DOMUtil.setAttributeString(target, CeWeAttribute.CONTENT_ID, baseId + "_" + (++imageNo));
				DOMUtil.removeAttribute(target, CeWeAttribute.LAYOUT_SUPPORT);
			} else {
				// Text areas get fresh ids, layout_text_1, layout_text_2 and so on, with the area
				// size as their width and height.
				target = DOMUtil.createElement(copy.content, SVGTag.TEXT);
				DOMUtil.setAttributeString(target, CeWeAttribute.CONTENT_ID, "layout_text_" + (++textNo));
				DOMUtil.setAttributeFloat(target, CeWeAttribute.WIDTH, width);
				DOMUtil.setAttributeFloat(target, CeWeAttribute.HEIGHT, height);
				layerElement.getParentNode().insertBefore(target, layerElement);
			}
			// The top-left corner is derived from the centre and size: an area 100 x 60 centred at
			// (200, 150) starts at (150, 120).
			SVGUtil.setPoint(target, new DefaultPoint(cx - width / 2f, cy - height / 2f));
			if (area.getType() == LayoutArea.AreaType.IMAGE) {
				SVGUtil.setDimension(target, new DefaultDimension(width, height));
			}
			DOMUtil.removeAttribute(target, SVGAttribute.TRANSFORM);
			// The rotation turns about the area's centre, so the area stays centred where the
			// layout places it.
			if (area.getRotation() != 0f) {
				SVGUtil.appendRotation(target, new de.torviria.xsvg.geometry.SVGRotation(area.getRotation(), new DefaultPoint(cx, cy)));
			}
		}
		// The original layer is removed last, after all copies were inserted before it.
		layerElement.getParentNode().removeChild(layerElement);
		// Rebuilt so the copy's caches list the new images and texts instead of the removed layer.
		copy.updateLayers();
		copy.appliedLayout = layout;
		return copy;
	}

	// ---------------------------------------------------------------- DOM and output

	@Override
	public Document getDom() {
		return content;
	}

	@Override
	public void setDom(Document dom) throws CeWeSVGDocumentException {
		if (dom == null || dom.getDocumentElement() == null) {
			throw new CeWeSVGDocumentException("document without root element");
		}
		setContent(dom);
	}

	@Override
	public void writeSVGDocument(OutputStream out) throws CeWeSVGDocumentException {
		write(content, out);
	}

	/**
	 * Writes the trimmed page as it is seen in the current viewport rotation: the content is turned
	 * about the page centre and moved so the trimmed page starts at 0,0.
	 */
	@Override
	public void writeViewportSVGDocument(OutputStream out) throws CeWeSVGDocumentException {
		// Works on a clone, so the live DOM is left unchanged.
		Document copy = (Document) content.cloneNode(true);
		Element root = copy.getDocumentElement();
		Element group = DOMUtil.createElement(copy, SVGTag.GROUP);
		de.torviria.xsvg.Point origin = viewport.getRotatedTrimmedOrigin();
		// The translate is written first, so in the SVG transform list it is applied after the
		// rotation. Content is turned about the centre first, then shifted so the rotated trimmed
		// origin lands at 0,0.
		StringBuilder transform = new StringBuilder(SVGUtil.getTranslateString(new DefaultPoint(-origin.getX(), -origin.getY())));
		if (viewport.getViewportRotation() != ViewportRotation.NORMAL) {
			transform.append(' ').append(SVGUtil.getRotationString(viewport.getSVGRotation().getAngle(), viewport.getSVGRotation().getCenter()));
		}
		DOMUtil.setAttributeString(group, SVGAttribute.TRANSFORM, transform.toString());
		Node child = root.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			// Template, defs and metadata stay direct children of the root; everything else, text
			// nodes included, moves into the group. next is read before the move because
			// appendChild detaches the child from the root.
			boolean keep = child instanceof Element && (DOMUtil.hasTagName((Element) child, CeWeTag.TEMPLATE)
					|| DOMUtil.hasTagName((Element) child, SVGTag.DEFS) || DOMUtil.hasTagName((Element) child, SVGTag.METADATA));
			if (!keep) {
				group.appendChild(child);
			}
			child = next;
		}
		root.appendChild(group);
		de.torviria.xsvg.Dimension size = viewport.getRotatedTrimmedDimension();
		// The root size becomes the rotated trimmed size, and an existing viewBox is reset to
		// start at 0,0 to match it.
		SVGUtil.setDimension(root, size);
		if (root.hasAttribute("viewBox")) {
			root.setAttribute("viewBox", "0 0 " + size.getWidth() + " " + size.getHeight());
		}
		write(copy, out);
	}

	/**
	 * Serializes with the identity transformer in DOCUMENT_ENCODING. The stream is flushed but not
	 * closed; closing is left to the caller.
	 */
	static void write(Document document, OutputStream out) throws CeWeSVGDocumentException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, DOCUMENT_ENCODING);
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.transform(new DOMSource(document), new StreamResult(out));
			out.flush();
		} catch (TransformerException e) {
			throw new CeWeSVGDocumentException("could not write the svg document", e);
		} catch (IOException e) {
			throw new CeWeSVGDocumentException("could not write the svg document", e);
		}
	}

	/**
	 * The MD5 of the written document and its viewport rotation: equal keys mean equal pages.
	 */
	@Override
	public String getAccessKey() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeSVGDocument(out);
			// The rotation angle is appended after a '#' sign, so the same DOM in two rotations
			// gives two different keys.
			out.write(("#" + getViewportRotation().getAngle()).getBytes(StandardCharsets.UTF_8));
		} catch (CeWeSVGDocumentException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return MD5Helper.md5Hex(out);
	}

	/**
	 * The time the content last changed as far as this document has seen it.
	 */
	@Override
	public Date getModificationDate() {
		// Serializes and hashes the whole document on every call, and passes the key to the
		// tracker, which yields the date.
		return modification.getUpdatedModificationDate(getAccessKey());
	}

	/**
	 * The references of the page as written in the document: images (with their preview and hires
	 * variants) and style sheets.
	 */
	@Override
	public List<URI> getPageURIs() {
		Set<String> references = new LinkedHashSet<String>();
		// Collects each image's href, preview and hires reference, skipping empty values and
		// inline data: URIs. The set removes duplicates and keeps first-seen order.
		for (Element image : DOMUtil.getDescendentElementsByName(content.getDocumentElement(), SVGTag.IMAGE)) {
			for (de.torviria.xsvg.xml.Attribute attribute : new de.torviria.xsvg.xml.Attribute[] {XLinkAttribute.HREF,
					CeWeAttribute.PREVIEWREF, CeWeAttribute.HIRESREF}) {
				String reference = DOMUtil.getAttributeString(image, attribute).trim();
				if (!reference.isEmpty() && !reference.startsWith("data:")) {
					references.add(reference);
				}
			}
		}
		for (ProcessingInstruction pi : getStyleSheetInstructions()) {
			String href = readPseudoAttributes(pi).get("href");
			if (href != null && !href.isEmpty()) {
				references.add(href);
			}
		}
		List<URI> uris = new ArrayList<URI>(references.size());
		for (String reference : references) {
			try {
				URI uri = new URI(reference);
				// With a document URI, each reference is made relative to the document's folder.
				// References that do not parse are logged and left out.
				uris.add(documentURI != null ? relativize(uri) : uri);
			} catch (java.net.URISyntaxException e) {
				LOG.warn("bad reference {} in {}", reference, documentURI);
			}
		}
		return uris;
	}

	private URI relativize(URI uri) {
		// Example: document file:/t/a.svg and reference img/p.jpg give the base file:/t/ and the
		// result img/p.jpg. URI.relativize returns a reference outside that folder unchanged.
		URI base = documentURI.resolve(".");
		return base.relativize(documentURI.resolve(uri));
	}

	// ---------------------------------------------------------------- copies

	/**
	 * Copies the state that is not part of the DOM from the other document.
	 */
	protected void copyStateFrom(DOMCeWeSVGDocument other) {
		// Must run after the copy's constructor, since it overwrites the CSS defaults and the
		// rotation the constructor took from the cloned DOM.
		this.defaultImage = other.defaultImage;
		this.designElementID = other.designElementID;
		this.appliedLayout = other.appliedLayout;
		this.defaultCSSTitle = other.defaultCSSTitle;
		this.defaultCSSURI = other.defaultCSSURI;
		// The tracker is cloned so the two documents track modifications separately.
		this.modification = other.modification.clone();
		if (!viewport.setViewportRotation(other.getViewportRotation())) {
			LOG.warn("rotation {} not allowed in copy", other.getViewportRotation());
		}
		// Image runtime attributes are stored from the other document and applied to this one.
		// This relies on the image caches the constructor has already built.
		ImageRuntimeAttributes.restoreImageRuntimeAtrributes(ImageRuntimeAttributes.storeImageRuntimeAttributes(other), this, true);
	}

	@Override
	public DOMCeWeSVGDocument deepCopy() {
		try {
			// cloneNode(true) makes a deep copy of the DOM, so edits to the nodes of either
			// document leave the other unchanged.
			DOMCeWeSVGDocument copy = new DOMCeWeSVGDocument((Document) content.cloneNode(true), documentURI);
			copy.copyStateFrom(this);
			return copy;
		} catch (CeWeSVGDocumentException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public DOMCeWeSVGDocument clone() {
		return deepCopy();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + documentURI + "]";
	}
}
