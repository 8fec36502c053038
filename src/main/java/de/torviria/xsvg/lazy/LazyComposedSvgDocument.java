/*
 * Builds a composed document lazily. Slot documents are collected in an insertion-ordered map, and
 * content, price classes, counts and flags are answered from that map and from the metadata while
 * nothing is built. Once initialize has run, whether through the base class or because a slot with
 * non-default content arrived, the built document answers instead, and slot changes go to both it
 * and the map. When a master slot is set, template, design, CSS, categories, rotations and
 * metadata come from it. The access key combines the base key with each slot's key in slot order.
 */
package de.torviria.xsvg.lazy;

import de.torviria.xsvg.CeWeComposedSVG;
import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGDocumentMetadata;
import de.torviria.xsvg.CeWeSVGSubCategory;
import de.torviria.xsvg.Layout;
import de.torviria.xsvg.Rectangle;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.factory.DocumentFactory;
import de.brilaro.core.collections.MultiKey;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mit dieser Klasse wird verzögert ein Svg Objekt erzeugt. Dabei wird zuerst versucht über die Parameter die
 * Metadaten zu bestimmen um über {@link #getAccessKey()} diesen zu erhalten ohne dass das SVG Objekt komplett
 * initialisiert werden muss.
 * 
 * Wird jedoch einmal eine weiterreichende Funktion aufgerufe, so wird das svg initialisiert.
 */
public class LazyComposedSvgDocument extends LazySvgDocument implements CeWeComposedSVG {
    // Slot Id to CenterSlot -> CeWeSVG
    private Map<String, CeWeSVGDocument> slots = new LinkedHashMap<String, CeWeSVGDocument>();
    
    /**
     * Set by setSlotDocument when isMaster is true and cleared when its slot is removed; it is
     * matched against map values by identity.
     */
    private CeWeSVGDocument              masterDocument;
    
    /**
     * Taken from the most recent non-null slot document, whether master or not.
     */
    private Layout                       appliedLayout;
    
    public LazyComposedSvgDocument(CeWeSVGDocumentMetadata metadata, AccessKeyProvider accessKeyProvider) {
        super(metadata, accessKeyProvider);
    }
    
    public LazyComposedSvgDocument(LazyComposedSvgDocument copy) {
        super(copy);
        // The layout reference is shared, while slot documents are deep-copied. The master is
        // found again by identity so the copy's master points at its own copy, and the
        // LinkedHashMap keeps slot order.
        appliedLayout = copy.appliedLayout;
        for (Map.Entry<String, CeWeSVGDocument> entry : copy.slots.entrySet()) {
            CeWeSVGDocument newDoc = entry.getValue().deepCopy();
            slots.put(entry.getKey(), newDoc);
            if (copy.masterDocument == entry.getValue()) {
                masterDocument = newDoc;
            }
        }
    }
    
    /**
     * Initialisiert die Dokumente oder wird nichts tut wenn {@link #isInitialized()} == true
     */
    @Override
    protected synchronized CeWeComposedSVG initialize() {
        // Synchronized on this instance; the base result is narrowed to the composed type.
        return (CeWeComposedSVG) super.initialize();
    }
    
    @Override
    protected CeWeComposedSVG createCeWeSVGDocument(CeWeSVGDocumentMetadata metadata) {
        try {
            // Wraps the plain document built by the base class and replays every collected slot in
            // map order, with the master flag decided by identity. The checked exception is
            // rethrown as an IllegalStateException.
            CeWeComposedSVG svg = DocumentFactory.createCeWeComposedSVG(super.createCeWeSVGDocument(metadata));
            for (Map.Entry<String, CeWeSVGDocument> entry : slots.entrySet()) {
                svg.setSlotDocument(entry.getKey(), entry.getValue(), entry.getValue() == masterDocument);
            }
            return svg;
        } catch (CeWeSVGDocumentException e) {
            throw new IllegalStateException(e);
        }
    }
    
    @Override
    protected CeWeComposedSVG getInitializedDocument() {
        return (CeWeComposedSVG) super.getInitializedDocument();
    }
    
    @Override
    protected boolean isModified() {
        // Any slot counts as a modification, so once a slot exists getSlotDocument goes through
        // getInitializedDocument.
        return super.isModified() || slots.size() > 0;
    }
    
    @Override
    protected MultiKey createKey() {
        // Index 0 holds the base key and index i holds the i-th slot's access key in insertion
        // order. Two slots give the three-part key [base, slot1, slot2].
        Object[] ids = new Object[slots.values().size() + 1];
        ids[0] = super.createKey();
        Iterator<CeWeSVGDocument> it = slots.values().iterator();
        for (int i = 1; i < ids.length; i++) {
            ids[i] = it.next().getAccessKey();
        }
        
        return new MultiKey(ids);
    }
    
    @Override
    public boolean hasDefaultContent() {
        // Before initialization, this is true only if every slot and the base report default
        // content; one custom slot makes it false.
        if (isInitialized()) {
            return getInitializedDocument().hasDefaultContent();
        } else {
            for (CeWeSVGDocument svg : slots.values()) {
                if (!svg.hasDefaultContent()) {
                    return false;
                }
            }
            return super.hasDefaultContent();
        }
    }
    
    @Override
    public Collection<String> getPriceClasses() {
        if (isInitialized()) {
            return getInitializedDocument().getPriceClasses();
        } else {
            // Uses a list, so a price class shared by several slots appears once per slot.
            Collection<String> set = new ArrayList<String>();
            for (CeWeSVGDocument doc : slots.values()) {
                set.addAll(doc.getPriceClasses());
            }
            return set;
        }
    }
    
    @Override
    public Map<String, CeWeSVGDocument> getEmbeddedDocuments() throws CeWeSVGDocumentException {
        if (isInitialized()) {
            return getInitializedDocument().getEmbeddedDocuments();
        } else {
            // Returns a read-only view of the live map, so later slot changes show through it.
            return Collections.unmodifiableMap(slots);
        }
    }
    
    @Override
    public CeWeSVGDocument getSlotDocument(String slotId) throws CeWeSVGDocumentException {
        // Checks isModified, not isInitialized, so the map is read only when there are no slots
        // and the base is unmodified.
        if (isModified()) {
            return getInitializedDocument().getSlotDocument(slotId);
        } else {
            return slots.get(slotId);
        }
    }
    
    @Override
    public void removeSlotDocument(String slotID) throws CeWeSVGDocumentException {
        if (isInitialized()) {
            getInitializedDocument().removeSlotDocument(slotID);
        }
        // remove returns the removed document or null. Only removing the master's slot clears
        // masterDocument.
        if (slots.remove(slotID) == masterDocument) {
            masterDocument = null;
        }
    }
    
    @Override
    public void setSlotDocument(String slotID, CeWeSVGDocument doc, boolean isMaster) throws CeWeSVGDocumentException {
        // A slot with non-default content forces the document to be built first; slots with
        // default content keep it lazy.
        if (!isInitialized() && !doc.hasDefaultContent()) {
            initialize();
        }
        if (isInitialized()) {
            getInitializedDocument().setSlotDocument(slotID, doc, isMaster);
        }
        // The map is updated in both states, so copies, keys and lazy queries see the slot.
        slots.put(slotID, doc);
        if (isMaster) {
            masterDocument = doc;
        }
        if (doc != null) {
            appliedLayout = doc.getAppliedLayout();
        } else if (isMaster) {
            appliedLayout = null;
        }
    }
    
    @Override
    public String getTemplateID() {
        if (masterDocument == null) {
            return super.getTemplateID();
        }
        return masterDocument.getTemplateID();
    }
    
    @Override
    public String getDesignID() {
        if (masterDocument == null) {
            return super.getDesignID();
        }
        return masterDocument.getDesignID();
    }
    
    @Override
    public int getSlotCount() {
        // There is no lazy path here: slot count and slot IDs always come from
        // getInitializedDocument.
        return getInitializedDocument().getSlotCount();
    }
    
    @Override
    public Set<String> getSlotIDs() {
        return getInitializedDocument().getSlotIDs();
    }
    
    @Override
    public String getDefaultText() {
        // Only a lazy master supplies the default text; otherwise the base value is used.
        if (masterDocument instanceof LazySvgDocument) {
            return ((LazySvgDocument) masterDocument).getDefaultText();
        }
        return super.getDefaultText();
    }
    
    @Override
    public CeWeSVGDocument setDefaultText(String defaultText) {
        // Sets the text on the base and then on every slot document.
        super.setDefaultText(defaultText);
        for (CeWeSVGDocument doc : slots.values()) {
            doc.setDefaultText(defaultText);
        }
        return this;
    }
    
    @Override
    public CeWeComposedSVG clone() {
        return deepCopy();
    }
    
    @Override
    public CeWeComposedSVG deepCopy() {
        // Once built, the built document makes its own deep copy; otherwise a new lazy document
        // with deep-copied slots is made.
        if (isInitialized()) {
            return getInitializedDocument().deepCopy();
        }
        return new LazyComposedSvgDocument(this);
    }
    
    @Override
    public boolean isCustomFillSupport() {
        if (isInitialized()) {
            return getInitializedDocument().isCustomFillSupport();
        } else {
            // Checks the metadata in effect first, which is the master's if set, then any slot.
            if (extractMetadata().isCustomFillSupport()) {
                return true;
            }
            
            // search slots
            for (CeWeSVGDocument doc : slots.values()) {
                if (doc.isCustomFillSupport()) {
                    return true;
                }
            }
            
            return false;
        }
    }
    
    @Override
    public boolean isLandscape() {
        if (isInitialized()) {
            return getInitializedDocument().isLandscape();
        } else {
            if (masterDocument == null) {
                return super.isLandscape();
            }
            
            // An uninitialized lazy master is judged by its default rotation; otherwise its
            // current rotation is used.
            ViewportRotation defaultRot = masterDocument.getDefaultViewportRotation();
            
            ViewportRotation masterRot = masterDocument instanceof LazySvgDocument
                    && !((LazySvgDocument) masterDocument).isInitialized() ? defaultRot : masterDocument
                    .getViewportRotation();
            
            // A dimension-swapping rotation on the master inverts the orientation the base
            // reports.
            return masterRot.isDimensionSwapping() ? !super.isLandscape() : super.isLandscape();
        }
    }
    
    @Override
    public CeWeSVGDocumentMetadata extractMetadata() {
        if (masterDocument == null) {
            return super.extractMetadata();
        }
        return masterDocument.extractMetadata();
    }
    
    @Override
    public Set<CeWeSVGSubCategory> getCeWeSVGSubCategories() {
        if (masterDocument == null) {
            return super.getCeWeSVGSubCategories();
        }
        return masterDocument.getCeWeSVGSubCategories();
    }
    
    @Override
    public List<String> getCSSTitles() {
        if (masterDocument == null) {
            return super.getCSSTitles();
        }
        return masterDocument.getCSSTitles();
    }
    
    @Override
    public URI getCSSURIByTitle(String title) {
        if (masterDocument == null) {
            return super.getCSSURIByTitle(title);
        }
        return masterDocument.getCSSURIByTitle(title);
    }
    
    @Override
    public void setCSSByTitle(String cssTitle) {
        super.setCSSByTitle(cssTitle);
        if (masterDocument != null) {
            masterDocument.setCSSByTitle(cssTitle);
        }
    }
    
    @Override
    public String getCurrentCSSTitle() {
        if (masterDocument == null) {
            return super.getCurrentCSSTitle();
        }
        return masterDocument.getCurrentCSSTitle();
    }
    
    @Override
    public Set<String> getSubCategories() {
        if (masterDocument == null) {
            return super.getSubCategories();
        }
        return masterDocument.getSubCategories();
    }
    
    @Override
    public EnumSet<ViewportRotation> getSupportedViewportRotations() {
        if (masterDocument == null) {
            return super.getSupportedViewportRotations();
        }
        return masterDocument.getSupportedViewportRotations();
    }
    
    @Override
    public int getLayerCount() {
        if (isInitialized()) {
            return getInitializedDocument().getLayerCount();
        } else {
            // Sums over slots only, so with no slots the count is 0; the same holds for image
            // areas and videos below.
            int num = 0;
            for (CeWeSVGDocument doc : slots.values()) {
                num += doc.getLayerCount();
            }
            return num;
        }
    }
    
    @Override
    public int getNumberOfImageAreas() {
        if (isInitialized()) {
            return getInitializedDocument().getNumberOfImageAreas();
        } else {
            int num = 0;
            for (CeWeSVGDocument doc : slots.values()) {
                num += doc.getNumberOfImageAreas();
            }
            return num;
        }
    }
    
    @Override
    public int getNumberOfVideos() {
        if (isInitialized()) {
            return getInitializedDocument().getNumberOfVideos();
        } else {
            int num = 0;
            for (CeWeSVGDocument doc : slots.values()) {
                num += doc.getNumberOfVideos();
            }
            return num;
        }
    }
    
    @Override
    public Rectangle getBoundingBoxForText(String text, float charHeightMM) {
        // Measuring text always needs the built document.
        return getInitializedDocument().getBoundingBoxForText(text, charHeightMM);
    }
    
    @Override
    public ViewportRotation getDefaultViewportRotation() {
        if (isInitialized()) {
            return getInitializedDocument().getDefaultViewportRotation();
        } else {
            if (masterDocument != null) {
                return masterDocument.getDefaultViewportRotation();
            } else {
                return super.getDefaultViewportRotation();
            }
        }
    }
    
    @Override
    public Map<String, String> getTemplateProperties() {
        // Starts from the base metadata's properties, not the master's, then overlays slots in
        // order, so later slots win. Base {a=1}, slot1 {a=2}, slot2 {a=3} gives a=3.
        Map<String, String> props = new HashMap<String, String>(super.extractMetadata().getTemplateProperties());
        for (CeWeSVGDocument doc : slots.values()) {
            props.putAll(doc.getTemplateProperties());
        }
        return props;
    }
    
    @Override
    public Layout getAppliedLayout() {
        // Read from the field that setSlotDocument and the copy constructor keep, even after
        // initialization.
        return appliedLayout;
    }
    
}
