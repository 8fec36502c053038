package de.torviria.xsvg;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Read-only descriptive data for a document, usable without the full DOM through extractMetadata.
 */
public interface CeWeSVGDocumentMetadata {

	/**
	 * Returns a set of all known sub categories of the document.
	 * 
	 * @deprecated please use {@link CeWeSVGDocument#getCeWeSVGSubCategories()}
	 * @return a Set of sub categories.
	 */
	@Deprecated
	Set<String> getSubCategories();

	Set<CeWeSVGSubCategory> getCeWeSVGSubCategories();

	String getDesignID();

	String getTemplateID();

	Map<String, String> getTemplateProperties();

	/**
	 * Check if document is multi page page set/creator xml/file
	 * 
	 * @return true for multi page page set/creator xml/file
	 */
	boolean isMultiPageDocument();

	/**
	 * 
	 * @return The current design elements id or default element id.
	 */
	Long getDesignElementID();

	URI getDocumentURI();

	/**
	 * 
	 * @return Is page landscape format?
	 */
	boolean isLandscape();

	/**
	 *
	 * @return The number of image content areas in this svg document
	 */
	int getNumberOfImageAreas();

	URI getDefaultCSSURI();

	int getNumberOfCSS();

	Collection<String> getPriceClasses();

	ViewportRotation getDefaultViewportRotation();

	String getDefaultCSSTitle();

	boolean hasThumbnail();

	File getThumbnail();

	boolean hasLayoutSupport();

	int getNumberOfVideos();

	boolean isCustomFillSupport();

}
