/*
 * Fits the page edit engine to calendars. A background choice becomes a calendar design style, and
 * the model editor rebuilds the calendar from it. Areas created from a template get fixed marker
 * settings and are laid out on the bleed plane. Template content can go to the current page or to
 * every page except the cover. A background selection first marks the current group's single-page
 * cut plane and then goes to the base class, and setBackground clears that mark after the rebuild.
 * Template application runs page by page through applyToEach. When it finishes it refreshes dirty
 * objects, reports a history action to the listener and, on success, invalidates the previews of
 * each page it touched.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.edit;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.TextStyle;

import de.brilaro.cewe.applib.calendar.ui.task.editor.adapter.AdapterCalendarColorSchemes;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.math.Vec2f;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

import std.Optional;
import std.Result;
import std.datasource.DataSource;

public class PEE_CeweCalendar extends PEE_Cewe {
	private CalendarEditor mModelEditor;
	/**
	 * Set once in the constructor from two customization flags, and passed to every calendar
	 * rebuild in setBackground.
	 */
	private boolean addCopyrightToCalendars = true;


	public PEE_CeweCalendar(UIController ctrl, ImageController imageController, int id, float scale,
							AreaHelper areaHelper, CalendarEditor modelEditor,
							SnapController snapCtrl, ImagePreviewsCallbacks cbImgPreviews) {
		super(ctrl, ctrl.getGraphicsForEngines(), imageController, id, scale, areaHelper, snapCtrl, cbImgPreviews);
		mModelEditor = modelEditor;

		CWMCustomization cwmCustomization = ctrl.getCEWE().getModule(CWMCustomization.class);
		addCopyrightToCalendars = !cwmCustomization.isCustPixum() && !cwmCustomization.isCustKruidvat();
	}

	@Override
	protected ListenableFuture<List<String>> setBackground(Object ptr, RectF selectionRect) {
	// Everything below runs only when the submitted task runs, in this order: the settings change,
	// the transactional rebuild, then the scan for affected areas.
	return GCD.submit("setBackground", () -> {
		// ptr must be a BackgroundColorScheme. Its name becomes the design style, either for every
		// page or only for the current project group.
		AdapterCalendarColorSchemes.BackgroundColorScheme bg = (AdapterCalendarColorSchemes.BackgroundColorScheme) ptr;
		boolean setForAllGroups = false;
		CalendariumSettings settings = mModelEditor.getDocument().getSettings();
		if (bg.isForAllPages()) {
			settings.setDesignStyleForAll(bg.getName());
			setForAllGroups = true;
		} else {
			settings.setDesignStyle(getProjectGroupId(), bg.getName());
		}
		final boolean dbgSetForAllGroups = setForAllGroups;

		// The calendar is rebuilt from the changed settings in one transaction at the Best
		// isolation level. Result.none() means the transaction hands back no value.
		mProject.getData().execute(DataSource.IsolationLevel.Best,transaction -> {
			mModelEditor.updateCalendar(transaction,settings, addCopyrightToCalendars);
			return Result.none();
		});

		// Every area of every group is reported as affected, even when only one group's style
		// changed. Group previews are invalidated only in the all-pages case.
		List<String> affectedAreas = new ArrayList<>();
		for (Group group : getData().getGroups()) {
			if (dbgSetForAllGroups)
				onPreviewInvalidated(group.getId());
			for (Area a : group.getSortedAreas())
				affectedAreas.add(a.getId());
		}
		// Removes the mark that setContent put on the cut plane before it passed the background to
		// the base class.
		clearPlaneMark();
		return affectedAreas;
	});
	}
	@Override
	public TextStyle getTemplateFontConfig() {
		// Returns null when the model editor throws EntityNotFoundException for the current group,
		// so callers must handle a null font config.
		try {
			return mModelEditor.createFontConfig(mGraphics, getProjectGroupId());
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onSetTemplate(String[] ids) {
		// After the base handling, each new area from the template is locked in rotation, position
		// and size, while removing the area or its content stays allowed.
		super.onSetTemplate(ids);
		ProjectDocument pdoc = getData();
		for (String id : ids) {
			Area a = pdoc.getArea(id);
			a.getMarkerHelper().setFixedRotation(true);
			a.getMarkerHelper().setFixedTopLeft(true);
			a.getMarkerHelper().setFixedWidthHeight(true);
			a.getMarkerHelper().setFixedRemovalArea(false);
			a.getMarkerHelper().setFixedRemovalContent(false);
		}
	}

	@Override
	public boolean setContent(Object content, Vec2f touchPointHtDev, IProjectEditEngine.OnSetContentListener l) {
		// Stays null unless a Template arrives together with a section choice, and null sends the
		// content to the base class below.
		List<ToApply> toApplyList = null;
		if (content instanceof AbsAdapterBackgrounds.IBackground) {
			Group g = getGroup();
			Plane p = g.getPlane(PlaneType.SinglePageCut);
			// Here a background choice only marks the current group's cut plane; the change itself
			// goes through the base class.
			markPlane(p);
		} else if (content instanceof Template && mSetContentSection != null) {
			switch (mSetContentSection) {
				case APPLY_TO_CURRENT_PAGE:
					toApplyList = new LinkedList<>();
					toApplyList.add(new ToApply(getGroup().getId(), PlaneType.SinglePageCut));
					break;
				case APPLY_TO_ALL_PAGES:
					toApplyList = new LinkedList<>();
					for (Group g : getData().getGroups()) {
						// The cover group is skipped, so a project with a cover and twelve other
						// groups gets twelve entries.
						if (g.getId().equals(GroupId.Cover))
							continue;
						toApplyList.add(new ToApply(g.getId(), PlaneType.SinglePageCut));
					}
					break;
			}
		}

		// Every call uses up the section choice, so the next call falls back to the base behaviour
		// unless a new choice is set first.
		mSetContentSection = null;
		if (toApplyList == null)
			return super.setContent(content, touchPointHtDev, l);
		else {
			final Template template = (Template)content;
			if (mListenerOnTemplate != null)
				mListenerOnTemplate.onTemplate((Template) content);

			// Each entry passes its group's cut-plane inset, but setLayout below replaces that
			// rectangle with the bleed bounds of getProjectGroupId().
			Future<Boolean> result = applyToEach((t) -> {
				Plane p = getData().getPlane(t.group, t.plane);
				RectF uiRect = p.getInset().asRectF();
				String[] ids = setLayout(template, uiRect);
				onSetTemplate(ids);
				return true;
			}, toApplyList);

			final List<ToApply> finalToApply = toApplyList;
			// The future can't be cancelled and shows progress with no delay. The callback reports
			// the outcome to the template listener and to l.
			mController.getFutureManager().prepare(result).setCancelable(false)
					.setProgressDelay(0).attach().addCallback(new FutureCallback<Boolean>() {
				@Override
				public void onSuccess(Boolean b) {
					if (content instanceof Template && mListenerOnTemplate != null)
						mListenerOnTemplate.onTemplateSet(((Template) content));

					mController.post(() -> {
						dispatchOnDirtyObjectsAll();
					});

					// Two or more pages become one MULTIPLE_BACKGROUNDS_CHANGED history step, and
					// a single page becomes SET_CONTENT.
					if (finalToApply.size() > 1) {
						if (l != null)
							l.onSetContent(Optional.none(), HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED);
					} else {
						if (l != null)
							l.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
					}
					for (ToApply t : finalToApply)
						onPreviewInvalidated(t.group);
				}

				@Override
				public void onFailure(Throwable throwable) {
					// On failure the dirty objects are still refreshed and the listener still gets
					// SET_CONTENT, but no previews are invalidated.
					mController.post(() -> {
						dispatchOnDirtyObjectsAll();
					});
					if (l != null)
						l.onSetContent(Optional.none(), HistoryAction.SET_CONTENT);
				}
			});

			return true;
		}
	}

	@Override
	public boolean setContent(Object content, ISelectionFilter selectionFilter, IProjectEditEngine.OnSetContentListener l) {
		if (content instanceof AbsAdapterBackgrounds.IBackground) {
			Group g = getGroup();
			Plane p = g.getPlane(PlaneType.SinglePageCut);
			markPlane(p);
		}
		return super.setContent(content, selectionFilter, l);
	}

	@Override
	protected String[] setLayout(Template template, RectF fm) {
		// The rectangle passed in is dropped: the layout always fills the bleed bounds of the
		// current project group.
		fm = getData().getPlaneBounds(getProjectGroupId(), PlaneType.SinglePageBleed);
		return super.setLayout(template, fm);
	}
}
