package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGDocumentMetadata;
import de.torviria.xsvg.CeWeSVGSubCategory;
import de.torviria.xsvg.ViewportRotation;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Snapshot of the metadata of a CeWeSVGDocument, copied from another metadata object.
 *
 */
public class DefaultCeWeSVGDocumentMetadata implements CeWeSVGDocumentMetadata {
	private final URI uri;
	private final Set<CeWeSVGSubCategory> categories;
	private final String templateID;
	private final String designID;
	private final String defaultCSSTitle;
	private final URI defaultCSSURI;
	private final ViewportRotation defaultViewportRotation;
	private final File thumbnailFile;
	private final boolean isLandscape;
	private final Collection<String> priceClasses;
	private final boolean isMultiPageDocument;
	private final boolean customFillSupport;
	private final int numberOfImageAreas;
	private final int numberOfCSS;
	private final Long designElementID;
	private final Map<String, String> templateProperties;
	private boolean layoutSupport;
	
	private int numberOfVideos;
	
	/**
	 * Gets the unique root sub categories of the SVGDocument as a set of Strings. 
	 * @param categories The set of SVG document sub categories.
	 * @return A set of strings containing the sub category names. 
	 */
	public static Set<String> getRootSubCategoryNames(Set<CeWeSVGSubCategory> categories) {
		// Sub categories below the same root collapse to one name.
		Set<String> categoryNames = new HashSet<String>(categories.size());
		Iterator<CeWeSVGSubCategory> it = categories.iterator();
		while(it.hasNext()) {
			CeWeSVGSubCategory subCategory = it.next();
			// Walks up the parent chain to the top-level category.
			while (!subCategory.isRootSubCategory()) {
				subCategory = subCategory.getParent();
			}
			categoryNames.add(subCategory.getName());
		}
		return categoryNames;
	}
	
	/**
	 * Creates a new instance of this class with all necessary data.
	 * @param metadata The data source to be copied into this metadata object.
	 */
	public DefaultCeWeSVGDocumentMetadata(CeWeSVGDocumentMetadata metadata) {
		this.uri = metadata.getDocumentURI();
		// Collections are kept by reference, not copied, so later changes to the source's sets,
		// lists or maps show through here.
		this.categories = metadata.getCeWeSVGSubCategories();
		this.templateID = metadata.getTemplateID();
		this.designID = metadata.getDesignID();
		this.defaultCSSTitle = metadata.getDefaultCSSTitle();
		this.defaultCSSURI = metadata.getDefaultCSSURI();
		this.defaultViewportRotation = metadata.getDefaultViewportRotation();
		this.thumbnailFile = metadata.getThumbnail();
		this.isLandscape = metadata.isLandscape();
		this.priceClasses = metadata.getPriceClasses();
		this.isMultiPageDocument = metadata.isMultiPageDocument();
		this.customFillSupport = metadata.isCustomFillSupport();
		this.numberOfImageAreas = metadata.getNumberOfImageAreas();
		this.numberOfCSS = metadata.getNumberOfCSS();
		this.designElementID = metadata.getDesignElementID();
		this.templateProperties = metadata.getTemplateProperties();
		this.layoutSupport = metadata.hasLayoutSupport();
		this.numberOfVideos = metadata.getNumberOfVideos();
	}
	
	/**
	 * This metaobject is tested for equality by comparing its document's URI with the other
	 * objects' document's URI.
	 * 
	 * @param other The other CeWeSVGDocumentMetadata object to be compared with.
	 * @return <code>true</code> if this object is equal to the other object. <code>false</code> otherwise.
	 */
	public boolean equals(Object other) {
		// Equality and hashCode use only the document URI; two snapshots of the same document with
		// different data are equal. A null URI makes both throw.
		if (other != null && other instanceof CeWeSVGDocumentMetadata) {
			CeWeSVGDocumentMetadata otherMetadata = (CeWeSVGDocumentMetadata)other;
			return getDocumentURI().equals(otherMetadata.getDocumentURI());
		}
		return false;
	}
	
