/*
 * Shows the price-list selectors for one article category: a delivery selector and a quantity
 * selector inside one ViewPriceListSpinnerAndroidStyle. Their entries come from the article
 * provider of the resource module. The constructor only lays out the view; initLazy creates both
 * adapters, fills them and wires the selection callback. setListener must supply an IViewSpinner
 * before any selection or the delayed first notification, since the listener is called without a
 * null check. Changing the delivery rebuilds the quantity tiers for that delivery, and both kinds
 * of change report category, chosen quantity, all tiers and chosen delivery to the listener.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.ShipmentMethodExcluded;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

/**
 * Die Klasse stellt die verschiednen Spinner für die PriceList dar.
 */
public class ViewPriceListSpinner extends LinearLayout{

    /**
     * Text size for both adapters' rows, passed to TextView.setTextSize, which treats it as scaled
     * pixels.
     */
    private static final int SIZE_TEXT = 15;
    private AdapterArray<Integer> mAdapterQuantity;
    private AdapterArray<Pair<String, DeliverySpinnerType>> mAdapterDelivery;
    private UIController mController;
    private ArticleCategory[] mSelectedCategory;
    private IViewSpinner mListener;
    private CWResources mCWResources;
    private ViewPriceListSpinnerAndroidStyle mSpinner;
    /**
     * Article id; a value above zero limits the quantity tiers to this article, otherwise every
     * article of the category contributes.
     */
    private int mArticle;
    /**
     * When set, a selector holding at most one entry is hidden after each selection change.
     */
    private boolean mHideUnnecassarySpinners;

    public ViewPriceListSpinner(UIController controller, int articleId, ArticleCategory[] selectedCategory, boolean hideUnnecassarySpinners){
        super(controller.getContext());
        this.mController = controller;
        // Every article, delivery and shipment lookup in this view goes through the factory of the
        // CWMResources module.
        CWMResources module = mController.getCEWE().getModule(CWMResources.class);
        mCWResources = module.getFactory();
        this.mSelectedCategory = selectedCategory;
        this.mArticle = articleId;
        this.mHideUnnecassarySpinners = hideUnnecassarySpinners;
        initUI();
    }

