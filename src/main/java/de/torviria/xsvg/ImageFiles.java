/*
 * Collects and rewrites the files behind the images of one or more documents. The getters gather
 * each image's file across every image type. The remap methods look each file up in a map and
 * point the image at the new file when one is found.
 */
package de.torviria.xsvg;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

public abstract class ImageFiles {

	private ImageFiles() {
	}

	public static Collection<File> getTransferImageFiles(CeWeSVGDocument document) {
		// The layer count is only a starting capacity; the list grows to hold one entry per image.
		// Files are added as returned, so duplicates and nulls stay in the list.
		Collection<File> imageFiles = new ArrayList<File>(document.getLayerCount());
		EnumSet<SVGImage.ImageType> includedImageTypes = EnumSet.allOf(SVGImage.ImageType.class);
		for (SVGImage svgImg : document.getImages(includedImageTypes)) {
			imageFiles.add(svgImg.getImageFile());
		}
		return imageFiles;
	}

	/**
	 * Results keep the order of the documents, then the order of each document's images.
	 */
	public static Collection<File> getTransferImageFiles(Collection<CeWeSVGDocument> ceWeSVGDocuments) {
		Collection<File> transferImageFileList = new ArrayList<File>(ceWeSVGDocuments.size());
		for (CeWeSVGDocument ceWeSVGDocument : ceWeSVGDocuments) {
			transferImageFileList.addAll(getTransferImageFiles(ceWeSVGDocument));
		}
		return transferImageFileList;
	}

	public static void remapTransferImageFiles(final CeWeSVGDocument document, final Map<File, File> transferImageMap) {

		EnumSet<SVGImage.ImageType> includedImageTypes = EnumSet.allOf(SVGImage.ImageType.class);
		for (final SVGImage image : document.getImages(includedImageTypes)) {
			final File imageFile = image.getImageFile();
			// Images without a file are skipped, so the map is never queried with null.
			if (imageFile != null) {
				final File newImageFile = transferImageMap.get(imageFile);
				// Files missing from the map are left as they are, so a partial map changes only
				// the images it covers.
				if (newImageFile != null) {
					image.setImage(newImageFile);
				}
			}
		}
	}

	/**
	 * Every document is remapped with the same shared map.
	 */
	public static void remapTransferImageFiles(final Collection<CeWeSVGDocument> ceWeSVGDocuments, final Map<File, File> transferImageMap) {
		for (final CeWeSVGDocument ceWeSVGDocument : ceWeSVGDocuments) {
			remapTransferImageFiles(ceWeSVGDocument, transferImageMap);
		}
	}

}
