/*
 * Builds a scrollable price list for one product or a whole product category and rebuilds its
 * price table whenever the user changes a spinner selection. The constructor lays out the view
 * once: spinner, table, footnote, disclaimer and last-update date. Each spinner change calls
 * onChangeTable, which runs on a worker thread. That thread fills two parallel lists: row titles
 * in keys and formatted prices in values. It adds base article prices first, then addons, video
 * storage, shipping costs and delivery time, and then hands both lists to the table. The footnote
 * manager is reset at the start of each build, row builders append markers through it, and its
 * collected text becomes the footnote below the table.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListFootnoteManager;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.PricesContainer;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.text.UtilText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;

/**
 * Extends ScrollView, which takes a single child; initUI adds one vertical LinearLayout as that
 * child and places every other view inside it.
 */
public class ViewPriceListDetails extends ScrollView {

	/**
	 * Shared small text size for the footnote, disclaimer and update-date rows.
	 */
	public static final int PRICE_LIST_TEXT_SIZE_SMALL = UIProperties.pix(12, 10);
	/**
	 * Written into the price column when no price resolves, so a title row still gets a value and
	 * keys and values keep the same length.
	 */
	public static final String PRODUCT_DEFAULT_STRING = "";

	/**
	 * Filled in initUI from the article provider and used to build the Money values for shipping
	 * rows in getTransferOnCategoryOrArticle.
	 */
	private CurrencyCode mCurrency;

	private UIController mController;

	private AbsUIS_PriceList.IStringProviderPriceList mStringProvider;

	private ViewPriceListTable mTableProduct;
	private TextView           mFootnoteTv;

	/**
	 * Handle to the worker thread that builds the table. It is passed to ThreadUtils.switchThread
	 * together with each new task, and the thread that call returns is stored here. The worker
	 * body calls Interrupt.check often so a run can stop between steps.
	 */
	Thread mChangeTable;

	private CWResources mCWResources;

	/**
	 * Shared by all row builders of one run: reset at the start of onChangeTable, asked for
	 * markers through getFootnoteAddon, and turned into the footnote text at the end.
	 */
	private PriceListFootnoteManager mFootnoteManager;

	/**
	 * Decides whether it prices an article itself; addBaseArticle delegates those articles to it
	 * instead of doing its own price lookup.
	 */
	private PriceCalculatorPhotos mPriceCalculatorPhotos;

	private ViewPriceListSpinner mViewPriceListSpinner;

	/**
	 * Passed through to the spinner view when it is created in initUI.
	 */
	private boolean mHideUnnecessarySpinners;

	/**
	 * Fields are assigned before initUI because initUI reads mCWResources and
	 * mHideUnnecessarySpinners; calling it earlier would hit null fields.
	 */
	public ViewPriceListDetails(final UIController controller,
			int productId,
			ArticleCategory[] categories,
			boolean hideUnnecessarySpinners,
			AbsUIS_PriceList.IStringProviderPriceList stringProvider,
			final PriceListFootnoteManager footnoteManager) {
		super(controller.getContext());
		mHideUnnecessarySpinners = hideUnnecessarySpinners;
		mController = controller;
		this.mStringProvider = stringProvider;
		// Resource factory taken from the controller's resources module; every price, addon and
		// transfer lookup below goes through its article provider.
		mCWResources = mController.getCEWE().getModule(CWMResources.class).getFactory();
		mFootnoteManager = footnoteManager;
		mPriceCalculatorPhotos = new PriceCalculatorPhotos(mCWResources.getArticleProvider(), getContext());
		initUI(productId, categories);
	}

	/**
	 * Init layout lazy
	 */
	public void initLazy() {
		// Needs the spinner created in initUI; if initUI returned early because no currency was
		// found, the spinner field is still null.
		mViewPriceListSpinner.initLazy();
	}