    private void initUI(){
        Context context = getContext();
        setOrientation(VERTICAL);
        // The single child that holds both selectors; initLazy later attaches the adapters to it.
        mSpinner = new ViewPriceListSpinnerAndroidStyle(context);

        mSpinner.setGravity(Gravity.FILL);
        addView(mSpinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adapters are null until this runs, so the spinner helpers below may only be used afterwards.
     */
    public void initLazy(){
        Context context = getContext();
        mAdapterQuantity = new AdapterArray<Integer>(context, new ArrayList())
        {
            @Override
            protected void setText(Integer t, TextView view, int i){
                int amount = t;
                int from = amount;
                // i now indexes the next tier, and each row's range ends one below the next tier's
                // start. For tiers [1, 10, 50] the rows read 1–9, 10–49 and "from 50". For [1, 2]
                // the first row is the single amount 1.
                i++;
                String text;
                if(i < mAdapterQuantity.getCount()){
                    int to = mAdapterQuantity.getItem(i) - 1;
                    if(from == to){
                        text = mController.getResources().getString(R.string.pl_amount_unique, from);
                    }else{
                        text = mController.getResources().getString(R.string.pl_amount_interval, from, to);
                    }
                }else{
                    text = mController.getResources().getString(R.string.pl_amount_of, from);
                }
                view.setText(text);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent){
                // The open drop-down list uses the light price-list color, while the closed
                // selector below uses the link color.
                TextView dropDownView = (TextView)super.getDropDownView(position, convertView, parent);
                dropDownView.setTextColor(mController.getContext().getResources().getColor(R.color.text_color_pricelist_light));
                dropDownView.setGravity(Gravity.START);
                dropDownView.setTextSize(SIZE_TEXT);
                return dropDownView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                TextView v = (TextView)super.getView(position, convertView, parent);
                v.setTextColor(mController.getContext().getResources().getColor(R.color.href));
                v.setGravity(Gravity.START);
                v.setTextSize(SIZE_TEXT);
                return v;
            }

            @Override
            public int getViewTypeCount(){
                return 1;
            }
        };
        mAdapterQuantity.setTextSize(SIZE_TEXT);

        mAdapterDelivery = new AdapterArray<Pair<String, DeliverySpinnerType>>(context, new ArrayList())
        {
            @Override
            protected void setText(Pair<String, DeliverySpinnerType> t, TextView view, int i){
                // The pair's first value is a numeric id as text, and the second decides whether
                // it is formatted as a delivery type or a shipment method.
                switch(t.getSecond()){
                    case DeliveryType:
                        view.setText(Formatter
                                .formatDeliveryType(mContext, mCWResources,
                                        DeliveryType.fromId(Integer.valueOf(t.getFirst()))));
                        break;
                    case ShipmentMethod:
                        view.setText(Formatter.formatShipmentMethod(mContext, mCWResources,
                                ShipmentMethod.fromId(Integer.valueOf(t.getFirst()))));
                        break;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent){
                TextView dropDownView = (TextView)super.getDropDownView(position, convertView, parent);
                dropDownView.setTextColor(mController.getContext().getResources().getColor(R.color.text_color_pricelist_light));
                dropDownView.setGravity(Gravity.START);
                dropDownView.setTextSize(SIZE_TEXT);
                return dropDownView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                TextView v = (TextView)super.getView(position, convertView, parent);
                v.setTextColor(mController.getContext().getResources().getColor(R.color.href));
                v.setGravity(Gravity.START);
                v.setTextSize(SIZE_TEXT);
                return v;
            }

            @Override
            public int getViewTypeCount(){
                return 1;
            }
        };
        String[] titlesForAdapters = new String[]{
                getContext().getString(R.string.pl_title_delivery),
                getContext().getString(R.string.pl_title_amount)
        };
        // Adapter order fixes the spinner indices: 0 is delivery and 1 is quantity.
        // setBackgroundForSpinner, disableQuantitySpinner and the hide loop rely on these indices,
        // and the titles follow the same order.
        mSpinner.setMultipleAdapters(new AdapterArray[]{mAdapterDelivery, mAdapterQuantity},
                titlesForAdapters, mHideUnnecassarySpinners);
        mSpinner.setOnItemChangedListener((adapterArray, newSpinnerPosition, selectedItem) -> {
            if (adapterArray == mAdapterDelivery) {
                // The quantity selector keeps its old position. If the rebuilt tier list is
                // shorter than that position, the first tier is reported instead; for example,
                // position 3 with new tiers [1, 10] reports 1.
                List<Integer> quantity = createAverageQuantity(mSelectedCategory);
                mAdapterQuantity.setArray(quantity);
                int selectedQuantity = (Integer)((mSpinner.getSelectedPositionByAdapter(mAdapterQuantity) >= quantity.size()) ?
                        quantity.get(0) :
                        quantity.get(mSpinner.getSelectedPositionByAdapter(mAdapterQuantity)));
                mListener.onChangeSpinner(mSelectedCategory, selectedQuantity, mAdapterQuantity.getArray(),
                        mAdapterDelivery.getItem(newSpinnerPosition));
            }else if(adapterArray == mAdapterQuantity){
                // A quantity change keeps the delivery that is currently selected.
                mListener.onChangeSpinner(mSelectedCategory, (int) mAdapterQuantity.getItem(newSpinnerPosition),
                        mAdapterQuantity.getArray(), mAdapterDelivery.getItem(
                                mSpinner.getSelectedPositionByAdapter(mAdapterDelivery)));
            }
            // Spinner ausblenden falls nur max ein Element in der Liste
            if(mHideUnnecassarySpinners){
                // Both spinners are checked each time, so one hidden earlier is shown again when a
                // rebuild gives it more than one entry.
                for(int i = 0; i < 2; i++){
                    Spinner spinner = mSpinner.getSpinner(i);
                    if(spinner.getAdapter().getCount() <= 1){
                        spinner.setVisibility(GONE);
                    }else{
                        spinner.setVisibility(VISIBLE);
                    }
                }
            }
        });
        // 1. initial Option
        mAdapterDelivery.setArray(createDelivery(mSelectedCategory));
        // Delivery must be filled and selected first, because createAverageQuantity reads the
        // selected delivery position to pick its tiers.
        mSpinner.selectChildBy(mAdapterDelivery, 0);

        mAdapterQuantity.setArray(createAverageQuantity(mSelectedCategory));
        mSpinner.selectChildBy(mAdapterQuantity, 0);

        // Index 0 is the delivery spinner and index 1 the quantity spinner, matching the adapter
        // order above.
        mSpinner.setBackgroundForSpinner(0, Color.WHITE);
        mSpinner.setBackgroundForSpinner(1, Color.WHITE);

        // After 100 ms both selectors are reset to their first entries and the listener receives
        // the initial state, so mListener must be set by then.
        mController.postDelayed(() -> {
            mSpinner.selectChildBy(mAdapterDelivery, 0);
            mSpinner.selectChildBy(mAdapterQuantity, 0);
            mListener.onChangeSpinner(mSelectedCategory, mAdapterQuantity.getItem(0),
                    mAdapterQuantity.getArray(), mAdapterDelivery.getItem(
                            0));
        }, 100);
    }

    /**
     * Hides the quantity spinner and, when it has a ViewGroup parent, that container too, running
     * the change through main.runNow.
     */
    public void disableQuantitySpinner(){
        main.runNow(() -> {
            Spinner spinnerQuantity = mSpinner.getSpinner(1);
            spinnerQuantity.setVisibility(GONE);
            if(spinnerQuantity.getParent() != null && spinnerQuantity.getParent() instanceof ViewGroup){
                ((ViewGroup)spinnerQuantity.getParent()).setVisibility(GONE);
            }
        });
    }

    public void setListener(IViewSpinner listener){
        this.mListener = listener;
    }

    private List<Integer> createAverageQuantity(ArticleCategory[] category){
        // Tiers are always built for the delivery entry currently selected.
        int deliverySpinnerPos = mSpinner.getSelectedPositionByAdapter(mAdapterDelivery);
        return createAverageQuantity(category, mAdapterDelivery.getItem(deliverySpinnerPos));
    }

    private List<Integer> createAverageQuantity(ArticleCategory[] category, Pair<String, DeliverySpinnerType> delivery){
        // The TreeSet keeps the tiers sorted ascending and unique, and 1 is always present, so the
        // first tier starts at one. Discount quantities 10, 50 and 10 give [1, 10, 50].
        Set<Integer> integerList = new TreeSet<>();
        integerList.add(1);
        int deliveryOption;
        // Shipment-method entries carry no delivery type id, so their discounts are matched
        // against the fixed delivery type id 1.
        if(delivery.getSecond() != DeliverySpinnerType.DeliveryType){
            deliveryOption = 1;
        }else{
            deliveryOption = Integer.valueOf(delivery.getFirst());
        }
        try
        {
            // IDs, die zu dieser Kategorie gehören.
            List<Integer> articleIdList = mCWResources.getArticleProvider().getArticles(category);
            // The category's first article is fetched before the branch, so an empty id list
            // throws IndexOutOfBoundsException, which the catch below does not handle.
            int articleId = articleIdList.get(0);

            Article article = mCWResources.getArticleProvider().getArticleById(articleId);
            article.getGroup();

            // Artikel über deren ID holen
            if(mArticle > 0){
                article = mCWResources.getArticleProvider().getArticleById(mArticle);
                addDiscountPriceToList(article, integerList, deliveryOption);
            }else{
                for(int id : articleIdList){
                    article = mCWResources.getArticleProvider().getArticleById(id);
                    addDiscountPriceToList(article, integerList, deliveryOption);
                }
            }
        }catch(EntityNotFoundException e){
            // On a missing entity the tiers gathered so far are returned, which is at least [1].
            e.printStackTrace();
        }

        return new ArrayList<Integer>(integerList);
    }

    private void addDiscountPriceToList(Article article, Set<Integer> integerList,
            int deliveryOption){
        // If the input source cannot be found it stays null, and prices of every input source are
        // accepted.
        InputSource inputSource = null;
        try{
            inputSource = mCWResources.getArticleProvider().getInputSource();
        }catch(EntityNotFoundException e){
            LoggerFactory.getLogger(getClass().getSimpleName()).error("Not input source?", e);
        }
        // Articles without discount prices add no tiers.
        if(article.getDiscountPrices() != null){
            for(Price price : article.getDiscountPrices().getPrices()){
                if(deliveryOption == price.getDeliveryType() && (inputSource == null || (inputSource.getId() == price.getInputSource()))){
                    integerList.add(price.getQuantity());
                }
            }
        }
    }

    private List<ShipmentMethod> createShipmentMethods(ArticleCategory[] category){
        try{
            int articleId;
            CWResources cwResources = mCWResources;

            List<Integer> articles = cwResources.getArticleProvider()
                    .getArticles(category);
            // The shipping group is taken from the first article of the category.
            articleId = articles.get(0);
            int shippingGroupId =
                    cwResources.getArticleProvider().getShippingGroupOfArticle(
                            articleId);

            // Postcard and on-site shipping groups offer no shipment methods.
            if(Arrays
                    .anyEquals(shippingGroupId, ShippingGroup.POSTCARD.getId(), ShippingGroup.ON_SITE.getId())){
                return Collections.emptyList();
            }
            final List<ShipmentMethod> set = new ArrayList<>();
            for(de.brilaro.cewe.xtci.model.ShipmentMethod shipment : cwResources.getArticleProvider()
                    .getShipmentMethods()){

                List<ShipmentMethodExcluded> list = shipment.getExcludeds();
                // A method is skipped when one of its exclusions is named "group" and holds this
                // shipping group's id. Null results from ShipmentMethod.fromId are not added.
                ShipmentMethodExcluded excluded =
                        Collections.first(list, item -> item.getName()
                                .equals("group")
                                && item.getValue() == shippingGroupId);
                if(excluded != null){
                    LoggerFactory.getLogger(getClass()).warn("shipment-method {} not supported for shipping-group {}", shipment.getId(), excluded.getValue());
                }else{
                    Collections.addIfNotNull(set, ShipmentMethod.fromId(Integer.valueOf(shipment.getId())));
                }
            }
            return set;
        }catch(EntityNotFoundException e){
            // A failed lookup yields no shipment methods, so the delivery list still gets its
            // delivery types.
            Log.w(ViewPriceListSpinner.class,
                    "failed to retrieve available shipment methods" +
                            e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Entries come first from the category's delivery types, then from every shipment method
     * except standard delivery, and the list is then sorted. If a lookup throws
     * EntityNotFoundException, the entries gathered so far are returned without sorting.
     */
    private List<Pair<String, DeliverySpinnerType>> createDelivery(ArticleCategory[] category){
        List<Pair<String, DeliverySpinnerType>> stringList = new ArrayList<>();
        try{
            List<DeliveryType> deliveryTypeList =
                    mCWResources.getArticleProvider().getDeliveryTypes(category);
            for(DeliveryType type : deliveryTypeList){
                // Point of sale für Postcards überspringen, On-site nur für InstantPrint
                if((type != DeliveryType.POINT_OF_SALES || !Arrays.contains(category, ArticleCategory.Postcards)) &&
                   (type != DeliveryType.ON_SITE || Arrays.contains(category, ArticleCategory.InstantPrint)))
                {
                    stringList.add(new Pair<>("" + type.getId(), DeliverySpinnerType.DeliveryType));
                }
            }
            for(ShipmentMethod method : createShipmentMethods(category)){
                // Standard Delivery herausfiltern
                if(method != ShipmentMethod.STANDARD_DELIVERY){
                    stringList.add(new Pair<>("" + method.getId(), DeliverySpinnerType.ShipmentMethod));
                }
            }

            sortDeliveryTypes(stringList);

        }catch(EntityNotFoundException e){
            e.printStackTrace();
        }
        return stringList;
    }

    /**
     * Moves entries whose id resolves to MAIL_ORDER ahead of the rest. Collections.sort is stable,
     * so the other entries keep their order.
     */
    private void sortDeliveryTypes(List<Pair<String, DeliverySpinnerType>> stringList) {
        java.util.Collections.sort(stringList, (s1, s2) -> {
            DeliveryType type = DeliveryType.fromId(Integer.valueOf(s1.getFirst()));
            if (type == DeliveryType.MAIL_ORDER) {
                return -1;
            }
            type = DeliveryType.fromId(Integer.valueOf(s2.getFirst()));
            if (type == DeliveryType.MAIL_ORDER) {
                return 1;
            }
            return 0;
        });
    }

    /**
     * Tells whether the string in a delivery pair is a delivery type id or a shipment method id.
     * The delivery adapter formats by it, and the tier builder matches by it.
     */
    protected enum DeliverySpinnerType
    {
        DeliveryType,
        ShipmentMethod
    }

    /**
     * Receives each selection change with the categories, chosen quantity, all quantity tiers and
     * the chosen delivery pair.
     */
    public interface IViewSpinner{

        void onChangeSpinner(
                ArticleCategory[] selectedCategory,
                int selectedQuantity,
                List<Integer> availableQuantities,
                Pair<String, DeliverySpinnerType> selectedDelivery);
    }
}
