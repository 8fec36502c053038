package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews;

import com.brilaro.wdg.Dimension;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.impl.ImagePreviewsImpl;

import java.util.List;

import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Registry of all previews kept under one base directory, keyed by the hash of the URI string.
 */
public abstract class ImagePreviews {

    /**
     * Any Throwable during construction, including a failed listing setup, is swallowed and
     * reported only as a null result.
     */
    public static ImagePreviews create(DataSource previewSource, Path baseDir, Dimension previewDimensions) {
        try {
            return new ImagePreviewsImpl(previewSource, baseDir, previewDimensions);
        } catch (Throwable e) {

        }
        return null;
    }

    /**
     * Used when no size is given; a 128 by 128 box.
     */
    public static final Dimension DefaultPreviewMaxDimensions = new Dimension(128, 128);

    public static ImagePreviews create(DataSource previewSource, Path baseDir) {
        return create(previewSource, baseDir, DefaultPreviewMaxDimensions);
    }

    protected ImagePreviews() {
    }

    abstract public Path getBaseDirectory();

    abstract public List<ImagePreview> getAllPreviews();

    abstract public ImagePreview getPreviewOf(Id uri);

    abstract public void removePreviewOf(Id uri);

    abstract public Dimension getMaxPreviewDimensions();

    /**
     * Add or update the preview of an uri, given the source, where we create the preview.
     *
     * @param source
     * @param uri
     */
    abstract public void addOrUpdatePreviewOf(DataSourcePool source, Id uri);

    /**
     * Add or update the preview of an uri, given the source, where we create the preview.
     *
     * @param trx optional: if not null, then the preview creation and insertion will be done inside this transaction
     * @param source
     * @param uri
     */
    abstract public void addOrUpdatePreviewOf(DataSourceTransaction trx, DataSourcePool source, Id uri);

    /**
     * Runs the add-or-update on the single background worker thread, so queued updates and
     * removals execute one at a time in submission order.
     */
    abstract public void queuePreviewUpdate(DataSourcePool source, Id uri);

    abstract public void queuePreviewRemoval(Id uri);

    abstract public void removePreview(ImagePreview imagePreview);

    abstract public DataSource getPreviewSource();
}
