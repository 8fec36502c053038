/*
 * Declares a preview engine that is generic over its graphics, paint and group-id types.
 * createGroupPreviews works at a given pixel size, draw paints a single group's preview, and
 * invalidateGroupPreview targets a single group. Progress goes to the listener.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

/**
 * Makes the small previews of all pages (storyboard, navigation).
 */
public interface IGroupPreviewEngine<Gfx, Paint, PrjGrpId> {

	/**
	 * Told when a page's preview is ready; progress runs from 0 towards 1 over all pages.
	 */
	interface PreviewEngineListener<PrjGrpId> {
		void onPreviewCreated(PrjGrpId groupId, float progress);
	}

	void draw(Gfx gfx, Paint paint, PrjGrpId groupId);

	void createGroupPreviews(int width, int height);

	void invalidateGroupPreview(PrjGrpId groupId);

	void setListener(PreviewEngineListener listener);

	void destroy();
}