	private void initUI(final int productId, final ArticleCategory[] categories) {
		try {
			// Without a currency the method returns before adding any child view, so the view
			// stays empty and the table, footnote and spinner fields remain null.
			mCurrency = mCWResources.getArticleProvider().getCurrency();
		} catch (EntityNotFoundException e) {
			return;
		}
		final Context context = getContext();
		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		final int padding = UIProperties.dipToPix(10.0F);
		addView(root, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		//one linear layout which contains spinnerview and tableview
		LinearLayout linearProductSpinnerAndTable = new LinearLayout(context);
		linearProductSpinnerAndTable.setOrientation(LinearLayout.VERTICAL);

		mViewPriceListSpinner = new ViewPriceListSpinner(mController, productId, categories, mHideUnnecessarySpinners);
		//center spinner
		mViewPriceListSpinner.setGravity(Gravity.CENTER_HORIZONTAL);
		// Every spinner selection rebuilds the table for the same productId, with the categories,
		// quantity, quantity list and delivery choice reported by the spinner.
		mViewPriceListSpinner.setListener(
				(categories1, quantity, addons, delivery) -> onChangeTable(productId, categories1, quantity, addons, delivery));
		linearProductSpinnerAndTable.addView(mViewPriceListSpinner,
				new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mTableProduct = new ViewPriceListTable(mController);
		final LinearLayout.LayoutParams tableLayout = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		tableLayout.topMargin = padding;
		linearProductSpinnerAndTable.addView(mTableProduct, tableLayout);

		root.addView(linearProductSpinnerAndTable,
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mFootnoteTv = new HtmlTextView(context);
		mFootnoteTv.setPadding(padding, padding, padding, padding);
		mFootnoteTv.setTextSize(PRICE_LIST_TEXT_SIZE_SMALL);
		mFootnoteTv.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
		final LinearLayout.LayoutParams layoutParamsTv = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsTv.gravity = Gravity.NO_GRAVITY | Gravity.LEFT;
		root.addView(mFootnoteTv, layoutParamsTv);

		TextView tvText = new TextView(context);

		//create and set disclaimer
		//check if we have instant print prices for display the disclaimer
		boolean withInstantPrint = Arrays.contains(categories, ArticleCategory.InstantPrint);

		String disclaimer;
		// Instant-print price lists get the store-price note appended to the disclaimer, separated
		// by a space.
		if (withInstantPrint) {
			disclaimer = PriceDisclaimer
					.getPriceDisclaimer(mController, PriceDisclaimer.DisclaimerType.PRICELIST, true) + " "
					+ getContext().getString(R.string.c_price_vary_in_store);
		} else {
			disclaimer = PriceDisclaimer
					.getPriceDisclaimer(mController, PriceDisclaimer.DisclaimerType.PRICELIST, false);
		}

		//strip underline tags
		if (disclaimer.contains("<u>") && disclaimer.contains("</u>")) {
			disclaimer = disclaimer.replace("<u>", "");
			disclaimer = disclaimer.replace("</u>", "");
		}

		//63: compact html mode
		tvText.setText(
				WDYHtml.fromHtml(disclaimer, 63, null,
						new CustomTagHandler()));
		tvText.setPadding(padding, padding, padding, 0);
		tvText.setTextSize(PRICE_LIST_TEXT_SIZE_SMALL);
		tvText.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
		LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParamsText.gravity = Gravity.NO_GRAVITY | Gravity.RIGHT;
		root.addView(tvText, layoutParamsText);

		TextView updateDate = new TextView(context);
		updateDate.setGravity(Gravity.NO_GRAVITY | Gravity.RIGHT);
		updateDate.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
		updateDate.setPadding(padding, 0, padding, padding);
		updateDate.setTextSize(PRICE_LIST_TEXT_SIZE_SMALL);
		LinearLayout.LayoutParams layoutParamsDate = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParamsDate.gravity = Gravity.NO_GRAVITY | Gravity.RIGHT;
		// The date view is added with new TableLayout params; its right alignment comes from
		// setGravity on the TextView itself.
		root.addView(updateDate, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// A missing last-update date ends construction with a RuntimeException, while a missing
		// currency above only leaves the view empty.
		try {
			Date createdDate = mCWResources.getArticleProvider().getLastUpdated();
			SimpleDateFormat sdf = UtilText.createSimpleDateFormat(context.getResources()
					.getString(R.string.pl_update_date_datepattern));
			updateDate.setText(sdf.format(createdDate));
		} catch (EntityNotFoundException e) {
			throw new RuntimeException("It is not possible get the last updated");
		}

	}

	/**
	 * Collects every row for the current selection into keys and values, which must stay
	 * index-aligned because the table pairs them by position. Order of sections: base prices,
	 * addons, shipping, delivery time.
	 */
	protected void onChangeTable(final int productId,
			final ArticleCategory[] categories,
			final int quantity,
			final List<Integer> addons,
			final Pair<String, ViewPriceListSpinner.DeliverySpinnerType> delivery) {
		mChangeTable = ThreadUtils.switchThread(mChangeTable, () -> {
			try {
				final List<String> keys = new ArrayList<>();
				final List<String> values = new ArrayList<>();
				// Clears footnote markers from the previous run before any row builder requests
				// new ones.
				mFootnoteManager.reset();
				Interrupt.check();

				// Both values come from the same spinner pair, and only one of them uses the
				// selected id. For example ("2", DeliveryType) gives DeliveryType.fromId(2) and
				// STANDARD_DELIVERY, while a ShipmentMethod pair gives MAIL_ORDER and the chosen
				// method.
				final DeliveryType deliveryType = getDeliveryType(delivery);
				final ShipmentMethod shipmentMethod = getShipmentMethod(delivery);
				try {
					final List<Integer> articles;
					final ArticleCategory[] mCategories;

					// -1 means the product is a whole category
					if (productId != -1) {
						articles = Collections.singletonList(productId);
						// A single product without categories uses the first category of that
						// article; mCategories[0] later supplies the table title.
						if (categories == null) {
							mCategories = new ArticleCategory[1];
							List<ArticleCategory> productCategories = mCWResources.getArticleProvider().getArticleCategories(productId);
							mCategories[0] = productCategories.get(0);
						} else {
							mCategories = categories;
						}
					} else {
						// Whole-category mode prices every supported article of the given
						// categories.
						articles = ProjectSpecifics.getSupportedArticles(getContext(), categories);
						mCategories = categories;
					}

					Interrupt.check();

					// Page-based pricing is decided from the first article only: it holds for
					// Photobook but not PureBook. articles.get(0) requires at least one article
					// id.
					Set<ArticleCategory> articleCategories = UtilArticles
							.getArticleCategories(getContext(), articles.get(0));
					boolean pageBased = articleCategories.contains(ArticleCategory.Photobook)
							&& !articleCategories.contains(ArticleCategory.PureBook);
					final List<ArticleCategory> notAddedCategories = new ArrayList<>();
					Interrupt.check();

					List<Article> checkedArticles = UtilArticles.fromIds(getContext(), articles);
					// Sorting happens before the row loop, so the table rows follow the sorted
					// order.
					sortArticles(mCategories, checkedArticles);

					// For each article, addAddons first runs into throwaway lists only to learn
					// whether any addon rows would exist. It walks all checkedArticles, not just
					// the current one, so the containsAddons flag is the same for every iteration.
					// That flag selects formatMoneyOf for the base price.
					for (Article article : checkedArticles) {
						Interrupt.check();
						List<String> addonKeys = new ArrayList<>();
						addAddons(mCategories, quantity, addonKeys, new ArrayList<>(), deliveryType, checkedArticles, pageBased);
						addBaseArticle(quantity, addons, keys, values, deliveryType, pageBased, notAddedCategories, article, !addonKeys.isEmpty(), mCategories);
					}
					Interrupt.check();

					// Addon rows are appended only after all base article rows, so base prices
					// come first in the table.
					addAddons(mCategories, quantity, keys, values, deliveryType, checkedArticles, pageBased);
					Interrupt.check();

					// Shipping rows depend on a resource flag. With exactly one article that
					// article is priced; otherwise null makes getTransferOnCategoryOrArticle pick
					// the first article of the categories.
					if (getContext().getResources().getBoolean(R.bool.show_shipping_costs)) {
						//get the transfer article
						Article transferArticle = null;
						if (checkedArticles.size() == 1) {
							transferArticle = checkedArticles.get(0);
						}
						addTransferPrices(mCategories, quantity, keys, values, deliveryType, shipmentMethod, transferArticle);
					}
					Interrupt.check();
					addDeliveryTime(keys, values, checkedArticles, deliveryType);
					Interrupt.check();

					// The table title comes from the first category only, even when several
					// categories are listed.
					mTableProduct.setTitleTable(mStringProvider.getStringForProductCEWE(mCategories[0]));

					Interrupt.check();
					mTableProduct.setContent(keys, values);
					Interrupt.check();
				} catch (EntityNotFoundException e) {
					LoggerFactory.getLogger(getClass()).warn("failed", e);
				}
				setFootnoteText(mFootnoteManager.createFootnoteText());
			} catch (InterruptedException e) {

			}
		});

	}

	/**
	 * Runs through main.runNow because the caller is the worker thread. An empty text hides the
	 * footnote view completely instead of leaving blank padding.
	 */
	private void setFootnoteText(final CharSequence text) {
		main.runNow(() -> {
			mFootnoteTv.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
			mFootnoteTv.setText(text);
		});
	}

	/**
	 * For each article it collects base addons and adds one priced row per addon at the selected
	 * quantity, then adds video storage rows unless greeting cards are listed. Video storage rows
	 * are added only when the article had base addons.
	 */
	private void addAddons(ArticleCategory[] categories,
			int quantity,
			List<String> keys,
			List<String> values, DeliveryType delivery, List<Article> articles,
			boolean pageBased)
			throws EntityNotFoundException, InterruptedException {
		boolean addedPostcardAddonFirst = false;
		for (Article article : articles) {
			//If we find a postcard category, we'll only care about the first article
			if (Arrays.contains(categories, ArticleCategory.Postcards)) {
				if (addedPostcardAddonFirst) {
					break;
				}
				// With Postcards among the categories only the first article is processed; the
				// second iteration breaks out of the loop.
				addedPostcardAddonFirst = true;
			}
			// keys and values are passed in because, for wall decorations, getBaseAddons writes
			// wall holder rows straight into them even when the returned list is empty.
			List<AddOn> addOns = getBaseAddons(categories, keys, values, pageBased, article, new ArrayList<>(), delivery);
			if (!addOns.isEmpty()) {

				for (AddOn addOn : addOns) {
					Interrupt.check();
					String name = addOn.getName();
					Money money = mCWResources.getArticleProvider().getAddonPrice(article.getId(), quantity,
							addOn.getId(), 1, delivery);
					String price = money == null
							? PRODUCT_DEFAULT_STRING
							: Formatter.formatMoney(getContext(), money, Asterisks.LEVEL_NONE);
					// A row is skipped only when the name's last occurrence already carries the
					// same price. For example, with keys ["Gloss"] and values ["1,00"], "Gloss" at
					// "1,00" is dropped, but "Gloss" at "1,50" becomes a second row. If the lists
					// differ in length, every addon is added.
					if (keys.size() > 0 && keys.contains(name) && keys.size() == values.size()
							&& values.get(keys.lastIndexOf(name)).equals(price)) {
						continue;
					}
					keys.add(name);
					values.add(price);
				}

				if (!Arrays.contains(categories, ArticleCategory.GreetingCard)) {
					addVideoStorageOptions(quantity, keys, values, delivery, article);
				}
			}
		}
	}

	/**
	 * Adds longest and shortest delivery time
	 * 
	 * @param titles
	 *            keys
	 * @param prices
	 *            values
	 * @param deliveryType
	 */
	private void addDeliveryTime(final List<String> titles, final List<String> prices,
			final List<Article> articles, DeliveryType deliveryType) throws InterruptedException {
		// Collects the ids of all articles so the provider can report the shortest and longest
		// shipping time across them.
		final List<Integer> articleIds = new ArrayList<>();
		for (final Article article : articles) {
			Interrupt.check();
			articleIds.add(article.getId());
		}
		final String deliveryTime = UtilProductInfo
				.getLongestAndShortestShippingTime(articleIds, mCWResources.getArticleProvider(), deliveryType);
		// A null result or "0" adds no delivery row at all.
		if (deliveryTime != null && !deliveryTime.equals("0")) {
			// The count only chooses the plural form: a single-character result such as "3" is
			// parsed to 3, while any longer string, for example "10", uses 5. The row still shows
			// the provider's string unchanged.
			int daysCount = deliveryTime.length() == 1 ? Integer.valueOf(deliveryTime) : 5;
			titles.add(
					getContext().getString(R.string.delivery_time) + mFootnoteManager.getFootnoteAddon(
							PriceListFootnoteManager.FootnoteType.DELIVERY_DAYS));
			prices.add(deliveryTime + " " + getContext().getResources().getQuantityString(R.plurals.day_x, daysCount));
		}
	}

	private void addTransferPrices(final ArticleCategory[] categories, final int quantity, final List<String> titles,
			final List<String> prices, final DeliveryType deliveryType, final ShipmentMethod shipmentMethod,
			final Article article)
			throws InterruptedException {
		// On-site delivery has no shipping cost, so no transfer rows are added.
		if (deliveryType == DeliveryType.ON_SITE) {
			return;
		}

		// Returns titles and prices as two lists of equal length, appended in order to the table
		// lists.
		final android.util.Pair<List<String>, List<String>> transferCategoryOrArticle = getTransferOnCategoryOrArticle(categories, quantity,
				deliveryType, shipmentMethod, article);
		titles.addAll(transferCategoryOrArticle.first);
		prices.addAll(transferCategoryOrArticle.second);
	}

	private void addVideoStorageOptions(int quantity, List<String> titles, List<String> values,
			DeliveryType deliveryType, Article article) throws EntityNotFoundException {

		Money storage1yrPrice = null;
		// The list returned for the first storage category also collects the other four, in the
		// order 1, 3, 5, 10 and 30 years, and that order is the row order.
		List<AddOn> storageOption1yr = mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(),
				AddonCategory.VideoStorage1Year);
		storageOption1yr.addAll(mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(),
				AddonCategory.VideoStorage3Years));

		storageOption1yr.addAll(mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(),
				AddonCategory.VideoStorage5Years));

		storageOption1yr.addAll(mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(),
				AddonCategory.VideoStorage10Years));

		storageOption1yr.addAll(mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(),
				AddonCategory.VideoStorage30Years));

