/*
 * Defers building the full SVG document until a caller needs something that only the built
 * document can answer, while serving cheap queries from the metadata. Setters record their values
 * in fields and also forward them to the built document once it exists. When the document is
 * built, those recorded values are replayed in a fixed order: layout, stylesheet title, default
 * image, then texts. Access keys are looked up in a shared provider under a key made from the
 * recorded state, so the document is built only when the provider has no entry yet. Unbuilt copies
 * share the metadata and provider and build their own document when needed.
 */
package de.torviria.xsvg.lazy;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGDocumentMetadata;
import de.torviria.xsvg.CeWeSVGDocumentWrapper;
import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.CeWeSVGSubCategory;
import de.torviria.xsvg.ContentOperation;
import de.torviria.xsvg.Layout;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.Rectangle;
import de.torviria.xsvg.SVGClickArea;
import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.SVGText;
import de.torviria.xsvg.TextTranslator;
import de.torviria.xsvg.UnsupportedContentOperationException;
import de.torviria.xsvg.Video;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.factory.DocumentFactory;
import de.brilaro.awt.Color;
import de.brilaro.core.collections.MultiKey;
import de.brilaro.core.graphics.Dimension;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

public class LazySvgDocument implements CeWeSVGDocument, CeWeSVGDocumentWrapper {
    
    /**
     * Null until the first call that needs the real document; once set, setters forward to it and
     * most queries delegate to it.
     */
    private CeWeSVGDocument initializedDocument;
    
    /**
     * Becomes true once setDefaultToAllImages is called and is never reset; initialize uses it to
     * also push the default image into every image area.
     */
    private boolean setDefaultToAllImages = false;
    
    /**
     * Answers the queries that must not force a build, such as IDs, categories, thumbnail and
     * default viewport rotation.
     */
    private CeWeSVGDocumentMetadata metadata;
    
    /**
     * Cache of access keys shared across lazy documents, keyed by the MultiKey from createKey.
     */
    private AccessKeyProvider accessKeyProvider;
    
    private File defaultImage;
    
    private String defaultText;
    
    private TextTranslator translator;
    
    private String currentCSSTitle;
    
    private Layout appliedLayout;

    public LazySvgDocument(CeWeSVGDocumentMetadata metadata, AccessKeyProvider accessKeyProvider) {

        this.metadata = metadata;
        this.accessKeyProvider = accessKeyProvider;
    }
    
    /**
     * Copies every recorded setting but not initializedDocument, so the copy starts unbuilt and
     * will build its own document. Metadata, provider, translator and layout are shared as
     * references, not duplicated.
     */
    protected LazySvgDocument(LazySvgDocument copyFrom) {
        this.metadata = copyFrom.metadata;
        this.accessKeyProvider = copyFrom.accessKeyProvider;
        this.defaultImage = copyFrom.defaultImage;
        this.setDefaultToAllImages = copyFrom.setDefaultToAllImages;
        this.defaultText = copyFrom.defaultText;
        this.translator = copyFrom.translator;
        this.currentCSSTitle = copyFrom.currentCSSTitle;
        this.appliedLayout = copyFrom.appliedLayout;
    }
    
    protected AccessKeyProvider getAccessKeyProvider() {
        return accessKeyProvider;
    }
    
    protected boolean isInitialized() {
        return initializedDocument != null;
    }
    
    /**
     * Counts only a built document or a recorded default image or text; a recorded translator,
     * stylesheet title or layout alone leaves this false.
     */
    protected boolean isModified() {
        return isInitialized() || defaultImage != null || defaultText != null;
    }
    
    /**
     * The null check here has no lock; the synchronized initialize re-checks the field, so two
     * racing callers get the document stored by whichever initialize ran first.
     */
    protected CeWeSVGDocument getInitializedDocument() {
        if (initializedDocument == null) {
            initializedDocument = initialize();
        }
        return initializedDocument;
    }
    
