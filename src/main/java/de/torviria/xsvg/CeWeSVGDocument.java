/*
 * Describes an SVG page document as a whole. It gives page size in millimetres and pixels,
 * viewport rotation, and trimming and scaling. It gives access to its images, texts, click areas,
 * videos and layers, and to style sheets chosen by title. It also has setters for default content,
 * custom fill and layouts. Besides the metadata it inherits, it can hand out that metadata as a
 * separate object through extractMetadata. Slot-based composition is added by CeWeComposedSVG, and
 * ImageFiles works only through getImages and getLayerCount.
 */
package de.torviria.xsvg;

import de.brilaro.awt.Color;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;

public interface CeWeSVGDocument extends Cloneable, CeWeSVGDocumentMetadata {

	/**
	 * Standard charset name, given as a constant for document text.
	 */
	public static final String DOCUMENT_ENCODING = "UTF-8";
	/**
	 * Number of millimetres in one inch, for converting between inch-based resolutions and
	 * millimetre sizes.
	 */
	public static final float MM_PER_INCH = 25.4f;

	Dimension getMMPageSize(boolean rotationLocked);

	/**
	 * Returns a document, so callers should use the returned reference rather than assume the
	 * receiver was changed.
	 */
	CeWeSVGDocument applyLayout(final Layout layout) throws CeWeSVGDocumentException;

	/**
	 *
	 * @return an access key (e.g. for wrapped common text)
	 */
	String getAccessKey();

	String getCategory();

	Date getModificationDate();

	String[] getProducts();

	/**
	 * Gets a list of all relative relevant URIs for the whole document.
	 *
	 * @return A list of all relative URIs of the document.
	 */
	List<URI> getPageURIs();

	Dimension getPixelPageSize(boolean rotationLocked);

	float[] getTrimmingMM();

	Document getDom();

	Rectangle getBoundingBoxForText(float ratioPriceToTextHeight);

	void setDom(Document dom) throws CeWeSVGDocumentException;

	boolean hasDefaultContent();

	String getReferencesContentId();

	@Deprecated
	EnumSet<ViewportRotation> getAllowedViewportRotations();

	EnumSet<ViewportRotation> getSupportedViewportRotations();

	ViewportRotation getViewportRotation();

	/**
	 * Redeclared from CeWeSVGDocumentMetadata with the same signature, so one implementation
	 * serves both interfaces.
	 */
	@Override
	ViewportRotation getDefaultViewportRotation();

	float getSVGResolution();

	float getRenderResolution();

	float getScaleForMaxDimension(float width, float height, boolean acceptEnlarging);

	float getScaleForMaxWidth(float width, boolean acceptEnlarging);

	float getScaleForMaxHeight(float height, boolean acceptEnlarging);

	void writeSVGDocument(OutputStream out) throws CeWeSVGDocumentException;

	void writeViewportSVGDocument(OutputStream out) throws CeWeSVGDocumentException;

	/**
	 * Returns rotation of document for production
	 */
	ViewportRotation getProductionRotation();

	Point getTrimmingOrigin();


	double getPixelToMMScale();

	de.brilaro.core.graphics.Dimension getFittingPixelPageSize(de.brilaro.core.graphics.Dimension maxSize);

	de.brilaro.core.graphics.Dimension getFittingPixelPageSize(de.brilaro.core.graphics.Dimension maxSize, boolean simulateLandscape);

	/**
	 * The boolean result reports whether the requested rotation was taken, so callers should check
	 * it rather than assume success.
	 */
	boolean setViewportRotation(ViewportRotation rotation);
	
	String getCurrentCSSTitle();

	List<String> getCSSTitles();

	URI getCSSURIByTitle(String title);

	void setCSSByTitle(String title);

	void setCSSURI(URI uri);

	void setCSSFile(File css) throws CeWeSVGDocumentException;

	SVGClickArea getClickAreaByContentId(String contentId);

	SVGImage getImageByContentId(String contentId);

	SVGText getTextByContentId(String contentId);

	@Deprecated
	List<SVGImage> getImages();

	/**
	 * ImageFiles passes the full set of image types here to collect the file of every image in the
	 * document.
	 */
	List<SVGImage> getImages(EnumSet<SVGImage.ImageType> includedImageTypes);

	List<? extends SVGText> getTexts();

	List<SVGClickArea> getClickAreas();

	Video getVideoByClickId(String clickId);

	List<Video> getVideos();

	boolean containsImage(File imageFile);

	void removeDefaultImagesAndText();

	void replaceAllImages(File image);

	void useHiResImages();

	void usePreviewImages();

	File getDefaultImage();

	/**
	 * Both default-content setters return a document, so calls can be chained.
	 */
	CeWeSVGDocument setDefaultImage(File defaultImage);

	CeWeSVGDocument setDefaultToAllImages(File defaultImage);

	CeWeSVGDocument setDefaultText(String arg);

	void setDefaultTexts(TextTranslator tt);

	SVGText createTextArea() throws UnsupportedContentOperationException;

	void deleteTextByContentId(String textContentId) throws UnsupportedContentOperationException;

	/**
	 * Tells which ContentOperation values this document allows; createTextArea and
	 * deleteTextByContentId declare UnsupportedContentOperationException for the other cases.
	 */
	Set<ContentOperation> getSupportedOperations();

	void setHasVariants(boolean hasVariants);

	boolean hasVariants();

	/**
	 * ImageFiles uses this count only as the starting capacity of its image file list.
	 */
	int getLayerCount();

	List<? extends CeWeSVGLayer> getLayers();

	CeWeSVGLayer getLayer(int idx);

	void updateLayers() throws CeWeSVGDocumentException;

	/**
	 * Two copy methods exist; each is declared to return a document, and the composed subtype
	 * narrows deepCopy to its own type.
	 */
	CeWeSVGDocument clone();

	CeWeSVGDocument deepCopy();

	Color getCustomFill();

	void setCustomFill(Color color);

	public Layout getAppliedLayout();

	/**
	 * The result has the metadata type that this interface itself extends.
	 */
	public CeWeSVGDocumentMetadata extractMetadata();

	// for internal use
	void setDesignElementID(Long id);
}
