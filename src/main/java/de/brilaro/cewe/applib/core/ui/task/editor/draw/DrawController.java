/*
 * Runs the editor's freehand drawing mode over one target area of a project page. enableDrawMode
 * blocks touch, orientation and state switching, then startDrawMode loads or creates a drawing
 * area entangled with the target, maps its strokes into view coordinates and shows a texture
 * drawing view with a screenshot of the page behind it. disableDrawingMode maps the strokes back
 * and stores them as a file in the project data, or deletes the drawing area of an empty drawing,
 * then records an undo snapshot and tears the views down. Both switches do model work in a
 * background task under a non-cancelable progress dialog, hand UI work back to the main thread and
 * block until it has finished. mViewContainer's child count and visibility serve as the mode
 * state.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.draw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.TextStyle;

import de.brilaro.android.core.api.Devices;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.log.Log;
import de.brilaro.wacom.model.Drawing;
import de.brilaro.wacom.model.PenSettings;
import de.brilaro.wacom.model.Stroke;
import de.brilaro.wacom.ui.DrawingAreas;
import de.brilaro.wacom.ui.DrawingToolbar;
import de.brilaro.wacom.ui.IDrawingArea;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.FlatLock;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Switches between active draw mode and passive display mode. While drawing, the drawing area is stretched over the
 * bleed plane of the page and the drawing is transformed between the page and the view coordinates.
 * <p/>
 * The drawing area is entangled to the selected target area.
 */
public class DrawController {

	/**
	 * Host editor; supplies the project model, the project engine controller, the action bar
	 * configurator and the controller used to post work to the UI thread.
	 */
	final UIS_Editor mEditor;
	/**
	 * Area the user draws on; set by each enableDrawMode call, null when drawing mode was
	 * requested without a target, and read when the drawing area is found, placed or transformed.
	 */
	Area       mTargetArea;

	ListenerDrawController mListener;
	/**
	 * View matrix of the project engine, captured whenever accquireAreaDrawing runs.
	 */
	private   IMatrix      mViewMatrix;

	final Context mContext;

	/**
	 * Holds the drawing view while drawing mode is active; its child count guards re-entry into
	 * enable and disable, and its visibility is what isDrawModeEnabled reports.
	 */
	LayoutFrame mViewContainer;

	/**
	 * Last non-eraser pen, last eraser and last pen of any kind found among the strokes of the
	 * most recently saved drawing, updated near the end of disableDrawingMode.
	 */
	private PenSettings mMostRecentPen      = null;
	private PenSettings mMostRecentEraser   = null;
	private PenSettings mMostRecentSettings = null;

	/**
	 * Pen toolbar created by each enableDrawMode call with a target and shredded and set to null
	 * on teardown.
	 */
	DrawingToolbar mToolbar;
	/**
	 * Live drawing view; created on the UI thread in startDrawMode and destroyed and set to null
	 * in disableDrawingMode.
	 */
	IDrawingArea   mDrawingArea;
	/**
	 * True when startDrawMode could not load a stored drawing and started from an empty one, which
	 * then must be saved once so the drawing area references a file.
	 */
	boolean        mDrawingIsEmpty = true;

	/**
	 * Fallback pen colour, opaque black in ARGB, used when neither the target's text nor the
	 * template font supplies one.
	 */
	public static int DefaultForegroundColor = 0xFF000000;

	private FlatLock       mDrawModeLock = new FlatLock();
	private FutureManager mFutureManager;

	/**
	 * Only prepares the hidden container; the drawing views are added later by startDrawMode.
	 */
	public DrawController(UIS_Editor editor) {

		mEditor = editor;
		mContext = editor.getContext();
		mViewContainer = new LayoutFrame(mContext);
		mViewContainer.setVisibility(View.GONE);
		mFutureManager = mEditor.getController().getFutureManager();

	}

