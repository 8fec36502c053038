/*
 * Declares the state and lifecycle that every editor engine shares: the project and its
 * orientation, the page chosen by a group id of generic type, the viewport size and view matrix,
 * selection by id, and invalidation. The boolean from needMoreInvalidate lets the caller keep
 * asking for frames, and destroy ends the use of an engine.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import com.brilaro.wdg.IMatrix;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

/**
 * What every engine of the editor's project view (render, touch, edit) shares: the project, the
 * shown page, the viewport and view matrix.
 */
public interface IAbsProjectEngineTask<PrjGrpId> {
	void setViewPort(int width, int height);

	void setProjectGroupId(PrjGrpId groupId);

	PrjGrpId getProjectGroupId();

	/**
	 * @return the document of the project the engine works on
	 */
	de.brilaro.cewe.wdyppm.v1.ProjectDocument getData();

	void setViewMatrix(IMatrix matrix);

	void setProject(CWProject project);

	void setProjectOrientation(UtilWDYPPM.Orientation orientation);

	void invalidate();

	void invalidateBounds();

	void select(String id);

	void clearSelection();

	/**
	 * @return true while an animation still needs frames
	 */
	boolean needMoreInvalidate();

	void destroy();
}
