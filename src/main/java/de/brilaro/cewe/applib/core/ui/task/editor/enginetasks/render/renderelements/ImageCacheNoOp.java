/*
 * Provides an image cache that keeps nothing: every lookup returns null or false, every put is
 * dropped and removeImage reports false. The private constructor and getInstance keep one shared
 * instance.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;

import std.datasource.DTO;

public class ImageCacheNoOp implements ImageCache {
    private static ImageCacheNoOp sInstance = new ImageCacheNoOp();

    public static ImageCacheNoOp getInstance() {
        return sInstance;
    }

    private ImageCacheNoOp() {
    }

    @Override
    public IBitmap getImage(String uniqueKey, Dimension size, boolean acceptSloppy, DTO dto) {
        return null;
    }

    @Override
    public IBitmap getImage(String uniqueKey, DTO dto) {
        return null;
    }

    @Override
    public boolean hasImage(String uniqueKey, Dimension size, boolean acceptSloppy, DTO dto) {
        return false;
    }

    @Override
    public boolean hasImage(String uniqueKey, DTO dto) {
        return false;
    }

    /**
     * Drops the image, so a later getImage or hasImage with the same key still misses.
     */
    @Override
    public void putImage(String uniqueKey, Dimension size, DTO dto, IBitmap image, boolean isSloppy) {
    }

    @Override
    public boolean removeImage(String uniqueKey) {
        return false;
    }

}