	/**
	 * Returns the drawing area or a newly created draw area. Creates an entangled relationship between both areas.
	 * The drawing area is stretched over the bleed plane of its page.
	 *
	 * @return the drawing area
	 */
	final AreaDrawing accquireAreaDrawing() {
		// Reuses the drawing area already entangled with the target; only when none is found is a
		// new one added, so a target keeps a single drawing area across sessions.
		AreaDrawing drawingArea = getEntangledDrawingArea();
		AbsProjectEngineController engine = mEditor.getPrjEngineCtrl();
		ProjectDocument doc = (ProjectDocument) mEditor.getProject().getModel().get();
		if (drawingArea == null) {
			// none yet, create a new one
			Area area;
			// With a target, the new area joins the target's group and subgroup; otherwise it goes
			// into the engine's current group under the USER subgroup.
			if (mTargetArea == null) {
				area = doc.addArea((GroupId) engine.getCurrentPrjGrpId(), SubGroupId.USER(), AreaType.Drawing);
			} else {
				area = doc.addArea(mTargetArea.getParentGroup().getId(), mTargetArea.getParentSubGroup().getId(),
						AreaType.Drawing);
			}
			// Both areas receive the target's id in their entangled marker set;
			// getEntangledDrawingArea later finds the drawing by looking for a drawing area whose
			// set holds an id from the target's set.
			area.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).put(mTargetArea.getId());
			mTargetArea.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).put(mTargetArea.getId());
			drawingArea = area.getAbstraction(AreaDrawing.class);
			// Re-establishes the z-order of the target and its entangled areas now that a new area
			// was added.
			mEditor.getPrjEngineCtrl().getEngineEdit().restoreZOrderForEntangledAreas(mTargetArea);
		}
		// Every call, not only creation, stretches the drawing area over the inset of the first
		// plane the BLEED/FULL filter returns, so the area covers that plane of its page even if
		// the page changed.
		Plane base = doc.getGroup(drawingArea.getArea().getParentGroup().getId())
				.filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.BLEED, PlaneCategory.FULL)).get(0);
		RectF insetF = base.getInset().asRectF();
		engine.getViewportInViewCoordinates();
		drawingArea.setLeft(insetF.left);
		drawingArea.setTop(insetF.top);
		drawingArea.setWidth(insetF.width());
		drawingArea.setHeight(insetF.height());

		// getDrawingAreaOuterMatrix reads this field, so it must run after this method.
		mViewMatrix = engine.getViewMatrix();

		return drawingArea;
	}

	/**
	 * Builds the offset matrix used in drawing mode: the engine's view matrix is pre-rotated by
	 * the project orientation around the centre of the CUT/FULL plane inset of the target's group,
	 * inverted and copied into an Android Matrix. The result depends on the engine's current view
	 * matrix, so it changes after resetViewMatrix.
	 */
	protected Matrix getDrawingAreaOuterMatrix(AreaDrawing area) {
		float[] nutzleerArray = new float[9];
		mViewMatrix.getValues(nutzleerArray);
		Matrix n = new Matrix();
		n.setValues(nutzleerArray);

		UtilWDYPPM.Orientation orientation = mEditor.getPrjEngineCtrl().getProjectOrientation();
		IMatrix tempMatrix = mEditor.getPrjEngineCtrl().getViewMatrix();

		float[] rotationArray = new float[9];
		ProjectDocument doc = (ProjectDocument) mEditor.getProject().getModel().get();
		Plane base = doc.getGroup(mTargetArea.getParentGroup().getId())
				.filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.CUT, PlaneCategory.FULL)).get(0);
		RectF insetF = base.getInset().asRectF();
		// The pivot is the centre of the cut plane, so a rotation of, for example, 90 degrees
		// turns the page about its middle rather than about the origin.
		tempMatrix.preRotate(orientation.getRotationDegree(),insetF.centerX(), insetF.centerY());
		tempMatrix.invert(tempMatrix);
		tempMatrix.getValues(rotationArray);
		n.setValues(rotationArray);
		return n;
	}

	/**
	 * Returns the matrix which must be used to transform the drawing area preview into the viewport of the drawing mode
	 * (i.e. eliminating the target area offset and scaling).
	 *
	 * @return the combined matrix
	 */
	protected Matrix getDrawingAreaInnerMatrix() {

		// Calling accquireAreaDrawing may add a drawing area to the document as a side effect, and
		// it refreshes mViewMatrix before getDrawingAreaOuterMatrix uses it.
		AreaDrawing AreaDrawing = accquireAreaDrawing();
		Matrix targetToAreaMatrix = AreaHelper.convertTransform(mTargetArea, AreaDrawing.getArea());
		Matrix targetToAreaInverse = new Matrix();
		targetToAreaMatrix.invert(targetToAreaInverse);

		Matrix drawingAreaTransform = AreaHelper.getOuterMatrix(AreaDrawing.getArea());
		Matrix drawingAreaInverse = new Matrix();
		drawingAreaTransform.invert(drawingAreaInverse);
		Matrix drawingOuter = getDrawingAreaOuterMatrix(AreaDrawing);
		Matrix drawingInverse = new Matrix();
		drawingOuter.invert(drawingInverse);
		// drawing->projectPage
		Matrix matrix = new Matrix();
		matrix.preConcat(drawingInverse);
		matrix.preConcat(drawingAreaTransform);
		matrix.preConcat(targetToAreaMatrix);
		matrix.preConcat(drawingAreaInverse);
		matrix.preConcat(drawingOuter);
		return matrix;

	}

	/**
	 * Detaches a view tree bottom-up so children, listeners and background drop their references;
	 * children are shredded last to first before their parent is emptied.
	 */
	static void shred(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = vg.getChildCount() - 1; i >= 0; i--) {
				shred(vg.getChildAt(i));
			}
			// AdapterView throws on removeAllViews, so its children are dropped with
			// removeAllViewsInLayout, and the view itself then takes focus so none of the detached
			// children keeps it.
			if (view instanceof AdapterView) {
				try {
					((AdapterView<?>) view).setOnItemClickListener(null);
				} catch (Throwable t) {
				}
				vg.removeAllViewsInLayout();
				vg.setFocusableInTouchMode(true);
				vg.setFocusable(true);
				vg.requestFocus();
			} else {

				// A temporary focusable child is added, focused and removed again, moving focus
				// out of the detached subtree before the group is left empty.
				vg.removeAllViews();
				View v = new View(vg.getContext());
				v.setFocusableInTouchMode(true);
				v.setFocusable(true);
				vg.addView(v);
				v.requestFocus();
				vg.removeAllViews();

			}
		}

		// AdapterView throws from setOnClickListener, hence the swallowed Throwable here.
		try {
			view.setOnClickListener(null);
		} catch (Throwable t) {
		}
		view.setOnTouchListener(null);
		view.setBackgroundDrawable(null);
	}

	/**
	 * Writes the drawing under a fresh random name in the project's drawings folder, then looks
	 * the new entry up to obtain its DTId and points the drawing area at it. A write error is
	 * logged and rethrown in debug builds; otherwise the lookup decides the result, and false
	 * means the area was left unchanged.
	 */
	boolean saveDrawing(final AreaDrawing drawingArea, final Drawing drawing) {

		// A new UUID per save gives each save its own path, such as drawings/<uuid>.vec, so an
		// earlier drawing file is never overwritten.
		Path rndPath = Path.create("drawings", UUID.randomUUID().toString() + ".vec");

		Result r = DS.write(mEditor.getProject().getData(), rndPath, out -> {
			drawing.writeToStream(out);
			return Result.none();
		});
		if (!r.isOk()) {
			r.logErr();
			if (mEditor.getController().isDebug()) {
				throw new RuntimeException(((DSErr) r.getErr()).asException());
			}
		}

		r = DS.get(mEditor.getProject().getData(), rndPath);
		if (r.isOk()) {
			drawingArea.setDrawing(((DTO) r.get()).get(DTId.class).get());
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns at once when the container has no child, i.e. drawing mode was never shown or is
	 * already torn down.
	 */
	public void disableDrawingMode() {
		if (mViewContainer.getChildCount() == 0) {
			return;
		}
		// Resolved on the calling thread before the task starts; without a target or live drawing
		// view nothing is stored and only the UI is torn down.
		final AreaDrawing drawingArea =
				mTargetArea != null && mDrawingArea != null ? accquireAreaDrawing() : null;

		final AbsProjectEngineController engine = mEditor.getPrjEngineCtrl();

		// The caller takes this lock before creating the task and releases it after Dlg.showTask
		// returns; the task blocks on it before posting the UI teardown, so that work never starts
		// before the dialog call has completed.
		final FlatLock innerTaskLock = new FlatLock();
		innerTaskLock.tryLock();

		Task task = Task.create(Exec.inLimitedBackground(), () -> {
			if (mTargetArea != null && mDrawingArea != null) {

				final ProjectDocument doc = (ProjectDocument) mEditor.getProject().getModel().get();
				// An empty drawing is not stored: the target loses its own id from its entangled
				// set and the drawing area is removed from the document.
				if (mDrawingArea.getCurrentDrawing().isEmpty()) {
					mTargetArea.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).remove(mTargetArea.getId());
					doc.removeArea(drawingArea.getArea().getId());
				} else {
					// Builds the same product startDrawMode applied to the strokes (inverse
					// offset, drawing area outer matrix, target conversion) and inverts it,
					// undoing the mapping from when drawing mode started.
					Matrix drawingAreaOuterMatrix = AreaHelper.getOuterMatrix(drawingArea.getArea());
					Matrix drawingToProjectTransform = AreaHelper.convertTransform(mTargetArea,
							drawingAreaOuterMatrix);
					Matrix drawingToOffset= getDrawingAreaOuterMatrix(drawingArea);
					Matrix mInvertedOffsetMatrix = new Matrix();
					drawingToOffset.invert(mInvertedOffsetMatrix);
					// drawing->projectPage
					mInvertedOffsetMatrix.preConcat(drawingAreaOuterMatrix);
					mInvertedOffsetMatrix.preConcat(drawingToProjectTransform);

					mInvertedOffsetMatrix.invert(mInvertedOffsetMatrix);


					IMatrix wMatrix = AndroidGraphics.getInstance().createMatrix();
					float[] matrixValues = new float[9];
					mInvertedOffsetMatrix.getValues(matrixValues);
					wMatrix.setValues(matrixValues);
					mDrawingArea.getCurrentDrawing().applyMatrix(wMatrix);

					// Stored as the area's drawing matrix, the nine values Matrix.getValues
					// produces in row-major order.
					matrixValues = new float[9];
					drawingToProjectTransform.getValues(matrixValues);
					drawingArea.setDrawingMatrix(matrixValues);
					boolean saved = saveDrawing(drawingArea, mDrawingArea.getCurrentDrawing());
					if (!saved) {
						if (mEditor.getController().isDebug()) {
							throw new RuntimeException("Saving drawing failed");
						}
						// saving failed, discard the whole drawing area
						drawingArea.getArea().getParentDocument().removeArea(drawingArea.getArea().getId());
					}

					// save last used pens
					for (Stroke stroke : mDrawingArea.getCurrentDrawing().getStrokes()) {
						// Strokes are visited in drawing order, so later ones win: strokes pen A,
						// eraser E, pen B leave pen B, eraser E and most recent settings pen B.
						PenSettings penToUse = stroke.pen();
						if (penToUse.isEraser()) {
							mMostRecentEraser = penToUse;
						} else {
							mMostRecentPen = penToUse;
						}
						mMostRecentSettings = penToUse;
					}

					// keep copies of the most recent pens
					if (mMostRecentPen != null) {
						mMostRecentPen = new PenSettings(mMostRecentPen);
					}
					if (mMostRecentEraser != null) {
						mMostRecentEraser = new PenSettings(mMostRecentEraser);
					}
					if (mMostRecentSettings != null) {
						mMostRecentSettings = new PenSettings(mMostRecentSettings);
					}
				}

				// Recorded on both the removal path and the save path.
				mEditor.getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.DRAWING_CHANGED);
			}
			// Waits for the caller's unlock after Dlg.showTask before any UI teardown is
			// scheduled.
			try {
				innerTaskLock.lock();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The task holds o's monitor while posting and wait releases it, so the runnable's
			// notifyAll cannot run before this thread waits; the task, and with it the progress
			// dialog, stays alive until teardown is done.
			final Object o = new Object();

			// Resource flag deciding whether the host toolbar was hidden in drawing mode and must
			// be shown again.
			boolean dynamicallyChangeToolbarVisibility = mContext.getResources().getBoolean(R.bool
					.drawing_mode_change_toolbar_visibility_dynamically);

			synchronized (o) {
				mEditor.getController().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							mEditor.getActionbarConfigurator().setActionMode((View) null).apply();
							if (dynamicallyChangeToolbarVisibility) {
								mEditor.getController().getToolBar()
										.setVisibility(View.VISIBLE);
							}

							// The drawing view is shredded and destroyed before the container is
							// emptied, and the field is cleared so a later disable skips this.
							if (mDrawingArea != null) {
								shred(mDrawingArea.getMainView());
								mDrawingArea.destroy();
								mDrawingArea = null;


							}

							shred(mViewContainer);
							mViewContainer.removeAllViews();
							// Hiding the container is what makes isDrawModeEnabled report false
							// again.
							mViewContainer.setVisibility(View.GONE);
							mEditor.showNavigation();

							mEditor.getViewToolsBar().show();
							engine.invalidate();

							// first add a new view with focus and then remove it
							mViewContainer.addView(new View(mContext));
							mViewContainer.getChildAt(0).setFocusable(true);
							mViewContainer.getChildAt(0).setFocusableInTouchMode(true);
							mViewContainer.getChildAt(0).requestFocus();
							mViewContainer.removeAllViews();

							// mToolbar is set whenever the container received a drawing view,
							// since only startDrawMode with a target adds one.
							shred(mToolbar.getMainLayout());
							mToolbar = null;

							if (mListener != null) {
								mListener.onDrawModeDisabled();

							}
							// Releases both orientation locks taken by enableDrawMode.
							CWMCustomization customization =
									mEditor.getController().getCEWE().getModule(CWMCustomization.class);
							customization.getConfiguration().unlockOrientation();
							mEditor.getController().unlockOrientation();
							// Posted to run in a later message, after this runnable's view
							// changes.
							mEditor.getController().post(new Runnable() {
								@Override
								public void run() {
									mEditor.getPrjEngineCtrl().resetViewMatrix(true);
									mEditor.getPrjEngineCtrl().invalidate();
								}
							});

							// Re-allows editor state switches, which enableDrawMode blocked.
							mEditor.setStateSwitchAllowed(true);

						} finally {
							synchronized (o) {
								o.notifyAll();
							}
						}
					}
				}, 50);
				try {
					o.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return Result.none();
		});
		// Shows a non-cancelable progress dialog while the task runs.
		Dlg.showTask(mContext, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);

		innerTaskLock.unlock();

	}

	/**
	 * For each id in the target's entangled set, scans the sorted areas of the engine's current
	 * group (not the target's own group) and returns the first other area that has a drawing
	 * abstraction and holds that id; null when the set is missing or nothing matches.
	 */
	private AreaDrawing getEntangledDrawingArea() {
		AbsProjectEngineController engine = mEditor.getPrjEngineCtrl();
		ProjectDocument doc = (ProjectDocument) mEditor.getProject().getModel().get();
		Markers.MarkerSet<String> list = mTargetArea.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED);
		if (list != null) {
			for (String id : list) {
				List<Area> areas = doc.getGroup((GroupId) engine.getCurrentPrjGrpId()).getSortedAreas();
				for (Area a : areas) {
					if (a == mTargetArea) {
						continue;
					}
					if (a.hasAbstraction(AreaDrawing.class) && a.getMarkers().get(Markers.Namespace
							.AREA_SET_ENTANGLED).has(id)) {

						return a.getAbstraction(AreaDrawing.class);
					}
				}
			}
		}
		return null;
	}


	/**
	 * Decides by isDrawModeEnabled, i.e. by the container's visibility.
	 */
	public void toggleDrawMode() {

		if (isDrawModeEnabled()) {
			disableDrawingMode();
		} else {
			enableDrawMode();
		}

	}

	/**
	 * Without a target, enableDrawMode releases its locks again, so this call leaves the editor as
	 * it was.
	 */
	public void enableDrawMode() {
		enableDrawMode(null);

	}

	/**
	 * Blocks touch on the window and the engine, locks orientation and disables state switches;
	 * with a target, the touch blocks last until startDrawMode's UI step and the orientation and
	 * state locks until disableDrawingMode.
	 */
	public void enableDrawMode(Area targetArea) {
		// A non-empty container means drawing mode is already shown, so a second enable does
		// nothing.
		if (mViewContainer.getChildCount() > 0) {
			return;
		}
		((Activity) mEditor.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		mEditor.getPrjEngineCtrl().getEngineTouch().setIgnoreAllEvents(true);
		mEditor.setStateSwitchAllowed(false);
		mEditor.getController().lockOrientation();
		mEditor.getController().getCEWE().getModule(CWMCustomization.class).getConfiguration()
				.lockOrientation();

		mTargetArea = targetArea;

		if (mTargetArea != null) {

			PenSettings pen = new PenSettings();

			// The toolbar starts with a default pen; startDrawMode later sets pen, eraser and
			// edited pen from the stored drawing or from defaults.
			mToolbar = new DrawingToolbar(mContext, pen, mEditor.getRecentColorController());
			mToolbar.setSettingsViewMinWidth(UIProperties.dipToPix(200));
			mToolbar.setSettingsClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A view can have only one parent, so the settings layout is detached from the
					// previous dialog before becoming this dialog's content.
					if (mToolbar.getToolSettingsLayout().getParent() != null) {
						((ViewGroup) mToolbar.getToolSettingsLayout().getParent()).removeView
								(mToolbar.getToolSettingsLayout());
					}


					Dlg.buildContent(mContext)
							.setTitle(R.string.button_settings)
							.setContent(mToolbar.getToolSettingsLayout()).addButton(TextRes.from(R.string.button_okay), new OnClickListener() {
								@Override
								public void onClick(Dialog dialog) {
									dialog.dismiss();
								}
							}).create().show();

				}
			});

			mEditor.getPrjEngineCtrl().clearSelection();
			mEditor.getViewToolsBar().hide();
			mEditor.hideNavigation();
			// Posted to run after the current message: the engine view is reset around the target
			// area and startDrawMode is scheduled with a 400 ms delay.
			mEditor.getController().post(() -> {
						mEditor.getPrjEngineCtrl().resetViewMatrix(true, targetArea, 50f);
						startDrawMode(400);
					});
		} else {
			// Without a target area there is nothing to draw on, so the window, touch, state switch
			// and orientation locks taken above are released again.
			((Activity) mEditor.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			mEditor.getPrjEngineCtrl().getEngineTouch().setIgnoreAllEvents(false);
			mEditor.getController().getCEWE().getModule(CWMCustomization.class).getConfiguration()
					.unlockOrientation();
			mEditor.getController().unlockOrientation();
			mEditor.setStateSwitchAllowed(true);
		}

	}

	/**
	 * Reads the drawing file referenced by the target's entangled drawing area. Any failure,
	 * including a target without such an area or an unreadable file, ends in an exception, which
	 * startDrawMode treats as a new empty drawing.
	 */
	private Drawing loadDrawing() throws Exception {
		final AreaDrawing drawing = getEntangledDrawingArea();
		var r = DS.read(mEditor.getProject().getData(), drawing.getDrawing(), inputStream -> {
			Drawing d = new Drawing();
			try {
				// Parse errors are wrapped in IOException so they can leave the read callback as
				// I/O failures.
				d.readFromStream(inputStream);
			} catch (Exception e) {
				throw new IOException(e);
			}
			return Result.ok(d);
		});
		if (!r.isOk()) {
			throw new Exception(r.getErr().asException());
		}

		return r.get();

	}

	/**
	 * After duration ms, runs on the UI thread: a background task loads the stored drawing and
	 * picks the toolbar pens, then hands view setup back to the UI thread and blocks until it is
	 * done, all under a non-cancelable progress dialog.
	 */
	private void startDrawMode(int duration) {
		mEditor.getController().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Fresh lock taken at once by the UI thread and released only after Dlg.showTask
				// returns; the task blocks on it before posting its UI step.
				final FlatLock innerTaskLock = new FlatLock();
				try {
					innerTaskLock.lock();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
				Task task = Task.create(Exec.inBackground(), () -> {

					Drawing drawing = null;

					try {
						// A successful load means the area already has a stored file; on failure
						// an empty drawing is used and flagged so it is saved once below.
						drawing = loadDrawing();
						mDrawingIsEmpty = false;
					} catch (Exception e) {

						Log.d(getClass(), "can't load drawing of area: " + (mTargetArea != null ? mTargetArea.getId
								() : "null"), e);
						drawing = new Drawing();
						mDrawingIsEmpty = true;
					}

					PenSettings penToUse = null;
					PenSettings latestPen = null;
					PenSettings latestEraser = null;
					if (!drawing.isEmpty()) {

						// Later strokes override earlier ones: strokes pen A, eraser E, pen B give
						// latestPen B and latestEraser E.
						for (Stroke s : drawing.getStrokes()) {
							penToUse = s.pen();
							latestPen = penToUse.isEraser() ? latestPen : new PenSettings(penToUse);
							latestEraser = penToUse.isEraser() ? new PenSettings(penToUse) : latestEraser;

						}
					}

					PenSettings penSettings = null;
					// A stored eraser is restored only together with a pen; a drawing with eraser
					// strokes only yields neither, and a default pen is built below.
					if (latestPen == null) {
						latestEraser = null;
					} else {
						penSettings = latestPen;
					}
					if (drawing.isEmpty() && penSettings != null && penSettings.isEraser()) {
						penSettings = latestPen;
					}
					// Default pen: width 10 and the fallback colour, replaced by the target text's
					// first colour when that is non-zero, or by the template font colour for
					// targets without HTML text.
					if (penSettings == null) {
						int penColor = DefaultForegroundColor;
						latestPen = new PenSettings();
						latestPen.setWidth(10);

						if (mTargetArea.hasAbstraction(AreaHtml.class)) {
							// get active color from text
							HtmlTextEditorPPM editor =
									HtmlTextEditorPPM.editHTML(mTargetArea
											.getAbstraction(AreaHtml.class));
							int activeColorIndex = editor.getFirstColor();
							if (activeColorIndex != 0) {
								penColor = activeColorIndex;
							}
						} else {
							// detect color from template font config
							TextStyle fontConfig = mEditor.getPrjEngineCtrl().getEngineEdit
									().getTemplateFontConfig();

							if (fontConfig != null) {
								penColor = fontConfig.getColor();
							}
						}
						latestPen.setColor(penColor);
						penSettings = latestPen;
					}

					if (latestEraser != null) {
						mToolbar.setEraser(new PenSettings(latestEraser));
					}

					if (latestPen != null) {
						mToolbar.setPen(new PenSettings(latestPen));
					}

					if (penSettings != null) {
						mToolbar.setPenToEdit(new PenSettings(penSettings));
					}

					// Blocks until the UI thread has released the lock after showing the progress
					// dialog.
					try {
						innerTaskLock.lock();
					} catch (InterruptedException e) {
						e.printStackTrace();
						return Result.none();
					}
					final Drawing fDrawing = drawing;
					// Same post-and-wait handshake as in disableDrawingMode: the monitor is held
					// while posting and wait releases it for the runnable's notifyAll.
					final Object o = new Object();

					boolean dynamicallyChangeToolbarVisibility = mContext.getResources().getBoolean(R.bool
							.drawing_mode_change_toolbar_visibility_dynamically);
					synchronized (o) {

						mEditor.getController().postDelayed(new Runnable() {
							@Override
							public void run() {

								try {


									// Also positions the drawing area over the bleed plane and
									// refreshes mViewMatrix for the transforms below.
									AreaDrawing drawingArea = accquireAreaDrawing();
									// A newly created empty drawing is saved now so the drawing
									// area references a file before editing begins.
									if (mDrawingIsEmpty) {
										boolean saved = saveDrawing(drawingArea, fDrawing);
										if (!saved) {
											if (mEditor.getController().isDebug()) {
												throw new RuntimeException("Saving drawing failed");
											}

											// saving failed, discard the whole drawing area
											drawingArea.getArea().getParentDocument().removeArea
													(drawingArea
															.getArea
																	().getId());
											// The container has no child yet, so
											// disableDrawingMode returns at its guard; the calls
											// after it undo enableDrawMode's UI changes directly,
											// and the finally block still lifts the touch blocks.
											disableDrawingMode();
											mEditor.showNavigation();
											mEditor.getViewToolsBar().show();
											mEditor.getController().getCEWE()
													.getModule(CWMCustomization.class).getConfiguration()
													.unlockOrientation();
											mEditor.getController().unlockOrientation();
											mEditor.getPrjEngineCtrl().resetViewMatrix(true);
											mEditor.getPrjEngineCtrl().invalidate();
											mEditor.setStateSwitchAllowed(true);
											return;

										}
									}

									// Ids of the other areas of the target's group that intersect
									// the target; the document is locked while its areas are
									// iterated.
									Set<String> drawingAreaIds = new TreeSet<String>();
									synchronized (mTargetArea.getParentDocument()) {
										// collect the areas intersecting the target area, they are rendered in
										// high res for the screenshot
										for (Area a : mTargetArea.getParentGroup().getSortedAreas()) {
											if (a == drawingArea) {
												continue;
											}
											if (AreaHelper.areasIntersect(a, mTargetArea)) {
												drawingAreaIds.add(a.getId());
											}
										}
									}
									// Maps the stored strokes into view coordinates via inverse
									// offset, drawing area outer matrix and target conversion;
									// disableDrawingMode applies the inverse of this product
									// before saving.
									Matrix drawingAreaOuterMatrix = AreaHelper.getOuterMatrix(drawingArea
											.getArea());
									Matrix drawingToProjectTransform = AreaHelper.convertTransform
											(mTargetArea,
											drawingAreaOuterMatrix);

									Matrix drawingToOffsetMatrix = getDrawingAreaOuterMatrix(drawingArea);
									Matrix mInvertedOffsetMatrix = new Matrix();
									drawingToOffsetMatrix.invert(mInvertedOffsetMatrix);
									// drawing->projectPage
									mInvertedOffsetMatrix.preConcat(drawingAreaOuterMatrix);

									mInvertedOffsetMatrix.preConcat(drawingToProjectTransform);

									IMatrix matrix = AndroidGraphics.getInstance().createMatrix();
									float[] matrixValues = new float[9];
									mInvertedOffsetMatrix.getValues(matrixValues);
									matrix.setValues(matrixValues);
									fDrawing.applyMatrix(matrix);
									if (dynamicallyChangeToolbarVisibility) {
										mEditor.getController().getToolBar()
												.setVisibility(View.GONE);
									}

									// Creates the live drawing view from the transformed drawing
									// and the toolbar.
									mDrawingArea = DrawingAreas.createTextureViewArea(mContext,
											fDrawing,mToolbar);
									mDrawingArea.getMainView().setBackground(mEditor.getContext().getResources().getDrawable(R.drawable.default_structured_background));

									mDrawingArea.setSmoothAll(true);

									View v = mDrawingArea.getMainView();

									// add drawing to viewcontainer
									mViewContainer.setGravity(Gravity.FILL);
									// The container becomes visible only here, so
									// isDrawModeEnabled stays false during the earlier delays.
									mViewContainer.setVisibility(View.VISIBLE);
									mViewContainer.addView(v, new android.app.ActionBar.LayoutParams
											(android.app.ActionBar
													.LayoutParams
													.MATCH_PARENT, android.app.ActionBar.LayoutParams
											.MATCH_PARENT));


									// Single-entry id sets, the drawing area and the target,
									// passed to the engine screenshot.
									TreeSet<String> drawingAreas = new TreeSet<String>();
									TreeSet<String> areaIds = new TreeSet<String>();


									drawingAreas.add(drawingArea.getArea().getId());
									areaIds.add(mTargetArea.getId());

									mEditor.getPrjEngineCtrl().getEngineRender()
											.updateEntangledAreas(mTargetArea.getId());


									// High-res rendering covers only the intersecting areas and
									// only this screenshot; it is reset to null right after.
									mEditor.getPrjEngineCtrl().getEngineRender()
											.setElementsToDrawInHighRes(drawingAreaIds);
									IBitmap sk = mEditor.createScreenshotFromEngine
											(drawingAreas,
											areaIds);
									mEditor.getPrjEngineCtrl().getEngineRender()
											.setElementsToDrawInHighRes(null);
									AndroidBitmap skBitmap = (AndroidBitmap) sk;


									// Copies the screenshot shifted 1 pixel left and 2 up, then
									// draws it again starting 2 rows above the bottom so its top
									// rows fill the gap; with height 100, source rows 2..99 land
									// on 0..97 and rows 0..1 on 98..99. Filtering and
									// anti-aliasing are off, so pixels are copied unchanged.
									Bitmap result = Bitmap.createBitmap(skBitmap.getWidth(), skBitmap
											.getHeight
													(), Bitmap.Config
											.ARGB_8888);
									Canvas myCanvas = new Canvas(result);
									Paint paint = new Paint();
									paint.setAntiAlias(false);
									paint.setFilterBitmap(false);
									myCanvas.drawBitmap(skBitmap.getDelegate(), -1, -2, paint);

									myCanvas.drawBitmap(skBitmap.getDelegate(), -1, skBitmap
											.getHeight
													() - 2, paint);
									// Used as the drawing view's background, so the page shows
									// behind the strokes.
									mDrawingArea.setBackgroundBitmap(result);


									// add toolbar to actionbar
									if (dynamicallyChangeToolbarVisibility) {
										mEditor.getController().getToolBar()
												.setVisibility(View.GONE);
										mToolbar.getMainLayout().
												setBackgroundDrawable(mEditor.getController()
														.getContext().getResources().getDrawable
												(R.drawable.action_bar_background));
									}

									// The pen toolbar becomes the action mode content; closing
									// that action mode leaves drawing mode through
									// disableDrawingMode and re-enables the engine's side buttons.
									mEditor.getActionbarConfigurator()
											.setActionMode(mToolbar.getMainLayout());

									mEditor.getActionbarConfigurator()
											.setListenerOnDestroyActionMode(actionMode -> {

												disableDrawingMode();

												mEditor.getPrjEngineCtrl().getEngineEdit()
														.enableSideButtons();
												mEditor.getPrjEngineCtrl().invalidate();


											});

									mEditor.getActionbarConfigurator().apply();


									// Notified on the UI thread once the drawing view and toolbar
									// are in place.
									if (mListener != null) {
										mListener.onDrawModeEnabled();
									}
								} finally {

									// Runs even after the save-failure return or an exception:
									// wakes the waiting task and lifts the window and engine touch
									// blocks set by enableDrawMode.
									synchronized (o) {
										o.notifyAll();
									}
									((Activity) mEditor.getContext()).getWindow().clearFlags(WindowManager
											.LayoutParams.FLAG_NOT_TOUCHABLE);
									mEditor.getPrjEngineCtrl().getEngineTouch().setIgnoreAllEvents(false);

								}

							}
						}, 50);
						try {
							o.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					return Result.none();
				});
				Dlg.showTask(mContext, Optional.none(), ViewProgressTaskList.TaskType
						.NOT_CANCELABLE,
						task);
				innerTaskLock.unlock();
			}
		},

				duration

		);


	}


	/**
	 * True only while the drawing view is shown; false during the delayed start and after
	 * teardown.
	 */
	public boolean isDrawModeEnabled() {
		return mViewContainer.getVisibility() == View.VISIBLE;

	}

	/**
	 * Container the host must add to its layout; it stays GONE until drawing mode is shown.
	 */
	public View getView() {

		return mViewContainer;
	}

	public void setListener(ListenerDrawController listener) {
		mListener = listener;
	}

	/**
	 * Drawing is unsupported on devices flagged with a broken drawing lifecycle.
	 */
	public static boolean isDrawingSupported() {
		return !Devices.Bug.BROKEN_DRAWING_LIFECYCLE.isAffected();

	}

	/**
	 * Called on the UI thread: onDrawModeEnabled after the drawing view and toolbar are in place,
	 * onDrawModeDisabled after they are torn down and before the orientation and state locks are
	 * released.
	 */
	public interface ListenerDrawController {

		public void onDrawModeEnabled();

		public void onDrawModeDisabled();

	}

}