    /**
     * Replays the recorded settings onto a freshly created document, and the order matters. The
     * layout goes first because applyLayout returns a new document that replaces the fresh one,
     * and settings applied before it could be lost. A layout failure becomes an
     * IllegalStateException, and nothing is stored in that case.
     */
    protected synchronized CeWeSVGDocument initialize() {
        if (initializedDocument != null) {
            return initializedDocument;
        }
        
        CeWeSVGDocument freshDocument = createCeWeSVGDocument(metadata);
        
        if (appliedLayout != null) {
            try {
                freshDocument = freshDocument.applyLayout(appliedLayout);
            } catch (CeWeSVGDocumentException e) {
                throw new IllegalStateException("Could not apply the layout to this LazySvgDocument", e);
            }
        }
        
        if (currentCSSTitle != null) {
            freshDocument.setCSSByTitle(currentCSSTitle);
        }
        
        if (defaultImage != null) {
            freshDocument.setDefaultImage(defaultImage);
            // The plain default image is set first; the all-images call is added only when
            // setDefaultToAllImages was used.
            if (setDefaultToAllImages) {
                freshDocument.setDefaultToAllImages(defaultImage);
            }
        }
        
        // A translator takes precedence, so a recorded plain default text is not applied when both
        // are present.
        if (translator != null) {
            freshDocument.setDefaultTexts(translator);
        } else if (defaultText != null) {
            freshDocument.setDefaultText(defaultText);
        }
        
        // Stored only after every step succeeded, so a failure leaves the document unbuilt and a
        // later call retries from scratch.
        initializedDocument = freshDocument;
        return initializedDocument;
    }
    
