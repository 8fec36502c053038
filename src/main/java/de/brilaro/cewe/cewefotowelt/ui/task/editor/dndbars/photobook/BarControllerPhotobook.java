/*
 * Configures the photobook editor's tool bars, selection filters and drag-and-drop targets. The
 * constructor builds two hidden drop-target overlays, one for layouts and one for backgrounds, and
 * each overlay's listener rebuilds its page sections whenever a drag shows it. setTextBarAdapter
 * and createAdapterBackground fork worker threads that block in isConstructed until setBookEditor
 * has run, read the book's design style, and then hand the finished adapter to the main thread.
 * Each new fork interrupts the previous worker of the same kind, so only the latest result is
 * applied. getSelectionFilter and getCountAreaImage answer per-page queries from the base
 * controller against the current project document.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDIHandlerLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.ISelectionFilter;
import de.brilaro.cewe.applib.core.ui.task.editor.views.DropTargetBg;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools.ToolType;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets.DropSection;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets.ListenerViewDragTargets;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets.Section;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.adapter.AdapterPhotobookDesignStyleTexts;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.adapter.AdapterPhotobookTextboxes;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.EditorSettings;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.Predicate;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import std.datasource.abstractions.dao.Id;

public class BarControllerPhotobook extends AbsBarController
{
	/**
	 * Last worker forked by setTextBarAdapter; the next call interrupts it before doing its own
	 * work.
	 */
	Thread							adapterInit;

	private BookEditor				mBookEditor;
	/**
	 * Last worker forked by createAdapterBackground, replaced and interrupted the same way.
	 */
	Thread							mAdapterAdapter;
	private AdapterPhotobookDesignStyleTexts					mFontsAdapter;

	/**
	 * Both the flag and the monitor for isConstructed: workers wait on it until setBookEditor sets
	 * it, so they never read mBookEditor before it is assigned.
	 */
	private volatile AtomicBoolean	mConstructorFinished	= new AtomicBoolean();
	private LayoutProvider.LayoutFilterRef			mLayoutFilterCache;

	/**
	 * Assigns the editor before raising the flag, so every thread woken by notifyAll already sees
	 * a non-null getBookEditor().
	 */
	public void setBookEditor(BookEditor editor)
	{
		mBookEditor = editor;
		synchronized (mConstructorFinished)
		{
			mConstructorFinished.set(true);
			mConstructorFinished.notifyAll();
		}
	}

	private ViewDragTargets	mViewDragTargetsLayouts;
	private ViewDragTargets	mViewDragTargetsBackgrounds;

	public BarControllerPhotobook(UIS_Editor editor, DnDViewLayer view,
			ViewBarTools barTools, DnDContext dndContext,
			EditorSettings pPettings)
	{
		super(editor, view, barTools, dndContext, pPettings);
		// Must be assigned before the overlays below are built, because the drawable helpers read
		// labels through mEditor's controller.
		mEditor = editor;

		// Both overlays start with the same left, all and right sections and stay invisible until
		// a drag shows them; onShow later replaces these sections.
		mViewDragTargetsLayouts = new ViewDragTargets(editor.getContext(),
				new Section(DropSection.APPLY_TO_LEFT_PAGE,
						createDrawableLeftPage(editor.getContext())),
				new Section(DropSection.APPLY_TO_ALL_PAGES,
						createDrawableAllPages(editor.getContext())),
				new Section(DropSection.APPLY_TO_RIGHT_PAGE,
						createDrawableRightPage(editor.getContext())));
		mViewDragTargetsLayouts.setVisibility(View.INVISIBLE);
		// Each listener is bound to its own overlay, so onShow rebuilds the sections of the
		// overlay actually shown.
		mViewDragTargetsLayouts
				.setListener(new MyDragTargetsListener(mViewDragTargetsLayouts));
		editor.addExtraView(mViewDragTargetsLayouts);

		mViewDragTargetsBackgrounds = new ViewDragTargets(editor.getContext(),
				new Section(DropSection.APPLY_TO_LEFT_PAGE,
						createDrawableLeftPage(editor.getContext())),
				new Section(DropSection.APPLY_TO_ALL_PAGES,
						createDrawableAllPages(editor.getContext())),
				new Section(DropSection.APPLY_TO_RIGHT_PAGE,
						createDrawableRightPage(editor.getContext())));
		mViewDragTargetsBackgrounds
				.setVisibility(View.INVISIBLE);
		mViewDragTargetsBackgrounds
				.setListener(new MyDragTargetsListener(
						mViewDragTargetsBackgrounds));
		editor.addExtraView(mViewDragTargetsBackgrounds);

	}

	/**
	 * Reacts to an overlay appearing or hiding during a drag, switching plane marks and computing
	 * which drop sections fit the current double page.
	 */
	protected class MyDragTargetsListener implements
			ListenerViewDragTargets
	{
		ViewDragTargets	myView;

		public MyDragTargetsListener(ViewDragTargets dragView)
		{
			myView = dragView;
		}

		@Override
		public void onHide()
		{
			// Restores the plane marks that onShow hid for the duration of the drag.
			mEditor.getPrjEngineCtrl().showPlaneMarks(true);
		}

		/**
		 * Offers only the pages that are not empty. Example: left empty and right filled gives
		 * [all pages, right page]; both filled gives [left, this double page, all pages, right].
		 * On the cover, a single right-page section with the cover icon is offered instead.
		 */
		@Override
		public void onShow(DnDEvent e)
		{
			mEditor.getPrjEngineCtrl().showPlaneMarks(false);

			boolean isLeftPageEmpty = mBookEditor
					.isLeftPageEmpty(mEditor.getPrjEngineCtrl()
							.getCurrentPrjGrpId());
			boolean isRightPageEmpty = mBookEditor
					.isRightPageEmpty(mEditor
							.getPrjEngineCtrl().getCurrentPrjGrpId());
			List<Section> sections = new ArrayList<ViewDragTargets.Section>(3);
			if (mEditor.getPrjEngineCtrl().getCurrentPrjGrpId()
					.equals(GroupId.Cover))
			{
				sections.add(new Section(DropSection.APPLY_TO_RIGHT_PAGE,
						createDrawableCoverPage(mEditor.getContext())));
			}
			else
			{
				if (!isLeftPageEmpty)
					sections.add(new Section(DropSection.APPLY_TO_LEFT_PAGE,
							createDrawableLeftPage(mEditor.getContext())));
				if (!isLeftPageEmpty && !isRightPageEmpty)
					sections.add(new Section(
							DropSection.APPLY_TO_CURRENT_PAGE,
							createDrawableThisPage(mEditor.getContext())));
				// The all-pages section is added on every non-cover page, so the list is never
				// empty.
				sections.add(new Section(DropSection.APPLY_TO_ALL_PAGES,
						createDrawableAllPages(mEditor.getContext())));
				if (!isRightPageEmpty)
					sections.add(new Section(DropSection.APPLY_TO_RIGHT_PAGE,
							createDrawableRightPage(mEditor.getContext())));
			}
			myView.setSections(sections);
			// Relayout is requested because the number of sections can differ from the previous
			// drag; the editor then reorders its views.
			myView.requestLayout();
			mEditor.resetOrderOfViews();

		}

	}

	/**
	 * Requires the project model to be a ProjectDocumentBook; the cast throws for any other
	 * document type.
	 */
	@Override
	protected AdapterTextboxes createAdapterTextboxes()
	{
		return new AdapterPhotobookTextboxes(mEditor, ((ProjectDocumentBook) mEditor.getProject()
				.getModel().get()).getDesignStyle());
	}

	/**
	 * Maps the tool being dragged to the filter that decides which areas or planes can receive the
	 * drop; any tool not listed here throws UnsupportedOperationException.
	 */
	@Override
	protected ISelectionFilter getSelectionFilter(Class<? extends ToolType> targetedTool,
			GroupId currentPage, Transferable transferable)
	{
		if (targetedTool == TT_FilePicker.class)
		{
			return new SelectionFilterArea(AreaType.Image);
		}
		else if (targetedTool == TT_Layouts.class)
		{
			// Layouts target the page planes of the current group whose type is both CUT and
			// either LEFT or RIGHT.
			return new SelectionFilterPlane(getData().getGroup(currentPage)
					.filterPlaneTypes(new Predicate<PlaneType>()
					{

						@Override
						public boolean apply(PlaneType value)
						{
							if ((value.is(PlaneCategory.CUT) && value.is(PlaneCategory.LEFT))
									|| (value.is(PlaneCategory.CUT) && value.is(PlaneCategory.RIGHT)))
								return true;
							return false;
						}

					}).toArray(new PlaneType[0]));
		}
		else if (targetedTool == TT_Backgrounds.class)
		{
			// On the cover, backgrounds target the full CUT plane; on other pages they target the
			// left and right CUT planes, as layouts do.
			if (currentPage == GroupId.Cover)
			{
				return new SelectionFilterPlane(getData().getGroup(currentPage)
						.filterPlaneTypes(new Predicate<PlaneType>()
						{

							@Override
							public boolean apply(PlaneType value)
							{
								if (value.is(PlaneCategory.CUT) && value.is(PlaneCategory.FULL))
									return true;
								return false;
							}

						}).toArray(new PlaneType[0]));
			}
			else
			{
				return new SelectionFilterPlane(getData().getGroup(currentPage)
						.filterPlaneTypes(new Predicate<PlaneType>()
						{

							@Override
							public boolean apply(PlaneType value)
							{
								if ((value.is(PlaneCategory.CUT) && value.is(PlaneCategory.LEFT))
										|| (value.is(PlaneCategory.CUT) && value
												.is(PlaneCategory.RIGHT)))
									return true;
								return false;
							}

						}).toArray(new PlaneType[0]));
			}
		}
		else if (targetedTool == TT_Texts.class)
		{
			return new SelectionFilterArea(AreaType.Html);
		}
		else if (targetedTool == TT_Effects.class)
		{
			// Effects need a real image, so empty placeholders are excluded.
			return new SelectionFilterArea(AreaType.Image).setIsEmptyPlaceholderAllowed(false);
		}

		throw new UnsupportedOperationException();
	}

	/**
	 * Uses only the horizontal center of the area, and a center lying exactly on an edge counts as
	 * outside. Example: left 100, width 50 gives center 125, which is outside a plane spanning 0
	 * to 120.
	 */
	public boolean isAreaInPlane(Area area, RectF plane)
	{
		float centerx = area.getLeft() + area.getWidth() / 2.0f;
		if (plane.left < centerx && centerx < plane.right)
		{
			return true;
		}
		return false;
	}

	/**
	 * Counts image areas in the user subgroup, split by page. The first double page counts images
	 * centered in the right page, and the last double page counts images centered in the left
	 * page. Other pages return [inside left page, outside left page]. Any case with no images, or
	 * a null area list, falls back to the base implementation.
	 */
	@Override
	public List<Integer> getCountAreaImage(GroupId currentPage)
	{
		List<Area> inserted = ((ProjectDocument) getProject().getModel().get()).getGroup(currentPage)
				.getSubGroup(SubGroupId.USER()).getSortedAreas();
		if (inserted == null)
			return super.getCountAreaImage(currentPage);

		if (currentPage.equals(GroupId.DoublePage0))
		{
			Plane page = ((ProjectDocument) getProject().getModel().get()).getGroup(currentPage)
					.getPlane(PlaneType.RightPageBleed);
			int countImages = 0;
			for (Area area : inserted)
			{
				if (area.hasAbstraction(AreaImage.class))
				{
					if (isAreaInPlane(area, page.getInset().asRectF()))
						countImages++;
				}
			}
			if (countImages > 0)
			{
				List<Integer> ret = new ArrayList<Integer>();
				ret.add(countImages);
				return ret;
			}
		}
		else if (currentPage.equals(mBookEditor.getLastDoublePage()))
		{
			Plane page = ((ProjectDocument) getProject().getModel().get()).getGroup(currentPage)
					.getPlane(PlaneType.LeftPageBleed);
			int countImages = 0;
			for (Area area : inserted)
			{
				if (area.hasAbstraction(AreaImage.class))
				{
					if (isAreaInPlane(area, page.getInset().asRectF()))
						countImages++;
				}
			}
			if (countImages > 0)
			{
				List<Integer> ret = new ArrayList<Integer>();
				ret.add(countImages);
				return ret;
			}
		}
		else
		{
			Plane page = ((ProjectDocument) getProject().getModel().get()).getGroup(currentPage)
					.getPlane(PlaneType.LeftPageBleed);
			// Images not centered inside the left page's inset, such as those on the right page,
			// are counted as outside. Example: two images on the left and one on the right give
			// [2, 1].
			int countinsidePhotos = 0;
			int countoutsidePhotos = 0;
			for (Area area : inserted)
			{
				if (area.hasAbstraction(AreaImage.class))
				{
					if (isAreaInPlane(area, page.getInset().asRectF()))
						countinsidePhotos++;
					else
						countoutsidePhotos++;
				}
			}
			if (countinsidePhotos + countoutsidePhotos > 0)
			{
				List<Integer> ret = new ArrayList<Integer>();
				ret.add(countinsidePhotos);
				ret.add(countoutsidePhotos);
				return ret;
			}
		}

		return super.getCountAreaImage(currentPage);

	}

	// #### DnD
	@Override
	protected void setupDnD(View tools)
	{
		// The layout import handler is active only while the layouts bar is the last opened or
		// opening bar; the backgrounds overlay gets the same handler for both of its handler
		// parameters.
		setupDefaultDnd(tools);
		initDnDImport(tools, new DnDIHandlerLayouts(mEditor.getPrjEngineCtrl()),
				() -> getLastOpenedOrOpeningBarType() == TT_Layouts.class);

		DnDIHandlerBackgrounds backgroundDndHandler = new DnDIHandlerBackgrounds(mEditor
				.getPrjEngineCtrl());
		mViewDragTargetsBackgrounds.initDnD(mDnDContext, backgroundDndHandler,
				backgroundDndHandler);
	}

	String getRString(int id)
	{
		// Assumes the controller's context is a WDYActivity; the cast throws otherwise.
		return ((WDYActivity) mEditor.getController().getContext()).getString(id);
	}

	CWProject<? extends ProjectDocument> getProject()
	{
		return mEditor.getProject();
	}

	/**
	 * Each drop-target drawable pairs an icon with an empty inner text and a localized outer
	 * label.
	 */
	private Drawable createDrawableLeftPage(Context context)
	{
		DropTargetBg img = new DropTargetBg(context, R.drawable.uis_editor_left_page);
		img.setInnerText("");
		img.setOuterText(getRString(R.string.uiseditorbook_left_page));
		return img;
	}

	private Drawable createDrawableRightPage(Context context)
	{
		DropTargetBg img = new DropTargetBg(context, R.drawable.uis_editor_right_page);
		img.setInnerText("");
		img.setOuterText(getRString(R.string.uiseditorbook_right_page));
		return img;
	}

	private Drawable createDrawableAllPages(Context context)
	{
		DropTargetBg img = new DropTargetBg(context,
				R.drawable.uis_editor_calendar_color_scheme_all);
		img.setInnerText("");
		img.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_allpages));
		return img;
	}

	/**
	 * The cover and this-double-page sections reuse the calendar icons and labels.
	 */
	private Drawable createDrawableCoverPage(Context context)
	{
		DropTargetBg img = new DropTargetBg(context,
				R.drawable.uis_editor_calendar_color_scheme_current);
		img.setInnerText("");
		img.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_thispage));
		return img;
	}

	private Drawable createDrawableThisPage(Context context)
	{
		DropTargetBg img = new DropTargetBg(context,
				R.drawable.uis_editor_photobook_color_scheme_double_page);
		img.setInnerText("");
		img.setOuterText(getRString(R.string.uiseditorcalendar_colorscheme_doublepage));
		return img;
	}

	/**
	 * Resolves the design style for the URI, builds an option named after it, and fills in that
	 * design's layout collections for the current page. Returns null after logging when the
	 * download manager fails, so callers must handle null; an interrupt is passed on to the
	 * caller.
	 */
	FilterOptionPhotobook getFilterOptionForCurrentPage(
			String currentDesignURI) throws InterruptedException
	{
		try
		{
			DesignStyleV2 designStyle = mEditor.getCEWE().getModule(
					CWMResources.class).getFactory().getDlcManager().getDesignStyle(
					currentDesignURI);
			FilterOptionPhotobook option = new FilterOptionPhotobook(this,
					designStyle.getDisplayName(), currentDesignURI, null);
			option.setLayoutCollections(option.getLayoutCollectionsForCurrentPage(currentDesignURI));
			return option;
		}
		catch (DLCManager.DLCManagerException e)
		{
			Log.e(getClass(), e);
		}
		return null;
	}

	protected void isConstructed() throws InterruptedException
	{
		// blocks until setBookEditor has been called
		while (mConstructorFinished == null)
		{
			Thread.sleep(1);
		}

		// The wait sits in a loop so that a wakeup with the flag still false keeps waiting; an
		// interrupt during wait ends the wait with InterruptedException, which is how a superseded
		// worker is stopped.
		synchronized (mConstructorFinished)
		{
			while (!mConstructorFinished.get())
			{
				mConstructorFinished.wait();
			}
		}
	}

	@Override
	public LayoutFilterDataProviderPhotobook createLayoutFilterDataProvider()
	{
		return new LayoutFilterDataProviderPhotobook(
				this);
	}

	@Override
	public UIS_Editor getEditor()
	{
		return mEditor;
	}

	public BookEditor getBookEditor()
	{
		return mBookEditor;
	}

	/**
	 * The backgrounds overlay is asked first, then the layouts overlay, then the base class; the
	 * first one that consumes the press ends the chain.
	 */
	@Override
	public boolean onBackButtonPress()
	{
		if (mViewDragTargetsBackgrounds.onBackButtonPress())
			return true;
		if (mViewDragTargetsLayouts.onBackButtonPress())
			return true;
		return super.onBackButtonPress();
	}

	/**
	 * Synchronized so that two callers cannot both capture the same previous worker; the new
	 * worker interrupts that worker before it does anything else.
	 */
	protected synchronized void setTextBarAdapter()
	{
		final Thread me = adapterInit;
		adapterInit = Forked.forkInto(mThreads, new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Interrupt.killThread(me);
					isConstructed();

					// Polls every millisecond until a page is selected, because the text formats
					// depend on that page's orientation.
					while (getPrjGrpId() == null)
					{
						Thread.sleep(1);
					}

					// Collects the left page's text formats, then adds those right-page formats
					// that match none already collected, either by identity or by equal XML hash
					// code. Example: left {12, 18} and right {18 with the same XML, 24} give {12,
					// 18, 24}.
					ArrayList<Text> textFormats = new ArrayList<Text>();
					Orientation orientation = PageProperties.findMatchingOrientation(
							getBookEditor().getDesignStyle(), getBookEditor().getDocument(),
							mEditor.getCEWE().getModule(CWMResources.class)
									.getFactory(), getPrjGrpId(), PlaneType.LeftPageBleed);

					if (orientation != null)
					{
						if (orientation.getEffectiveRuleset().getTexts() != null)
							textFormats.addAll(orientation.getEffectiveRuleset().getTexts()
									.getTexts());
					}
					orientation = PageProperties.findMatchingOrientation(getBookEditor()
							.getDesignStyle(), getBookEditor().getDocument(),
							mEditor.getCEWE().getModule(CWMResources.class)
									.getFactory(), getPrjGrpId(), PlaneType.RightPageBleed);
					if (orientation != null)
					{
						if (orientation.getEffectiveRuleset().getTexts() != null)
						{
							List<Text> texts = new java.util.ArrayList<>(orientation.getEffectiveRuleset().getTexts()
									.getTexts());
							for (Text t : texts)
							{
								boolean isChanged = true;
								for (Text ta : textFormats)
								{
									if (ta == t || ta.getXml().hashCode() == t.getXml().hashCode())
									{
										isChanged = false;
										break;
									}
								}
								if (isChanged)// no match
									textFormats.add(t);
							}
						}
					}

					// Orders the formats by ascending font size; Collections.sort is stable, so
					// formats of equal size keep the order in which they were collected.
					Collections.sort(textFormats, new Comparator<Text>()
					{
						@Override
						public int compare(Text e1, Text e2)
						{
							float dfs = e1.getFontSizeDp() - e2.getFontSizeDp();
							if (dfs < 0)
								return -1;
							if (dfs > 0)
								return +1;
							return 0;
						}
					});

					AdapterPhotobookDesignStyleTexts adapterFonts = new AdapterPhotobookDesignStyleTexts(
							mEditor.getController(), textFormats);
					// Initialised on the worker thread; only the setAdapter call is posted to the
					// UI thread.
					adapterFonts.isInited();
					mEditor.getController().post(new Runnable()
					{
						@Override
						public void run()
						{
							mBarTextboxes.setAdapter(adapterFonts);
						}
					});
				}
				catch (InterruptedException e)
				{
					// Expected Exception
				}
				catch (ApplicationException e)
				{
					Log.e(getClass(), e);
				}
			}
		});
	}

	@Override
	protected void setupTextBar(Context c)
	{
		// The bar's first callback rebuilds the text adapter, and its second is a no-op.
		mBarTextboxes = initBar(new ViewBarDnD(c, TT_Texts.class, false,
				R.string.pb_button_text_boxes), d -> setTextBarAdapter(), () -> {});

		setTextBarAdapter();

		// Dragging out of the text bar is exported through the design-style text handler.
		initDnDExport(TT_Texts.class, mBarTextboxes.getDraggableView(), mBarTextboxes,
				new DnDEHandlerDesignStyleText(mEditor.getContext(), mBarTextboxes));

	}

	@Override
	public void setProjectGroupId(GroupId groupId)
	{
		super.setProjectGroupId(groupId);
		// The text formats depend on the page, so a page change starts a new worker, which
		// interrupts any worker still running.
		setTextBarAdapter();
	}

	@Override
	protected AbsAdapterBackgrounds createAdapterBackground()
	{
		// Requires the base class to return an AdapterBackgrounds; the adapter is returned at once
		// and filled in later on the main thread.
		final AdapterBackgrounds mAdapter = (AdapterBackgrounds) super
				.createAdapterBackground();

		final Thread me = mAdapterAdapter;
		mAdapterAdapter = Forked.forkInto(mThreads, new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Interrupt.killThread(me);
					isConstructed();
					// Each background the design style requires becomes an Id under "cw" and
					// "backgrounds".
					String[] backgroundIds = getBookEditor().getDesignStyle()
							.gatherRequiredBackgrounds();
					final ArrayList mandatoryBackgrounds = new ArrayList(
							backgroundIds.length);
					for (String id : backgroundIds)
					{
						mandatoryBackgrounds
								.add(Id.create("cw", "backgrounds", id));
					}

					// The two filter icons are loaded on the worker and used only inside the
					// main-thread block.
					final Drawable noFilter = getContext().getResources().getDrawable(
							R.drawable.ic_action_filter_bright_crossed);
					final Drawable filter = getContext().getResources().getDrawable(
							R.drawable.ic_action_filter_bright);
					main.ran(new Runnable()
					{
						@Override
						public void run()
						{
							// Optional backgrounds start visible only when there is at most one
							// mandatory background. Example: 0 or 1 mandatory shows them; 3 hides
							// them.
							mAdapter.showOptionalBackgrounds(mandatoryBackgrounds.size() <= 1);
							mAdapter.insertMandatoryBackgrounds(mandatoryBackgrounds);

							mBarBackgrounds.setAdapter(mAdapter);
							// The filter button appears only for a non-reduced adapter. Its icon
							// shows the current state, the plain filter when optional backgrounds
							// are visible and the crossed one when they are hidden, and each click
							// flips both the state and the icon.
							if (!mAdapter.isReducedBackgrounds())
							{
								mBarBackgrounds.showFilterButtonIfPresent();

								if (mAdapter.isShowingOptionalBackgrounds())
									mBarBackgrounds.setFilterButtonRes(filter);
								else
									mBarBackgrounds.setFilterButtonRes(noFilter);

								mBarBackgrounds
										.setListenerBtnFilter(new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												if (!mAdapter.isShowingOptionalBackgrounds())
												{
													mAdapter.showOptionalBackgrounds(true);
													mBarBackgrounds
															.setFilterButtonRes(filter);
												}
												else
												{
													mAdapter.showOptionalBackgrounds(false);
													mBarBackgrounds
															.setFilterButtonRes(noFilter);
												}
											}
										});
							}
						}
					});

				}
				catch (InterruptedException e)
				{
					// Expected Exception
				}
			}
		});

		// The caller receives the adapter before the worker has inserted the mandatory
		// backgrounds.
		return mAdapter;
	}

}
