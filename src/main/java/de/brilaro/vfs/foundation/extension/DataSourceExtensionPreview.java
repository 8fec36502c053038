/*
 * Maps a blob to a preview bounded by maxWidth and maxHeight.
 */
package de.brilaro.vfs.foundation.extension;

import de.brilaro.vfs.foundation.DSBlob;
import de.brilaro.vfs.foundation.DSPreview;

public interface DataSourceExtensionPreview {
	DSPreview mapPreview(DSBlob blob, int maxWidth, int maxHeight, String mime);
}