    /**
     * Overridable creation hook; a factory failure is rethrown unchecked because the callers of
     * getInitializedDocument declare no checked exception.
     */
    protected CeWeSVGDocument createCeWeSVGDocument(CeWeSVGDocumentMetadata metadata) {
        try {
            return DocumentFactory.createCeWeSVGDocument(metadata);
        } catch (CeWeSVGDocumentException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Forces a build, so callers get the real document rather than this wrapper.
     */
    @Override
    public CeWeSVGDocument getWrappedDocument() {
        return getInitializedDocument();
    }
    
    /**
     * A built document is asked directly. Otherwise the provider is consulted first, so documents
     * with equal recorded state share one key without building. Only on a cache miss is the
     * document built, and its key is stored for later lookups.
     */
    @Override
    public String getAccessKey() {
        if (isInitialized()) {
            return getInitializedDocument().getAccessKey();
        }
        
        MultiKey key = createKey();
        String accessKey = accessKeyProvider.getAccessKey(key);
        
        if (accessKey == null) {
            accessKey = getInitializedDocument().getAccessKey();
            accessKeyProvider.putAccessKey(key, accessKey);
        }
        
        return accessKey;
    }
    
    /**
     * The key holds the document URI, default image, a text identifier and the layout file, any of
     * which may be null. The text identifier is the translator's id when a translator is set,
     * otherwise the plain default text.
     */
    protected MultiKey createKey() {
        String textIdentifier = getTextTranslator() != null ? getTextTranslator().getId() : getDefaultText();
        
        File layout = null;
        if (appliedLayout != null) {
            layout = appliedLayout.getFile();
        }
        
        return new MultiKey(getDocumentURI(),
                getDefaultImage(),
                textIdentifier,
                layout);
    }

    @Override
    public URI getDocumentURI() {
        return metadata.getDocumentURI();
    }

    @Override
    public String getDefaultCSSTitle() {
        return metadata.getDefaultCSSTitle();
    }

    @Override
    public URI getDefaultCSSURI() {
        return metadata.getDefaultCSSURI();
    }

    /**
     * Metadata is fixed at construction and never replaced, so it is returned as is.
     */
    @Override
    public CeWeSVGDocumentMetadata extractMetadata() {
        // The metadata is the same, no matter if the document is initialized or not.
        return metadata;
    }

    /**
     * A built document always answers itself, because its stylesheets may differ from what the
     * metadata describes.
     */
    @Override
    public URI getCSSURIByTitle(String title) {
        if (isInitialized()) {
            return getInitializedDocument().getCSSURIByTitle(title);
        }
        
        if (isDefaultCSSTitle(title)) {
            // Default title requires no initialization of the document
            return getDefaultCSSURI();
        }
        
        // Fallback
        return getInitializedDocument().getCSSURIByTitle(title);
    }
    
    /**
     * Returns false when the metadata has no default title, so a null title never matches a
     * missing default.
     */
    protected boolean isDefaultCSSTitle(String title) {
        String defaultCSSTitle = getDefaultCSSTitle();
        if (defaultCSSTitle == null) {
            return false;
        }
        return defaultCSSTitle.equals(title);
    }

    /**
     * Before a build, the recorded title wins, then the metadata default; this matches what
     * initialize would apply.
     */
    @Override
    public String getCurrentCSSTitle() {
        if (isInitialized()) {
            return getInitializedDocument().getCurrentCSSTitle();
        }
        
        if (currentCSSTitle != null) {
            return currentCSSTitle;
        }
        
        // Fallback
        return metadata.getDefaultCSSTitle();
    }

    /**
     * The title is recorded even when forwarded, so createKey, copies and a later build see the
     * same value.
     */
    @Override
    public void setCSSByTitle(String title) {
        if (isInitialized()) {
            getInitializedDocument().setCSSByTitle(title);
        }
        
        currentCSSTitle = title;
    }

    @Override
    public File getDefaultImage() {
        if (isInitialized()) {
            return getInitializedDocument().getDefaultImage();
        }
        
        return defaultImage;
    }

    /**
     * Returns this wrapper rather than the delegate's return value, so chained calls stay on the
     * lazy document.
     */
    @Override
    public CeWeSVGDocument setDefaultImage(File image) {
        if (isInitialized()) {
            initializedDocument.setDefaultImage(image);
        }
        
        this.defaultImage = image;
        
        return this;
    }

    /**
     * Forwards the all-images call first, then goes through setDefaultImage, which records the
     * image and forwards the plain default-image call too.
     */
    @Override
    public CeWeSVGDocument setDefaultToAllImages(File image) {
        if (isInitialized()) {
            initializedDocument.setDefaultToAllImages(image);
        }
        
        this.setDefaultToAllImages = true;
        
        setDefaultImage(image);
        
        return this;
    }
    
    /**
     * Returns the recorded field even after a build; it does not ask the built document.
     */
    public String getDefaultText() {
        return defaultText;
    }

    @Override
    public CeWeSVGDocument setDefaultText(String defaultText) {
        if (isInitialized()) {
            getInitializedDocument().setDefaultText(defaultText);
        }
        
        this.defaultText = defaultText;
        
        return this;
    }

    /**
     * Converts the file to a URI and goes through setCSSURI, which always builds the document.
     */
    @Override
    public void setCSSFile(File cssFile) throws CeWeSVGDocumentException {
        setCSSURI(cssFile.toURI());
    }

    /**
     * Not recorded in any field, so the stylesheet exists only on the built document and an
     * unbuilt copy does not carry it.
     */
    @Override
    public void setCSSURI(URI uri) {
        getInitializedDocument().setCSSURI(uri);
    }

    @Override
    public CeWeSVGDocument clone() {
        return deepCopy();
    }

    /**
     * A built document is copied by its own deepCopy, so the result is no longer lazy; an unbuilt
     * one yields a new unbuilt wrapper with the same recorded settings.
     */
    @Override
    public CeWeSVGDocument deepCopy() {
        if (isInitialized()) {
            return getInitializedDocument().deepCopy();
        }
        
        // Create a new lazy document that contains just the same information as this one
        return new LazySvgDocument(this);
    }

    @Override
    public String getDesignID() {
        return metadata.getDesignID();
    }

    @Override
    public String getTemplateID() {
        return metadata.getTemplateID();
    }

    @Override
    public String getCategory() {
        return getInitializedDocument().getCategory();
    }

    @Override
    public Set<CeWeSVGSubCategory> getCeWeSVGSubCategories() {
        return metadata.getCeWeSVGSubCategories();
    }

    @Override
    public Set<String> getSubCategories() {
        return metadata.getSubCategories();
    }

    @Override
    public Collection<String> getPriceClasses() {
        return getInitializedDocument().getPriceClasses();
    }

    @Override
    public boolean hasThumbnail() {
        return metadata.hasThumbnail();
    }

    @Override
    public File getThumbnail() {
        return metadata.getThumbnail();
    }

    /**
     * After a build, the delegate answers, since its orientation can differ from the metadata, for
     * example after a layout or a rotation change.
     */
    @Override
    public boolean isLandscape() {
        if (isInitialized()) {
            return getInitializedDocument().isLandscape();
        }
        
        return metadata.isLandscape();
    }

    @Override
    public boolean isMultiPageDocument() {
        return metadata.isMultiPageDocument();
    }

    @Override
    public boolean isCustomFillSupport() {
        return metadata.isCustomFillSupport();
    }

    /**
     * Shorthand with rotateIfNecessary set to true.
     */
    @Override
    public Dimension getFittingPixelPageSize(Dimension maxPageSize) {
        return getFittingPixelPageSize(maxPageSize, true);
    }
    
    @Override
    public Dimension getFittingPixelPageSize(Dimension maxPageSize, boolean rotateIfNecessary) {
        return getInitializedDocument().getFittingPixelPageSize(maxPageSize, rotateIfNecessary);
    }

    @Override
    public boolean containsImage(File image) {
        return getInitializedDocument().containsImage(image);
    }

    @Override
    public EnumSet<ViewportRotation> getAllowedViewportRotations() {
        return getInitializedDocument().getAllowedViewportRotations();
    }

    @Override
    public List<String> getCSSTitles() {
        return getInitializedDocument().getCSSTitles();
    }

    @Override
    public ViewportRotation getDefaultViewportRotation() {
        return metadata.getDefaultViewportRotation();
    }

    @Override
    public Document getDom() {
        return getInitializedDocument().getDom();
    }

    /**
     * Searches images of every ImageType through getImages, which builds the document; returns
     * null when no content id matches.
     */
    @Override
    public SVGImage getImageByContentId(String contentId) {
        for (SVGImage i : getImages(EnumSet.allOf(SVGImage.ImageType.class))) {
            if (i.getContentId().equals(contentId)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Limited to CUSTOMIZABLE images, unlike getImageByContentId, which searches all types.
     */
    @Deprecated
    @Override
    public List<SVGImage> getImages() {
        return this.getImages(EnumSet.of(SVGImage.ImageType.CUSTOMIZABLE));
    }

    @Override
    public List<SVGImage> getImages(EnumSet<SVGImage.ImageType> imageTypes) {
        return getInitializedDocument().getImages(imageTypes);
    }

    @Override
    public CeWeSVGLayer getLayer(int index) {
        return getInitializedDocument().getLayer(index);
    }

    @Override
    public int getLayerCount() {
        return getInitializedDocument().getLayerCount();
    }

    @Override
    public List<? extends CeWeSVGLayer> getLayers() {
        return getInitializedDocument().getLayers();
    }

    @Override
    public de.torviria.xsvg.Dimension getMMPageSize(boolean applyViewportRotation) {
        return getInitializedDocument().getMMPageSize(applyViewportRotation);
    }

    @Override
    public Date getModificationDate() {
        return getInitializedDocument().getModificationDate();
    }

    @Override
    public List<URI> getPageURIs() {
        return getInitializedDocument().getPageURIs();
    }

    @Override
    public de.torviria.xsvg.Dimension getPixelPageSize(boolean applyViewportRotation) {
        return getInitializedDocument().getPixelPageSize(applyViewportRotation);
    }

    @Override
    public double getPixelToMMScale() {
        return getInitializedDocument().getPixelToMMScale();
    }

    @Override
    public ViewportRotation getProductionRotation() {
        return getInitializedDocument().getProductionRotation();
    }

    @Override
    public String[] getProducts() {
        return getInitializedDocument().getProducts();
    }

    @Override
    public String getReferencesContentId() {
        return getInitializedDocument().getReferencesContentId();
    }

    @Override
    public float getRenderResolution() {
        return getInitializedDocument().getRenderResolution();
    }

    @Override
    public float getScaleForMaxDimension(float x, float y, boolean applyViewportRotation) {
        return getInitializedDocument().getScaleForMaxDimension(x, y, applyViewportRotation);
    }

    @Override
    public float getScaleForMaxHeight(float maxHeight, boolean applyViewportRotation) {
        return getInitializedDocument().getScaleForMaxHeight(maxHeight, applyViewportRotation);
    }

    @Override
    public float getScaleForMaxWidth(float maxWidth, boolean applyViewportRotation) {
        return getInitializedDocument().getScaleForMaxWidth(maxWidth, applyViewportRotation);
    }

    @Override
    public EnumSet<ViewportRotation> getSupportedViewportRotations() {
        return getInitializedDocument().getSupportedViewportRotations();
    }

    @Override
    public float getSVGResolution() {
        return getInitializedDocument().getSVGResolution();
    }

    @Override
    public SVGText getTextByContentId(String contentId) {
        return getInitializedDocument().getTextByContentId(contentId);
    }

    @Override
    public List<? extends SVGText> getTexts() {
        return getInitializedDocument().getTexts();
    }

    @Override
    public Point getTrimmingOrigin() {
        return getInitializedDocument().getTrimmingOrigin();
    }

    /**
     * Before a build this is always the metadata default, since setViewportRotation builds the
     * document before changing anything.
     */
    @Override
    public ViewportRotation getViewportRotation() {
        if (isInitialized()) {
            return getInitializedDocument().getViewportRotation();
        }
        
        return metadata.getDefaultViewportRotation();
    }

    /**
     * Every content-changing method here, such as removeDefaultImagesAndText or replaceAllImages,
     * builds the document first, so an unbuilt document still holds the template's original
     * content.
     */
    @Override
    public boolean hasDefaultContent() {
        if (!isInitialized()) {
            // False is only possible in the initialized case. Otherwise true without inspection!
            return true;
        }
        
        return getInitializedDocument().hasDefaultContent();
    }

    @Override
    public void removeDefaultImagesAndText() {
        getInitializedDocument().removeDefaultImagesAndText();
    }

    @Override
    public void replaceAllImages(File image) {
        getInitializedDocument().replaceAllImages(image);
    }

    @Override
    public void setCustomFill(Color fill) {
        getInitializedDocument().setCustomFill(fill);
    }

    @Override
    public void setDom(Document doc) throws CeWeSVGDocumentException {
        getInitializedDocument().setDom(doc);
    }

    @Override
    public boolean setViewportRotation(ViewportRotation viewportRotation) {
        return getInitializedDocument().setViewportRotation(viewportRotation);
    }

    @Override
    public void updateLayers() throws CeWeSVGDocumentException {
        getInitializedDocument().updateLayers();
    }

    @Override
    public void useHiResImages() {
        getInitializedDocument().useHiResImages();
    }

    @Override
    public void usePreviewImages() {
        getInitializedDocument().usePreviewImages();
    }

    @Override
    public void writeSVGDocument(OutputStream out) throws CeWeSVGDocumentException {
        getInitializedDocument().writeSVGDocument(out);
    }

    @Override
    public void writeViewportSVGDocument(OutputStream out) throws CeWeSVGDocumentException {
        getInitializedDocument().writeViewportSVGDocument(out);
    }

    /**
     * Computed from the metadata and the layout without a build. Example: metadata reports 3 areas
     * and the layout has 4 images, giving 3 - 1 + 4 = 6.
     */
    @Override
    public int getNumberOfImageAreas() {
        // Raw metadata
        int numberOfImageAreas = metadata.getNumberOfImageAreas();
        
        if (appliedLayout != null) {
            // One image area is replaced by the image areas of the layout
            numberOfImageAreas -= 1;
            numberOfImageAreas += appliedLayout.getNumberOfImages();
        }
        
        return numberOfImageAreas;
    }

    @Override
    public float[] getTrimmingMM() {
        return getInitializedDocument().getTrimmingMM();
    }

    /**
     * Recorded even when forwarded; initialize prefers this translator over any plain default
     * text, and createKey uses its id.
     */
    @Override
    public void setDefaultTexts(TextTranslator textTranslator) {
        if (isInitialized()) {
            getInitializedDocument().setDefaultTexts(textTranslator);
        }
        
        this.translator = textTranslator;
    }

    public TextTranslator getTextTranslator() {
        return translator;
    }

    @Override
    public Rectangle getBoundingBoxForText(float scale) {
        return getInitializedDocument().getBoundingBoxForText(scale);
    }

    /**
     * A built document answers first, because setDesignElementID changes only the built document
     * and never the metadata.
     */
    @Override
    public Long getDesignElementID() {
        if (isInitialized()) {
            return getInitializedDocument().getDesignElementID();
        }
        
        return metadata.getDesignElementID();
    }

    @Override
    public boolean hasVariants() {
        return getInitializedDocument().hasVariants();
    }

    @Override
    public void setHasVariants(boolean nr) {
        getInitializedDocument().setHasVariants(nr);
    }

    @Override
    public void setDesignElementID(Long id) {
        getInitializedDocument().setDesignElementID(id);
    }

    @Override
    public SVGText createTextArea() throws UnsupportedContentOperationException {
        return getInitializedDocument().createTextArea();
    }
    
    @Override
    public void deleteTextByContentId(String contentId) throws UnsupportedContentOperationException {
        getInitializedDocument().deleteTextByContentId(contentId);
    }

    @Override
    public Set<ContentOperation> getSupportedOperations() {
        return getInitializedDocument().getSupportedOperations();
    }

    @Override
    public Map<String, String> getTemplateProperties() {
        return metadata.getTemplateProperties();
    }

    /**
     * Before a build, this wrapper stays unchanged, and a copy carrying the layout is returned, so
     * the layout is applied only when the copy is built. After a build, the delegate's result is
     * returned directly and is not lazy.
     */
    @Override
    public CeWeSVGDocument applyLayout(Layout layout) throws CeWeSVGDocumentException {
        if (isInitialized()) {
            return getInitializedDocument().applyLayout(layout);
        }
        
        LazySvgDocument document = new LazySvgDocument(this);
        document.appliedLayout = layout;
        document.metadata.getDocumentURI();
        return document;
    }

    /**
     * The built document is asked when present, because its stylesheet list may differ from the
     * count in the metadata.
     */
    @Override
    public int getNumberOfCSS() {
        if (isInitialized()) {
            return getInitializedDocument().getNumberOfCSS();
        }
        
        return metadata.getNumberOfCSS();
    }

    @Override
    public Color getCustomFill() {
        return getInitializedDocument().getCustomFill();
    }

    @Override
    public List<SVGClickArea> getClickAreas() {
        return getInitializedDocument().getClickAreas();
    }

    @Override
    public SVGClickArea getClickAreaByContentId(String contentId) {
        return getInitializedDocument().getClickAreaByContentId(contentId);
    }

    @Override
    public boolean hasLayoutSupport() {
        return metadata.hasLayoutSupport();
    }

    /**
     * Returns only a layout applied while unbuilt; a layout applied through a built document is
     * not recorded in this field.
     */
    @Override
    public Layout getAppliedLayout() {
        return appliedLayout;
    }

    /**
     * Answered from the metadata, while getVideos and getVideoByClickId below build the document
     * to get the actual video objects.
     */
    @Override
    public int getNumberOfVideos() {
        return metadata.getNumberOfVideos();
    }

    @Override
    public List<Video> getVideos() {
        return getInitializedDocument().getVideos();
    }

    /**
     * Delegates the lookup to the built document, which decides the result for an unknown click
     * id.
     */
    @Override
    public Video getVideoByClickId(String clickId) {
        return getInitializedDocument().getVideoByClickId(clickId);
    }
}
