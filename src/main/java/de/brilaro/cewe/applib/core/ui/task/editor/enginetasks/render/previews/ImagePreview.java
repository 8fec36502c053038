/*
 * Abstract handle for one stored preview of a source image, with two static factories that both
 * build an ImagePreviewImpl. One renders a new preview from the source. The other rebuilds a
 * handle from an existing preview file's name alone. If construction throws, either factory prints
 * the stack trace and returns null, so callers must check for null.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.impl.ImagePreviewImpl;

import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public abstract class ImagePreview {

    public static ImagePreview createFromSourceVDO(ImagePreviews parent, DataSourceTransaction trx, DataSourcePool source, Id uri) {
        try {
            return new ImagePreviewImpl(parent, trx, source, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ImagePreview getFromPreviewFile(ImagePreviews parent, Path previewFile) {
        try {
            return new ImagePreviewImpl(parent, previewFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected ImagePreview() {
    }

    /**
     * The hash is the String hashCode of the uri's text; ImagePreviewsImpl uses it as the key of
     * its preview map.
     */
    abstract public int getHashOfURI();

    abstract public long getDate();

    abstract public Path getPreviewFile();

    abstract public IBitmap decode(IGraphics ig);

    abstract public Dimension getFullImageSize();

    abstract public void createNewPreview(DataSourceTransaction trx, DataSourcePool source, Id uri) throws Exception;
}
