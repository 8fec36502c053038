/*
 * Builds the views of a price-list screen: the category list, a wrapper that overlays a price
 * disclaimer footer on a list, and the view and title for each step of a PriceListState. For the
 * format/type, paper, cover/size, price-list and title steps, it asks IPriceListSpecifics whether
 * the current category has its own view creator. If so, it delegates to that creator and passes
 * itself along, so the creator can reuse helpers such as createGenericListEntry. Without one,
 * these methods return null, except that the price-list step falls back to a generic details view
 * and the title falls back to generic strings. The format/type step also clears any previous
 * article selection in the shared state first.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail.ViewPriceListDetails;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.List;

public class ViewCreatorPricelist implements IViewCreator {
	private UIController							mController;
	private ArticleProvider mArticleProvider;
	private IPriceListSpecifics					mPriceListSpecifics;
	private AbsUIS_PriceList.IStringProviderPriceList			mStringProvider;

	public ViewCreatorPricelist(UIController controller,
			AbsUIS_PriceList.IStringProviderPriceList stringProvider,
			ArticleProvider articleProvider,
			IPriceListSpecifics priceListSpecifics) {
		this.mController = controller;
		this.mStringProvider = stringProvider;
		this.mArticleProvider = articleProvider;
		this.mPriceListSpecifics = priceListSpecifics;
	}

	/**
	 * One row per category, titled through the string provider. A click forwards the category at
	 * that position to the listener, and clicks are ignored when the listener is null.
	 */
	ListView createCategoryView(final List<PriceListCategories> categories,
			final OnCategoryClickedListener listener) {
		ListView lv = new ListView(this.mController.getContext());
		lv.setOnItemClickListener((parent, view, position, id) -> {
			if (listener != null) {
				listener.onCategoryClicked(categories.get(position));
			}
		});

		BaseAdapter lvAdapter = new BaseAdapter() {
			@Override
			public String getItem(int position) {
				return ViewCreatorPricelist.this.mStringProvider
						.getStringForProductCEWE(categories.get(position));
			}

			@Override
			public int getCount() {
				return categories.size();
			}

			@Override
			public long getItemId(int position) {
				return categories.get(position).getClass().hashCode();
			}

			// A new entry is built for every call and convertView is not reused, so each row
			// carries only the title set here.
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewPriceListEntry userView = createGenericListEntry();
				String title = getItem(position);
				userView.setTitle(title);
				return userView;
			}
		};
		lv.setAdapter(lvAdapter);
		// With single choice mode, the ListView marks the tapped row as checked, and
		// ViewPriceListEntry shows this through its Checkable implementation.
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		return lv;
	}

	private View getFooterView() {
		return PriceDisclaimer.createPricedisclaimerFootnoteView(this.mController.getContext(), null,
				PriceDisclaimer.DisclaimerType.NORMAL);
	}

	@NonNull
	public View createFooterViewForList(ListView listView) {
		RelativeLayout myContainer = new RelativeLayout(mController.getContext());
		listView.setClipToPadding(false);
		listView.setPadding(0, 0, 0, UIProperties.dipToPix(50.0f));

		RelativeLayout.LayoutParams footerLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		footerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The footer is pinned to the bottom and the list is inserted beneath it, so the footer is
		// drawn above the list.
		myContainer.addView(getFooterView(), footerLayoutParams);

		RelativeLayout.LayoutParams listViewLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		listViewLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		myContainer.addView(listView, 0, listViewLp);

		return myContainer;
	}

	@NonNull
	public ViewPriceListEntry createGenericListEntry() {
		ViewPriceListEntry userView = new ViewPriceListEntry(this.mController.getContext());
		// Padding is twice the standard margin on every side.
		int margin2 = UIProperties.GetMargin() * 2;
		userView.setPadding(margin2, margin2, margin2, margin2);
		return userView;
	}

	/**
	 * Clears the article category, the product-specific state and the article number, which is set
	 * to -1.
	 */
	private void resetPriceListState(PriceListState state) {
		state.setArticleCategoryToShowInPriceList((ArticleCategory) null);
		state.setArticleNrToShowInPriceList(-1);
		state.setProductSpecificState(null);
	}

	@Override
	public View createFormatOrTypeView(PriceListState localState, View.OnClickListener onClickListener) {
		// The reset runs before the availability check, so a category without a specific creator
		// still loses the earlier selection.
		resetPriceListState(localState);
		if (this.mPriceListSpecifics.isViewCreatorAvailable(localState.getPriceListCategory())) {
			return this.mPriceListSpecifics
					.getViewCreatorForCategory(localState.getPriceListCategory(), this.mController, this.mStringProvider, this.mArticleProvider, this)
					.createFormatOrTypeView(localState,
							onClickListener);
		}
		// Without a category-specific creator, there is no format/type view.
		return null;
	}

	@Override
	public View createPaperView(PriceListState localState,
			View.OnClickListener onClickListener) {
		if (this.mPriceListSpecifics.isViewCreatorAvailable(localState.getPriceListCategory())) {
			return this.mPriceListSpecifics
					.getViewCreatorForCategory(localState.getPriceListCategory(), this.mController, this.mStringProvider, this.mArticleProvider, this)
					.createPaperView(
							localState, onClickListener);
		}
		return null;
	}

	@Override
	public View createCoverOrSizeView(PriceListState localState,
			View.OnClickListener onClickListener) {
		if (this.mPriceListSpecifics.isViewCreatorAvailable(localState.getPriceListCategory())) {
			return this.mPriceListSpecifics
					.getViewCreatorForCategory(localState.getPriceListCategory(), this.mController, this.mStringProvider, this.mArticleProvider, this)
					.createCoverOrSizeView(
							localState,
							onClickListener);
		}
		return null;
	}

	@Override
	public View createPriceListView(PriceListState localState,
			View.OnClickListener onClickListener) {
		if (this.mPriceListSpecifics.isViewCreatorAvailable(localState.getPriceListCategory())) {
			View priceListView = this.mPriceListSpecifics
					.getViewCreatorForCategory(localState.getPriceListCategory(), this.mController, this.mStringProvider, this.mArticleProvider, this)
					.createPriceListView(localState, onClickListener);
			// A specific creator may return null here to fall through to the generic details view
			// below.
			if (priceListView != null) {
				return priceListView;
			}
		}

		// Fall back to the generic details view
		ViewPriceListDetails priceList = new ViewPriceListDetails(mController,
				localState.getArticleNrToShowInPriceList(),
				localState.getArticleCategoryToShowInPriceList(), true,
				this.mStringProvider, new PriceListFootnoteManager(mController));
		priceList.initLazy();
		return priceList;
	}

	@Override
	public String getTitleForState(PriceListState localState) {
		// Generics
		if (localState.getCurrentState() == PriceListState.CurrentState.CATEGORIES) {
			return this.mStringProvider.getStringResource(R.string.nav_prices);
		} else if (localState.getCurrentState() == PriceListState.CurrentState.FORMAT_OR_TYPE) {
			return this.mStringProvider
					.getStringForProductCEWE(localState.getPriceListCategory());
		} else if (this.mPriceListSpecifics.isViewCreatorAvailable(localState.getPriceListCategory())) {
			String specificString = this.mPriceListSpecifics
					.getViewCreatorForCategory(localState.getPriceListCategory(), this.mController, this.mStringProvider, this.mArticleProvider, this)
					.getTitleForState(
							localState);
			if (specificString != null) {
				return specificString;
			}
		}

		// Generics
		if (localState.getCurrentState() == PriceListState.CurrentState.PRICELIST) {
			return this.mStringProvider
					.getStringForProductCEWE(localState.getPriceListCategory());
		}
		return null;
	}

	/**
	 * Called with the category at the clicked position in the list built by createCategoryView.
	 */
	interface OnCategoryClickedListener {
		public void onCategoryClicked(PriceListCategories productCategory);
	}
}
