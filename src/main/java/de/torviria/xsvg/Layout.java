/*
 * Layout read from a file, giving its areas and image count; reading the areas may throw
 * LayoutException.
 */
package de.torviria.xsvg;

import java.io.File;
import java.util.List;

public interface Layout {

	List<LayoutArea> getLayoutAreas() throws LayoutException;
	
	int getNumberOfImages();

	File getFile();

}
