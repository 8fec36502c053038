/*
 * Keeps the layout bar's template list in step with a chosen filter option and photo count, and
 * does the heavy work on threads forked into its own thread group. setCurrent forks a worker that
 * first ends the previous one. That worker builds filters, queries the LayoutProvider, removes
 * templates whose applied areas hash alike, sorts the rest and hands them to the adapter.
 * loadLayouts picks the option to apply after a group change and routes it through setCurrent,
 * while showFilterDialog lets the user pick options that take effect at once. The static hash
 * helpers turn a template's areas into a long so near-identical layouts collapse to one entry, and
 * destroy unregisters the user-defined layouts and ends all workers.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;

import androidx.annotation.Nullable;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterLayouts;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.LayoutProvider.Filter;
import de.brilaro.cewe.resources.LayoutProvider.FilterBetween;
import de.brilaro.cewe.resources.LayoutProvider.FilterOR;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.layout.Layout;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.RefObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class LayoutCtl {

	/**
	 * Special values for the count argument of setCurrent; any count of zero or more asks for
	 * exactly that many image areas.
	 */
	public static final int COUNT_ALL_COUNTS = -2;
	/**
	 * Default of currentCount: match the image area counts of the current project group.
	 */
	public static final int COUNT_MATCHING_AREA_COUNT = -1;

	private AbsBarController absBarController;
	/**
	 * Latest worker started by setCurrent; the next setCurrent call ends it before doing its own
	 * work.
	 */
	Thread setter;
	/**
	 * Latest worker started by loadLayouts, ended in the same way by the next call.
	 */
	Thread loader;
	ViewBarDnD mBar;
	FilterOption currentFilter;
	/**
	 * Starts as COUNT_MATCHING_AREA_COUNT; the constructor switches it to COUNT_ALL_COUNTS when
	 * the always_hide_layout_filter resource is true.
	 */
	int currentCount = -1;
	/**
	 * Callback of the last setCurrent call, reused by loadLayouts so a reload reports to the same
	 * listener.
	 */
	RunOnSetCurrent mRunOnSetCurrent;
	LayoutProvider mLayoutProvider;
	ThreadGroup ctlGroup;
	LayoutProvider.LayoutFilterRef currentRef;

	public LayoutCtl(ThreadGroup parent, AbsBarController absBarController) {
		if (absBarController.getContext().getResources().getBoolean(R.bool.always_hide_layout_filter))
			currentCount = COUNT_ALL_COUNTS;
		this.absBarController = absBarController;
		ctlGroup = new ThreadGroup(parent, "LayoutCtl");
		CWMResources cwmResources = absBarController.getEditor().getCEWE().getModule(CWMResources.class);
		mLayoutProvider = cwmResources.getFactory().getLayoutProvider();
		// Registers the user-defined layouts as a collection in the provider; destroy removes them
		// again by setting null under the same ID.
		mLayoutProvider.setLayouts(UserDefinedLayouts.USER_DEFINED_LAYOUTS_COLLECTION_ID, new UserDefinedLayouts(absBarController));

	}

	public void setBar(final ViewBarDnD bar) {
		mBar = bar;
	}

	public FilterOption getCurrent() {
		return currentFilter;
	}

	public int getCurrentCount() {
		return currentCount;
	}

	public synchronized void setCurrent(final FilterOption option, final int count) {
		setCurrent(option, count, null);
	}

	/**
	 * Returns at once when the option equals the one already applied; the count is not compared,
	 * so a request that changes only the count for the same option does nothing.
	 */
	public synchronized void setCurrent(final FilterOption option, final int count, final RunOnSetCurrent runOnSetCurrent) {
		if (getCurrent() != null && getCurrent().equals(option)) {
			return;
		}
		post(() -> {
			final ViewBarDnD bar = mBar;
			if (bar != null) {
				bar.setLoading(true);
			}
		});
		// The old setter is read under the lock and ended by the new worker before it queries, so
		// only the newest request goes on to load templates.
		final Thread oldSetter = setter;
		mRunOnSetCurrent = runOnSetCurrent;
		setter = Forked.forkInto(ctlGroup, () -> {
			try {
				Interrupt.killThread(oldSetter);
				post(() -> {
					final ViewBarDnD bar = mBar;
					if (bar != null) {
						bar.setLoading(true);
					}
				});
				List<Template> templates = new ArrayList<>();
				if (option != null) {
					templates = getTemplatesForFilterOption(option, count, absBarController.createLayoutFilterDataProvider());
				}
				Interrupt.check();
				final AdapterLayouts adapterLayouts = absBarController.getAdapterLayouts();
				// When the new list equals what the adapter already shows, only the loading
				// indicator is cleared; currentFilter and currentCount are then left unchanged.
				if (adapterLayouts.getTemplates() != null && adapterLayouts.getTemplates().equals(templates)) {
					main.ran(() -> {
						final ViewBarDnD bar = mBar;
						if (bar != null) {
							bar.setLoading(false);
						}
					});
					return;
				}
				final List<Template> done = templates;
				// State and adapter are updated together on the editor controller's queue, so
				// getCurrent may still return the previous option for a short time after this
				// point.
				absBarController.getEditor().getController().post(() -> {
					currentFilter = option;
					currentCount = count;
					adapterLayouts.setTemplates(done);
				});

				main.ran(() -> {
					final ViewBarDnD bar = mBar;
					if (bar != null) {
						bar.setLoading(false);
					}
				});
				// The callback runs on the worker thread, not on the main thread.
				if (runOnSetCurrent != null) {
					runOnSetCurrent.onSetCurrent(done);
				}
			} catch (InterruptedException e) {
				//not my problem, let somebody else deal with
			}
		});
	}


	/**
	 * Builds the filters as the provider's base filters plus the option's own filters plus an
	 * image-area filter chosen by count, then queries, removes duplicates and sorts. Any negative
	 * count other than the two special values throws IllegalArgumentException. Returns null when
	 * the provider reports EntityNotFoundException on the first query.
	 */
	@Nullable
	private List<Template> getTemplatesForFilterOption(FilterOption option, int count, LayoutFilterDataProvider lfdp) throws InterruptedException {
		final List<Filter> baseFilters = lfdp.createBaseFilter();
		option.addAdditionalFilters(baseFilters);
		Filter photoFilter;

		if (count >= 0) {
			photoFilter = new Filter(FilterEnum.ImageAreas, Integer.toString(count));
			baseFilters.add(photoFilter);
		} else if (count == COUNT_ALL_COUNTS) {
			// Accepts any count from 1 to 99 image areas.
			photoFilter = new LayoutProvider.FilterBetween(FilterEnum.ImageAreas, 1, 99);
			baseFilters.add(photoFilter);
		} else if (count == COUNT_MATCHING_AREA_COUNT) {
			//filter on the image area counts of the current project group
			List<Integer> copy = new ArrayList<>(absBarController.getCountAreaImage(absBarController.getPrjGrpId()));
			// Only the first 0 is removed; example: counts [0, 3, 3, 5] become [3, 3, 5], and then
			// the OR filter gets the unique strings "3" and "5".
			int pos = copy.indexOf(0);
			if (pos != -1) {
				copy.remove(pos);
			}
			//generate String values to use in filter
			List<String> uniqueStringVlauesForFilters = new ArrayList<>(copy.size());
			for (Integer integer : copy) {
				String s = "" + integer;
				if (!uniqueStringVlauesForFilters.contains(s)) {
					uniqueStringVlauesForFilters.add(s);
				}
			}
			final FilterOR imageCountFilter = new FilterOR(FilterEnum.ImageAreas, uniqueStringVlauesForFilters);
			baseFilters.add(imageCountFilter);
			photoFilter = imageCountFilter;
		} else {
			throw new IllegalArgumentException("negative count");
		}
		// The previous reference is dropped before a new one is loaded, so this controller holds
		// at most one at a time.
		if (currentRef != null) {
			currentRef.drop();
		}
		currentRef = null;
		currentRef = lfdp.getLayoutProvider().loadLayoutFilters(option.getLayoutCollections());
		Interrupt.check();
		List<Template> templates = null;
		try {
			templates = lfdp.getLayoutProvider().getTemplatesByFilter(baseFilters, currentRef);

			// Fallback example: count 4 with no match replaces the exact "4" filter by one
			// accepting 1 to 20 image areas and queries once more; a count of 0 never falls back.
			if (templates.isEmpty() && count > 0) {
				//we did not find layouts for project size of count photos -> relax the project size constraints
				//remove most specific rule
				baseFilters.remove(photoFilter);
				//and add an new one accepting BETWEEN 1 and 20 photos
				FilterBetween filterNotSoSpecificNumberOfPhotos = new FilterBetween(FilterEnum.ImageAreas, 1, 20);
				baseFilters.add(filterNotSoSpecificNumberOfPhotos);
				templates = lfdp.getLayoutProvider().getTemplatesByFilter(baseFilters, currentRef);
			}

		} catch (EntityNotFoundException e) {
			//nvm, nothing left
		}

		//now filter duplicate layouts away
		if (templates!=null) {
			// Duplicates are found by the hash of each template as applied to this page; the first
			// job to store a hash keeps its template, so which of several equal-hash templates
			// remains depends on thread timing.
			final TreeMap<Long,Template> map = new TreeMap<>();
			ArrayList<Forked.Job> jobs = new ArrayList<>(templates.size());
			final ProjectDocument pd = absBarController.getEditor().getPrjEngineCtrl().getData();
			final GroupId prjGrpId = absBarController.getPrjGrpId();
			//use current orientation
			final UtilWDYPPM.Orientation orientation = absBarController.getEditor().getPrjEngineCtrl().getProjectOrientation();
			final RectF pageFullsize;
			// Bounds come from the left page cut plane when the group has one, else from the
			// single page cut.
			if (pd.getGroup(prjGrpId).hasPlane(PlaneType.LeftPageCut)) {
				pageFullsize=pd.getPlaneBounds(prjGrpId,PlaneType.LeftPageCut);
			} else {
				pageFullsize=pd.getPlaneBounds(prjGrpId,PlaneType.SinglePageCut);
			}
			// Example: a width of 2100 gives 21.0, so cutPage spans 0 to 21, innerPage 1 to 20 and
			// outerPage -1 to 22 horizontally.
			final float cm_width=pageFullsize.width()/100.0f;
			final float cm_height=pageFullsize.height()/100.0f;
			final RectF cutPage = new RectF(0.0f, 0.0f, cm_width, cm_height);
			final RectF innerPage = new RectF(1.0f, 1.0f, cm_width - 1.0f, cm_height - 1.0f);
			final RectF outerPage = new RectF(-1.0f, -1.0f, cm_width + 1.0f, cm_height + 1.0f);


			for (final Template t : templates) {
				if (t != null && t.getLayout()!=null) {
					jobs.add(()-> {
						final long hash=templateAppliedHash(t,innerPage,cutPage,outerPage,orientation);
						// The map is shared by all parallel jobs, hence the lock around the check
						// and insert.
						synchronized (map) {
							if (!map.containsKey(hash)) {
								map.put(hash,t);
							}
						}
					});
				}
			}
			Forked.forked(jobs, Runtime.getRuntime().availableProcessors());
			//convert to list
			templates = new ArrayList<>(map.values());
			// Sort order: fewer image areas first, then fewer text plus free text areas, then
			// fewer clipart areas, then by template id; a null area list counts as zero.
			Collections.sort(templates, new Comparator<Template>() {

				int count(List list) {
					if (list==null) {
						return 0;
					}
					return list.size();
				}

				@Override
				public int compare(final Template o1, final Template o2) {
					int cmp = count(o1.getLayout().getImageAreas()) - count(o2.getLayout().getImageAreas());
					if (cmp != 0) {
						return sgn(cmp);
					}

					cmp = count(o1.getLayout().getTextAreas()) + count(o1.getLayout().getFreeTextAreas()) -
							(count(o2.getLayout().getTextAreas()) + count(o2.getLayout().getFreeTextAreas()));
					if (cmp != 0) {
						return sgn(cmp);
					}

					cmp = count(o1.getLayout().getClipartAreas()) - count(o2.getLayout().getClipartAreas());
					if (cmp != 0) {
						return sgn(cmp);
					}
					return o1.getId().compareTo(o2.getId());
				}

				private int sgn(int cmp) {
					if (cmp < 0) {
						return -1;
					} else {
						if (cmp > 0) {
							return 1;
						}
						return 0;
					}

				}
			});
		}
		return templates;
	}

	/**
	 * Queues r on the main looper and returns Handler.post's result; a new Handler is created per
	 * call.
	 */
	public boolean post(final Runnable r) {
		final Handler handler = new Handler(Looper.getMainLooper());
		return handler.post(r);
	}

	/**
	 * Shows loading synchronously on the main thread only when no option is set yet or the current
	 * one must be redefined for the new group.
	 */
	public synchronized void loadLayouts() {
		final Thread oldLoader = loader;
		//show loading while the filter option has to be (re)defined
		if (currentFilter==null || currentFilter.needsRedefineAfterGroupChange()) {
			main.runNow(() -> {
				final ViewBarDnD bar = mBar;
				if (bar != null) {
					bar.setLoading(true);
				}
			});
		}
		// The loader picks the provider's preselection, or else the first option, when none is
		// set; otherwise it uses the current option redefined for the new group. It keeps the
		// current count and callback.
		loader = Forked.forkInto(ctlGroup, () -> {
			try {
				Interrupt.killThread(oldLoader);
				final LayoutFilterDataProvider lfdp = absBarController.createLayoutFilterDataProvider();
				final List<FilterOption> options = lfdp.getOptions();
				final FilterOption current = currentFilter;
				FilterOption preSelectedOption;
				//reused old filters will get an new impl:
				if (current==null) {
					preSelectedOption = lfdp.getPreSelectedOption(options);
					if (preSelectedOption == null) {
						preSelectedOption = options.get(0);
					}
				} else {
					preSelectedOption = current.redefineAfterGroupChange();
				}
				setCurrent(preSelectedOption, getCurrentCount(), mRunOnSetCurrent);
			} catch (InterruptedException e) {
				//killed by ourself, should be ok
			}
		});
	}

	/**
	 * Fills the dialog content on a background thread while the dialog is built and shown. Each
	 * selection calls setCurrent right away, so Cancel restores the option and count captured
	 * before opening and reloads, while OK only dismisses.
	 */
	public void showFilterDialog() {
		final UIS_Editor editor = absBarController.getEditor();
		final ViewLayoutFilter content = new ViewLayoutFilter(editor.getContext());
		final LayoutCtl ctl = this;
		//load from bg
		Forked.forkInto(ctlGroup, () -> {
			try {
				final LayoutFilterDataProvider dp = absBarController.createLayoutFilterDataProvider();
				final ViewLayoutFilter.DefaultOnSelectionHandler listener = new ViewLayoutFilter.DefaultOnSelectionHandler(dp, absBarController.getAdapterLayouts());
				listener.setOnCurrentFilter(selected -> ctl.setCurrent(selected.getOption(), selected.getPhotoCount()));
				content.setOnSelection(listener);
				content.setup(dp, currentCount);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		});

		final FilterOption oldOption = getCurrent();
		final int oldCount = getCurrentCount();
		final RefObject ref = new RefObject<>();
		Dlg.buildContent(editor.getContext())
				.setContent(content,Gravity.FILL)
				.setTitle(TextRes.from(R.string.layout_filter_title))
				.setSizeSpec(DialogBuilderContent.SizeSpecDlg.contentMaxWidth(UIProperties.dipToPix(600.0f)))
				.disableScrollView()
				.addButtonCancel(guisave -> {
					ctl.setCurrent(oldOption, oldCount); //because the seletion has nearly immediate effect
					ctl.loadLayouts();
					guisave.dismiss();
				})
				.addButtonOk(guisave -> guisave.dismiss(), ref).create().show();
	}

	/**
	 * Unregisters the user-defined layouts first, then ends every worker in ctlGroup.
	 */
	public void destroy() {
		try {
			mLayoutProvider.setLayouts(UserDefinedLayouts.USER_DEFINED_LAYOUTS_COLLECTION_ID, null);
			Interrupt.killThreadGroup(ctlGroup);
		} catch (InterruptedException e) {
			//destroys itself
		}
	}

	public static interface RunOnSetCurrent{
		void onSetCurrent(List<Template> loaded);
	}

	/**
	 * Applies the template to a throwaway one-page document, using the given page rectangles and
	 * orientation and a plane test that accepts every area, and returns the resulting areas
	 * sorted; the edited project is not touched.
	 */
	public static List<Area> applyTemplate(final Template template, final RectF realImage, final RectF cutimage, final RectF outer_big, final UtilWDYPPM.Orientation orientation) {
		final ProjectDocument oneTplDoc=ProjectDocument.createEmpty();
		oneTplDoc.addGroup(GroupId.Page1);
		oneTplDoc.addSubGroup(GroupId.Page1, SubGroupId.USER());
		UtilEditor.setTemplate(oneTplDoc, GroupId.Page1, (clipId) -> null, template, null, new UtilEditor.TemplateProvider() {
			@Override
			public boolean isAreaInPlane(final Area a, final RectF plane) {
				return true;
			}
		}, cutimage, realImage, outer_big, orientation, false, (a)->{});

		return oneTplDoc.getGroup(GroupId.Page1).getSortedAreas();
	}

	/**
	 * Two templates that place their areas at the same rounded positions and rotations get the
	 * same hash, which is how getTemplatesForFilterOption treats them as duplicates.
	 */
	public static long templateAppliedHash(Template template, final RectF realImage, final RectF cutimage, final RectF outer_big, final UtilWDYPPM.Orientation orientation) {
		final List<Area> areaListTransformed=applyTemplate(template,realImage,cutimage,outer_big,orientation);
		return areaListHash(0xa5a5a5a5,areaListTransformed);
	}

	/**
	 * @param pageWidth integer value
	 * @param pageHeight integer value
	 * @param layout of template to hash
	 * @return long hash value, if pageWidth/height does not change, it always returns the same value for same layout
	 */
	public static long layoutHash(int pageWidth,int pageHeight,Layout layout) {
		//scale is needed since the sizes in the layout are not in pixels.
		float widthScale=(pageWidth*0.02f)/(float)layout.getWidth();
		// Example: a page width of 1000 and a layout width of 20 give a scale of 1000 * 0.02 / 20
		// = 1.0.
		float heightScale=(pageHeight*0.02f)/(float)layout.getHeight();
		// Since * and + bind tighter than ^, the result is the XOR of the constant 0x1a07 and five
		// scaled and offset list hashes, one per area list with its own salt.
		return areaListHash(793127,widthScale,heightScale,layout.getClipartAreas())*1973L+1023L^0x1a07L^
		areaListHash(6714,widthScale,heightScale,layout.getImageAreas())*2257L+1057L^
		areaListHash(518890,widthScale,heightScale,layout.getTextAreas())*9193L+1091L^
		areaListHash(15629843,widthScale,heightScale,layout.getFreeTextAreas())*11133L+1097L^
		areaListHash(10723565,widthScale,heightScale,layout.getAreasZSorted())*31139L+1999L;
	}

	public static long areaListHash(int salt, float hscale, float vscale, List<de.brilaro.cewe.resources.layout.Area> aList) {
		// Each area's term is XORed in, so the result does not depend on the order of the list.
		long result=salt*4439;
		for (de.brilaro.cewe.resources.layout.Area a: aList) {
			result^=11L*areaHash(hscale,vscale,a)+57L;
		}
		return result;
	}

	/**
	 * Same scheme for positioned document areas, which are already in page coordinates and need no
	 * scaling.
	 */
	public static long areaListHash(int salt, List<Area> aList) {
		long result=salt*4439;
		for (de.brilaro.cewe.wdyppm.v1.Area a: aList) {
			result^=11L*areaHash(a)+57L;
		}
		return result;
	}


	/**
	 * Edges are scaled and rounded to whole units before mixing, so shifts smaller than half a
	 * unit do not change the hash.
	 */
	public static long areaHash(float hscale,float vscale,de.brilaro.cewe.resources.layout.Area a) {
		return (
		137*Math.round(hscale*a.getLeft())+19 ^
		113*Math.round(hscale*a.getRight())+31 ^
		131*Math.round(vscale*a.getTop())+37 ^
		107*Math.round(vscale*a.getBottom())+23 ^
		101*a.getRotation()+17
		)^0xa2eal;
	}

	/**
	 * Right and bottom edges are derived as left plus width and top plus height, matching the
	 * edge-based variant above.
	 */
	public static long areaHash(de.brilaro.cewe.wdyppm.v1.Area a) {
		return (
		137*Math.round(a.getLeft())+19 ^
		113*Math.round(a.getLeft()+a.getWidth())+31 ^
		131*Math.round(a.getTop())+37 ^
		107*Math.round(a.getTop()+a.getHeight())+23 ^
		101*a.getRotation()+17
		)^0xa2eal;
	}

	public boolean hasFilter() {
		return true;
	}

}
