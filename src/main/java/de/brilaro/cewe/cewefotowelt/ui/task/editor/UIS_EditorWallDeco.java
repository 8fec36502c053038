/*
 * Wall-decoration editor screen that builds the product configuration controls, a size spinner and
 * a wall-holder spinner, and applies the chosen article to the project. addSpecificsToConfigView
 * fills both spinners from the article provider, and each spinner listener re-prices the project
 * for the candidate article id. onChangedConfigurations then writes the holder and, when the size
 * maps to another article, switches it through mModelEditor, either directly when aspect ratios
 * match or by repositioning and resizing content around the switch. Navigation treats the project
 * as a single Cover group. The spinners and mBarController must exist before
 * onChangedConfigurations or onUndoneRedone run.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.view.View;
import android.widget.AdapterView;

import com.brilaro.wdg.Scalar;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.form.SpinnerWithHint;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.views.DefaultSpinnerStyleArrayAdapter;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlWallDeco;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.wallart.BarControllerWallDeco;
import de.brilaro.cewe.poster.ProjectDocumentWallDeco;
import de.brilaro.cewe.poster.WallDecoEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster.ConstructionManualPoster;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import std.Procedure;
import std.RefObject;

public class UIS_EditorWallDeco extends UIS_Editor<UIController, ActivityCeweFotowelt, ProjectDocumentWallDeco, PrjEngineCtrlWallDeco> {

	/**
	 * This mapping is needed to map from article categories to product titles
	 * for the view
	 *
	 */
	static class CatNameMapping implements Comparable<CatNameMapping> {
		ArticleCategory category;
		int resource_id;


		public CatNameMapping(ArticleCategory category) {
			this.category = category;
		}


		public CatNameMapping(ArticleCategory category, int resource_id) {
			this.category = category;
			this.resource_id = resource_id;
		}


		@Override
		public int compareTo(CatNameMapping another) {
			return category.compareTo(another.category);

		}
	}


	/**
	 * Both spinners are created in addSpecificsToConfigView; onChangedConfigurations reads their
	 * selections, so it relies on that method having run first.
	 */
	SpinnerWithHint mSizesSpinner;
	SpinnerWithHint mHolderSpinner;

	/**
	 * Created in the constructor over the project data; it is handed to the engine controller and
	 * carries out article id changes in onChangedConfigurations.
	 */
	private WallDecoEditor mModelEditor;

	/**
	 * Set by createBarController; onChangedConfigurations and onUndoneRedone call resetLayouts on
	 * it, so they rely on that having happened.
	 */
	private BarControllerWallDeco mBarController;

	public UIS_EditorWallDeco(UIController controller, String savedTaskInstanceState, CWProject project, boolean showSave, View... additionalViewsAtHeaderView) throws SwitchingException {
		super(controller, savedTaskInstanceState, project, showSave, additionalViewsAtHeaderView);
		mModelEditor = WallDecoEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(), getProjectData());
	}

	@Override
	protected void addSpecificsToConfigView(final ViewConfiguration viewConfiguration) {
		// Kept in the field as well, though the listeners below use the captured parameter.
		this.viewConfiguration = viewConfiguration;
		final List<ArticleCategory> sizeCategories;
		final ArticleCategory material;
		final int currentArtID = getProjectData().getArticleIdAsInt();
		final ArticleProvider provider = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
		List<ArticleCategory> currentArtCats = null;
		// If the provider cannot resolve the current article's categories, building the dialog
		// aborts with a RuntimeException.
		try {
			currentArtCats = provider.getArticleCategories(currentArtID);
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		viewConfiguration.setProductName(getProductName(currentArtCats));
		material = getMaterialCategory(currentArtCats);

		// Gathers, without duplicates, every size category carried by any article of the same
		// material, so the spinner offers only sizes that exist in this material.
		sizeCategories = new ArrayList<ArticleCategory>();
		ArticleCategory currentSizeCat = null;
		try {
			for (int i : provider.getArticles(material)) {
				List<ArticleCategory> cats = provider.getArticleCategories(i);
				for (ArticleCategory cat : cats) {
					if (!sizeCategories.contains(cat)) {
						if (isSizeCategory(cat)) {
							sizeCategories.add(cat);
						}
					}
				}
			}
			// descending by width, then by height
			Collections.sort(sizeCategories, new Comparator<ArticleCategory>() {


				@Override
				public int compare(ArticleCategory lhs, ArticleCategory rhs) {
					// Bits 8-15 of the id hold the width and bits 0-7 the height, the same split
					// getStringForPosterSize uses for its fallback label; for example low bits
					// 0x283C give width 40 and height 60. lhs goes first unless its width is
					// smaller, or the widths match and its height is smaller.
					int l_w = (lhs.getId() & 0xFFFF) >> 8;
					int r_w = (rhs.getId() & 0xFFFF) >> 8;
					if (l_w < r_w) {
						return 1;
					} else if (l_w == r_w) {
						int l_h = lhs.getId() & 0xFF;
						int r_h = rhs.getId() & 0xFF;
						if (l_h < r_h) {
							return 1;
						}
					}
					return -1;
				}
			});
			// Finds the current article's size category, skipping Poster; if several size
			// categories match, the last one in the list wins.
			List<ArticleCategory> cats = provider.getArticleCategories(currentArtID);
			for (ArticleCategory cat : cats) {
				if (cat != ArticleCategory.Poster && isSizeCategory(cat)) {
					currentSizeCat = cat;
				}
			}
		} catch (EntityNotFoundException e) {
			org.slf4j.LoggerFactory.getLogger(getClass()).warn("failed to retrieve Category or Paper for " + currentArtID, e);

			throw new RuntimeException(e);
		}

		DefaultSpinnerStyleArrayAdapter sizesAdapter;
		sizesAdapter = new DefaultSpinnerStyleArrayAdapter<ArticleCategory>(mContext, android.R.layout.simple_spinner_item, sizeCategories) {
			@Override
			protected String getStringForItem(ArticleCategory item) {
				return getStringForPosterSize(item);
			}
		};
		// Shared by the holder procedure and both listeners, so the holder the user picked
		// survives when the size changes and the holder list is rebuilt for the new article.
		final RefObject<AddonCategory> currentHolder = new RefObject<AddonCategory>(getProjectData().getWallHolder());

		// Rebuilds the holder spinner for an article id from its wall-holder addons plus a null
		// entry meaning no holder, ordered by WallHolderComparator. The remembered holder is
		// reselected if the new article offers it, otherwise position 0 is selected. It uses
		// mHolderSpinner, so it may only run once that spinner exists.
		final Procedure<Integer> setupHolderSpinner = new Procedure<Integer>() {


			@Override
			public void apply(Integer articleID) {
				try {
					ArrayList<AddonCategory> addons = new ArrayList<AddonCategory>(provider.getAddonCategories(articleID, AddonCategory.getWallholders()));
					addons.add(0, null);
					Collections.sort(addons, new WallHolderComparator(UIS_EditorWallDeco.this));

					WallHolderAdapter wallHolderAdapter = new WallHolderAdapter(UIS_EditorWallDeco.this, getContext(), android.R.layout.simple_spinner_item, addons);
					mHolderSpinner.setAdapter(wallHolderAdapter);
					int selected = addons.indexOf(currentHolder.get());
					if (selected < 0) {
						mHolderSpinner.setSelection(0);
					} else if (selected != mHolderSpinner.getSelectedItemPosition()) {
						mHolderSpinner.setSelection(selected);
					}
				} catch (EntityNotFoundException e) {
					throw new RuntimeException(e);
				}
			}
		};
		mSizesSpinner = new SpinnerWithHint(mContext);
		mSizesSpinner.setHint(mContext.getString(R.string.size));
		mSizesSpinner.setAdapter(sizesAdapter);

		mSizesSpinner.setSelection(sizeCategories.indexOf(currentSizeCat));
		mSizesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ArticleCategory categoryNew = (ArticleCategory) mSizesSpinner.getSelectedItem();
				int nutzenArtID = getNewArticleId(provider, material, categoryNew);
				setupHolderSpinner.apply(nutzenArtID);
				viewConfiguration.calculatePriceWithDifferentArtId(nutzenArtID,
						document -> ((ProjectDocumentWallDeco) document).setWallHolder(currentHolder.get()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		viewConfiguration.addView(mSizesSpinner);
		mHolderSpinner = new SpinnerWithHint(mContext);
		mHolderSpinner.setHint(mContext.getString(R.string.wall_holder));
		mHolderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ArticleCategory categoryNew = (ArticleCategory) mSizesSpinner.getSelectedItem();
				final AddonCategory newCategory = (AddonCategory) mHolderSpinner.getSelectedItem();
				currentHolder.set(newCategory);
				int nutzenArtID = getNewArticleId(provider, material, categoryNew);
				viewConfiguration.calculatePriceWithDifferentArtId(nutzenArtID,
						document -> ((ProjectDocumentWallDeco) document).setWallHolder(currentHolder.get()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Initial fill uses the project's current article; it has to come after mHolderSpinner is
		// created a few lines above.
		setupHolderSpinner.apply(getProjectData().getArticleIdAsInt());
		// Self-adhesive material gets no holder spinner in the view, but the spinner is still
		// built and filled, and onChangedConfigurations still reads its selection.
		if (material != ArticleCategory.MaterialSelfAdhesive) {
			viewConfiguration.addView(mHolderSpinner);
		}

	}

	/**
	 * Returns the first article of the given material, in the provider's order, whose categories
	 * include the chosen size; if none has it, the EntityNotFoundException is rethrown wrapped in
	 * a RuntimeException.
	 */
	static int getNewArticleId(ArticleProvider provider, ArticleCategory material, ArticleCategory categoryNew) {
		try {
			for (int i : provider.getArticles(material)) {
				List<ArticleCategory> categories = provider.getArticleCategories(i);
				if (categories.contains(categoryNew)) {
					return i;
				}
			}
			throw new EntityNotFoundException();
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}


	/**
	 * Known sizes map to fixed strings; any other size category is formatted from the width in
	 * bits 8-15 and the height in bits 0-7 of its id.
	 */
	private String getStringForPosterSize(ArticleCategory item) {
		switch (item) {
			case Size20x20:
				return mContext.getString(R.string.pl_product_premium_poster_20x20_dimensions);
			case Size20x30:
				return mContext.getString(R.string.pl_product_premium_poster_20x30_dimensions);
			case Size20x60:
				return mContext.getString(R.string.pl_product_premium_poster_20x60_dimensions);
			case Size20x80:
				return mContext.getString(R.string.pl_product_premium_poster_20x80_dimensions);
			case Size30x30:
				return mContext.getString(R.string.pl_product_premium_poster_30x30_dimensions);
			case Size30x45:
				return mContext.getString(R.string.pl_product_premium_poster_30x45_dimensions);
			case Size30x90:
				return mContext.getString(R.string.pl_product_premium_poster_30x90_dimensions);
			case Size40x40:
				return mContext.getString(R.string.pl_product_premium_poster_40x40_dimensions);
			case Size40x60:
				return mContext.getString(R.string.pl_product_premium_poster_40x60_dimensions);
			case Size50x50:
				return mContext.getString(R.string.pl_product_premium_poster_50x50_dimensions);
			case Size50x75:
				return mContext.getString(R.string.pl_product_premium_poster_50x75_dimensions);
			default:
				return getContext().getResources().getString(R.string.pl_product_photoscreen_yxz_dimensions, "" + ((item.getId() & 0xFF00) >> 8), "" + ((item.getId() & 0xFF)));

		}
	}


	@Override
	protected void onClickActionbarConfigProduct() {
		// mDialogConfig is cleared before the superclass handles the click, so the superclass
		// finds no config dialog left from an earlier click.
		mDialogConfig = null;
		super.onClickActionbarConfigProduct();
	}


	@Override
	protected void onChangedConfigurations() {
		// Applies the dialog's choices: the holder is written to the project on every call, while
		// the article changes only when the chosen size maps to another article id.
		final ArticleCategory categoryNew = (ArticleCategory) mSizesSpinner.getSelectedItem();
		final AddonCategory addonCategory = (AddonCategory) mHolderSpinner.getSelectedItem();
		final ArticleProvider provider = getController().getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
		ArticleCategory material;
		try {
			material = getMaterialCategory(provider.getArticleCategories(getProjectData()
					.getArticleIdAsInt()));
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		int nutzenArtID = getNewArticleId(provider, material, categoryNew);

		getProjectData().setWallHolder(addonCategory);

		if (nutzenArtID != getProjectData().getArticleIdAsInt()) {
			// Page aspect ratios are compared with exact double equality: a 3000 by 4500 page and
			// a 4000 by 6000 page, in tenths of a millimetre, both give the double nearest 2/3 and
			// count as the same shape, while 2000 by 6000 does not. If either construction manual
			// is missing, the change is treated as a different shape.
			boolean changeArtIDSameSize = true;
			try {
				ConstructionManualPoster newModel = mModelEditor.getResources().getConstructionManualsProvider().getConstructionManualPoster(nutzenArtID);
				ConstructionManualPoster oldModel = mModelEditor.getResources().getConstructionManualsProvider().getConstructionManualPoster(getProjectData().getArticleIdAsInt());
				double newRatio = newModel.getProduction().getPage().getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue() / newModel.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
				double oldRatio = oldModel.getProduction().getPage().getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue() / oldModel.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
				changeArtIDSameSize = oldRatio == newRatio;
			} catch (EntityNotFoundException e) {
				e.printStackTrace();
				changeArtIDSameSize = false;
			}

			if (changeArtIDSameSize) {
				mModelEditor.changeArticleId(nutzenArtID, true);
			} else {
				// For a different shape, area positions are computed against the old page extent
				// before the switch, and content is resized to the new extent after it, so these
				// three calls must stay in this order.
				getPrjEngineCtrl().computeAreaPositions(
						mModelEditor.getRight(getPrjEngineCtrl().getCurrentPrjGrpId()),
						mModelEditor.getBottom(getPrjEngineCtrl().getCurrentPrjGrpId()));
				mModelEditor.changeArticleId(nutzenArtID, false);
				getPrjEngineCtrl().resizeContentIfNeeded(
						mModelEditor.getRight(getPrjEngineCtrl().getCurrentPrjGrpId()),
						mModelEditor.getBottom(getPrjEngineCtrl().getCurrentPrjGrpId()));
			}
			// The redraw, view reset, undo snapshot and bar layout reset run only when the article
			// actually changed.
			getPrjEngineCtrl().invalidate();
			getPrjEngineCtrl().resetViewMatrix(true);
			getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.PROJECT_SETTINGS_CHANGED);
			mBarController.resetLayouts();
		}
		// The superclass handling, artwork drawer update and redraw run on every configuration
		// change, including holder-only ones.
		super.onChangedConfigurations();
		getPrjEngineCtrl().updateArtworkDrawer();
		getPrjEngineCtrl().invalidate();

	}

	@Override
	protected void onUndoneRedone(HistoryAction action) {
		// After the superclass applies the history step, the canvas is redrawn and the bar layouts
		// are reset.
		super.onUndoneRedone(action);
		getPrjEngineCtrl().invalidate();
		mBarController.resetLayouts();

	}

	@Override
	protected IProjectNavigation getPrjNavigation() {
		// Navigation for a one-page product: current and cover group are both Cover, the count is
		// 1, groups cannot be moved or removed, and no page number is formatted.
		return new IProjectNavigation() {
			@Override
			public GroupId getCurrentGrpId() {
				return GroupId.Cover;
			}

			@Override
			public GroupId getGroupIdCover() {
				return GroupId.Cover;
			}

			@Override
			public int getGroupCount() {
				return 1;
			}

			@Override
			public List<GroupId> getGroupIdsOrdered() {
				// This can be asked before the engine controller exists; there is no group order
				// then, and null is returned.
				if (getPrjEngineCtrl() == null) {
					return null;
				}
				return getPrjEngineCtrl().getGroupIdsOrdered();
			}

			@Override
			public String getFormattedPageNumber(int idx) {
				return null;
			}

			@Override
			public GroupState getGroupState(GroupId id) {
				// Fill state comes from an empty-area check on the group: empty, full, or anything
				// in between reported as partially filled.
				UtilCheck.ResultCheckEmptyAreas check = UtilCheck.checkEmptyAreas(getProject().getModel().get().getGroup(id));
				if (check.isGroupEmpty()) {
					return GroupState.EMPTY;
				} else if (check.isGroupFull()) {
					return GroupState.FULL;
				} else {
					return GroupState.PARTIALLY_FILLED;
				}
			}

			@Override
			public boolean isGroupMovable(GroupId groupId) {
				return false;
			}

			@Override
			public boolean isGroupRemovable(GroupId id) {
				return false;
			}
		};
	}

	@Override
	protected AbsBarController createBarController(String instanceState, UIS_Editor activityContent, DnDViewLayer rootViewLayer, ViewBarTools barTools, DnDContext dragContext) {
		// The created controller is also kept in mBarController for the later layout resets.
		mBarController = new BarControllerWallDeco(this, rootViewLayer, barTools, dragContext, getProjectData().getEditorSettings());
		return mBarController;
	}

	@Override
	protected PrjEngineCtrlWallDeco createPrjEngineCtrl(UIController controller) {
		return new PrjEngineCtrlWallDeco(controller, getImageController(), getProject(), mModelEditor);
	}

	@Override
	protected void onCheckSuccess(CWProject<ProjectDocumentWallDeco> project) {
		// On a successful check the project is added to the cart and the next screen is the
		// shopping cart, supplied as a lambda to setGoingForward.
		UtilProject.addProjectToCart(getContext(), project);
		setGoingForward(() -> new UIS_Shoppingcart<UIController, ActivityCeweFotowelt>(getController()));
	}


	private boolean isSizeCategory(ArticleCategory r) {
		return ArticleCategory.isSizeCategory(r);
	}


	@Override
	protected ArticleCategory getPriceListSelectedCategory() {
		List<ArticleCategory> cats = null;
		try {
			// The price list opens on the material of the current article; if its categories
			// cannot be resolved, this aborts with a RuntimeException.
			cats = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getArticleCategories(getProjectData().getArticleIdAsInt());
			return getMaterialCategory(cats);

		} catch (EntityNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected float getPaddingLeft(GroupId id) {
		// 16 dp on every side; the other three sides delegate here, so changing this value changes
		// all of them.
		return UIProperties.dipToPix(16f);
	}

	@Override
	protected float getPaddingTop(GroupId id) {
		return getPaddingLeft(id);
	}

	@Override
	protected float getPaddingRight(GroupId id) {
		return getPaddingLeft(id);
	}

	@Override
	protected float getPaddingBottom(GroupId id) {
		return getPaddingLeft(id);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Orientation is chosen from the measured size before the superclass measures: taller than
		// wide, e.g. 1080 by 1920, rotates by +90; square or wider keeps the default. This only
		// happens once the engine controller exists.
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		if (getPrjEngineCtrl() != null) {
			getPrjEngineCtrl().setProjectOrientation(height > width ? UtilWDYPPM.Orientation.ROT_PLUS_90 : UtilWDYPPM.Orientation.DEFAULT);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}


	@Override
	protected void release() {
		super.release();

	}


	/**
	 * Set by addSpecificsToConfigView.
	 */
	ViewConfiguration viewConfiguration;


	@Override
	protected boolean showActionbarConfigProduct() {
		return true;
	}

	/**
	 * Used by dialog setup, onChangedConfigurations, getProductName and
	 * getPriceListSelectedCategory; the first matching category in list order is returned.
	 */
	ArticleCategory getMaterialCategory(List<ArticleCategory> categories) {
		for (ArticleCategory c : categories) {
			// A material category is one whose id, with the low 16 bits masked out, equals that of
			// a known material category. If none matches, a RuntimeException is thrown.
			if ((c.getId() & ~0xFFFF) == (ArticleCategory.MaterialAcrylGlass.getId() & ~0xFFFF)) {
				return c;
			}
		}
		throw new RuntimeException("No material category");
	}

	String getProductName(List<ArticleCategory> categories) {
		// Arrays.binarySearch needs this array in ascending natural (enum) order of the
		// categories; adding or reordering entries must keep that order, or lookups may miss. A
		// material with no entry ends in a RuntimeException.
		CatNameMapping names[] = new CatNameMapping[4];
		names[0] = new CatNameMapping(ArticleCategory.MaterialAcrylGlass, R.string.pl_product_acryl_glass_print);
		names[1] = new CatNameMapping(ArticleCategory.MaterialAluDibond, R.string.pl_product_alu_dibond_print);
		names[2] = new CatNameMapping(ArticleCategory.MaterialHardFoam, R.string.pl_product_hard_foam_print);
		names[3] = new CatNameMapping(ArticleCategory.MaterialSelfAdhesive, R.string.pl_product_self_adhesive_print);
		ArticleCategory cat = getMaterialCategory(categories);
		CatNameMapping result = null;
		int index = Arrays.binarySearch(names, new CatNameMapping(cat));
		if (index >= 0) {
			result = names[index];
		}
		if (result != null) {
			return mContext.getResources().getString(result.resource_id);
		}
		throw new RuntimeException("No product name");
	}


	String getWallHolderName(AddonCategory wallHolder) {
		// Null stands for the no-holder entry that the holder spinner list is built with and has
		// its own label; each listed holder type has its own string resource.
		int resourceId = 0;
		if (wallHolder == null) {
			resourceId = R.string.wall_holder_none;
		} else {
			switch (wallHolder) {
				case WallHolderAluminium:
					resourceId = R.string.wall_holder_alu;
					break;
				case WallHolderEdgeWise:
					resourceId = R.string.wall_holder_edgewise;
					break;
				case WallHolderBored:
					resourceId = R.string.wall_holder_bored;
					break;
				case WallHolderMetalPlate:
					resourceId = R.string.wall_holder_metal_plate;
					break;
				case WallHolderSimple:
					resourceId = R.string.wall_holder;
					break;
			}
		}
		return mContext.getResources().getString(resourceId);
	}
}
