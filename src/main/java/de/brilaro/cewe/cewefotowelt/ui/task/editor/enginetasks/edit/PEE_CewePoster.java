/*
 * Runs editing for a poster product. It reads the current background id from the PosterEditor and
 * applies a chosen background by running setProductionBackground as a GCD task, which returns a
 * future of the resulting string list. Neither background method uses the area argument.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.resources.BackgroundProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.List;

public class PEE_CewePoster extends PEE_Cewe
{
    private PosterEditor         mModelEditor;
    // keep a reference to the background-provider
    private BackgroundProvider   mBackgroundProvider;

    public PEE_CewePoster(UIController controller, ImageController imageController, int borderpx, float pixelScale, AreaHelper areaHelper, PosterEditor modelEditor, SnapController snapController, ImagePreviewsCallbacks imagePreviewsCallbacks)
    {
        super(controller, controller.getGraphicsForEngines(), imageController, borderpx, pixelScale, areaHelper, snapController, imagePreviewsCallbacks);
        mModelEditor = modelEditor;
        // Looked up once at construction through the CWMResources module factory and kept for the
        // lifetime of this object.
        mBackgroundProvider = controller.getCEWE().getModule(CWMResources.class).getFactory().getBackgroundProvider();
    }

    /**
     * should return the currently set background
     * @param area (will be the projectArea)
     * @return the id of the current background
     */
    @Override
    protected String getCurrentBackgroundId(RectF area) {
        // The area is not consulted: PosterEditor answers with a single background id.
        return mModelEditor.getBackgroundId();
    }

    @Override
    protected ListenableFuture<List<String>> setBackground(final Object background, RectF area) {
        // The work runs as a GCD task labelled "setBackground", so the caller gets a future
        // instead of the list itself.
        return GCD.submit("setBackground", () -> {
            // The background object must be an AbsAdapterBackgrounds.IBackground. Otherwise the
            // cast throws inside the task, not in the caller.
            std.datasource.abstractions.dao.Id backgroundProdUri = ((AbsAdapterBackgrounds.IBackground) background).getUri();
            return mModelEditor.setProductionBackground(backgroundProdUri);
        });
    }
}
