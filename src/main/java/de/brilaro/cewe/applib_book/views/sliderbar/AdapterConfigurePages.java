/*
 * Offers the selectable page counts of the photo book article chosen by the settings (category,
 * cover, paper) as slider positions, each with its price, and renders each position as a price
 * tooltip. The constructor builds the whole model once: createModel looks up the article, its
 * page-step addon and its construction manual, derives the number of positions from minimum pages,
 * maximum pages and step, and fills one PhotobookConfiguration per position. A price is the
 * article base price plus the addon price times the number of steps above the minimum. If a lookup
 * throws EntityNotFoundException, the model is left null and getCount returns 0.
 */
package de.brilaro.cewe.applib_book.views.sliderbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.CoverPages;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;

import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Slider bar adapter offering the page counts of a photo book with their prices.
 */
public class AdapterConfigurePages implements ISliderBar.ISliderBarAdapter {
	
	/**
	 * One slider position: its page count, the shared settings and its total price.
	 */
	public static class PhotobookConfiguration{
		private int totalPages;
		private InfoAssistent basicSettings;
		private Money price;
		
		public InfoAssistent getBasicSettings(){
			return basicSettings;
		}
		public Money getPrice(){
			return price;
		}
	}
	
	private PhotobookConfiguration[] mModel;
	private InfoAssistent mSettings;
	private UIController mController;
	private int mMaxAddonCount;
	private CWResources mCWResources;
	
	public AdapterConfigurePages(UIController controller, InfoAssistent settings) {
		mSettings = settings;
		mController = controller;
		mCWResources = mController.getCEWE().getModule(CWMResources.class).getFactory();
		// A failure anywhere in createModel, even after the count was set, resets the model to
		// null and the count to 0.
		try {
			createModel();
		}catch (EntityNotFoundException e) {
			LoggerFactory.getLogger(getClass()).warn("failed to create model", e);
			mModel = null;
			mMaxAddonCount = 0;
		}

	}
	
	private void createModel() throws EntityNotFoundException {
		Article article = mCWResources.getArticleProvider().getArticle(mSettings.getCategory(), mSettings.getCover(), mSettings.getPaper());
		int minPages = article.getMinPages();
		int step     = article.getPageStep();
		// Only the first addon for this page step is used; an empty list ends model creation with
		// an exception.
		List<AddOn> addons = mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.getAddonPagesForPageStep(step));
		AddOn addOn = null;
		if(addons.size() > 0)
			addOn = addons.get(0);
		if(addOn == null)
			throw new EntityNotFoundException("Addon for "+article.getId()+" is missing");

		ConstructionManualPhotobook manual = mCWResources.getConstructionManualsProvider().getConstructionManualPhotobook(article.getId());
		
		int maxPages = BookEditor.getMaxSinglePages(mCWResources, manual);
		// Example: minimum 24, maximum 96, step 8 gives (96-24)/8+1 = 10 positions.
		mMaxAddonCount = (maxPages-minPages)/step+1;
		mModel = new PhotobookConfiguration[mMaxAddonCount];
		
