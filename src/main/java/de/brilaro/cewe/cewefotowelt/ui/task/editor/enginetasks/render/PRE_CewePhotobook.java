/*
 * Extends the shared preview renderer so that each bounds invalidation also refreshes the
 * photobook drawer's spine rectangle.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;

public class PRE_CewePhotobook extends PRE_Cewe{
    public PRE_CewePhotobook(UIController controller, ImageController imageController,
                             AreaHelper areaHelper, @Nullable ImagePreviews imagePreviews) {
        super(controller, imageController, areaHelper, imagePreviews);
    }

    /**
     * Runs the base invalidation first, then updates the spine rect only when a drawer is set; a
     * non-null drawer must be an ArtworkDrawerPhotobook, or the cast throws ClassCastException.
     */
    @Override
    public void invalidateBounds() {
        super.invalidateBounds();
        if (mArtworkDrawer != null) {
            ((ArtworkDrawerPhotobook)mArtworkDrawer).updateSpineRect();
        }
    }


}
