/*
 * Shows a shopping cart as a scrollable list of project entries with a total bar at the bottom.
 * init resets the view and prepares shared state, then createView builds the sorted project models
 * on a background thread and lays them out on the UI thread. Projects are grouped by shipping
 * group: a group becomes either one entry per project or, if any project needs summarized prices,
 * a single summary entry whose click opens a shared fullscreen list dialog. Tapping a project
 * entry opens a fullscreen product-details dialog. The currently open details view is remembered
 * so that rebuilt entries push fresh models into it.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.WaitingView;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.internal.ImplArticleProvider;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.RefObject;
import de.brilaro.shoppingcart.Cart;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class ViewShoppingCartNew extends FrameLayout {

	/**
	 * Added as the first child in init; showWait and hideWait delegate to it, so they require init
	 * to have run.
	 */
	protected WaitingView mWaitingView;
	/**
	 * Thread group in which the model-building thread runs.
	 */
	protected ThreadGroup mThreads = new ThreadGroup(ViewShoppingCartNew.class.getName());
	private Cart mCart;
	/**
	 * Set while a product-details dialog is open and cleared in its parentCloseView; createEntry
	 * updates it when an entry for the same project id is built.
	 */
	private ViewProductDetails mViewProductDetails;
	private ScrollView mProjectListDialogView;
	/**
	 * Single list dialog shared by every summarized shipping group, created once by initRefDialog
	 * and reused; null until some group needs summarized prices.
	 */
	private RefObject<Dialog> mRefDialog;
		private ViewTotal mViewTotal;
	private PricelistPriceProvider mPricelistProvider;
	private Bitmap mNoPreview;
	UIController mController;
	private ProjectActionCallback mProjectActionCallback;
	/**
	 * Thread returned by the last createView; it is handed back to switchThreadIgnoreInterrupt on
	 * each build and the result is stored here.
	 */
	private Thread mCreateModels;
	private CartStateCallback mCartStateCallback;

	public ViewShoppingCartNew(@NonNull Context context) {
		super(context);
	}

	public ViewShoppingCartNew(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewShoppingCartNew(@NonNull Context context, @Nullable AttributeSet attrs,
							   int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setProjectActionCallback(ProjectActionCallback projectActionCallback) {
		mProjectActionCallback = projectActionCallback;
	}

	/**
	 * Must run before any other use, since mController, mPricelistProvider and mNoPreview are only
	 * set here. removeAllViews clears the previous layout so that a repeated init does not stack a
	 * second cart on top of the first.
	 */
	public void init(UIController controller,CWWorkspace workspace, Cart cart,
					 UIS_Shoppingcart.CartNavigationListener listener) {
		removeAllViews();
		mController = controller;
		mWaitingView = new WaitingView(getContext());
		addView(mWaitingView);
		mNoPreview = BitmapFactory.decodeResource(controller.getContext().getResources(), R.drawable.global_project_no_image);
		mPricelistProvider = new PricelistPriceProvider(getContext(), workspace);
		mCart = cart;
		createView();
	}

	/**
	 * Runs on the background thread. Any failure from the price provider is first passed to
	 * Interrupt.rethrow, then logged and wrapped in a RuntimeException, so callers never receive a
	 * partial list.
	 */
	private static List<ModelProject> createSortedProjectModels(final PricelistPriceProvider pricelistProvider, final Cart cart) throws InterruptedException {
		List<ModelProject> models;
		try {
			models = pricelistProvider.createProjectModels(cart);
		} catch (Exception e) {
			Interrupt.rethrow(e);
			LoggerFactory.getLogger(ViewShoppingCartNew.class).error("Error creating View", e);
			throw new RuntimeException(e);
		}
		Collections.sort(models, (a, b) -> {
			// Entries with a null model or a null project id compare as equal to everything, so
			// they stay wherever the sort leaves them.
			if (a == null || a.getProjectId() == null || b == null || b.getProjectId() == null) {
				return 0;
			}

			// sort first by summarized projects
			// second sort by project id
			final boolean aNeeds = UtilArticleSummaries.needsSummarizePrices(a);
			final boolean bNeeds = UtilArticleSummaries.needsSummarizePrices(b);
			// Boolean.compare orders false before true, so projects without summarized prices come
			// first. For example, a with aNeeds false and b with bNeeds true gives -1, which puts
			// a first; when both flags match, the project ids decide.
			final int compare = Boolean.compare(aNeeds, bNeeds);
			if (compare != 0) {
				return compare;
			}

			return a.getProjectId().compareTo(b.getProjectId());
		});
		return models;
	}

	private void createView() {

		final ScrollView outer = new ScrollView(getContext());
		final LinearLayout mainContainerView = new LinearLayout(getContext());
		mainContainerView.setOrientation(LinearLayout.VERTICAL);

		// Model creation runs off the UI thread because the price provider may block. Only the
		// view building is posted to the main thread.
		mCreateModels = ThreadUtils.switchThreadIgnoreInterrupt(mThreads, mCreateModels, () -> {
			final List<ModelProject> models = createSortedProjectModels(mPricelistProvider, mCart);

			// build the view in the ui thread
			main.runNow(() -> {
				// for every shipping group an LinearContainer is needed
				final LinearLayout shippingGroupContainer = new LinearLayout(getContext());
				shippingGroupContainer.setOrientation(LinearLayout.VERTICAL);


				boolean hideDialog = true;
				// Keys are whatever getShippingGroup returns, so projects with equal
				// shipping-group values end up in one container.
				final Map<Object, List<ModelProject>> shipmentGroups = de.brilaro.core.collections.Collections.groupBy(models, ModelProject::getShippingGroup);

				for (final List<ModelProject> modelList : shipmentGroups.values()) {
					shippingGroupContainer.addView(createShippingGroupView(modelList));
				}

				// Only the first model of each group is checked. The shared list dialog stays open
				// only if some group starts with a PHOTODESK_XTCI project; otherwise it is
				// dismissed after the rebuild.
				for (final List<ModelProject> modelList : shipmentGroups.values()) {
					if (modelList.get(0).getType().getId().equals(ProjectType.PHOTODESK_XTCI.getId())) {
						hideDialog = false;
					}
				}

				if (hideDialog) {
					dismissRefDialog();
				}

				final LinearLayout.LayoutParams shippingLp =
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				shippingLp.setMargins(0, 0, 0, 0);

				mainContainerView.addView(shippingGroupContainer, shippingLp);

				// Total across every project in the cart, whatever its shipping group.
				final Money totalPrice = UtilArticleSummaries.getTotalPrice(getContext(), models);
				mViewTotal = new ViewTotal(mController, new ViewTotal.Callbacks() {
					@Override
					public void onClickShippingCosts(final ViewTotal view) {
						ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, mController, "",
								mController.getPriceListCategoriesForStandardSideMenu(), null, null);
					}
				}, 12, 16);
				mViewTotal.setPrice(totalPrice);
				mainContainerView.addView(mViewTotal);
				outer.addView(mainContainerView);
				addView(outer);
				// Runs after the layout is attached, and only if a callback was registered before
				// the UI-thread part of the build ran.
				if(models.size() == 0 && mCartStateCallback != null){
					mCartStateCallback.onCartEmpty();
				}
			});
		});
	}

	protected void showWait() {
		mWaitingView.showWait();
	}

	protected void hideWait() {
		mWaitingView.hideWait();
	}

	public void setCart(Cart cart) {
		mCart = cart;
	}

	/**
	 * Read at the end of the UI-thread build, so it must be set before that build completes for an
	 * empty cart to be reported.
	 */
	public void setCartStateCallback(CartStateCallback cartStateCallback) {
		mCartStateCallback = cartStateCallback;
	}

	/**
	 * Builds one container per shipping group. When any project needs summarized prices, the whole
	 * group collapses into one entry based on the first project; otherwise each project gets its
	 * own entry separated by a 1dp bottom margin.
	 */
	private LinearLayout createShippingGroupView(final List<ModelProject> projectModels) {

		final LinearLayout shippingGroupView = new LinearLayout(getContext());
		shippingGroupView.setOrientation(LinearLayout.VERTICAL);
		final LinearLayout.LayoutParams viewLp =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		viewLp.setMargins(0, 0, 0, UIProperties.dipToPix(1));

		if (de.brilaro.core.collections.Collections.any(projectModels, UtilArticleSummaries::needsSummarizePrices)) {

			// initDialogView has to run before initRefDialog, because the dialog is created around
			// mProjectListDialogView, which the first initDialogView call creates.
			initDialogView(projectModels);
			initRefDialog(projectModels);

			final ViewProjectInCart projectEntryView = createEntry(projectModels.get(0), true);
			shippingGroupView.addView(projectEntryView);

			final View articleSummariesView = createArticleSummariesView(getContext(), projectModels);

			// On the summary entry the quantity is zeroed, and the copy count moves into the
			// description instead.
			projectEntryView.setQuantity(0);
			// Sums every article quantity across all projects in the group. For example, one
			// project with {1→2, 5→3} and one with {1→1} gives 6, which selects the plural form
			// for 6 copies.
			int totalQuantity = 0;
			for (ModelProject model : projectModels) {
				for (Map.Entry<Integer, Integer> articleQuantity : model.getArticleQuantityMap().entrySet()) {
					totalQuantity += articleQuantity.getValue();
				}
			}
			final String quantityString = getContext().getResources().getQuantityString(R.plurals.copies_x_capital_letter, totalQuantity, totalQuantity);
			projectEntryView.setDescription(quantityString + "\n\n" + createArticleSummariesText(getContext(), projectModels));

			final Money totalPrice = UtilArticleSummaries.getTotalPrice(getContext(), projectModels);
			projectEntryView.setTotalPrice(Formatter.formatMoney(getContext(), totalPrice));

			// on click show the projects detailed
			if (projectModels.size() > 1) {
				// Rebuilds the dialog contents on each click, so the list reflects the models this
				// group was created with.
				final View.OnClickListener openArticleSummariesDialog = v -> {
					initDialogView(projectModels);
					mRefDialog.get().show();
				};

				// reuse for the article dialog
				projectEntryView.setOnClickListener(openArticleSummariesDialog);
				articleSummariesView.setOnClickListener(openArticleSummariesDialog);
			}
		} else {
			for (final ModelProject projectModel : projectModels) {
				shippingGroupView.addView(createEntry(projectModel, true), viewLp);
			}
		}

		return shippingGroupView;
	}

	/**
	 * The first call creates the ScrollView and its vertical LinearLayout and fills it, even for a
	 * single project. Later calls with fewer than two projects dismiss the shared dialog and leave
	 * the contents untouched. Any other call clears and refills the list. The dismiss branch
	 * relies on mRefDialog, which initRefDialog sets right after the first call.
	 */
	private void initDialogView(final List<ModelProject> projectModels) {
		final LinearLayout dialogLinearLayout;
		if (mProjectListDialogView == null) {
			mProjectListDialogView = new ScrollView(getContext());
			dialogLinearLayout = new LinearLayout(getContext());
			dialogLinearLayout.setOrientation(LinearLayout.VERTICAL);
			mProjectListDialogView.addView(dialogLinearLayout);
		} else if (projectModels.size() < 2) {
			mRefDialog.get().dismiss();
			return;
		} else {
			dialogLinearLayout = (LinearLayout) mProjectListDialogView.getChildAt(0);
			dialogLinearLayout.removeAllViews();
		}

		final LinearLayout.LayoutParams viewLp =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		viewLp.setMargins(0, 0, 0, UIProperties.dipToPix(1));

		for (ModelProject projectModel : projectModels) {
			dialogLinearLayout.addView(createEntry(projectModel, true), viewLp);
		}
	}

	/**
	 * Creates the shared dialog only once. Later calls dismiss it if it is showing and the given
	 * list is empty. The back button posts the dismiss through mController.postIn with 10 instead
	 * of dismissing inline.
	 */
	private void initRefDialog(final List<ModelProject> projectModels) {
		if (mRefDialog == null) {
			mRefDialog = new RefObject<>();
			mRefDialog.set(UtilDialog.createFullscreen(
					mController,
					mProjectListDialogView,
					getContext().getResources().getString(R.string.product_options_detail_title))
										 .setCancelButtonVisible(true)
										 .setBackButtonListener(dialog -> mController.postIn(10, () -> mRefDialog.get().dismiss()))
										 .create());
		} else if (mRefDialog.get().isShowing() && projectModels.size() == 0) {
			mRefDialog.get().dismiss();
		}
	}

	/**
	 * The null check covers carts in which no group ever needed summarized prices, so no dialog
	 * was created.
	 */
	private void dismissRefDialog() {
		if (mRefDialog != null) {
			mRefDialog.get().dismiss();
		}
	}

	/**
	 * Every entry built here gets a click listener that creates a new details view and a new
	 * dialog on each tap. Callers that need a different click behaviour must replace the listener
	 * afterwards.
	 */
	private ViewProjectInCart createEntry(final ModelProject projectModel, final boolean showOptions) {
		// the dialog needs the updated data if it is open
		if (mViewProductDetails != null && projectModel.getProjectId().equals(mViewProductDetails.getProjectId())) {
			try {
				mViewProductDetails.setModelProject(projectModel);
			} catch (InterruptedException e) {
				LoggerFactory.getLogger(getClass()).error("Error while setting model", e);
			}
		}

		final ViewProjectInCart projectEntryView = new ViewProjectInCart(getContext(), showOptions, mNoPreview);
		projectEntryView.setModel(projectModel);
		// Prices are hidden on projects whose prices are summarized, because the group's summary
		// entry shows the combined total instead.
		projectEntryView.setPriceVisible(!UtilArticleSummaries.needsSummarizePrices(projectModel));
		projectEntryView.setProjectActionCallback(mProjectActionCallback);
		projectEntryView.setBackground(getContext().getResources().getDrawable(R.drawable.button_project_in_cart_background));
		// click listener
		projectEntryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// holds the dialog so the listeners below can reach it once it is created
				final RefObject<Dialog> rDialog = new RefObject<>();

				mViewProductDetails = new ViewProductDetails(
						mController,
						mController.getCEWE().getModule(AbsCWMWorkspace.class).getServiceWorkspace(),
						mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics(),
						null,
						mProjectActionCallback,
						ViewShoppingCartNew.this) {

					// enable closing the dialog under certain circumstances
					@Override
					public void parentCloseView() {
						// Clearing the reference stops later createEntry calls from pushing models
						// into a closed view.
						rDialog.get().dismiss();
						mViewProductDetails = null;
					}

					// display the weight / price pricelist dialog
					@Override
					void onClickShipmentPriceDisclaimer(final View view) {
						ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, mController, "",
								mController.getPriceListCategoriesForStandardSideMenu(), null, null);
					}
				};
				try {
					// The model is set before the dialog is created and shown. An interruption
					// here is only logged, and the dialog still opens.
					mViewProductDetails.setModelProject(projectModel);
				} catch (InterruptedException e) {
					LoggerFactory.getLogger(getClass()).error("Error while setting model", e);
				}

				String detailsTitle = getContext().getResources().getString(R.string.product_options_detail_title);
				rDialog.set(UtilDialog.createFullscreen(mController, mViewProductDetails, detailsTitle)
									  .setCancelButtonVisible(true)
									  .setBackButtonListener(dialog -> mController.postIn(10, () -> rDialog.get().dismiss()))
									  .create());
				rDialog.get().show();
			}
		});

		return projectEntryView;
	}

	@SuppressLint("DefaultLocale")
	private static View createArticleSummariesView(final Context context, final List<ModelProject> projectModels) {
		final int padding12dip = UIProperties.dipToPix(12);
		final int padding24dip = UIProperties.dipToPix(24);

		// container for the summary table and the total price
		final LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(context.getResources().getColor(R.color.light_background));
		mainLayout.setPadding(padding12dip, padding24dip, padding12dip, padding24dip);

		final List<ModelArticleSummary> sortedArticleSummaries = UtilArticleSummaries.getSortedArticleSummaries(context, projectModels);

		final TableLayout summariesTable = new TableLayout(context);
		summariesTable.setOrientation(LinearLayout.VERTICAL);

		for (final ModelArticleSummary model : sortedArticleSummaries) {
			final TableRow summaryRow = new TableRow(context);

			// number
			final TextView quantityTextView = new HtmlTextView(context);
			quantityTextView.setTextAppearance(context, R.style.TextAppearance_SmallerMedium);
			// Assumes that every summary has at least one price tier. The count is written only
			// when that first tier's price has a non-null type.
			ImplArticleProvider.PriceWithQuantity priceModel = model.getPriceWithQuantities().get(0);
			if (priceModel.getPrice().getType() != null) {
				quantityTextView.setText(String.format("%d× ", model.getQuantity()));
			}
			final TableRow.LayoutParams quantityLp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			quantityLp.gravity = Gravity.END;
			summaryRow.addView(quantityTextView, quantityLp);

			// title / prices
			final LinearLayout articleLayout = new LinearLayout(context);
			articleLayout.setOrientation(LinearLayout.VERTICAL);

			final String articleTitle = ProjectSpecifics.getArticleTitle(context, model.getArticleId());
			final TextView articleTitleView = new HtmlTextView(context);
			articleTitleView.setTextAppearance(context, R.style.TextAppearance_SmallerMedium);
			articleTitleView.setText(articleTitle);
			articleLayout.addView(articleTitleView);

			for (final ImplArticleProvider.PriceWithQuantity priceWithQuantity : model.getPriceWithQuantities()) {
				final String priceWithQuantityText = UtilArticleSummaries.getPriceText(context, priceWithQuantity);

				final TextView quantityView = new HtmlTextView(context);
				quantityView.setTextAppearance(context, R.style.TextAppearance_Small);
				quantityView.setText(priceWithQuantityText);
				articleLayout.addView(quantityView);
			}

			summaryRow.addView(articleLayout);

			final TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = padding24dip / 2;
			summariesTable.addView(summaryRow, lp);
		}
		final LinearLayout.LayoutParams tableLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tableLp.gravity = Gravity.CENTER_HORIZONTAL;
		mainLayout.addView(summariesTable, tableLp);

		final Money totalPrice = UtilArticleSummaries.getTotalPrice(context, projectModels);

		// Total Price
		final TextView totalPriceTextView = new AppCompatTextView(context);
		totalPriceTextView.setTextAppearance(context, R.style.TextAppearance_SmallerMedium);
		totalPriceTextView.setText(Formatter.formatMoney(context, totalPrice));
		final LinearLayout.LayoutParams totalPriceLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		totalPriceLp.topMargin = padding24dip / 2;
		totalPriceLp.gravity = Gravity.END;
		mainLayout.addView(totalPriceTextView, totalPriceLp);

		return mainLayout;
	}

	@SuppressLint("DefaultLocale")
	private static String createArticleSummariesText(final Context context, final List<ModelProject> projectModels) {
		final StringBuilder builder = new StringBuilder();

		final List<ModelArticleSummary> sortedArticleSummaries = UtilArticleSummaries.getSortedArticleSummaries(context, projectModels);
		for (final ModelArticleSummary summary : sortedArticleSummaries) {
			final int quantity = summary.getQuantity();
			final String articleTitle = ProjectSpecifics.getArticleTitle(context, summary.getArticleId());
			builder.append(String.format("%d× %s\n", quantity, articleTitle));

			for (final ImplArticleProvider.PriceWithQuantity priceWithQuantity : summary.getPriceWithQuantities()) {
				builder.append(UtilArticleSummaries.getPriceText(context, priceWithQuantity));
				builder.append('\n');
			}

			// indexOf finds the first equal element, so the separator is skipped only for the
			// element that matches the last position.
			if (sortedArticleSummaries.indexOf(summary) < sortedArticleSummaries.size() - 1) {
				builder.append('\n');
			}
		}

		return builder.toString();
	}

	public boolean canChangeQuantity() {
		return true;
	}
}