		for (AddOn addOn : storageOption1yr) {

			// Video storage rows whose name is already present are skipped, so the rows are not
			// duplicated across articles. If a price lookup fails, the row gets no price.
			if (!titles.contains(addOn.getName())) {
				titles.add(addOn.getName());
				// Reset for each addon so a failed lookup writes the empty placeholder instead of
				// the previous addon's price.
				storage1yrPrice = null;
				try {
					storage1yrPrice = mCWResources.getArticleProvider().getAddonPrice(article.getId(), quantity,
							addOn.getId(), 1, deliveryType);
				} catch (EntityNotFoundException e) {
					LoggerFactory.getLogger(getClass()).warn("failed to get video price", e);
				}
				values.add(storage1yrPrice == null
						? PRODUCT_DEFAULT_STRING
						: Formatter.formatMoney(getContext(), storage1yrPrice, Asterisks.LEVEL_NONE));
			}
		}
	}

	/**
	 * Collects the base addons of the article into baseAddons. For wall
	 * decorations the cheapest wall holder names and prices are added to
	 * addOnNames and addOnPrices directly.
	 */
	private List<AddOn> getBaseAddons(ArticleCategory[] categories, List<String> addOnNames,
			List<String> addOnPrices,
			boolean isPageBased, Article article, List<AddOn> baseAddons, DeliveryType deliveryType)
			throws EntityNotFoundException, InterruptedException {

		// Checked once before the category loop; the wall holder branch checks again per addon
		// category and per row.
		Interrupt.check();

		for (final ArticleCategory category : categories) {
			// This test does not depend on category, so page addons for the article's page step
			// are added once for each entry in categories.
			if (isPageBased) {
				baseAddons.addAll(
						mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(),
								AddonCategory.getAddonPagesForPageStep(article.getPageStep())));
			} else if (category == ArticleCategory.Postcards) {
				baseAddons.addAll(mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(),
						AddonCategory.PortoPostcard));
			} else if (category == ArticleCategory.GreetingCard) {
				baseAddons.addAll(
						mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(),
								AddonCategory.DesignContent));
				// After design content addons are added, the one with id 8034 is removed from the
				// whole collected list.
				removePremiumDesignContent(baseAddons);
			} //Wallbased instead of pagebased article
			else if (ArticleCategory.isMaterialCategory(category)) {

				// Parallel lists keyed by editor name; the same index in both refers to one wall
				// holder type.
				List<String> addonNamesWallHolder = new ArrayList<>();
				List<Money> addonPricesWallHolder = new ArrayList<>();

				for (AddonCategory addonCategory : mCWResources.getArticleProvider().getAddonCategories(article.getId())) {
					if (AddonCategory.isWallHolder(addonCategory)) {
						Interrupt.check();
						List<AddOn> wallHolderAddons = mCWResources.getArticleProvider().getAddOnsByArticle(
								article.getId(), addonCategory);
						for (AddOn addOn : wallHolderAddons) {

							// Wall holders with the same editor name are merged and the cheapest
							// price is kept. For example, two holders named "X" at 5.00 and 3.00
							// give one row at 3.00. Prices are looked up with quantity 0 and one
							// addon.
							int position = addonNamesWallHolder.indexOf(addOn.getEditorName());

							try {
								final Money price = mCWResources.getArticleProvider()
										.getAddonPrice(article.getId(), 0, addOn.getId(), 1, deliveryType);
								if (position < 0) {
									addonNamesWallHolder.add(addOn.getEditorName());
									addonPricesWallHolder.add(price);
								} else {

									//If already something in list check if price is cheaper
									if (price.getValue() < addonPricesWallHolder.get(position).getValue()) {
										addonPricesWallHolder.set(position, price);
									}
								}
							} catch (EntityNotFoundException e) {

							}

						}
					}
				}
				// Rows are written only when both target lists are given; a null price becomes the
				// empty placeholder.
				if (addOnNames != null && addOnPrices != null) {
					for (int i = 0; i < addonNamesWallHolder.size(); i++) {
						Interrupt.check();
						addOnNames.add(addonNamesWallHolder.get(i));
						addOnPrices.add(addonPricesWallHolder.get(i) == null ? PRODUCT_DEFAULT_STRING
								: Formatter.formatMoney(getContext(), addonPricesWallHolder.get(i),
								Asterisks.LEVEL_NONE));
					}
				}
			}
		}
		return baseAddons;
	}

	/**
	 * Matching addons are gathered first and removed afterwards with removeAll, because removing
	 * from addOns while iterating it would throw ConcurrentModificationException.
	 */
	private void removePremiumDesignContent(List<AddOn> addOns) {
		List<AddOn> toRemove = new ArrayList<>();

		for (AddOn addOn : addOns) {
			if (addOn.getId() == 8034) {
				toRemove.add(addOn);
			}
		}
		addOns.removeAll(toRemove);
	}

	@NotInMain
	private void addBaseArticle(final int quantity,
			final List<Integer> addons,
			final List<String> mKeys,
			final List<String> mValues, DeliveryType deliveryType, boolean isPageBased,
			List<ArticleCategory> notAddedCategories, Article article, boolean containsAddons,
			ArticleCategory[] productCategories)
			throws EntityNotFoundException {
		String articleTitle = ProjectSpecifics.getArticleTitle(getContext(), article.getId());

		// In portrait mode greeting card titles move their last comma-separated part onto a new
		// line. For example "Card, Folded, A5" becomes "Card, Folded<br/>A5".
		if (ArticleCategory.GreetingCard.equals(productCategories[0])
				&& !UtilOrientation.isDeviceInLandscapeMode(getContext())) {
			articleTitle = articleTitle.replaceFirst(" *, *([^,]*)$", "<br/>$1");
		}
		// Articles priced by the photo calculator disable the quantity spinner and get a subtitle
		// posted through the controller; the calculator appends its own rows.
		if (mPriceCalculatorPhotos.handlesAddingBasePrice(deliveryType, article, productCategories)) {
			mViewPriceListSpinner.disableQuantitySpinner();
			mPriceCalculatorPhotos.addBaseArticle(mKeys, mValues, deliveryType, article);
			mController.post(
					() -> mTableProduct.setSubTitleTable(mStringProvider.getStringForArticle(article.getId())));
		} else if (mPriceCalculatorPhotos.handlesAddingPhotoBPrices(article, productCategories)) {
			mViewPriceListSpinner.disableQuantitySpinner();
			mPriceCalculatorPhotos.addNonBaseArticle(mKeys, mValues, deliveryType, article);
			mController.post(
					() -> mTableProduct.setSubTitleTable(mStringProvider.getStringForArticle(article.getId())));
		} else {
			//add article title
			mKeys.add(articleTitle);

			// addons here holds the selectable quantities. For example, with addons [1, 10, 50]
			// and quantity 50, the index is 2, so lookups try 50, then 10, then 1.
			int addOn = addons.indexOf(quantity);
			Money price = null;

			boolean isInstantPrint = java.util.Arrays.equals(
					productCategories, new ArticleCategory[] {ArticleCategory.InstantPrint});
			// The quantities are walked downward from the selected one until a lookup resolves.
			// If quantity is not in addons, indexOf returns -1 and the loop body never runs, so no
			// price is found.
			for (; addOn >= 0; addOn--) {
				final int currentQuantity = addons.get(addOn);
				if (isInstantPrint) {
					//try to get kiosk price
					try {
						price = mCWResources.getArticleProvider().getCheapestPossibleArticlePrice(article.getId(),
								currentQuantity, deliveryType, InputSource.KIOSK);
						// A kiosk price is preferred for instant prints. break ends the walk
						// only when the kiosk lookup succeeds.
						break;
					} catch (Exception e1) {
						// fall-through, no exception-handling
					}
				}

				try {
					price = mCWResources.getArticleProvider()
							.getCheapestPossibleArticlePrice(article.getId(), currentQuantity, deliveryType);
					break;
				} catch (EntityNotFoundException e) {
					// A failed lookup records the article's categories and moves on to the next
					// smaller quantity.
					Log.i(getClass().getSimpleName(), e.getMessage());

					//Article is not available, remember its categories
					notAddedCategories.addAll(mCWResources.getArticleProvider().getArticleCategories(article.getId()));
				}
			}
			// If no price resolved, the title that was just added is removed again.
			if (price == null) {
				mKeys.remove(mKeys.size() - 1);
			}
			if (price != null) {
				String priceFormated;
				// On-site prices carry a level-one asterisk marker; mail-order prices carry none.
				final Asterisks hasMarker = deliveryType == DeliveryType.ON_SITE ? Asterisks.LEVEL_ONE : Asterisks.LEVEL_NONE;
				if (containsAddons) {
					priceFormated = Formatter.formatMoneyOf(getContext(), price, hasMarker);
				} else {
					priceFormated = Formatter.formatMoney(getContext(), price, hasMarker);
				}
				mValues.add(priceFormated);

				// Page-based articles get a second row with the same price labelled as the basic
				// price for the article's minimum page count.
				if (isPageBased) {
					String pagesCount = getContext().getResources().getString(
							R.string.basic_price_for_pages_without_price, article.getMinPages());
					mKeys.add(pagesCount);
					mValues.add(Formatter.formatMoney(getContext(), price, Asterisks.LEVEL_NONE));
				}
			}
		}
	}

	/**
	 * The sorts run in sequence, and each acts only when its category is present. Collections.sort
	 * is stable, so when categories combine, a later sort keeps the earlier order among equal
	 * elements.
	 */
	private void sortArticles(ArticleCategory[] categories, List<Article> articles) {
		sortPhotoscreensAndPosters(categories, articles);
		sortPhotoprints(categories, articles);
		sortAdventCalendars(categories, articles);
		sortWallDecos(categories, articles);
		sortGreetingCards(categories, articles);
	}

	/**
	 * The pair's first value must be a numeric id string when the type matches; Integer.valueOf
	 * throws NumberFormatException otherwise.
	 */
	private ShipmentMethod getShipmentMethod(final Pair<String, ViewPriceListSpinner.DeliverySpinnerType> delivery) {
		return delivery.getSecond() == ViewPriceListSpinner.DeliverySpinnerType.ShipmentMethod
				? ShipmentMethod.fromId(Integer.valueOf(delivery.getFirst()))
				: ShipmentMethod.STANDARD_DELIVERY;
	}

	private DeliveryType getDeliveryType(Pair<String, ViewPriceListSpinner.DeliverySpinnerType> delivery) {
		return delivery.getSecond() == ViewPriceListSpinner.DeliverySpinnerType.DeliveryType
				? DeliveryType.fromId(Integer.valueOf(delivery.getFirst()))
				: DeliveryType.MAIL_ORDER;
	}

	/**
	 * Orders prints by their shorter side ascending. For example a 10x15 print sorts before 13x18
	 * because 10 is less than 13.
	 */
	private void sortPhotoprints(ArticleCategory[] categories, List<Article> articles) {
		if (Arrays.contains(categories, ArticleCategory.Photoprint)) {
			Collections.sort(articles, (o1, o2) -> Float.compare(
					Math.min(o1.getSize().getHeight(), o1.getSize().getWidth()),
					Math.min(o2.getSize().getHeight(), o2.getSize().getWidth())));
		}
	}

	/**
	 * Sorts by base price ascending. On equal prices o1 goes first when o2's lower-cased editor
	 * name contains the fixed substring; otherwise the pair stays tied. A failed lookup prints the
	 * stack trace and counts as a tie.
	 */
	private void sortAdventCalendars(ArticleCategory[] categories, List<Article> articles) {
		if (Arrays.contains(categories, ArticleCategory.AdventCalendar)) {
			Collections.sort(articles, (o1, o2) -> {
				try {
					Money price1 = mCWResources.getArticleProvider().getArticleBasePrice(o1.getId());
					Money price2 = mCWResources.getArticleProvider().getArticleBasePrice(o2.getId());
					if (price1.getValue() < price2.getValue()) {
						return -1;
					} else if (price2.getValue() < price1.getValue()) {
						return 1;
					} else if (o2.getEditorName().toLowerCase().contains("ferrero")) {
						return -1;
					} else {
						return 0;
					}
				} catch (EntityNotFoundException e) {
					e.printStackTrace();
				}
				return 0;
			});
		}
	}

	/**
	 * Any material category among the entries turns on the height-then-width sort.
	 */
	private void sortWallDecos(ArticleCategory[] categories, List<Article> articles) {
		boolean includesWalldeco = false;
		for (final ArticleCategory deco : categories) {
			if (ArticleCategory.isMaterialCategory(deco)) {
				includesWalldeco = true;
			}
		}
		if (!includesWalldeco) {
			return;
		} //Sort by height, then width ascending
		Collections.sort(articles, (o1, o2) -> {
			final int compareResult = Float.compare(o1.getSize().getHeight(), o2.getSize().getHeight());
			if (compareResult != 0) {
				return compareResult;
			}
			return Float.compare(o1.getSize().getWidth(), o2.getSize().getWidth());
		});
	}

	/**
	 * Sorts by editor name with String.compareTo, so the order is case-sensitive: upper-case
	 * letters sort before lower-case.
	 */
	private void sortGreetingCards(ArticleCategory[] categories, List<Article> articles) {
		if (Arrays.contains(categories, ArticleCategory.GreetingCard)) {
			Collections.sort(articles, (o1, o2) -> o1.getEditorName().compareTo(o2.getEditorName()));
		}
	}

	private void sortPhotoscreensAndPosters(ArticleCategory[] categories, List<Article> articles) {
		if (Arrays.contains(categories, ArticleCategory.Poster)) {
			// Papers are fetched once before sorting so the comparator does not call the provider
			// for each comparison. Articles without a paper have no map entry.
			final Map<Integer, ArticlePaper> posterPapers = new HashMap<>();
			for (Article article : articles) {
				try {
					final ArticlePaper paper = mCWResources.getArticleProvider().getPaper(article.getId());
					if (paper != null) {
						posterPapers.put(article.getId(), paper);
					}
				} catch (EntityNotFoundException e) {
					LoggerFactory.getLogger(ViewPriceListDetails.class)
							.debug("failed to retrieve paper for Article: " + article.getId(), e);
				}
			}
			//Sort poster by paper and then by size ascending
			Collections.sort(articles, new Comparator<Article>() {

				// Position in this array is the paper sort key; a paper not listed, or a missing
				// one, gets index -1 and sorts before all listed papers.
				ArticlePaper[] paperOrder = new ArticlePaper[] {
						ArticlePaper.PPremiumGlossy,
						ArticlePaper.PPremiumMatt,
						ArticlePaper.PPremiumPerlmut,
						ArticlePaper.PSilkRaster,
						ArticlePaper.PFineArtMatt};

				int getPaperIndex(final ArticlePaper paper) {
					for (int i = 0; i < paperOrder.length; i++) {
						if (paperOrder[i] == paper) {
							return i;
						}
					}
					return -1;
				}

				@Override
				public int compare(Article o1, Article o2) {
					final ArticlePaper paper1 = posterPapers.get(o1.getId());
					final ArticlePaper paper2 = posterPapers.get(o2.getId());
					// For example Glossy (0) against Matt (1) gives -1, so the glossy poster sorts
					// first; only equal papers fall through to the size comparison.
					final int paperDiff = getPaperIndex(paper1) - getPaperIndex(paper2);
					if (paperDiff != 0) {
						return paperDiff;
					}
					// Within the same paper, posters sort by height and then width ascending;
					// equal sizes return 1.
					if (o1.getSize().getHeight() < o2.getSize().getHeight()) {
						return -1;
					}
					if (o1.getSize().getHeight() == o2.getSize().getHeight()) {
						if (o1.getSize().getWidth() < o2.getSize().getWidth()) {
							return -1;
						}
					}
					return 1;
				}
			});
		} else if (Arrays.contains(categories, ArticleCategory.Photoscreen)) {
			//Sort by size ascending
			Collections.sort(articles, (o1, o2) -> {
				if (o1.getSize().getHeight() < o2.getSize().getHeight()) {
					return -1;
				}
				if (o1.getSize().getHeight() == o2.getSize().getHeight()) {
					if (o1.getSize().getWidth() < o2.getSize().getWidth()) {
						return -1;
					}
				}
				return 1;
			});
		}
	}

	/**
	 * An inclusive quantity range with its price and the raw type string of the price entry; built
	 * by getPriceIntervals.
	 */
	private static class PriceInterval {

		private PriceInterval(int minQuantity, int maxQuantity, int price, String type) {
			this.minQuantity = minQuantity;
			this.maxQuantity = maxQuantity;
			this.price = price;
			this.type = type;
		}

		private int minQuantity, maxQuantity;
		private int    price;
		private String type;

		/**
		 * Both bounds are inclusive: an interval from 1 to 9 contains 1 and 9 but not 10.
		 */
		public boolean contains(int quantity) {
			return quantity >= minQuantity && quantity <= maxQuantity;
		}

	}

	/**
	 * @param categories
	 *            used to find an article if article is null
	 * @param packageSize
	 * @param deliveryType
	 * @param article
	 *            Maybe null
	 * @throws InterruptedException
	 */
	private android.util.Pair<List<String>, List<String>> getTransferOnCategoryOrArticle(
			final ArticleCategory[] categories, final int packageSize,
			final DeliveryType deliveryType,
			final ShipmentMethod shipmentMethod,
			Article article)
			throws InterruptedException {

		try {
			// Without a given article the first article of the categories is used; if the
			// categories have no articles, null is returned instead of a pair.
			if (article == null) {
				final List<Integer> articleIds = mCWResources.getArticleProvider().getArticles(categories);
				if (articleIds.size() == 0) {
					return null;
				}

				final int articleId = articleIds.get(0);
				article = mCWResources.getArticleProvider().getArticleById(articleId);
			}

			final int articleGroup = article.getGroup();

			final List<String> titles = new ArrayList<>();
			final List<String> prices = new ArrayList<>();

			for (final Transfer transfer : mCWResources.getArticleProvider().getTransfers()) {
				Interrupt.check();

				// Only transfers whose group matches the article's group produce rows.
				if (transfer.getGroup() == articleGroup) {
					// Model 2 adds one row for each base price that matches the provider's input
					// source and the delivery type. Shipping is the base price plus the unit price
					// for each piece after the first: base 499, unit 100 and packageSize 3 give
					// 699.
					if (transfer.getModel() == 2) {
						for (final Price price : article.getBasePrices().getPrices()) {
							Interrupt.check();
							if (price.getInputSource() == mCWResources.getArticleProvider().getInputSource().getId() &&
									price.getDeliveryType() == deliveryType.getId()) {
								titles.add(transfer.getName() + mFootnoteManager
										.getFootnoteAddon(PriceListFootnoteManager.FootnoteType.SHIPPING_COSTS));

								long basePrice = price.getTransferBasePrice();
								final long unitPrice = price.getTransferUnitPrice();

								//summarize base price and unit price
								long shipmentPrice = basePrice + unitPrice * (packageSize - 1);

								// When the provider has a shipment fee for this method, delivery
								// type and input source, it is added on top of the transfer price.
								if (mCWResources.getArticleProvider()
										.getShipmentFees(shipmentMethod, deliveryType,
												mCWResources.getArticleProvider().getInputSource().getId())
										!= null) {
									Money shippingFee = mCWResources.getArticleProvider()
											.getShipmentFees(shipmentMethod, deliveryType,
													mCWResources.getArticleProvider().getInputSource().getId());
									shipmentPrice += shippingFee.getValue();
								}
								prices.add(Formatter.formatMoney(getContext(),
										Money.moneyOf(mCurrency, shipmentPrice), Asterisks.LEVEL_NONE));
							}
						}
					} else {
						// Any other model uses quantity intervals sorted by minQuantity, so index
						// 0 is the interval that starts at 1.
						final List<PriceInterval> priceIntervals = getPriceIntervals(transfer, deliveryType);

						Collections.sort(priceIntervals, (o1, o2) -> o1.minQuantity - o2.minQuantity);

						//type of the first interval that has one
						String oneType = null;

						for (final PriceInterval interval : priceIntervals) {
							if (interval.type == null) {
								continue;
							}
							oneType = interval.type;
							break;
						}

						for (int index = 0; index < priceIntervals.size(); index++) {
							final PriceInterval priceInterval = priceIntervals.get(index);

							String label;
							// With the threshold discount type the labels are formatted as money;
							// otherwise they are plain numbers. Index 0 uses maxQuantity for an
							// "up to" title, and later intervals use minQuantity for a "from"
							// title. For example [1..9] and [10..max] give "up to 9" and "from
							// 10".
							if (DiscountType.THRESHOLD_FOR_TRANSFER.getId().equals(oneType)) {
								if (index == 0) {
									label = Formatter.formatMoney(getContext(),
											Money.moneyOf(mCurrency, priceInterval.maxQuantity), Asterisks.LEVEL_NONE);
								} else {
									label = Formatter.formatMoney(getContext(),
											Money.moneyOf(mCurrency, priceInterval.minQuantity), Asterisks.LEVEL_NONE);
								}
							} else {
								if (index == 0) {
									label = "" + priceInterval.maxQuantity;
								} else {
									label = "" + priceInterval.minQuantity;
								}

							}
							if (index == 0) {
								// A single interval has no limit to show, so its title is the
								// transfer name alone.
								if (priceIntervals.size() == 1) {
									titles.add(transfer.getName() + mFootnoteManager
											.getFootnoteAddon(PriceListFootnoteManager.FootnoteType.SHIPPING_COSTS));
								} else {
									titles.add(getContext().getResources()
											.getString(R.string.shipping_price_up_to, transfer.getName(), label)
											+ mFootnoteManager.getFootnoteAddon(
											PriceListFootnoteManager.FootnoteType.SHIPPING_COSTS));
								}
							} else {
								titles.add(getContext().getResources()
										.getString(R.string.shipping_price_from, transfer.getName(), label)
										+ mFootnoteManager
										.getFootnoteAddon(PriceListFootnoteManager.FootnoteType.SHIPPING_COSTS));
							}

							long price = priceInterval.price;
							if (mCWResources.getArticleProvider()
									.getShipmentFees(shipmentMethod, deliveryType,
											mCWResources.getArticleProvider().getInputSource().getId()) != null) {
								Money shippingFee = mCWResources.getArticleProvider()
										.getShipmentFees(shipmentMethod, deliveryType,
												mCWResources.getArticleProvider().getInputSource().getId());
								price += shippingFee.getValue();
							}

							prices.add(Formatter.formatMoney(getContext(), Money.moneyOf(mCurrency, price),
									Asterisks.LEVEL_NONE));
						}
					}
				}
			}
			return new android.util.Pair<>(titles, prices);
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
		}
		return new android.util.Pair<>(new ArrayList<>(), new ArrayList<>());
	}

	/**
	 * Returns a list with price intervals
	 *
	 * @param pricesContainer
	 * @param deliveryType
	 */
	private List<PriceInterval> getPriceIntervals(PricesContainer pricesContainer, DeliveryType deliveryType)
			throws EntityNotFoundException {
		final List<PriceInterval> mPriceList = new ArrayList<>();
		final int myInputSource = mCWResources.getArticleProvider().getInputSource().getId();

		final List<Price> basePrices = pricesContainer.getBasePrices().getPrices();
		for (int i = 0; i < basePrices.size(); i++) {
			Price basePrice = basePrices.get(i);

			// Only the first base price matching both the delivery type and the input source is
			// used; it opens an interval from 1 to Integer.MAX_VALUE.
			if (basePrice.getDeliveryType() == deliveryType.getId()) {
				if (basePrice.getInputSource() == myInputSource) {
					mPriceList.add(new PriceInterval(1, Integer.MAX_VALUE, basePrice.getPrice(),
							basePrice.getType()));
					break;
				}
			}
		}

		// Each matching discount closes the previous interval one below its quantity and opens a
		// new one. For example base 500 with discounts 10→300 and 50→0 gives [1..9 @500], [10..49
		// @300], [50..max @0]. The discounts are taken in list order, and a matching discount
		// needs a base interval already in the list.
		if (pricesContainer.getDiscountPrices() != null) {
			final List<Price> prices = pricesContainer.getDiscountPrices().getPrices();
			for (int i = 0; i < prices.size(); i++) {
				Price price = prices.get(i);

				if (price.getDeliveryType() == deliveryType.getId()) {
					if (price.getInputSource() == myInputSource) {
						// Math.max keeps the upper bound at least 1: a discount starting at
						// quantity 1 leaves the previous interval as [1..1].
						mPriceList.get(mPriceList.size() - 1).maxQuantity = Math.max(1, price.getQuantity() - 1);
						mPriceList.add(new PriceInterval(price.getQuantity(), Integer.MAX_VALUE, price.getPrice(),
								price.getType()));
					}
				}
			}
		}

		return mPriceList;
	}

}
