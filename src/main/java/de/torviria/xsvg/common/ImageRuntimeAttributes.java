package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.ImageTransformation;
import de.torviria.xsvg.SVGImage;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds runtime attributes of an image, currently its image transformation.
 */
public class ImageRuntimeAttributes {	
		
	private final ImageTransformation transformation;
	
	public ImageRuntimeAttributes(ImageTransformation transformation) {
		this.transformation = transformation;
	}

	public ImageTransformation getTransformation() {
		return transformation;
	}
	
	/**
	 * Returns a copy of the map in which each key either starts with the given prefix (if <code>add</code> is
	 * set to <code>true</code>) or does not start with the prefix (if <code>add</code> is set to 
	 * <code>false</code>).
	 * 
	 * @param map the map to copy
	 * @param prefix the prefix to add or remove, respectively
	 * @param add whether to add or remove the prefix
	 * @return the copied map with patched keys
	 */
	public static Map<String, ImageRuntimeAttributes> patchKeys(Map<String, ImageRuntimeAttributes> map, String prefix, boolean add) {
		// Sized to the source map; keys that collide after patching (for example "a" and a prefix
		// "p" with both "pa" and "a" present when adding) collapse into one entry, with the later
		// iterated value winning.
		Map<String, ImageRuntimeAttributes> patchedMap = new HashMap<String, ImageRuntimeAttributes>(map.size());
		for (Map.Entry<String, ImageRuntimeAttributes> entry : map.entrySet()) {
			String key = entry.getKey();
			if (add) {
				// Keys already carrying the prefix are kept as they are, so adding twice never
				// doubles the prefix.
				if (!key.startsWith(prefix)) {
					key = prefix + key;
				}
			}
			else {
				if (key.startsWith(prefix)) {
					// Only one leading occurrence is removed; with prefix "x", the key "xxa"
					// becomes "xa".
					key = key.substring(prefix.length());
				}
			}
			patchedMap.put(key, entry.getValue());
		}
		return patchedMap;
	}
	
	/**
	 * Stores the image transformations of all images in the given document whose content id starts
	 * with the given prefix. Images without a transformation are skipped.
	 * 
	 * @param document to operate with
	 * @param contentIdPrefix the prefix of the image content id to check, or <code>null</code> for all images
	 * @return the stored attributes, keyed by content id
	 */
	public static Map<String, ImageRuntimeAttributes> storeFilteredImageRuntimeAttributes(CeWeSVGDocument document,
			String contentIdPrefix) {
		// Keys are content ids, so two images sharing a content id leave only the last one
		// visited.
		final Map<String, ImageRuntimeAttributes> imageRuntimeAttributesMap = new HashMap<String, ImageRuntimeAttributes>();
		for (SVGImage svgImage : document.getImages(EnumSet.allOf(SVGImage.ImageType.class))) {
			// A null prefix matches every image; an empty prefix also matches every image since
			// every string starts with it.
			if (contentIdPrefix == null || svgImage.getContentId().startsWith(contentIdPrefix)) {
				final ImageTransformation transformation = svgImage.getImageTransformation();
				final ImageRuntimeAttributes imageRuntimeAttributes = new ImageRuntimeAttributes(transformation);
				// Images without a transformation get no entry, so restoring later leaves their
				// current transformation untouched.
				if (transformation != null) {
					imageRuntimeAttributesMap.put(svgImage.getContentId(), imageRuntimeAttributes);
				}
			}
		}
		return imageRuntimeAttributesMap;
	}
	
	/**
	 * Applies the stored image transformations to the images of the document with matching content ids.
	 * 
	 * @param imageRuntimeAttributesMap the attributes to restore, keyed by content id
	 * @param document where the attributes must be restored in
	 * @param copyTransformation whether copies of the stored transformations are applied
	 */
	public static void restoreImageRuntimeAtrributes(Map<String, ImageRuntimeAttributes> imageRuntimeAttributesMap,
			CeWeSVGDocument document, boolean copyTransformation) {
		// Content ids with no matching image in the target document are skipped silently.
		for (String contentId : imageRuntimeAttributesMap.keySet()) {
			SVGImage image = document.getImageByContentId(contentId);
			if (image != null) {
				ImageTransformation transformation = imageRuntimeAttributesMap.get(contentId).getTransformation();
				// Cloning gives the image its own transformation, so later edits to it do not
				// alter the stored map entry or other images restored from it.
				if (copyTransformation) {
					transformation = transformation.clone();
				}
				if (transformation != null) {
					image.setImageTransformation(transformation);
				}
			}
		}
	}
		
	public static Map<String, ImageRuntimeAttributes> storeImageRuntimeAttributes(CeWeSVGDocument document) {
		return storeFilteredImageRuntimeAttributes(document, null);
	}

}
