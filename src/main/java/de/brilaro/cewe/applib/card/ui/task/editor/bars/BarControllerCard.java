/*
 * Card-editor bar controller that adds a design picker bar, backed by the "onlineassets" source,
 * to the inherited tool bars. It maps each tool type to a selection filter and shows or hides tool
 * menu items depending on front-cover state. It switches the backgrounds bar between a colors
 * adapter and a materials adapter. During a background drag it shows an overlay whose drop
 * sections (this page, outer, inner, all pages) depend on the card's page position and its
 * fixed-content areas. Design selections made through selectDesign(Design) are chained as
 * background tasks, so each one waits for the previous one to finish.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.bars;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.DnDViewSimple;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.filepicker.FilePickerSettings;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.card.R;
import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.card.ui.task.editor.bars.DnD.DnDIHandlerDesign;
import de.brilaro.cewe.applib.card.ui.task.editor.bars.DnD.DnDTransferableDesign;
import de.brilaro.cewe.applib.card.ui.task.editor.engines.PrjEngineCtrlCard;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDTransferableBackground;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarFilePicker;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterDataProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.DropTargetBg;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTCategory;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;

public class BarControllerCard extends AbsBarController
{
	/**
	 * Created lazily by getAdapterBackgroundColors; setBackgroundBarMode compares it by identity
	 * with the backgrounds bar's adapter to tell which mode is active.
	 */
	AdapterBackgroundColors mAdapterBackgroundColors;

	/**
	 * Assigned in initDesignsBar during construction; selectDesign and destroy rely on it being
	 * non-null.
	 */
	ViewBarFilePicker mDesignPicker;

	/**
	 * Drop-target overlay used for background drags; MyDragTargetsListener fills its sections each
	 * time it is shown.
	 */
	ViewDragTargets mViewDragTargetsBackgrounds;

	final String FILTER_VERTICAL = "Hochformat";
	final String FILTER_HORIZONTAL = "Querformat";

	public BarControllerCard(UIS_Editor editor, DnDViewLayer viewDropToClose, ViewBarTools viewBarTools,
			DnDContext dndContext, EditorSettings settings)
	{
		super(editor, viewDropToClose, viewBarTools, dndContext, settings);

		// Runs after the super constructor because it reads the inherited mEditor and registers
		// the bar through inherited helpers.
		initDesignsBar();

		mViewDragTargetsBackgrounds = new ViewDragTargets(editor.getContext());
		// Starts invisible; it is added to the editor as an extra view so it can sit above the
		// page.
		mViewDragTargetsBackgrounds.setVisibility(View.INVISIBLE);
		mViewDragTargetsBackgrounds.setListener(new MyDragTargetsListener(mViewDragTargetsBackgrounds));
		editor.addExtraView(mViewDragTargetsBackgrounds);
	}

	/**
	 * Maps a tool type class to the filter that decides which areas or planes that tool may act
	 * on; any type not listed here throws UnsupportedOperationException.
	 */
	@Override
	protected ISelectionFilter getSelectionFilter(Class<? extends ViewBarTools.ToolType> toolType, GroupId grpId,
			Transferable associatedSelection)
	{
		// Compares Class objects by identity, so a subclass of a tool type would fall through to
		// the exception.
		if (toolType == AbsBarController.TT_FilePicker.class)
		{
			return new SelectionFilterArea(AreaType.Image);
		}
		// For example, a group offering plane types that are CUT but not FULL contributes none of
		// them, so only types marked with both categories reach the filter.
		if (toolType == AbsBarController.TT_Layouts.class)
		{
			// only planes that are both cut and full
			return new SelectionFilterPlane(getData().getGroup(grpId)
					.filterPlaneTypes(type -> type.is(PlaneCategory.CUT) && type.is(PlaneCategory.FULL))
					.toArray(new PlaneType[0]));
		}
		// Background tools get a plane filter with no explicit plane types.
		if (toolType == AbsBarController.TT_Backgrounds.class) return new SelectionFilterPlane();
		if (toolType == AbsBarController.TT_Texts.class)
		{
			return new SelectionFilterArea(AreaType.Html)
			{
				@Override
				public boolean appliesTo(Area area)
				{
					// This override decides by the restriction flag alone: text areas marked
					// FIXED_CONTENT_VARIABLE_BACKGROUND are excluded.
					return !area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND);
				}
			};
		}
		if (toolType == AbsBarController.TT_Effects.class)
		{
			// Effects apply to image areas but not to empty placeholders.
			return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
		}

		// The design picker uses the same CUT-and-FULL plane filter as layouts.
		if (toolType == BarControllerCard.TT_DesignPicker.class)
		{
			// only planes that are both cut and full
			return new SelectionFilterPlane(getData().getGroup(grpId)
					.filterPlaneTypes(type -> type.is(PlaneCategory.CUT) && type.is(PlaneCategory.FULL))
					.toArray(new PlaneType[0]));
		}

		throw new UnsupportedOperationException();
	}

	/**
	 * The code hides four tools when hide is false. When hide is true on a front cover,
	 * backgrounds are hidden unless an area on the current group is fixed-content, in which case
	 * the background bar switches to colors instead. Texts are hidden unless allowTextDraw is set,
	 * and layouts are always hidden in that case. When hide is true on other groups, only the
	 * design picker is hidden and the background bar is put in materials mode.
	 */
	public void setHideEditTools(boolean hide, boolean isAnyGroupFrontCover, boolean allowTextDraw)
	{

		ArrayList<Class<? extends ViewBarTools.ToolType>> hiddenTools = new ArrayList<Class<? extends ViewBarTools.ToolType>>();
		// hide all
		if (!hide)
		{
			hiddenTools.add(TT_Texts.class);
			hiddenTools.add(TT_Backgrounds.class);
			hiddenTools.add(TT_Layouts.class);
			hiddenTools.add(TT_DesignPicker.class);
		}
		else if (hide && isAnyGroupFrontCover)
		{ // hide some
			// Stops at the first area of the current group that carries the fixed-content
			// restriction.
			boolean isFrontCoverLockedForEdit = false;
			ProjectDocument doc = (ProjectDocument) mEditor.getProject().getModel().get();
			for (Area a : doc.getGroup(getPrjGrpId()).getSortedAreas())
			{
				if (a.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND))
				{
					isFrontCoverLockedForEdit = true;
					break;
				}
			}

			if (isFrontCoverLockedForEdit == false)
			{
				hiddenTools.add(TT_Backgrounds.class);
			}
			else
			{
				setBackgroundBarMode(true);
			}

			if (!allowTextDraw)
			{
				hiddenTools.add(TT_Texts.class);
			}
			hiddenTools.add(TT_Layouts.class);
		}
		else if (hide && !isAnyGroupFrontCover)
		{
			hiddenTools.add(TT_DesignPicker.class);
			setBackgroundBarMode(false);
		}

		// if the matching bar is currently open, we need to make sure, that it is closed (if bar is set to hidden)

		if (hiddenTools.contains(getLastOpenedOrOpeningBarType()))
		{
			// Closes the open bar first, so a bar whose menu item is about to be hidden does not
			// stay on screen.
			closeBars(null);
		}

		// the hidden attribute gets reset
		mViewBarTools.setMenuItemHidden(BarControllerCard.TT_Backgrounds.class, false);
		// All four items are made visible again before the new list is applied, so items hidden by
		// an earlier call reappear when they are no longer in the list.
		mViewBarTools.setMenuItemHidden(BarControllerCard.TT_Texts.class, false);
		mViewBarTools.setMenuItemHidden(BarControllerCard.TT_Layouts.class, false);
		mViewBarTools.setMenuItemHidden(BarControllerCard.TT_DesignPicker.class, false);
		for (Class<? extends ViewBarTools.ToolType> t : hiddenTools)
		{
			mViewBarTools.setMenuItemHidden(t, true);
		}
	}

	/**
	 * The current mode is read from adapter identity. For example, if the bar already shows the
	 * colors adapter and onlyColor is true, the comparison is true == true and the method returns
	 * without changing anything.
	 */
	public void setBackgroundBarMode(boolean onlyColor)
	{
		// Forces the lazy colors adapter to exist before the identity check; a null field could
		// otherwise equal a null bar adapter and report the wrong mode.
		getAdapterBackgroundColors();
		if ((mBarBackgrounds.getAdapter() == mAdapterBackgroundColors) == onlyColor) return;

		// adjust modus
		if (onlyColor)
		{
			// switch to color mode
			mBarBackgrounds.setAdapter(getAdapterBackgroundColors());
			// In color mode the menu title changes to the color-scheme string; the materials
			// branch restores the inherited title.
			mViewBarTools.setMenuItemTitle(TT_Backgrounds.class, R.string.pb_button_colorscheme);
		}
		else
		{
			// switch to materials mode
			mBarBackgrounds.setAdapter(getAdapterBackground());
			mViewBarTools.setMenuItemTitle(TT_Backgrounds.class, getResIdTitleBackgrounds());
		}
	}

	/**
	 * Besides the default DnD, this registers three importers. Layout drops are accepted only
	 * while the layouts bar is the last opened or opening bar, and design drops are always
	 * accepted. The background importer is handed to the overlay as both of its handler arguments.
	 */
	@Override
	protected void setupDnD(View dndExt)
	{
		setupDefaultDnd(dndExt);

		// initialize the dnd for certain other elements of the editor:
		initDnDImport(dndExt, new DnDIHandlerLayouts(mEditor.getPrjEngineCtrl()), () -> getLastOpenedOrOpeningBarType() == TT_Layouts.class);

		// The cast requires the editor's engine controller to be a PrjEngineCtrlCard.
		initDnDImport(dndExt, new DnDIHandlerDesign((PrjEngineCtrlCard) mEditor.getPrjEngineCtrl()), () -> true);

		DnDIHandlerBackgrounds dndBackgroundImporter = new DnDIHandlerBackgrounds(mEditor.getPrjEngineCtrl());
		mViewDragTargetsBackgrounds.initDnD(mDnDContext, dndBackgroundImporter, dndBackgroundImporter);
	}

	/**
	 * Builds the id ("onlineassets", "x", article type of the document's article, design element
	 * id) and looks it up in the onlineassets data source. It returns that entry's parent id,
	 * which is the design's category. It returns null when design is null, the lookup is not ok,
	 * or the article cannot be found.
	 */
	Id getDesignCategoryId(Design design)
	{
		CardEditor cardEditor = ((UIS_EditorCard) mEditor).getCardEditor();

		if (design != null)
		{
			ISourceManager.ISource onlineAssets = SourceManager.get().guessSourceByDataSourceId("onlineassets").get();
			try
			{
				// -- from the matching package, for which the document was created, the matching
				// -- category for the designs is retrieved
				CWResources factory = mEditor.getCEWE().getModule(CWMResources.class).getFactory();
				// The article type becomes part of the id, so the category found depends on the
				// document's article.
				Article articleByPackageAbsCode = factory.getArticleProvider().getArticleById(cardEditor.getDocument().getArticleIdAsInt());

				Id path = Id.create("onlineassets", "x", articleByPackageAbsCode.getType(), design.getDesignElementId());
				Result dataSourceResult = DS.get(onlineAssets.getDataSource(), path);

				if (dataSourceResult.isOk())
				{
					DTO dto = (DTO) dataSourceResult.get();
					// -- catch the parent id (category id) of the design element id
					return dto.get(DTParentId.class).get();
				}
			}
			catch (EntityNotFoundException e)
			{
				// A missing article is only printed, and the method then returns null.
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * Used only as a class token identifying the design bar; the private constructor keeps it from
	 * being instantiated elsewhere.
	 */
	public static class TT_DesignPicker extends ViewBarTools.ToolType
	{
		private TT_DesignPicker()
		{
		}

		public static int getTitleResId()
		{
			return R.string.card_designs;
		}
	}

	// id of the design category, from which the buttons are filled
	Id mDesignCategoryId;

	/**
	 * Resolves the category from the design on the front exterior group and caches it in
	 * mDesignCategoryId, which selectDesign(Design) reads first.
	 */
	Id getDesignCategoryId()
	{
		Design design = ((UIS_EditorCard) mEditor).getCardEditor().getDesign(GroupId.Exterior_Front0);

		mDesignCategoryId = getDesignCategoryId(design);

		return mDesignCategoryId;
	}

	/**
	 * Tail of the chain of pending design-selection tasks; it is read and replaced only inside the
	 * synchronized block of selectDesign(Design).
	 */
	private Task prevSelectTask = null;

	/**
	 * Builds the design bar as a file picker over onlineassets with single selection. A click
	 * applies the design to the page, and a callable submitted when the bar initializes syncs
	 * selection and directory to the current page's design. A drag export handler lets list items
	 * be dragged as designs.
	 */
	private void initDesignsBar()
	{
		// Of the view callbacks, only image views are changed: they scale their content to fit
		// inside.
		FilePickerSettings.VTF_ScrollListHorz viewTypeFactory = new FilePickerSettings.VTF_ScrollListHorz.Builder()
				.setSourceViewGetterListener(new IDataSourceViewGetter.OnViewCreatedListener<View, View, View, View, View>()
				{
					@Override
					public void onCreatedViewDirectory(View view, int position, DTO dataSourceObject, boolean isSelected)
					{
					}

					@Override
					public void onReusingViewImage(View imgView, int position, Optional<DTO> dataSourceObject, boolean isSelected)
					{
					}

					@Override
					public void onCreatedViewVideo(View view, int position, DTO dataSourceObject, boolean isSelected)
					{
					}

					@Override
					public void onCreatedViewRegular(View view, int position, DTO dataSourceObject, boolean isSelected)
					{
					}

					@Override
					public void onCreatedViewImage(View imgView, int position, Optional<DTO> dataSourceObject, boolean isSelected)
					{
						ViewImage2 imgDesign = (ViewImage2) imgView;
						imgDesign.setScaleTypeFitInside();
					}

					@Override
					public void onCreatedViewLoadingPage(View view, boolean isSelected)
					{
					}
				}).create();

		// The anonymous subclass supplies the bar title and the TT_DesignPicker type used for menu
		// and hide logic.
		ViewBarFilePicker barDesigns = new ViewBarFilePicker(mEditor.getController(), mEditor.getController().getServicePermissions(),
				viewTypeFactory)
		{
			@Override
			public int getTitleResId()
			{
				return TT_DesignPicker.getTitleResId();
			}

			@Override
			public Class<? extends ViewBarTools.ToolType> getBarType()
			{
				return TT_DesignPicker.class;
			}
		};

		// The initial directory is the category of the front exterior design, which is null when
		// that group has no design; no first visible file is set.
		barDesigns.load(new IFilePicker.LocationSettings(SourceManager.get().guessSourceByDataSourceId("onlineassets").get().getId(), getDesignCategoryId(),
				null, false));
		barDesigns.getFilePicker().getSelection().setSelectionType(IFileSelection.SelectionType.Single);

		// a click applies the design to the current content
		barDesigns.getFilePicker().registerOnClickListener((filePicker, dto, v) -> {
			// The clicked entry's id is wrapped in a DropDesign and handed to the engine
			// controller as new content.
			mEditor.getPrjEngineCtrl().setContent(new DnDIHandlerDesign.DropDesign(dto.get(DTId.class).get()));
		});

		// the back button of the design picker is hidden
		barDesigns.setBackButtonVisibility(View.GONE);

		// update the selection if the page has changed:
		Callable<Void> setSelectionToCurrentPage = () -> {
			// The page-sync step finds the design of the current group and looks up that design's
			// element under the picker's current directory. It selects the entry found, then
			// rebuilds the uppermost id from the entry's category and the article type.
			CardEditor cardEditor = ((UIS_EditorCard) mEditor).getCardEditor();

			Design design = cardEditor.getDesign(mEditor.getPrjEngineCtrl().getCurrentPrjGrpId());

			if (design != null)
			{
				CWResources factory = mEditor.getCEWE().getModule(CWMResources.class).getFactory();

				try
				{
					ISourceManager.ISource onlineAssets = SourceManager.get().guessSourceByDataSourceId("onlineassets").get();

					IFilePicker.LocationSettings locationSettings = barDesigns.getFilePicker().getLocationSettings().get();

					// Requires the picker to already have location settings and a directory; the
					// design element id is appended as a child of that directory.
					Result dataSourceResult = DS.get(onlineAssets.getDataSource(),
							Id.createChild(locationSettings.getDirectory().get(), design.getDesignElementId()));
					if (dataSourceResult.isOk())
					{
						// Clearing first keeps exactly one item selected in the single-selection
						// picker.
						barDesigns.getFilePicker().getSelection().deselectAll();
						barDesigns.getFilePicker().getSelection()
								.select(((DTO) dataSourceResult.get()).get(DTId.class).get());

						Article articleByPackageAbsCode = factory.getArticleProvider().getArticleById(cardEditor.getDocument().getArticleIdAsInt());

						String designCategory = ((DTO) dataSourceResult.get()).get(DTCategory.class).get();

						Id alternativeUppermostId = Id.create("onlineassets", designCategory,
								articleByPackageAbsCode.getType());

						barDesigns.setUppermostId(alternativeUppermostId);

						Id newSelectedFileId = ((DTO) dataSourceResult.get()).get(DTId.class).get();

						// asNullable turns an absent directory or first file into null, which
						// never equals the new id, so the picker reloads. If both already match,
						// the reload is skipped.
						if (alternativeUppermostId.equals(locationSettings.getDirectory().asNullable()) == false
								||
								newSelectedFileId.equals(locationSettings.getFirstVisibleFile().asNullable()) == false)
						{
							barDesigns.load(new IFilePicker.LocationSettings(locationSettings.getSourceId(), alternativeUppermostId,
									newSelectedFileId, false));
						}
					}

				}
				catch (EntityNotFoundException e)
				{
					e.printStackTrace();
				}
			}

			return null;
		};

		mDesignPicker = barDesigns;

		// The bar's init callback queues the page-sync callable on GCD under the name "initBar";
		// the second callback does nothing.
		initBar(barDesigns, fpbar_in -> GCD.submit("initBar", setSelectionToCurrentPage), () -> {
		});

		// Export handler for dragging design thumbnails: canExport returns false, while
		// createTransferable builds the payload from the pressed list item.
		class DesignExport extends ExportHandler
		{
			public DesignExport(Context ctx)
			{
				super(ctx);
			}

			@Override
			public boolean canExport(DragSource dndSourceView, DropTarget dndTargetView)
			{
				return false;
			}

			/**
			 * Returns null when there is no view; otherwise the list position is looked up from
			 * the view's id.
			 */
			private Integer getPressedViewPosition(MVW_BasicScrollList listView, View pressedView_param)
			{
				if (pressedView_param == null) return null;
				return listView.getModview().getViewPositionByItemId(pressedView_param.getId());
			}

			@Override
			public Transferable createTransferable(DragSource srcDropTarget)
			{
				MVW_BasicScrollList listView = barDesigns.getFilePicker().getScrollListForDnD();

				View pressedView_param = listView.getPressedView();
				Integer positionInList = getPressedViewPosition(listView, pressedView_param);
				// Falls back to the last pressed view when no view is currently pressed.
				if (pressedView_param == null)
				{
					pressedView_param = listView.getLastPressedView();
					positionInList = getPressedViewPosition(listView, pressedView_param);
				}

				// -- if all attempts to get the pressed view are useless, the dnd will get aborted, because there
				// -- is no thumbnail to show while dnd
				if (pressedView_param == null)
				{
					Log.d(this.getClass(), "yeah no view to create thumbnail of, take more care!");
					return null;
				}

				// Stays null when the pressed view is not a DnDAbleView; the transferable is then
				// built without a drag view.
				DnDViewSimple dndViewSimple = null;
				if (pressedView_param instanceof DnDAbleView)
				{
					dndViewSimple = new DnDViewSimple(mContext, (DnDAbleView) pressedView_param);
				}

				int viewType = listView.getAdapter().getItemViewType(positionInList);
				Object item = listView.getAdapter().getItem(positionInList);

				if (item instanceof DTO)
				{
					DTO vdoDesign = (DTO) item;
					// Only image-type DTO items produce a design transferable; any other item ends
					// in InternalError.
					if (viewType == IDataSourceViewGetter.ViewType.Image.ordinal())
					{
						return new DnDTransferableDesign(dndViewSimple, vdoDesign.get(DTId.class).get());
					}
				}

				throw new InternalError("dragging a non-vdo FilePicker item is not possible: " + item);
			}
		}

		DesignExport designExport = new DesignExport(mEditor.getContext());

		// A drag starts only when the pressed view is a DnDAbleView that reports itself as
		// dragable.
		initDnDExport(TT_DesignPicker.class, barDesigns.getScrollList().getThis(), barDesigns, designExport,
				() -> {
					View pressedView = barDesigns.getPressedView();
					// ok we found a view that we can inspect
					if (pressedView != null && pressedView instanceof DnDAbleView) return ((DnDAbleView) pressedView).isDragable();
					return false;
				}, barDesigns.getPressedHandler(), null);
	}

	/**
	 * await blocks until the picker has applied the selection, so this must not run on the main
	 * thread. A null id only clears the selection.
	 */
	@NotInMain
	public void selectDesign(Id designId)
	{
		mDesignPicker.getFilePicker().getSelection().deselectAll();
		if (designId != null) mDesignPicker.getFilePicker().getSelection().select(designId).await();
	}

	@Override
	public boolean onBackButtonPress()
	{
		// The overlay gets the first chance to consume the back press, and the inherited handling
		// runs only if it declines.
		if (mViewDragTargetsBackgrounds.onBackButtonPress()) return true;

		return super.onBackButtonPress();
	}

	/**
	 * Selects the given design in the design picker, after any previous selection has finished.
	 * 
	 * @param design
	 */
	public Task selectDesign(Design design)
	{
		// remove marking and reset pickers in case the new group does not have a design
		if (design == null)
		{
			// A null design only clears the selection and returns null instead of a task, so
			// callers must handle a null result.
			mDesignPicker.getFilePicker().getSelection().deselectAll();
			return null;
		}

		// The lock makes reading and replacing prevSelectTask one step, so each new task captures
		// its predecessor and selections are applied in call order.
		synchronized (BarControllerCard.this)
		{
			final Task prevTask = prevSelectTask;
			prevSelectTask = Task.create(Exec.inBackground(), () -> {
				if (prevTask != null) prevTask.await();
				// Uses the cached category when present; otherwise it resolves the category from
				// the front exterior design, which also fills the cache.
				Id base = mDesignCategoryId;
				if (base == null) base = getDesignCategoryId();
				Id id = Id.createChild(base, design.getDesignElementId());
				selectDesign(id);

				return Result.none();
			});
			// Registered with mDestroyables so destroy also handles pending selection tasks.
			mDestroyables.addTask(prevSelectTask);

			return prevSelectTask;
		}
	}

	/**
	 * Returns a new list and leaves the input untouched. Each SquareStatCard is replaced by
	 * SquareCard and each ClassicStatCard by EventCard, and the replacements are appended at the
	 * end. For example, [ClassicStatCard, Unfold] becomes [Unfold, EventCard]. A replacement
	 * already in the input is added again, so it can appear twice.
	 */
	protected List<ArticleCategory> modifyFilterCategories(List<ArticleCategory> originalList)
	{
		List<ArticleCategory> modifiableCopy = new ArrayList(originalList);

		List<ArticleCategory> addList = new ArrayList<ArticleCategory>();
		List<ArticleCategory> removeList = new ArrayList<ArticleCategory>();
		for (ArticleCategory ac : modifiableCopy)
		{
			// replace these square packages with its non-stat variant
			if (ac == ArticleCategory.SquareStatCard)
			{
				removeList.add(ac);
				addList.add(ArticleCategory.SquareCard);
			}
			// replace the classic package with the eventcard variant
			else if (ac == ArticleCategory.ClassicStatCard)
			{
				removeList.add(ac);
				addList.add(ArticleCategory.EventCard);
			}
		}
		// removeAll drops every occurrence of a listed category, not just the first one.
		modifiableCopy.removeAll(removeList);
		modifiableCopy.addAll(addList);

		return modifiableCopy;
	}

	@Override
	public void destroy()
	{
		// The inherited teardown runs first, then the design bar, then the registered selection
		// tasks.
		super.destroy();
		mDesignPicker.destroy();

		mDestroyables.destroy();
	}

	/**
	 * Synchronized so concurrent callers share one lazily created colors adapter, built with a
	 * width-to-height ratio of 1.
	 */
	protected synchronized AbsAdapterBackgrounds getAdapterBackgroundColors()
	{
		if (mAdapterBackgroundColors == null)
		{
			mEditor.getPrjEngineCtrl().getEngineEdit().getFullRectBleed();
			mAdapterBackgroundColors = new AdapterBackgroundColors(mEditor.getController(), 1.0F, mBarHeight);
		}
		return mAdapterBackgroundColors;
	}

	protected class MyDragTargetsListener implements ViewDragTargets.ListenerViewDragTargets
	{
		ViewDragTargets myView;

		public MyDragTargetsListener(ViewDragTargets myView)
		{
			this.myView = myView;
		}

		/**
		 * Clears the plane mark and rebuilds the overlay sections for the dragged background. The
		 * current-page section is always the first one added, then outer or inner pages depending
		 * on position, then optionally all pages.
		 */
		@Override
		public void onShow(DnDEvent event)
		{
			// clear the plane mark and show the drop target sections that overlay the editor

			mEditor.getPrjEngineCtrl().getEngineEdit().clearPlaneMark();

			ArrayList<ViewDragTargets.Section> sections = new ArrayList<ViewDragTargets.Section>(2);

			try
			{
				// If the payload is not a background, or any check below throws, the exception is
				// printed and the overlay keeps whatever sections were added before the failure.
				AbsAdapterBackgrounds.IBackground background = (AbsAdapterBackgrounds.IBackground) event.getTransferable()
						.getTransferData(DnDTransferableBackground.BACKGROUND_FLAVOR);

				// Unfold cards use the unfold variants of the current-page and outer-pages drop
				// images.
				boolean confirmedUnfold = ((UIS_EditorCard) mEditor).getCardEditor().getFolding() == ArticleCategory.Unfold;

				// decide what this page is... :)
				boolean alsoOuterPages = getPrjGrpId().getLogicalPageNumber() % 4 < 2 ? true : false;

				// A card spans four logical pages: page / 4 gives the card index and page % 4
				// below 2 marks an outer page. For example, page 6 gives card 1 and remainder 2,
				// so that page counts as inner. The flag set here is whether the card's (true,
				// true) group has a design.
				boolean assureAllPageIsUnlocked = ((UIS_EditorCard) mEditor).getCardEditor()
						.groupHasDesign(GroupId.getCardGroup(getPrjGrpId().getLogicalPageNumber() / 4, true, true));

				// Inner and all-pages targets need the card's (false, true) group to be a real
				// group.
				boolean alsoCenterValid = ((UIS_EditorCard) mEditor).getCardEditor()
						.isRealGroup(GroupId.getCardGroup(getPrjGrpId().getLogicalPageNumber() / 4, false, true));

				boolean outerPagesFixed = false, innerPagesFixed = false;

				// Both fixed flags stay false unless the card's (true, true) group has a design;
				// then each one records whether its group has a fixed-content area.
				if (assureAllPageIsUnlocked)
				{
					for (Area a : ((ProjectDocument) mEditor.getProject().getModel().get())
							.getGroup(GroupId.getCardGroup(getPrjGrpId().getLogicalPageNumber() / 4, true, true)).getSortedAreas())
					{
						if (a.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND))
						{
							outerPagesFixed = true;
							break;
						}
					}

					for (Area a : ((ProjectDocument) mEditor.getProject().getModel().get())
							.getGroup(GroupId.getCardGroup(getPrjGrpId().getLogicalPageNumber() / 4, true, false)).getSortedAreas())
					{
						if (a.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND))
						{
							innerPagesFixed = true;
							break;
						}
					}
				}

				// In color mode, outer pages and all pages are offered only when both groups are
				// fixed or the card has no design. Since && binds tighter than ||, this reads
				// (outerFixed && innerFixed) || !hasDesign. For example, outer fixed but inner
				// not, with a design, offers neither.
				if (background instanceof AdapterBackgrounds.BackgroundColor || background instanceof AdapterBackgrounds.BackgroundColorPicker)
				{
					// color-mode
					sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_CURRENT_PAGE,
							createDrawableThisPage(mEditor.getContext(), confirmedUnfold)));

					// outer pages
					if (alsoOuterPages)
					{
						if (outerPagesFixed &&
								innerPagesFixed ||
								!assureAllPageIsUnlocked)
						{
							sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_OUTER_PAGES,
									createDrawableOuterPages(mEditor.getContext(), confirmedUnfold)));
						}
					}
					// inner pages
					else
					{
						if (alsoCenterValid)
						{
							sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_INNER_PAGES,
									createDrawableInnerPages(mEditor.getContext())));
						}
					}

					// all pages
					if (alsoCenterValid && (
							outerPagesFixed &&
							innerPagesFixed ||
							!assureAllPageIsUnlocked))
					{
						sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_ALL_PAGES,
								createDrawableAllPages(mEditor.getContext())));
					}
				}
				else
				{
					// material-mode

					sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_CURRENT_PAGE,
							createDrawableThisPage(mEditor.getContext(), confirmedUnfold)));
					// outer pages
					if (alsoOuterPages)
					{
						// In materials mode, outer pages are offered on outer pages regardless of
						// fixed areas, and all pages only when the center group is real and the
						// card has no design.
						sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_OUTER_PAGES,
								createDrawableOuterPages(mEditor.getContext(), confirmedUnfold)));
					}
					// inner pages
					else
					{
						if (alsoCenterValid)
						{
							sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_INNER_PAGES,
									createDrawableInnerPages(mEditor.getContext())));
						}
					}

					// all pages
					if (alsoCenterValid && !assureAllPageIsUnlocked)
					{
						sections.add(new ViewDragTargets.Section(ViewDragTargets.DropSection.APPLY_TO_ALL_PAGES,
								createDrawableAllPages(mEditor.getContext())));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Runs even after an exception, so the overlay always receives a section list,
			// possibly only partly filled.
			myView.setSections(sections);
			myView.requestLayout();
			// Reorders the editor's views after the sections are set.
			mEditor.resetOrderOfViews();
		}

		@Override
		public void onHide()
		{
		}

	}

	protected String getRString(int id)
	{
		// Assumes the controller's context is a WDYActivity.
		WDYActivity c = (WDYActivity) mEditor.getController().getContext();
		return c.getString(id);
	}

	// TODO make drawable classes
	private Drawable createDrawableThisPage(Context ctx, boolean unfoldModus)
	{
		// Unfold mode uses a different image for the current page; the inner text is left empty
		// and the label goes outside.
		DropTargetBg dtb = new DropTargetBg(ctx, unfoldModus ? R.drawable.current_page_unfold : R.drawable.current_page);
		dtb.setInnerText("");
		dtb.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_thispage));
		return dtb;
	}

	private Drawable createDrawableAllPages(Context ctx)
	{

		DropTargetBg dtb = new DropTargetBg(ctx, R.drawable.all_pages);
		mEditor.getProject().getModel();
		dtb.setInnerText("");
		dtb.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_allpages));
		return dtb;
	}

	// TODO make drawable classes
	private Drawable createDrawableOuterPages(Context ctx, boolean unfoldModus)
	{
		// In unfold mode the outer-pages target uses the all-pages image and label instead of the
		// outer-pages ones.
		DropTargetBg dtb = new DropTargetBg(ctx, unfoldModus ? R.drawable.all_pages_unfold : R.drawable.outer_pages);
		mEditor.getProject().getModel();
		dtb.setInnerText("");
		dtb.setOuterText(getRString(unfoldModus ? R.string.uiseditorcalendar_colorscheme_allpages : R.string.card_outer_pages));
		return dtb;
	}

	// TODO make drawable classes
	private Drawable createDrawableInnerPages(Context ctx)
	{
		DropTargetBg dtb = new DropTargetBg(ctx, R.drawable.inner_pages);
		mEditor.getProject().getModel();
		dtb.setInnerText("");
		dtb.setOuterText(getRString(R.string.card_inner_pages));
		return dtb;
	}

	@Override
	protected AbsAdapterBackgrounds createAdapterBackground()
	{
		// Asks for the backgrounds filter of the current group; that filter is a plane filter, so
		// the ratio is computed rather than left at 1.
		ISelectionFilter sFilter = getSelectionFilter(TT_Backgrounds.class, mEditor.getPrjEngineCtrl().getCurrentPrjGrpId(), null);
		float relationWH = 1;

		if (sFilter instanceof SelectionFilterPlane)
		{
			SelectionFilterPlane planeFilter = (SelectionFilterPlane) sFilter;
			ProjectDocument prjDoc = (ProjectDocument) mEditor.getProject().getModel().get();
			Plane plane = prjDoc.getPlane(GroupId.Exterior_Front0, PlaneType.SinglePageBleed);
			// Width divided by height of the front exterior single-page bleed plane sizes the
			// material thumbnails to the card's aspect.
			relationWH = plane.getWidth() / plane.getHeight();
		}

		return new AdapterBackgrounds(mEditor.getController(), relationWH, mBarHeight);
	}

	@Override
	public LayoutFilterDataProvider createLayoutFilterDataProvider()
	{
		// Supplies the card-specific layout filter data, built with a reference back to this
		// controller.
		return new LayoutFilterLayoutFilterDataProviderCard(this);
	}

}
