/*
 * Declares a size store keyed by uri together with a DTO: putDimension stores what getDimension
 * later returns.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.Dimension;

import std.datasource.DTO;

/**
 * Keeps the pixel sizes of images by uri.
 */
public interface ImgDimCache {
	void putDimension(String uri, DTO entity, Dimension dim);

	/**
	 * @return the stored size; null if unknown
	 */
	Dimension getDimension(String uri, DTO entity);
}
