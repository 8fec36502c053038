/*
 * Product-preview engine whose shorter render overload forwards to the one with a progress
 * callback, and whose setProject and destroy forward to an optional PRE_Cewe renderer.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import com.brilaro.wdg.ICanvas;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.lang.ProgressCallback;

/**
 * Responsible for the ProductPreview Engine tasks, but NOT for rendering the final image!
 */
public class PPE_Cewe implements IProductPreviewEngine<ICanvas> {

    /**
     * May be null; setProject and destroy both check it before use.
     */
    protected PRE_Cewe mEngineRenderPreview;

    @Override
    public void render(ICanvas canvas, int width, int height) {
        // Forwards with a null progress callback.
        render(canvas, width, height, null);
    }

    @Override
    public void render(ICanvas canvas, int width, int height, ProgressCallback<Float> progress) {

        // TODO
    }

    @Override
    public void destroy() {
        if (mEngineRenderPreview != null) {
            mEngineRenderPreview.destroy();
            // Nulling after destroy turns repeated destroy calls and later setProject calls into
            // no-ops.
            mEngineRenderPreview = null;
        }
    }

    public void setProject(CWProject project) {
        if (mEngineRenderPreview != null) {
            mEngineRenderPreview.setProject(project);
        }
    }
}
