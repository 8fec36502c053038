package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.Dimension;

import java.io.IOException;

import std.datasource.abstractions.dao.Id;

/**
 * Supplies image sizes after rotation, so width and height may be swapped compared to the stored
 * image.
 */
public interface ImgDimProvider {
	/**
	 * Returns the width and the height of the rotated image.
	 * @param imgId id of the image
	 * @return the rotated image size
	 */
 Dimension getRotImageSize(Id imgId) throws IOException;
}
