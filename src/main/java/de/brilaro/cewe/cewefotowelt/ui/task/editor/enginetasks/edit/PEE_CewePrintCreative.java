/*
 * Draws the side buttons next to a print-creative page (add, remove, copy, size mode and width)
 * and gives their hit rectangles to the touch handler through the ViewButtons interface. The
 * constructor builds each button as a state-list drawable made by painting an icon bitmap over a
 * pressed, enabled or disabled background. drawViewToolCustom sets the bounds of each button on
 * every pass, using the scaled page rectangle. The getViewHitRect* and get*Bounds methods only
 * read those bounds, so they are meaningful only after a draw. setToolMode resets every button's
 * state and then marks the active one pressed. Background and template changes go through the
 * PrintCreativeEditor model.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePrintCreative;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.List;

public class PEE_CewePrintCreative extends PEE_Cewe implements
		PTE_CewePrintCreative.ViewButtons {
	/**
	 * State set used to select the pressed image. setToolMode applies it to the one button that
	 * matches the active mode.
	 */
	protected static final int[] BTN_PRESSED = new int[] { android.R.attr.state_pressed };
	/**
	 * A state list matches BTN_ENABLED only when state_enabled is present and state_pressed is
	 * absent, so it must be added after BTN_PRESSED to avoid shadowing it.
	 */
	protected static final int[] BTN_ENABLED = new int[] {
			android.R.attr.state_enabled, -android.R.attr.state_pressed };
	/**
	 * Carries neither attribute as a positive value, so it matches neither the pressed list nor
	 * the enabled list. In the three-icon composites it falls through to the wildcard entry, which
	 * shows the enabled image.
	 */
	protected static final int[] BTN_DISABLED = new int[] {
			-android.R.attr.state_enabled, -android.R.attr.state_pressed };
	/**
	 * Model for this editor; it supplies group counts, the last group id, background ids and the
	 * safe and bleed rectangles used by setLayout.
	 */
	private PrintCreativeEditor mModelEditor;

	private DrawableContainer mBtnSizeMode;
	private DrawableContainer mBtnSizeModeWithText;
	/*
	 * The text we need to draw into the mBtnSizeModeWithText button; nullable.
	 */
	private String mBtnSizeModeText;
	/**
	 * Pixel width of mBtnSizeModeText in mBtnSizeModePaintText, cached by setBtnSizeModeText so
	 * the draw pass can center the text without measuring it again.
	 */
	private float mBtnSizeModeTextWidth;
	private Paint mBtnSizeModePaintText;

	private DrawableContainer mBtnSizeWidth;

	private DrawableContainer mBtnAddPage;

	private DrawableContainer mBtnRemPage;

	private DrawableContainer mBtnCopyPage;

	/*
	 * Horizontal gap between the page's right edge and the side buttons, in px.
	 */
	protected int mBtnMarginLeft;
	/*
	 * Edge length of a side button, in px.
	 */
	protected int mSizeButtons;

	/**
	 * Chooses between the two layouts in drawViewToolCustom: only the width button when true, the
	 * full button column when false. It also gates isBtnPageCopyEnabled.
	 */
	private boolean mSizeModeEnabled;

	public PEE_CewePrintCreative(UIController ctrl,
			ImageController imgController, int type, float handleRadius,
			AreaHelper areaHelper, PrintCreativeEditor modelEditor,
			SnapController snapCtrl, ImagePreviewsCallbacks imgPreviewCallbacks) {
		super(ctrl, AndroidGraphics.getInstance(), imgController, type,
				handleRadius, areaHelper, snapCtrl, imgPreviewCallbacks);

		mModelEditor = modelEditor;

		// Buttons
		mSizeButtons = getSizeOfButtons();
		// Every button starts with zero width and a height of mSizeButtons at the origin.
		// drawViewToolCustom replaces these bounds with the real ones on each pass.
		mBtnCopyPage = getCopyButtonDrawable(ctrl);
		mBtnCopyPage.setBounds(0, 0, 0, mSizeButtons);
		mBtnCopyPage.setState(BTN_ENABLED);

		mBtnMarginLeft = UIProperties.dipToPix(6f);

		final Resources res = ctrl.getResources();

		mBtnSizeMode = createStateDrawable(ctrl,
				R.drawable.uis_editor_btn_page_sizemode_hor,
				R.drawable.uis_editor_btn_page_bg_bot_enabled,
				R.drawable.uis_editor_btn_page_bg_bot_pressed);
		mBtnSizeMode.setBounds(0, 0, 0, mSizeButtons);
		mBtnSizeMode.setState(BTN_ENABLED);

		mBtnSizeModeWithText = createStateDrawableForText(ctrl,
				R.drawable.uis_editor_btn_page_sizemode_hor,
				R.drawable.uis_editor_btn_page_bg_bot_enabled,
				R.drawable.uis_editor_btn_page_bg_bot_pressed);
		mBtnSizeModeWithText.setBounds(0, 0, 0, mSizeButtons);
		mBtnSizeModeWithText.setState(BTN_ENABLED);

		mBtnSizeModePaintText = new Paint(
				Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		// Text is one third of the button edge, using integer division; a 138 px button gives 46
		// px text.
		mBtnSizeModePaintText.setTextSize(mSizeButtons / 3);
		mBtnSizeModePaintText.setColor(0xff4d4d4d);

		// Unlike the other buttons, this one comes as a ready state-list resource cast to
		// DrawableContainer and is not composited in code.
		mBtnSizeWidth = (DrawableContainer) res
				.getDrawable(R.drawable.btn_page_size_hor);
		mBtnSizeWidth.setBounds(0, 0, 0, mSizeButtons);
		mBtnSizeWidth.setState(BTN_ENABLED);

		mBtnAddPage = createStateDrawable(ctrl,
				R.drawable.uis_editor_btn_page_add,
				R.drawable.uis_editor_btn_page_bg_top_enabled,
				R.drawable.uis_editor_btn_page_bg_top_pressed);
		mBtnAddPage.setBounds(0, 0, 0, mSizeButtons);

		// The initial add and remove states are read from the model now. setToolMode reads them
		// again later, because the group count changes as pages are added or removed.
		if (isBtnPageAddEnabled()) {
			mBtnAddPage.setState(BTN_ENABLED);
		} else {
			mBtnAddPage.setState(BTN_DISABLED);
		}

		// The five-argument overload adds a separate disabled icon, so remove is the only button
		// here that looks different when disabled.
		mBtnRemPage = createStateDrawable(ctrl,
				R.drawable.uis_editor_btn_page_rem,
				R.drawable.uis_editor_btn_page_rem_disabled,
				R.drawable.uis_editor_btn_page_bg_center_enabled,
				R.drawable.uis_editor_btn_page_bg_center_pressed);
		mBtnRemPage.setBounds(0, 0, 0, mSizeButtons);

		if (isBtnPageRemEnabled()) {
			mBtnRemPage.setState(BTN_ENABLED);
		} else {
			mBtnRemPage.setState(BTN_DISABLED);
		}
	}

	/**
	 * Edge length in px that all side buttons share. It also sets the text size and every layout
	 * offset in drawViewToolCustom.
	 */
	public static int getSizeOfButtons() {
		return UIProperties.dipToPix(46f, 42f, 38f);
	}

	@Override
	protected String getCurrentBackgroundId(RectF viewRect) {
		// Reads the background id for the current project group from the model; viewRect is not
		// consulted.
		return mModelEditor.getBackgroundId(getProjectGroupId());
	}

	@Override
	protected ListenableFuture<List<String>> setBackground(Object o,
			RectF viewRect) {
		// Runs on the GCD queue labelled "setBackground" and returns the future of the model call.
		// o must be an AbsAdapterBackgrounds.IBackground, or the cast throws inside the task.
		return GCD.submit("setBackground", () -> {
			return mModelEditor.setProductionBackground(
					((AbsAdapterBackgrounds.IBackground) o).getUri(),
					mPrjGroupId);
		});
	}

	@Override
	protected boolean drawViewToolCustom(Canvas canvas, boolean drawTextures) {
		// When an object is selected or the side buttons are disabled, no button is drawn. Their
		// bounds then keep the values from the last pass, which the hit-rect getters still return.
		if (getObjSelected() != null || mSideButtonsDisabled) {
			return super.drawViewToolCustom(canvas, drawTextures);
		}

		RectF pageRect = getFullRectCut();
		int btnRadius = mSizeButtons;

		float scale = mViewMatrixS;
		int marginLeft = mBtnMarginLeft;

		if (mSizeModeEnabled) {
			// Draw only the width button when being in "resize mode"
			int sizeWidthBtnLeft = (int) (pageRect.width() * scale - (btnRadius / 2));
			int sizeWidthBtnTop = (int) (pageRect.height() * scale / 2 - (btnRadius / 2));
			mBtnSizeWidth.setBounds(sizeWidthBtnLeft, sizeWidthBtnTop,
					sizeWidthBtnLeft + btnRadius, sizeWidthBtnTop + btnRadius);
			mBtnSizeWidth.draw(canvas);
		} else {
			// Draw buttons to be shown when being in "drag mode"
			int iBtn = getHeightOfBtns();
			int pageBtnLeft = (int) (pageRect.width() * scale + marginLeft);
			int pageBtnTop = (int) (pageRect.height() * scale - iBtn);

			if (isBtnPageAddVisible()) {
				mBtnAddPage.setBounds(pageBtnLeft, pageBtnTop, pageBtnLeft
						+ btnRadius, pageBtnTop + btnRadius);
				mBtnAddPage.draw(canvas);
				// Advances two slots, not one, leaving the slot below the add button free for the
				// copy button.
				pageBtnTop += (2 * btnRadius);
			}

			mBtnRemPage.setBounds(pageBtnLeft, pageBtnTop, pageBtnLeft
					+ btnRadius, pageBtnTop + btnRadius);
			mBtnRemPage.draw(canvas);
			pageBtnTop += btnRadius;

			// A non-null text selects the text variant. getViewHitRectBtnSizeModeWidth and
			// setToolMode test the same condition, so drawing, hit testing and the pressed state
			// stay on one drawable.
			if (mBtnSizeModeText != null) {
				mBtnSizeModeWithText.setBounds(pageBtnLeft, pageBtnTop,
						pageBtnLeft + btnRadius, pageBtnTop + btnRadius);
				mBtnSizeModeWithText.draw(canvas);
				// and now we do draw the text
				canvas.drawText(mBtnSizeModeText,
						pageBtnLeft + btnRadius * .4f - mBtnSizeModeTextWidth
								/ 2, pageBtnTop + btnRadius * .61f
								+ mBtnSizeModePaintText.getTextSize() / 2,
						mBtnSizeModePaintText);

			} else {
				mBtnSizeMode.setBounds(pageBtnLeft, pageBtnTop, pageBtnLeft
						+ btnRadius, pageBtnTop + btnRadius);
				mBtnSizeMode.draw(canvas);
			}

			pageBtnLeft = (int) (pageRect.width() * scale + mBtnMarginLeft);
			// The copy button sits getCopyButtonTop() above the page bottom. In the 600 px example
			// that is 600-138=462, the gap between add (ends at 462) and remove (starts at 508).
			pageBtnTop = (int) (pageRect.height() * scale - getCopyButtonTop());
			mBtnCopyPage.setBounds(pageBtnLeft, pageBtnTop, pageBtnLeft
					+ btnRadius, pageBtnTop + btnRadius);
			mBtnCopyPage.draw(canvas);
		}
		// The base tool drawing runs after the buttons on this path as well as on the early-return
		// path.
		return super.drawViewToolCustom(canvas, drawTextures);
	}

	/**
	 * Height of the button column: copy, remove and size mode take three slots, plus one when the
	 * add button is visible.
	 */
	private int getHeightOfBtns() {
		int result = 3 * mSizeButtons;
		if (isBtnPageAddVisible()) {
			result += mSizeButtons;
		}
		return result;
	}

	public android.graphics.RectF getCopyButtonBounds() {
		// Divides the view-pixel bounds by the view scale, then maps them to window coordinates
		// with getMapPointsToWnd. The result reflects the bounds from the last draw pass.
		float[] rect = new float[] {
				mBtnCopyPage.getBounds().left / mViewMatrixS,
				mBtnCopyPage.getBounds().top / mViewMatrixS,
				mBtnCopyPage.getBounds().right / mViewMatrixS,
				mBtnCopyPage.getBounds().bottom / mViewMatrixS };
		getMapPointsToWnd(rect);
		return new android.graphics.RectF(rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Offset of the copy button's top, measured upwards from the page bottom.
	 */
	protected int getCopyButtonTop() {
		// Two slots cover remove and size mode below the copy button; the add slot is counted when
		// visible, giving 3*46=138 px for 46 px buttons.
		int result = 2 * mSizeButtons;
		if (isBtnPageAddVisible()) {
			result += mSizeButtons;
		}
		return result;
	}

	@Override
	public Rect getViewHitRectBtnSizeModeWidth() {
		// Returns whichever size-mode drawable the draw pass positions, chosen by the same null
		// test on the text.
		if (mBtnSizeModeText != null) {
			return mBtnSizeModeWithText.getBounds();
		}
		return mBtnSizeMode.getBounds();
	}

	@Override
	public Rect getViewHitRectBtnSizeWidth() {
		return mBtnSizeWidth.getBounds();
	}

	@Override
	public Rect getViewHitRectBtnPageAdd() {
		return mBtnAddPage.getBounds();
	}

	@Override
	public Rect getViewHitRectBtnPageRem() {
		return mBtnRemPage.getBounds();
	}

	@Override
	public boolean isBtnPageAddEnabled() {
		// Adding a page is allowed until the model's last group id is Page99.
		GroupId gid = mModelEditor.getLastGroupId();
		return gid != GroupId.Page99;
	}

	@Override
	public boolean isBtnPageRemEnabled() {
		// Removing needs at least two groups, so with one or zero groups the button is shown
		// disabled.
		return mModelEditor.getGroupCount() > 1;
	}

	@Override
	public Rect getViewHitRectBtnPageCopy() {
		return mBtnCopyPage.getBounds();
	}

	@Override
	public void setToolMode(PTE_CewePrintCreative.ToolModePrintCreative mode) {
		// Every button is first reset to its base state from the current model and flags, so at
		// most one pressed state from an earlier mode can carry over. The switch then marks the
		// active button.
		mBtnSizeMode.setState(BTN_ENABLED);
		mBtnSizeWidth.setState(BTN_ENABLED);
		mBtnSizeModeWithText.setState(BTN_ENABLED);

		if (isBtnPageAddEnabled()) {
			mBtnAddPage.setState(BTN_ENABLED);
		} else {
			mBtnAddPage.setState(BTN_DISABLED);
		}
		if (isBtnPageRemEnabled()) {
			mBtnRemPage.setState(BTN_ENABLED);
		} else {
			mBtnRemPage.setState(BTN_DISABLED);
		}
		if (isBtnPageCopyEnabled()) {
			mBtnCopyPage.setState(BTN_ENABLED);
		} else {
			mBtnCopyPage.setState(BTN_DISABLED);
		}

		switch (mode) {
		case SIZE_MODE_TOGGLE:
			if (mBtnSizeModeText != null) {
				mBtnSizeModeWithText.setState(BTN_PRESSED);
			} else {
				mBtnSizeMode.setState(BTN_PRESSED);
			}
			break;
		case SIZE_WIDTH:
			mBtnSizeWidth.setState(BTN_PRESSED);
			break;
		case PAGE_ADD:
			// PAGE_ADD shows pressed only while adding is enabled, so a disabled add button keeps
			// its disabled image.
			if (isBtnPageAddEnabled()) {
				mBtnAddPage.setState(BTN_PRESSED);
			}
			break;
		case PAGE_REM:
			mBtnRemPage.setState(BTN_PRESSED);
			break;
		case PAGE_COPY:
			mBtnCopyPage.setState(BTN_PRESSED);
			break;
		}
	}

	@Override
	public float getMarginLeft() {
		return mBtnMarginLeft;
	}

	@Override
	protected void onProjectOrientationChanged(UtilWDYPPM.Orientation orientation) {
		// Only forwards to the base class; no button state depends on orientation here.
		super.onProjectOrientationChanged(orientation);
	}

	public void setSizeModeEnabled(boolean enabled) {
		// Only stores the flag. The new layout appears on the next draw, and the copy button's
		// enabled state is refreshed only when setToolMode runs.
		mSizeModeEnabled = enabled;
	}

	/**
	 * Recomputes the area positions for the given size and saves the
	 * matrices.
	 * 
	 * @return always true
	 */
	public boolean isContentNewSize(float contentMin, float contentMax) {
		// Positions are cleared first, then rebuilt for the given content bounds, and the matrices
		// are saved only once the new positions exist.
		nullifyAreaPositions();
		computeAreaPositions(contentMin, contentMax);
		saveMatrices();

		return true;
	}

	/**
	 * Builds pressed and enabled images by copying each background bitmap and drawing the icon
	 * into an inset rectangle on top. The icon is decoded once for each image.
	 */
	protected DrawableContainer createStateDrawable(UIController mUIController,
			int iconRessourceId, int imageRessourceIdEnabled,
			int imageRessourceIdPressed) {
		final StateListDrawable d = new StateListDrawable();

		// create on pressed drawable
		final Rect src_r = new Rect();
		final Rect des_r = new Rect();

		Bitmap btmIn = BitmapFactory.decodeResource(mUIController.getContext()
				.getResources(), imageRessourceIdPressed);
		Bitmap btmPng = BitmapFactory.decodeResource(mUIController
				.getContext().getResources(), iconRessourceId);
		Bitmap btmCopy = Bitmap.createBitmap(btmIn.getWidth(),
				btmIn.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(btmCopy);
		src_r.set(0, 0, btmPng.getWidth(), btmPng.getHeight());
		des_r.set(13, 21, btmCopy.getWidth() - 28, btmCopy.getWidth() - 21);
		canvas.drawBitmap(btmIn, 0, 0, null);
		canvas.drawBitmap(btmPng, src_r, des_r, null);

		// create enabled drawable
		Bitmap btmInEnabled = BitmapFactory.decodeResource(mUIController
				.getContext().getResources(), imageRessourceIdEnabled);
		Bitmap btmPngEnabled = BitmapFactory.decodeResource(mUIController
				.getContext().getResources(), iconRessourceId);
		Bitmap btmCopyEnabled = Bitmap.createBitmap(btmInEnabled.getWidth(),
				btmInEnabled.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvasEnabled = new Canvas(btmCopyEnabled);
		src_r.set(0, 0, btmPngEnabled.getWidth(), btmPngEnabled.getHeight());
		des_r.set(13, 21, btmCopy.getWidth() - 28, btmCopy.getWidth() - 21);
		canvasEnabled.drawBitmap(btmInEnabled, 0, 0, null);
		canvasEnabled.drawBitmap(btmPngEnabled, src_r, des_r, null);

		d.addState(BTN_PRESSED, new BitmapDrawable(btmCopy));
		d.addState(BTN_ENABLED, new BitmapDrawable(btmCopyEnabled));
		// The wildcard entry shows the enabled image for any state not matched above, including
		// BTN_DISABLED, so these buttons have no disabled look.
		d.addState(StateSet.WILD_CARD, new BitmapDrawable(btmCopyEnabled));

		return d;
	}

	private boolean isButtonPageCopyVisibleForGroup(GroupId gid) {
		// The gid argument is not consulted; visibility depends only on size mode.
		return !mSizeModeEnabled;
	}

	@Override
	public boolean isBtnPageCopyEnabled() {
		// Copy is refused in size mode and, as with add, once the last group is Page99.
		return !mSizeModeEnabled && mModelEditor.getLastGroupId() != GroupId.Page99;
	}

	@Override
	protected String[] setLayout(final Template template,
			final RectF visArea) {
		// Layout bounds come from the template's width and height truncated to int. The safe and
		// bleed rectangles come from the model for the current project group.
		final RectF layoutSize = new RectF(0, 0, template.getLayout()
				.getWidth().intValue(), template.getLayout().getHeight()
				.intValue());
		final RectF safeSize = mModelEditor
				.getSafeRectForLayout(getProjectGroupId());
		final RectF bleedSize = mModelEditor
				.getBleedRectForLayout(getProjectGroupId());

		// temporarily register groups centerInfo
		mDrawingAreasCenterInfo.put(getGroup().getId(), mAreaHelper
				.gatherDrawingAreaCenterInfos(((ProjectDocument) mProject
						.getModel().get()).getGroup(getProjectGroupId())));

		String[] planeAreaNames;
		try {
			planeAreaNames = UtilEditor
					.setTemplate(
							(ProjectDocument) mProject.getModel().get(),
							getProjectGroupId(),
							mImagePreviewsCallbacks,
							template,
							getTemplateFontConfig(),

							new UtilEditor.TemplateProvider() {

								@Override
								public boolean isAreaInPlane(Area area,
										RectF viewRect) {
									// Delegates the area-in-plane test back to this engine so the
									// template utility uses the editor's own plane check.
									return PEE_CewePrintCreative.this
											.isAreaInPlane(area, viewRect);
								}

							}, layoutSize, safeSize, bleedSize,
							getProjectOrientation(), true,
							mAreaHelper.createMatrixOperations(mImagePreviewsCallbacks));
			// Positions are computed for the template's layout size, saved, and only then fitted
			// to the visible area.
			computeAreaPositions(layoutSize.width(), layoutSize.height());
			saveMatrices();
			resizeContentIfNeeded(visArea.width(), visArea.height(), false);
		} finally {
			mDrawingAreasCenterInfo.put(getGroup().getId(), null);
		}
		// For each area the template placed in the plane, image areas get their intrinsic matrix
		// reset; other area types are left as they are.
		for (String areaName : planeAreaNames) {
			Area a = getData().getArea(areaName);
			if (a.hasAbstraction(AreaImage.class)) {
				resetMatrixIntrinsic(a.getAbstraction(AreaImage.class));
			}
		}
		return planeAreaNames;
	}

	/**
	 * Same compositing as createStateDrawable, but the icon sits nearer the top of the button.
	 * drawViewToolCustom draws the size-mode text lower, at 61% of the height.
	 */
	protected DrawableContainer createStateDrawableForText(UIController ctrl,
			int backgroundId, int activeId, int pressedId) {
		final StateListDrawable d = new StateListDrawable();

		// create on pressed drawable
		final Rect src_r = new Rect();
		final Rect des_r = new Rect();

		Bitmap btmIn = BitmapFactory.decodeResource(ctrl.getContext()
				.getResources(), pressedId);
		Bitmap btmPng = BitmapFactory.decodeResource(ctrl.getContext()
				.getResources(), backgroundId);
		Bitmap btmCopy = Bitmap.createBitmap(btmIn.getWidth(),
				btmIn.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(btmCopy);
		src_r.set(0, 0, btmPng.getWidth(), btmPng.getHeight());
		des_r.set(13, 3, btmCopy.getWidth() - 28, btmCopy.getWidth() - 42);
		canvas.drawBitmap(btmIn, 0, 0, null);
		canvas.drawBitmap(btmPng, src_r, des_r, null);

		// create enabled drawable
		Bitmap btmInEnabled = BitmapFactory.decodeResource(ctrl.getContext()
				.getResources(), activeId);
		Bitmap btmPngEnabled = BitmapFactory.decodeResource(ctrl.getContext()
				.getResources(), backgroundId);
		Bitmap btmCopyEnabled = Bitmap.createBitmap(btmInEnabled.getWidth(),
				btmInEnabled.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvasEnabled = new Canvas(btmCopyEnabled);
		src_r.set(0, 0, btmPngEnabled.getWidth(), btmPngEnabled.getHeight());
		des_r.set(13, 3, btmCopy.getWidth() - 28, btmCopy.getWidth() - 42);
		canvasEnabled.drawBitmap(btmInEnabled, 0, 0, null);
		canvasEnabled.drawBitmap(btmPngEnabled, src_r, des_r, null);

		d.addState(BTN_PRESSED, new BitmapDrawable(btmCopy));
		d.addState(BTN_ENABLED, new BitmapDrawable(btmCopyEnabled));
		d.addState(StateSet.WILD_CARD, new BitmapDrawable(btmCopyEnabled));

		return d;

	}

	protected DrawableContainer createStateDrawable(UIController ctrl,
			int backgroundId, int disabledId, int activeId, int pressedId) {
		// Going by the code, backgroundId is the icon drawn into the inset, and pressedId and
		// activeId are the backgrounds. disabledId is a second icon drawn over the enabled
		// background.
		final StateListDrawable d = new StateListDrawable();

		// create on pressed drawable
		final Rect src_r = new Rect();
		final Rect des_r = new Rect();

		Bitmap btmIn = BitmapFactory.decodeResource(ctrl.getContext()
				.getResources(), pressedId);
		Bitmap btmPng = BitmapFactory.decodeResource(ctrl.getContext()
				.getResources(), backgroundId);
		Bitmap btmCopy = Bitmap.createBitmap(btmIn.getWidth(),
				btmIn.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(btmCopy);
		src_r.set(0, 0, btmPng.getWidth(), btmPng.getHeight());
		des_r.set(13, 21, btmCopy.getWidth() - 28, btmCopy.getWidth() - 21);
		canvas.drawBitmap(btmIn, 0, 0, null);
		canvas.drawBitmap(btmPng, src_r, des_r, null);

		// create enabled drawable
		Bitmap btmInEnabled = BitmapFactory.decodeResource(ctrl.getContext()
				.getResources(), activeId);
		Bitmap btmPngEnabled = BitmapFactory.decodeResource(ctrl.getContext()
				.getResources(), backgroundId);
		Bitmap btmCopyEnabled = Bitmap.createBitmap(btmInEnabled.getWidth(),
				btmInEnabled.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvasEnabled = new Canvas(btmCopyEnabled);
		src_r.set(0, 0, btmPngEnabled.getWidth(), btmPngEnabled.getHeight());
		des_r.set(13, 21, btmCopyEnabled.getWidth() - 28,
				btmCopyEnabled.getWidth() - 21);
		canvasEnabled.drawBitmap(btmInEnabled, 0, 0, null);
		canvasEnabled.drawBitmap(btmPngEnabled, src_r, des_r, null);

		// create disabled drawable on the enabled background
		Bitmap btmInDisabled = BitmapFactory.decodeResource(ctrl.getContext()
				.getResources(), disabledId);
		Bitmap btmCopyDisabled = Bitmap.createBitmap(btmInEnabled.getWidth(),
				btmInEnabled.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvasDisabled = new Canvas(btmCopyDisabled);
		src_r.set(0, 0, btmInDisabled.getWidth(), btmInDisabled.getHeight());
		des_r.set(13, 21, btmCopyDisabled.getWidth() - 28,
				btmCopyDisabled.getWidth() - 21);
		canvasDisabled.drawBitmap(btmInEnabled, 0, 0, null);
		canvasDisabled.drawBitmap(btmInDisabled, src_r, des_r, null);

		// With no wildcard entry, a state that matches none of the three lists selects no image.
		d.addState(BTN_PRESSED, new BitmapDrawable(btmCopy));
		d.addState(BTN_DISABLED, new BitmapDrawable(btmCopyDisabled));
		d.addState(BTN_ENABLED, new BitmapDrawable(btmCopyEnabled));

		return d;

	}

	protected DrawableContainer getCopyButtonDrawable(UIController ctrl) {
		// Copy uses the center backgrounds and the three-image overload, so BTN_DISABLED shows its
		// enabled image through the wildcard.
		return createStateDrawable(ctrl, R.drawable.uis_editor_btn_page_copy,
				R.drawable.uis_editor_btn_page_bg_center_enabled,
				R.drawable.uis_editor_btn_page_bg_center_pressed);
	}

	public void setBtnSizeModeText(String btnSizeModeText) {
		// Null switches drawing, hit testing and setToolMode back to the plain size-mode button.
		// The width is measured with the paint's current text size.
		mBtnSizeModeText = btnSizeModeText;
		if (mBtnSizeModeText == null) {
			mBtnSizeModeTextWidth = 0;
		} else {
			mBtnSizeModeTextWidth = mBtnSizeModePaintText
					.measureText(btnSizeModeText);
		}
	}

	public android.graphics.RectF getAddButtonBound() {
		// Same conversion as getCopyButtonBounds, applied to the add button's last drawn bounds.
		float[] rect = new float[] { mBtnAddPage.getBounds().left / mViewMatrixS,
				mBtnAddPage.getBounds().top / mViewMatrixS, mBtnAddPage.getBounds().right / mViewMatrixS,
				mBtnAddPage.getBounds().bottom / mViewMatrixS };
		getMapPointsToWnd(rect);

		return new android.graphics.RectF(rect[0], rect[1], rect[2], rect[3]);
	}

	public android.graphics.RectF getRemoveButtonBounds() {
		// Same conversion for the remove button's last drawn bounds.
		float[] rect = new float[] { mBtnRemPage.getBounds().left / mViewMatrixS,
				mBtnRemPage.getBounds().top / mViewMatrixS, mBtnRemPage.getBounds().right / mViewMatrixS,
				mBtnRemPage.getBounds().bottom / mViewMatrixS };
		getMapPointsToWnd(rect);

		return new android.graphics.RectF(rect[0], rect[1], rect[2], rect[3]);
	}

	public android.graphics.RectF getResizeButtonBounds() {
		// Always reads the text variant's bounds, whether or not a size-mode text is set.
		float[] rect = new float[] { mBtnSizeModeWithText.getBounds().left / mViewMatrixS,
				mBtnSizeModeWithText.getBounds().top / mViewMatrixS, mBtnSizeModeWithText.getBounds().right / mViewMatrixS,
				mBtnSizeModeWithText.getBounds().bottom / mViewMatrixS };
		getMapPointsToWnd(rect);

		return new android.graphics.RectF(rect[0], rect[1], rect[2], rect[3]);
	}

	@Override
	public boolean isBtnPageAddVisible() {
		// Always true here, so getHeightOfBtns returns four slots and getCopyButtonTop three.
		return true;
	}

}
