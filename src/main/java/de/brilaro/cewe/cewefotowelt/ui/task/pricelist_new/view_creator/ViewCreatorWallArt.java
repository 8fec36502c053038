/*
 * Builds the wall-art steps of a price list as lists, one of wall-art types, one of papers and one
 * of sizes, each wrapped by the generic creator's footer view. Each list's click handler stores
 * the choice in a wall-art state kept inside the shared PriceListState, sets the category or
 * article number the price list should show, and then calls the passed listener. Later steps read
 * earlier choices: the paper list uses the chosen type, the size list uses type and paper, and
 * getTitleForState takes each step's title from the same state.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar.ViewPaper;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.ViewPaperResourceProviderPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.views.ViewChooseSize;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewCreatorWallArt implements IViewCreator {
	private UIController               mController;
	private ArticleProvider            mArticleProvider;
	/**
	 * Supplies the entry view for every row and the footer wrapper around every list built here.
	 */
	private ViewCreatorPricelist       mGenericCreator;
	/**
	 * Wraps the passed string provider; used for category names and for resolving paper string
	 * resources in titles.
	 */
	private StringProviderWallArt      mStringProvider;

	public ViewCreatorWallArt(UIController controller, AbsUIS_PriceList.IStringProviderPriceList stringProvider, ArticleProvider mArticleProvider, ViewCreatorPricelist genericCreator) {
		this.mController = controller;
		this.mArticleProvider = mArticleProvider;
		this.mGenericCreator = genericCreator;
		this.mStringProvider = new StringProviderWallArt(stringProvider);
	}
	@Override
	public View createFormatOrTypeView(final PriceListState s, final View.OnClickListener onClickListener) {
		// Only categories the article provider reports having are offered, so list positions index
		// this filtered list, not all categories of the price list category.
		final List<ArticleCategory> wallArtCategories = new ArrayList<>();
		for(ArticleCategory cat : s.getPriceListCategory().getArticleCategories()) {
			if(mArticleProvider.hasCategory(cat)) {
				wallArtCategories.add(cat);
			}
		}

		ListView list = new ListView(mController.getContext());
		list.setOnItemClickListener((parent, view, position, id) -> {
			// If the second of three categories was filtered out, position 1 here is the third
			// category.
			ArticleCategory newCat = wallArtCategories.get(position);
			// Storing the type in the wall-art state lets the paper step, the size step and
			// getTitleForState read it later.
			getWallArtSpecificState(s).setWallartType(newCat);
			s.setArticleCategoryToShowInPriceList(newCat);
			if(onClickListener != null) {
				// The listener gets null instead of the clicked row view; the same holds in the
				// other two lists.
				onClickListener.onClick(null);
			}
		});
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return wallArtCategories.size();
			}

			@Override
			public String getItem(int position) {
				return mStringProvider.getStringForWallArtCategory(wallArtCategories.get(position));
			}

			@Override
			public long getItemId(int position) {
				return wallArtCategories.get(position).hashCode();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new entry is built on every call and convertView is never reused.
				ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
				entry.setTitle(getItem(position));
				// The price shown is the lowest across all articles of that category.
				String price = UtilProductInfo.getLowestPrice(mArticleProvider.getArticles(wallArtCategories.get(position)), mArticleProvider, mController.getContext(), false);
				entry.setPrice(price);
				return entry;
			}
		});
		return mGenericCreator.createFooterViewForList(list);
	}

	@Override
	public View createPaperView(final PriceListState s, final View.OnClickListener onClickListener) {
		// Fetched once so the click handler below writes into the same state object the paper list
		// was built from.
		final WallartSpecificState productSpecificState = getWallArtSpecificState(s);
		final ViewPaperResourceProviderPoster viewPaperResourceProvider = new ViewPaperResourceProviderPoster();
		InfoAssistent assistent = new InfoAssistent(productSpecificState.getWallartType(), ArticleCategory.Calendar);

		Map<ArticlePaper, Integer> mapPapers;

		// On any lookup failure the error is logged and null is returned, so no paper view is
		// produced.
		try {
			mapPapers = viewPaperResourceProvider.getMapPapers(mArticleProvider, assistent);
		} catch (EntityNotFoundException | RuntimeException e) {
			Log.e(ViewPaper.class.getSimpleName(), "Could not find papers!", e);
			return null;
		}

		final List<AbsUISAssistent.AssistentItem> paperItems = ViewPaper.getPapers(mapPapers, mController, mArticleProvider, assistent, viewPaperResourceProvider);

		ListView list = new ListView(mController.getContext());
		list.setOnItemClickListener((parent, view, position, id) -> {
			AbsUISAssistent.AssistentItem selectedPaper = paperItems.get(position);
			// The paper is recovered from the item id, and the same id selects the article number
			// below.
			productSpecificState.setPaper(ArticlePaper.fromWdyId(selectedPaper.getId()));
			// If no map key has a matching id, the article number stays unchanged; if several
			// match, the last one visited wins.
			for (Map.Entry<ArticlePaper, Integer> mapItem : mapPapers.entrySet()) {
				if (mapItem.getKey().getWdyId().equals(selectedPaper.getId())) {
					s.setArticleNrToShowInPriceList(mapItem.getValue());
				}
			}
			if (onClickListener != null) {
				onClickListener.onClick(null);
			}
		});
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return paperItems.size();
			}

			@Override
			public String getItem(int position) {
				// Item id, then paper, then string resource id, then the localized string.
				return mController.getContext().getString(viewPaperResourceProvider.getStringForPaper(ArticlePaper.fromWdyId(paperItems.get(position).getId())));
			}

			@Override
			public long getItemId(int position) {
				return paperItems.get(position).getId().hashCode();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
				entry.setTitle(getItem(position));
				String price = Formatter.formatMoneyOf(mController.getContext(), paperItems.get(position).getMoney(), Asterisks.LEVEL_ONE);
				entry.setPrice(price);
				return entry;
			}
		});
		return mGenericCreator.createFooterViewForList(list);
	}

	@Override
	public View createPriceListView(PriceListState s, View.OnClickListener onClickListener) {
		// No wall-art specific price list view is built; null is returned.
		return null;
	}

	@Override
	public View createCoverOrSizeView(final PriceListState s, final View.OnClickListener onClickListener) {
		WallartSpecificState productSpecificState = getWallArtSpecificState(s);
		// The paper is added only if one was chosen, so without a paper choice the size choices
		// come from the type alone.
		WallDecoSelection selection = new WallDecoSelection(productSpecificState.getWallartType());
		if(productSpecificState.getPaper() != null) {
			selection.setPaper(productSpecificState.getPaper());
		}

		CWMResources module = mController.getCEWE().getModule(CWMResources.class);

		// The choices are computed once, using the article provider of the resources module rather
		// than mArticleProvider.
		final ViewChooseSize.SizeChoice[] choices = new ViewChooseSize(mController.getContext(), module.getFactory().getArticleProvider(), selection).getChoices();
		ListView list = new ListView(mController.getContext());
		list.setOnItemClickListener((parent, view, position, id) -> {
			Article article = choices[position].sampleArticle;
			// The choice text is saved so getTitleForState can return it as the price list title.
			productSpecificState.setSize(choices[position].text);
			// The article number comes from the choice's sample article.
			s.setArticleNrToShowInPriceList(article.getId());
			if(onClickListener != null) {
				onClickListener.onClick(null);
			}
		});
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return choices.length;
			}

			@Override
			public String getItem(int position) {
				return choices[position].text;
			}

			@Override
			public long getItemId(int position) {
				return choices[position].hashCode();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewPriceListEntry entry = mGenericCreator.createGenericListEntry();
				entry.setTitle(getItem(position));
				String price = choices[position].priceText.toString();
				entry.setPrice(price);
				return entry;
			}
		});
		return mGenericCreator.createFooterViewForList(list);
	}

	@Override
	public String getTitleForState(PriceListState s) {
		ViewPaperResourceProviderPoster viewPaperResourceProvider = new ViewPaperResourceProviderPoster();
		// Each step's title names the choice made in the step before it.
		switch(s.getCurrentState()) {
			case PAPER:
				return mStringProvider.getStringForWallArtCategory(getWallArtSpecificState(s).getWallartType());
			case COVER_OR_SIZE:
				// Falls back to the type name when the paper step was skipped.
				if (getWallArtSpecificState(s).getPaper() != null) {
					return mStringProvider.getStringResource(viewPaperResourceProvider.getStringForPaper(getWallArtSpecificState(s).getPaper()));
				} else {
					return mStringProvider.getStringForWallArtCategory(getWallArtSpecificState(s).getWallartType());
				}
			case PRICELIST:
				WallartSpecificState wallartSpecificState = getWallArtSpecificState(s);
				return wallartSpecificState.getSize();
			default:
				return null;
		}
	}

	/**
	 * Any state that is not wall-art, including none, is replaced by a fresh one whose fields are
	 * all null, so the first call after another product discards that product's state.
	 */
	private WallartSpecificState getWallArtSpecificState(PriceListState s) {
		if(!(s.getProductSpecificState() instanceof WallartSpecificState)) {
			s.setProductSpecificState(new WallartSpecificState());
		}
		return (WallartSpecificState)s.getProductSpecificState();
	}

	/**
	 * Holds the type, paper and size choices across steps; each field is null until its step has
	 * been clicked.
	 */
	private class WallartSpecificState implements PriceListState.IProductSpecificState {
		private ArticleCategory      mWallartType;
		private ArticlePaper         mPaper;
		private String               mSize;

		public String getSize() {
			return mSize;
		}

		public void setSize(String mSize) {
			this.mSize = mSize;
		}

		public ArticlePaper getPaper() {
			return mPaper;
		}

		public void setPaper(ArticlePaper mPaper) {
			this.mPaper = mPaper;
		}

		public ArticleCategory getWallartType() {
			return mWallartType;
		}

		public void setWallartType(ArticleCategory mWallartType) {
			this.mWallartType = mWallartType;
		}
	}
}
