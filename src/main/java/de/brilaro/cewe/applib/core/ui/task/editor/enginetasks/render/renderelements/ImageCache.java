/*
 * Declares a bitmap store keyed by string in which every lookup and store also passes the origin
 * DTO. Sized lookups can accept a near size when the sloppy flag allows it.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;

import std.datasource.DTO;

/**
 * Keeps rendered images (previews) by key, each tied to the object it was made from.
 */
public interface ImageCache {
	/**
	 * @return the image stored for the key and size (or a near size if sloppy is accepted); null if none
	 */
	IBitmap getImage(String key, Dimension size, boolean acceptSloppy, DTO origin);

	IBitmap getImage(String key, DTO origin);

	boolean hasImage(String key, Dimension size, boolean acceptSloppy, DTO origin);

	boolean hasImage(String key, DTO origin);

	void putImage(String key, Dimension size, DTO origin, IBitmap image, boolean isSloppy);

	/**
	 * Removal takes only the key, unlike every other method, which also needs the origin DTO.
	 */
	boolean removeImage(String key);
}
