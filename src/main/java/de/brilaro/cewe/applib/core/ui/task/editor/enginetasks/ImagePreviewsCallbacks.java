/*
 * Engine-side view of the editor's image previews: sizes come from getRotImageSize and refreshes
 * go through queueUpdate. getImageSizeOf is a default helper built only on getRotImageSize, so
 * implementers need not write it.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import com.brilaro.wdg.Dimension;

import java.io.IOException;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * What the engines ask of the editor's image previews: the (rotated) size of an image and a
 * refresh of an image's preview.
 */
public interface ImagePreviewsCallbacks extends ImgDimProvider {
	@Override
	Dimension getRotImageSize(Id imageId);

	/**
	 * Reloads the preview of the image (after it was replaced or changed).
	 */
	void queueUpdate(DataSourcePool dsp, Id imageId);

	/**
	 * @return the rotated size of the image in the area; null if the area holds no image or its size
	 * is unknown
	 */
	default Dimension getImageSizeOf(Area area) {
		// Order matters: the null test keeps hasAbstraction from being called on null, and the
		// abstraction test ensures getAbstraction below has an image part to return.
		if (area == null || !area.hasAbstraction(AreaImage.class)) {
			return null;
		}
		Id image = area.getAbstraction(AreaImage.class).getImage();
		// A missing image id gives null without asking getRotImageSize.
		return image == null ? null : getRotImageSize(image);
	}
}
