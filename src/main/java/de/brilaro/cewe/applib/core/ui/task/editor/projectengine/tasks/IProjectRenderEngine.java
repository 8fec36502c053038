/*
 * Extends the shared engine contract with drawing. draw paints the page into a generic graphics
 * object and returns a boolean. Listeners hear about invalidation and rendering, an artwork drawer
 * is plugged in, and the selected area's render mode can be switched between clipped and overlay
 * drawing.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.wdyppm.v1.Area;

/**
 * Draws the shown page of the project.
 */
public interface IProjectRenderEngine<Gfx, PrjGrpId> extends IAbsProjectEngineTask<PrjGrpId> {

	/**
	 * How the selected area is drawn: inside its frame, or whole above the page (while it is
	 * moved or its image section is changed).
	 */
	enum RenderMode {
		RENDER_CLIPPED, RENDER_AS_OVERLAY
	}

	/**
	 * Told when the drawn page changed and must be drawn again.
	 */
	interface ListenerOnInvalidated {
		void onInvalidated();
	}

	boolean draw(Gfx gfx);

	void setListenerOnInvalidated(ListenerOnInvalidated listener);

	void setListenerOnRender(AbsProjectEngineController.ListenerOnRender listener);

	void setArtworkDrawer(IArtworkDrawer artworkDrawer);

	void setSelectedAreaRenderMode(RenderMode renderMode);

	/**
	 * Infos are added together with their Area but removed by area id alone. IProjectTouchEngine
	 * declares the same three area-info methods.
	 */
	void addAreaInfo(Area area, IAreaInfoProvider.IAreaInfo info);

	void remAreaInfo(String areaId);

	void clearAreaInfos();

	void updateEntangledAreas(String areaId);
}
