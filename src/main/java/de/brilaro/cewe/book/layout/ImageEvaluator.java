package de.brilaro.cewe.book.layout;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.book.layout.imp.SimpleArea;

import std.datasource.AccessId;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class ImageEvaluator {

	/**
	 * Returns image meta data which only holds the rotated size of the image,
	 * without any information about a layout context.
	 */
	public static ImageMeta unevaluated(AccessId accessId, Id imageId) throws Exception {
		// Any failure while reading the size, including errors thrown as Throwable, is rethrown
		// wrapped in a checked Exception so callers handle a single type.
		try {
			final Dimension dimension = UtilBitmap.getRotatedDimension(
					SkiaGraphics.getInstance(), accessId, imageId, VFS.getCache(), false).get();

			final de.brilaro.cewe.book.layout.imp.ImageMeta imageMeta = new de.brilaro.cewe.book.layout.imp.ImageMeta();
			// The area starts at the origin, so it carries only the rotated width and height and
			// no position from a layout.
			imageMeta.setArea(new SimpleArea(0, 0, dimension.getWidth(), dimension.getHeight()));

			return imageMeta;
		} catch (Throwable e) {
			throw new Exception(e);
		}
	}
}