		for(int i=0;i<mMaxAddonCount;i++){
			// Page count i is read by index from the manual's cover page list, so that list must
			// hold at least as many entries as there are positions.
			int mSinglePages = manual.getProduction().getCover().getPages().get(i).getSinglePages();
			
			PhotobookConfiguration config = new PhotobookConfiguration();
			int maxPagesCeil = Integer.MAX_VALUE;
			if(article.getMaxPages() != null){
				maxPagesCeil = article.getMaxPages();
			}
			// The page count is capped by the article maximum when the article defines one.
			config.totalPages = Math.min(maxPagesCeil, mSinglePages);
			config.basicSettings = mSettings;
			
			// Example: 40 pages with minimum 24 and step 8 means 2 addon steps.
			int addonCount = (config.totalPages-minPages)/step;
			
			config.price = getPrice(article.getId(),addOn.getId(), addonCount);
			// A missing price turns into an exception, which the constructor catches and answers
			// with an empty model.
			if(config.price == null){
				throw new EntityNotFoundException("Money can't be null, article id: "+article.getId()+" addOn id: "+addOn.getId()+" adddonCount: "+addonCount);
			}
			mModel[i] = config;
		}
	}
	
	private Money getPrice(int articleId, int addonId, int count){
		CWMCart cart = mController.getCEWE().getModule(CWMCart.class);
		// Uses the cart's delivery type, else the article's first one; no types or a failed lookup
		// throws a RuntimeException, which the constructor does not catch.
		DeliveryType deliveryType = cart.getProperties().getDeliveryType();
		if(deliveryType == null){
			try {
				List<DeliveryType> list = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getDeliveryTypes(articleId);
				if(!list.isEmpty()){
					deliveryType = list.get(0);
				}else{
					throw new RuntimeException("No delivery types");
				}
			} catch (EntityNotFoundException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		Money basePrice;
		Money articleAddonPrice;
		try{
			// Returning null here makes createModel throw.
			basePrice = mCWResources.getArticleProvider().getArticleBasePrice(articleId);
		}catch(EntityNotFoundException e){
			Log.e(getClass(),"can't get money for article",e);
			return null;
		}
		try {
			articleAddonPrice = mCWResources.getArticleProvider().getAddonPrice(articleId,addonId,1,deliveryType);
		} catch (EntityNotFoundException e) {
			// Retries with the other delivery type: MAIL_ORDER falls back to POINT_OF_SALES, any
			// other type to MAIL_ORDER.
			DeliveryType dType = deliveryType == DeliveryType.MAIL_ORDER ? DeliveryType.POINT_OF_SALES : DeliveryType.MAIL_ORDER;
			
			try {
				articleAddonPrice = mCWResources.getArticleProvider().getAddonPrice(articleId,addonId,1,dType);	
			} catch (EntityNotFoundException e1) {
				Log.e(getClass(),"can't get money for article for MAIL_ORDER or POINT_OF_SALES",e1);
				return null;
			}
		}
		// Example: base 20, addon 3 and count 2 give 20 + 3 * 2 = 26.
		return basePrice.add(articleAddonPrice.mul(count));
	}
	
	
	@Override
	public int getCount() {
		return mMaxAddonCount;
	}

	@Override
	public PhotobookConfiguration getItem(int position) {
		// The position must lie in 0 to getCount() - 1.
		return mModel[position];
	}

	public int getTotalPages(int position) {
		return mModel[position].totalPages;
	}
	
	@Override
	public View getPositionView(int position, View convertView) {
		// A recycled view must be a PriceTooltip or null.
		PriceTooltip result = (PriceTooltip) convertView;
		if (result == null) {
			result = new PriceTooltip(mController.getContext());
		}
		// The legend is the page-count text, a space, and the formatted price.
		result.setLegend(mController.getResources().getString(R.string.as_tooltip_number_page,""+mModel[position].totalPages)+" "+ Formatter.formatMoneyOf(mController.getContext(), mModel[position].getPrice()));
		return result;
	}
	
	/**
	 * A tooltip with a white-text legend box above a pointer image.
	 */
	public static class PriceTooltip extends LinearLayout {
		private TextView mTvLegend;
		@SuppressWarnings("unused")
		private ImageView mIvScreenShot;
		private ImageView mIvSet;
		
		
		public PriceTooltip(Context context) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER);
			final int tlw = UIProperties.dipToPix(100.0F);
			LinearLayout legend = new LinearLayout(context);
			legend.setGravity(Gravity.CENTER);
			legend.setOrientation(LinearLayout.VERTICAL);
			legend.setBackgroundResource(R.drawable.global_sliderbar_legend_bg);
			mTvLegend = new TextView(context);
			mTvLegend.setGravity(Gravity.CENTER);
			mTvLegend.setTextColor(Color.WHITE);
			// The legend text has a fixed width of 100 dip.
			legend.addView(mTvLegend, new LayoutParams(tlw, ViewGroup.LayoutParams.FILL_PARENT));
			addView(legend,new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mIvSet = new ImageView(context);
			mIvSet.setImageResource(R.drawable.global_sliderbar_tooltip_set);
			addView(mIvSet,new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		public void setLegend(String legend){
			mTvLegend.setText(legend);
		}
	}
}