	/**
	 * Creates a copy of this metadata object.
	 * @return A new metadata object with the same data.
	 */
	public CeWeSVGDocumentMetadata extractMetadata() {
		// Builds a fresh snapshot from this object's current values.
		return new DefaultCeWeSVGDocumentMetadata(this);
	}

	/* (non-Javadoc)
	 * @see de.torviria.xsvg.CeWeSVGDocumentMetadata#getCeWeSVGSubCategories()
	 */
	@Override
	public Set<CeWeSVGSubCategory> getCeWeSVGSubCategories() {
		return categories;
	}

	/* (non-Javadoc)
	 * @see de.torviria.xsvg.CeWeSVGDocumentMetadata#getDocumentURI()
	 */
	@Override
	public URI getDocumentURI() {
		return uri;
	}

	@Override
	public String getDefaultCSSTitle() {
		return this.defaultCSSTitle;
	}

	@Override
	public URI getDefaultCSSURI() {
		return this.defaultCSSURI;
	}

	@Override
	public ViewportRotation getDefaultViewportRotation() {
		return this.defaultViewportRotation;
	}

	@Override
	public Collection<String> getPriceClasses() {
		return this.priceClasses;
	}

	/**
	 * Gets the unique root sub categories of the SVGDocument as a set of Strings. 
	 * This is a convenience method, which uses {@link #getRootSubCategoryNames(Set)}.
	 * @return A set of strings containing the sub category names. 
	 */
	@Override
	public Set<String> getSubCategories() {
		return getRootSubCategoryNames(getCeWeSVGSubCategories());
	}

	/**
	 * Gets the template id.
	 * @return the template id of this metadata. 
	 */
	@Override
	public String getTemplateID() {
		return templateID;
	}

	/**
	 * Gets the thumbnail {@link File} of this document. 
	 * Note that if this returns <code>true</code> for {@link #hasThumbnail()},
	 * this doesn't necessarily mean, that the thumbnail really exists.
	 * @return The thumbnail file.
	 */
	@Override
	public File getThumbnail() {
		return this.thumbnailFile;
	}
	
	/**
	 * Uses the hashcode of the URI object.
	 * @return The hashcode of this object.
	 */
	public int hashCode() {
		return uri.hashCode();
	}
	
	/**
	 * Returns <code>true</code> if this metadata object has a thumbnail. 
	 * Note that if this returns <code>true</code>, this doesn't necessarily mean, 
	 * that the thumbnail really exists.
	 * @return <code>true</code> if this document has a thumbnail. <code>false</code> otherwise.
	 */
	public boolean hasThumbnail() {
		return thumbnailFile != null;
	}

	@Override
	public boolean isLandscape() {
		return this.isLandscape;
	}

	@Override
	public boolean isMultiPageDocument() {
		return this.isMultiPageDocument;
	}
	
	/**
	 * Returns the document's uri as string.
	 */
	public String toString() {
		return uri.toString();
	}

	/**
	 * Gets the document's design ID.
	 * @return The design id.
	 */
	public String getDesignID() {
		return designID;
	}

	/**
	 * Returns <code>true</code> if custom filling of the document is supported.
	 * @return <code>true</code> if custom filling of the document is supported.
	 */
	public boolean isCustomFillSupport() {
		return this.customFillSupport;
	}
	
	/**
	 * Returns the number of image areas the document contains.
	 * @return The number of image areas.
	 */
	public int getNumberOfImageAreas() {
		return this.numberOfImageAreas;
	}

	@Override
	public Long getDesignElementID() {
		return this.designElementID;
	}

	@Override
	public int getNumberOfCSS() {
		return this.numberOfCSS;
	}

	@Override
	public Map<String, String> getTemplateProperties() {
		return templateProperties;
	}

	@Override
	public boolean hasLayoutSupport() {
		return layoutSupport;
	}

	@Override
	public int getNumberOfVideos() {
		return this.numberOfVideos;
	}
}
