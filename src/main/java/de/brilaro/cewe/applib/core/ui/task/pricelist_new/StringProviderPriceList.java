/*
 * Maps price-list categories and article categories to display names taken from Android string
 * resources. It also looks up formatted prices and article names through the article provider of
 * the resources module, which is resolved once in the constructor. The controller supplies the
 * context used for resources and money formatting. A lookup that throws EntityNotFoundException is
 * logged and yields an empty string instead of propagating.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.i18n.Money;

import org.slf4j.LoggerFactory;

public class StringProviderPriceList implements AbsUIS_PriceList.IStringProviderPriceList {
	private UIController								mController;
	private CWResourcesFactory						mCWResources;
	public static final String			PRODUCT_DEFAULT_STRING	= "";

	public StringProviderPriceList(UIController controller) {
		this.mController = controller;
		// The factory is resolved once here, and every later price or name lookup in this class
		// goes through its article provider.
		this.mCWResources = mController.getCEWE().getModule(CWMResources.class).getFactory();
	}

	@Override
	public String getStringForProductCEWE(PriceListCategories category) {
		int resId;
		// Each listed category maps to exactly one string resource; any other value returns the
		// default string without touching resources.
		switch (category) {
		case PHOTOBOOK:
			resId = R.string.pl_product_photobook;
			break;
		case PHOTOS:
			resId = R.string.fotos;
			break;
		case WALLART:
			resId = R.string.st_tile_title_photoscreens;
			break;
		case CARDS:
			resId = R.string.pl_product_greetingcards;
			break;
		case POSTCARDS:
			resId = R.string.postcard;
			break;
		case CALENDAR:
			resId = R.string.calendars;
			break;
		case PURE:
			resId = R.string.st_tile_title_pure;
			break;
		default:
			return StringProviderPriceList.PRODUCT_DEFAULT_STRING;
		}

		String string = getStringResource(resId);
		// Upper-casing is decided on every call by a boolean resource, so it follows the resource
		// configuration rather than the code.
		if (this.mController.getContext().getResources().getBoolean(R.bool.is_main_product_name_uppercase)) {
			return string.toUpperCase();
		}
		return string;
	}

	@Override
	public String getStringForProductCEWE(ArticleCategory category) {
		// Scans in declaration order and uses the first price-list category whose article
		// categories contain the given one. PrintCreative and InstantPrint are skipped even when
		// contained, so they always end at the default string.
		for (PriceListCategories priceListCat : PriceListCategories.values()) {
			if (Arrays.contains(priceListCat.getArticleCategories(), category)) {
				if (!category.equals(ArticleCategory.PrintCreative)
						&& !category.equals(ArticleCategory.InstantPrint)) {
					return getStringForProductCEWE(priceListCat);
				}
			}
		}
		return PRODUCT_DEFAULT_STRING;
	}

	@Override
	public String getPriceString(int articleNo, boolean withVat) {
		return UtilProductInfo.getPrice(articleNo, withVat,
				this.mController.getContext(), this.mCWResources.getArticleProvider(), false);
	}

	@Override
	public String getPriceString(ArticleCategory... categoryToShowInList) {
		Money money;
		try {
			// Takes the cheapest base price across all given categories and formats it with the
			// first-level asterisk marker.
			money = this.mCWResources.getArticleProvider().getCheapestArticleBasePrice(
					categoryToShowInList);
			return Formatter.formatMoneyOf(this.mController.getContext(), money, Asterisks.LEVEL_ONE);
		} catch (EntityNotFoundException e) {
			// An unknown category is logged and the caller gets an empty price string rather than
			// an exception.
			LoggerFactory.getLogger(getClass()).error("Failed to get price", e);
		}
		return "";
	}

	@Override
	public String getStringResource(int resourceId) {
		return this.mController.getContext().getString(resourceId);
	}

	@Override
	public String getStringForArticle(int articleNo) {
		try {
			// An unknown article number is logged and produces an empty name.
			return this.mCWResources.getArticleProvider().getArticleById(articleNo).getEditorName();
		} catch (EntityNotFoundException e) {
			LoggerFactory.getLogger(getClass()).error("Failed to get name", e);
		}
		return "";
	}
}
