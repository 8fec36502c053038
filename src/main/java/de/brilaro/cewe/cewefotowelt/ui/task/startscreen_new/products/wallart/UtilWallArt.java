/*
 * Opens the editor that fits the chosen wall-art material: a photoscreen, poster or generic
 * wall-deco project, each started empty with the selected article id and the default orientation.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

import android.content.Context;

import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.photoscreen.CWProjectPhotoscreen;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.poster.CWProjectWallDeco;
import de.brilaro.cewe.poster.ProjectDocumentWallDeco;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

public class UtilWallArt
{

	public static void goToEditor(Context ctx, WallDecoSelection wallDecoSelection)
	{
		// Photoscreen and Poster get their own project types; every other material category is
		// treated as wall deco.
		switch(wallDecoSelection.getMaterial())
		{

			case Photoscreen:
				UtilProject.goToEditor(CWProjectPhotoscreen.class, ctx, "clicking on photoscreen", (project, assistentId) -> project.initEmpty(wallDecoSelection
						.getArticleId(), assistentId, UtilWDYPPM.Orientation.DEFAULT));
				break;
			case Poster:
				UtilProject.goToEditor(CWProjectPoster.class, ctx, "clicking on poster", (project, assistentId) -> project.initEmpty(wallDecoSelection.getArticleId(), assistentId, UtilWDYPPM.Orientation.DEFAULT));
				break;
			default:
				// Only wall-deco projects also receive the selected wallholder, written into the
				// project model after initEmpty.
				UtilProject.goToEditor(CWProjectWallDeco.class, ctx, "clicking on wall deco", (project, assistentId) -> {
					project.initEmpty(wallDecoSelection.getArticleId(), assistentId, UtilWDYPPM.Orientation.DEFAULT);
					project.getModel()
							.get()
							.setWallHolder(wallDecoSelection.getWallholder());
				});
		}
	}
}
