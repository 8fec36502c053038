/*
 * Renders a product preview of a given width and height into a generic graphics target, optionally
 * reporting progress, and frees its resources on destroy.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import de.brilaro.core.lang.ProgressCallback;

public interface IProductPreviewEngine<Gfx> {
    void render(Gfx gfx, int width, int height);
    void render(Gfx gfx, int width, int height, ProgressCallback<Float> callback);

    /**
     * Destroy engine. Free resources.
     */
    void destroy();
}
