/*
 * Builds the express checkout cart summary as a vertical stack of views. Each shipping group gets
 * a block with its projects, its photo pack savings, its shipping cost, its estimated delivery and
 * any extra fees. The coupon view and the total-and-terms view follow the groups. setModel does
 * all of this and clears and rebuilds the whole view on every call. The coupon callbacks change
 * the cart module's coupon data and then call ExpressCheckout.update. getViewTotal and
 * enableBtnBuy use the total view, which exists only after setModel has run with a non-null model.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelPhotopack;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.ViewControllerCoupon;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.core.i18n.Money;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.shoppingcart.CostType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ViewExpressCheckoutShoppingCart
        extends LinearLayout
{
    /**
     * Chooses the bottom margin used by createListParams: none, 1 dp, or the minimum UI margin.
     */
    public enum MARGIN
    {
        NONE, SMALL, BIG
    }

    ;
    private UIController          mController;
    /**
     * Created anew by every setModel call with a non-null model, and null until the first such
     * call.
     */
    private ViewTotalNTerms       mViewTotal;
    /**
     * Replaced on every setModel call with a non-null model. Its listener closes over
     * mExpressCheckout and mController.
     */
    private ViewControllerCoupon  mViewCoupon;
    private ExpressCheckout       mExpressCheckout;

    public ViewExpressCheckoutShoppingCart(UIController uiController, ExpressCheckout expressCheckout)
    {
        // The view uses the controller's context, so the controller must have a context when this
        // view is built.
        super(uiController.getContext());
        mController = uiController;
        mExpressCheckout = expressCheckout;
    }

    /**
     * @return the list of projects where photo projects are merged
     */
    private List<ModelProject> summarizePhotoProjects(List<ModelProject> projects)
    {
        List<ModelProject> retval = new ArrayList<>(projects);
        List<ModelProject> photoProjects = new ArrayList<>();
        for (ModelProject prj : projects)
        {
            if (prj.getType().equals(PhotoworldProjectType.PHOTODESK_XTCI))
            {
                photoProjects.add(prj);
            }
        }

        if (photoProjects.size() > 1)
        {
            retval.removeAll(photoProjects);
            ModelProject combined = null;
            for (ModelProject photoProject : photoProjects)
            {
                if (combined == null)
                {
                    combined = new ModelProject(photoProject);
                }
                else
                {
                    combined.setTotalPriceMoney(combined.getTotalPriceMoney().add(photoProject.getTotalPriceMoney()));
                    combined.setDescription(combined.getDescription() + photoProject.getDescription());
                }
            }
            retval.add(combined);
        }

        return retval;
    }

    public void setModel(ModelCart model, ViewTotalNTerms.TermsAndBuyListener listener)
    {
        // Old views are removed first, so repeated calls rebuild the summary from scratch. A null
        // model leaves the view empty.
        removeAllViews();
        this.setOrientation(VERTICAL);
        if (model == null) return;

        LinearLayout projectsLayout = null;
        ArrayList<String> shippingGroups = new ArrayList<>();

        List<ModelProject> projects = summarizePhotoProjects(model.getProjects());
        // Sorts by project id. An entry that is null or has a null id compares equal to
        // everything, so such entries keep no defined order.
        Collections.sort(projects, (o1, o2) -> {
                if (o1 == null || o1.getProjectId() == null)
                {
                    return 0;
                }
                else if (o2 == null || o2.getProjectId() == null)
                {
                    return 0;
                }
                return o1.getProjectId().compareTo(o2.getProjectId());
            }
        );

        // Shipping groups are collected in the order they first appear in the sorted list, without
        // duplicates and without null.
        for (int i = 0; i < projects.size(); i++)
        {
            String shippingGroup = projects.get(i).getShippingGroup();
            if (shippingGroup != null && !shippingGroups.contains(shippingGroup))
            {
                shippingGroups.add(shippingGroup);
            }
        }

        // On tablets the side padding is twice the standard margin.
        int padding = UIProperties.IsScreenTablet() ? UIProperties.GetMargin() * 2 : UIProperties.GetMargin();

        // Every group came from at least one project, so projectsLayout has always been created by
        // the time the group's shippingLayout is added to it. All groups share this single
        // projectsLayout.
        for (int ii = 0; ii < shippingGroups.size(); ii++)
        {
            String shippingGroup = shippingGroups.get(ii);

            boolean isFirstProject = true;
            for (int i = 0; i < projects.size(); i++)
            {
                ModelProject project = projects.get(i);
                // Projects with a null shipping group match no group, as null groups were
                // skipped when the group list was built.
                if (shippingGroup.equals(project.getShippingGroup()))
                {
                    if (projectsLayout == null)
                    {
                        projectsLayout = new LinearLayout(getContext());
                        projectsLayout.setOrientation(LinearLayout.VERTICAL);
                    }

                    // Only the first project of a group adds the group title, so each group has
                    // exactly one title row.
                    if (isFirstProject)
                    {
                        isFirstProject = false;

                        RelativeLayout titleLayout = new RelativeLayout(mController.getContext());
                        TextView projectName = new TextView(mController.getContext());
                        // Shipping group strings must parse as integers, since Integer.valueOf
                        // throws on anything else. Group "0" gets the generic products title. Any
                        // other group is titled after the project type of its first project.
                        if (Integer.valueOf(shippingGroup) == 0)
                        {
                            projectName.setText(R.string.ec_summary_products);
                        }
                        else
                        {
                            projectName.setText(mapProjectManagerIdToString(
                                    project.getProjectSummary().getAbstraction(DTProjectType.class).assertOk().get().getValue(),
                                    mController.getContext()
                            ));
                        }
                        projectName.setTextSize(16);

                        RelativeLayout.LayoutParams layoutParams =
                                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.setMargins(padding, 0, 0, 0);
                        titleLayout.addView(projectName, layoutParams);

                        projectsLayout.addView(titleLayout, createListParams(MARGIN.SMALL));
                    }

                    View textProject = createEntry(project);
                    // Each project row gets the light background and the horizontal padding used
                    // for the title, plus one standard margin above and below.
                    textProject.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
                    final int paddingVertical = UIProperties.GetMargin();
                    textProject.setPadding(padding, paddingVertical, padding, paddingVertical);
                    projectsLayout.addView(textProject, createListParams(MARGIN.SMALL));
                }
            }

            final LinearLayout shippingLayout = new LinearLayout(getContext());
            shippingLayout.setOrientation(LinearLayout.VERTICAL);
            shippingLayout.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
            projectsLayout.addView(shippingLayout, new LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            //PACKS
            List<ModelPhotopack> photopacks = model.getPhotopackModels();

            if (photopacks != null && photopacks.size() > 0)
            {
                for (ModelPhotopack photoPack : photopacks)
                {
                    // A photo pack is listed only in its own shipping group and only if units of
                    // it are used.
                    if (photoPack.getUsedUnitsOfPhotopack() > 0 && shippingGroup.equals(photoPack.getShippingGroup()))
                    {
                        //Order
                        String first = photoPack.getUsedUnitsOfPhotopack() + "×";
                        //Pack Name
                        String second = getContext().getString(
                                R.string.product_pack_short,
                                photoPack.getArtName(),
                                Math.max(0, photoPack.getAmountBeforeOrdering() - photoPack.getUsedUnitsOfPhotopack()) + "",
                                photoPack.getAmountBeforeOrdering() + ""
                        );
                        //PRICE
                        String price = "-" + Formatter.formatMoney(getContext(), photoPack.getSavedMoney());

                        // The row uses a RelativeLayout: the count sits at the left, the name sits
                        // to its right through the count's generated id, and the price text is
                        // pinned to the top right.
                        RelativeLayout pack = new RelativeLayout(mController.getContext());

                        TextView number = new TextView(mController.getContext());
                        number.setId(Compat.generateViewId());
                        number.setText(first);
                        number.setTextSize(16);

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutParams.setMargins(padding, padding, 0, 0);
                        pack.addView(number, layoutParams);

                        TextView name = new TextView(mController.getContext());
                        name.setText(second);
                        name.setTextSize(16);

                        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams2.addRule(RelativeLayout.RIGHT_OF, number.getId());
                        layoutParams2.setMargins(UIProperties.GetPadding(), padding, padding, 0);
                        pack.addView(name, layoutParams2);

                        TextView savingspricetext = new TextView(getContext());
                        savingspricetext.setId(Compat.generateViewId());
                        savingspricetext.setSingleLine(true);
                        savingspricetext.setSelected(true);
                        savingspricetext.setTextSize(16);

                        RelativeLayout.LayoutParams savingspricetexttParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        savingspricetexttParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        savingspricetexttParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        savingspricetexttParams.setMargins(0, padding, padding, 0);
                        pack.addView(savingspricetext, savingspricetexttParams);

                        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        mLayoutParams.bottomMargin = padding;
                        shippingLayout.addView(pack, mLayoutParams);
                    }
                }
            }

            //SHIPPINGCOSTS
            if (model.getCalculatedCart().getShippingGroupCosts(shippingGroup) != null && projectsLayout != null)
            {
                String shipingCosts = Formatter.formatMoney(mController.getContext(), model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.SHIPPING).getGross());
                if (shipingCosts != null && getContext().getResources().getBoolean(R.bool.show_shipping_costs))
                {
                    RelativeLayout title = new RelativeLayout(mController.getContext());
                    TextView savingspricetext = new TextView(mController.getContext());
                    savingspricetext.setText(mController.getContext().getString(R.string.libcewe1_priceview_title_delivery));
                    savingspricetext.setTextSize(16);

                    RelativeLayout.LayoutParams savingspricetextlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    savingspricetextlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    savingspricetextlayoutParams.setMargins(padding, padding, 0, 0);
                    title.addView(savingspricetext, savingspricetextlayoutParams);

                    TextView price = new TextView(getContext());
                    price.setId(Compat.generateViewId());
                    price.setTextSize(16);
                    price.setSingleLine(true);
                    price.setSelected(true);

                    price.setText(shipingCosts);
                    RelativeLayout.LayoutParams price2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    price2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    price2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    price2.setMargins(0, padding, padding, 0);
                    title.addView(price, price2);

                    shippingLayout.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }

            ///ETA
            {
                // The ETA text is looked up by the group key. A group with no entry in the
                // shipping times map gets no ETA row.
                if (model.getCalculatedCart().getShippingTimes() != null && projectsLayout != null)
                {
                    String eta = model.getCalculatedCart().getShippingTimes().get(shippingGroup);
                    if (eta != null)
                    {
                        RelativeLayout etaLayout = new RelativeLayout(mController.getContext());
                        TextView estimatedText = new TextView(mController.getContext());
                        estimatedText.setTextColor(getContext().getResources().getColor(R.color.textGray));
                        estimatedText.setAlpha(0.7f);
                        estimatedText.setText(getContext().getString(R.string.cart_estimatedshipping, eta));

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                        // When shipping costs are hidden by the resource flag, the ETA line takes
                        // the top margin the delivery row would otherwise have had.
                        int topPadding = 0;
                        if (!getContext().getResources().getBoolean(R.bool.show_shipping_costs))
                        {
                            topPadding = padding;
                        }
                        params.setMargins(padding, topPadding, 0, 0);
                        etaLayout.addView(estimatedText, params);
                        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        mLayoutParams.bottomMargin = padding;
                        shippingLayout.addView(etaLayout, mLayoutParams);
                    }
                }
            }

            // Groups without a cost entry have no extra costs to show, as with the checked access
            // for shipping costs above.
            if (model.getCalculatedCart().getShippingGroupCosts(shippingGroup) == null) continue;
            // Payment fee, shipment fee, sales tax and provincial sales tax are each shown only
            // when their gross value is not zero, through addExtraCostsView. Each one fetches the
            // group costs again from the calculated cart.
            String paymentcosts = Formatter.formatMoney(mController.getContext(), model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.PAYMENT_FEE).getGross());
            if (paymentcosts != null && model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.PAYMENT_FEE).getGross().getValue() != 0)
            {
                float fontsize = 16;
                addExtraCostsView(R.string.c_price_paymethod_fee, fontsize, padding, paymentcosts, shippingLayout);
            }

            String shipmentFee = Formatter.formatMoney(mController.getContext(), model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.SHIPMENT_FEE).getGross());
            if (shipmentFee != null && model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.SHIPMENT_FEE).getGross().getValue() != 0)
            {
                float fontsize = 16;
                addExtraCostsView(R.string.c_price_shipment_method_fee, fontsize, padding, shipmentFee, shippingLayout);
            }

            String saleeTax = Formatter.formatMoney(mController.getContext(), model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.SALES_TAX).getGross());
            if (saleeTax != null && model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.SALES_TAX).getGross().getValue() != 0)
            {
                float fontsize = 16;
                addExtraCostsView(R.string.c_price_sales_tax, fontsize, padding, saleeTax, shippingLayout);
            }

            String provincialSaleeTax = Formatter.formatMoney(mController.getContext(), model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.PROVINCIAL_SALES_TAX).getGross());
            if (provincialSaleeTax != null && model.getCalculatedCart().getShippingGroupCosts(shippingGroup).getCost(CostType.PROVINCIAL_SALES_TAX).getGross().getValue() != 0)
            {
                float fontsize = 16;
                addExtraCostsView(R.string.c_price_provincial_sales_tax, fontsize, padding, provincialSaleeTax, shippingLayout);
            }
        }

        // projectsLayout stays null only when no project has a shipping group, and in that case no
        // project block is added.
        if (projectsLayout != null)
        {
            this.addView(projectsLayout, createListParams(MARGIN.BIG));
        }

        mViewCoupon = new ViewControllerCoupon(mController);
        mViewCoupon.setListener(new ViewControllerCoupon.IViewCoupon()
        {
            @Override
            public void onChangeCoupon()
            {
                mExpressCheckout.update();
            }

            @Override
            public void onDeleteCoupon(String code)
            {
                // Removes the first coupon whose campaign code equals the deleted code and writes
                // the list back into the cart properties. The break ends the loop right after the
                // removal, so iteration does not go on over a list that may have just changed.
                // update is called even when no coupon matched.
                CWMCart cart = mController.getCEWE().getModule(CWMCart.class);

                CEWECartProperties p = cart.getProperties();
                if (p.getCouponData() != null)
                {
                    for (CouponData retailer : p.getCouponData())
                    {
                        if (retailer.getCampaign().getCode().equals(code))
                        {
                            ArrayList<CouponData> couponData = p.getCouponData();
                            couponData.remove(retailer);
                            p.setCouponData(couponData);
                            break;
                        }
                    }
                }
                mExpressCheckout.update();
            }
        });
        this.addView(mViewCoupon, createListParams(MARGIN.BIG));
        // The coupon view gets the refund amounts from the cart model, keyed by string.
        Map<String, Money> price = model.getTotalCouponRefund();
        mViewCoupon.setPrice(price);

        //Add TotalView
        mViewTotal = new ViewTotalNTerms(mController, 16);
        mViewTotal.setModel(model.getTotal());
        // Terms are disabled only when input source id is 0, delivery type id is 2 and payment
        // method id is 0. If any of the three is missing, or any other combination is set, the
        // terms stay enabled.
        CEWECartProperties props = new CEWECartProperties(model.getCalculatedCart().getProperties());
        if (props.getInputSource() != null && props.getDeliveryType() != null && props.getPaymentMethod() != null)
        {
            if (props.getInputSource().getId() == 0 && props.getDeliveryType().getId() == 2 && props.getPaymentMethod().getId() == 0)
            {
                mViewTotal.disableTerms(true);
            }
            else
            {
                mViewTotal.disableTerms(false);
            }
        }
        else
        {
            mViewTotal.disableTerms(false);
        }
        mViewTotal.setListener(listener);
        this.addView(mViewTotal, createListParams(MARGIN.NONE));
    }

    /**
     * Adds one row to layout with the label on the left and the price on the right, both at the
     * given font size. The row's top, side and bottom margins all use the group padding, the same
     * spacing as the delivery row.
     */
    private void addExtraCostsView(int textId, float fontsize, int padding, String price, ViewGroup layout)
    {
        RelativeLayout title = new RelativeLayout(mController.getContext());
        TextView savingspricetext = new TextView(mController.getContext());
        savingspricetext.setText(getContext().getString(textId));
        savingspricetext.setTextSize(fontsize);

        RelativeLayout.LayoutParams savingspricetextlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        savingspricetextlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        savingspricetextlayoutParams.setMargins(padding, padding, 0, 0);
        title.addView(savingspricetext, savingspricetextlayoutParams);


        TextView vPrice = new TextView(getContext());
        vPrice.setId(Compat.generateViewId());
        vPrice.setSingleLine(true);
        vPrice.setSelected(true);
        vPrice.setTextSize(fontsize);

        vPrice.setText(price);
        RelativeLayout.LayoutParams vPrice2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        vPrice2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        vPrice2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        vPrice2.setMargins(0, padding, padding, 0);
        title.addView(vPrice, vPrice2);

        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mLayoutParams.bottomMargin = padding;
        layout.addView(title, mLayoutParams);
    }

    public ViewTotalNTerms getViewTotal()
    {
        return mViewTotal;
    }

    public static String mapProjectManagerIdToString(String ProjectManagerId, Context mContext)
    {
        String name = mContext.getString(R.string.productgroup_more);
        if (ProjectManagerId.equals("cwbook"))
        {
            name = mContext.getString(R.string.pl_product_photobook);
        }
        else if (ProjectManagerId.equals("cwpurebook"))
        {
            name = mContext.getString(R.string.pl_product_photobook_pure);
        }
        else if (ProjectManagerId.equals("cwphotoscreen"))
        {
            name = mContext.getString(R.string.st_tile_title_photoscreens);
        }
        else if (ProjectManagerId.equals("cwwalldeco"))
        {
            name = mContext.getString(R.string.st_tile_title_photoscreens);
        }
        else if (ProjectManagerId.equals("cwcalendar"))
        {
            name = mContext.getString(R.string.calendars);
        }
        else if (ProjectManagerId.equals("cwmobilecase"))
        {
            name = mContext.getString(R.string.st_subtop_mobilecase);
        }
        else if (ProjectManagerId.equals("cwpostcard"))
        {
            name = mContext.getString(R.string.postcard);
        }
        else if (ProjectManagerId.equals("cwposter"))
        {
            name = mContext.getString(R.string.st_tile_title_photoscreens);
        }
        else if (ProjectManagerId.equals("cwprintcreative"))
        {
            name = mContext.getString(R.string.fotos);
        }
        else if (ProjectManagerId.equals("PHOTO_DESK_OMS"))
        {
            name = mContext.getString(R.string.fotos);
        }
        else if (ProjectManagerId.equals("PHOTO_DESK_XTCI"))
        {
            name = mContext.getString(R.string.fotos);
        }
        else if (ProjectManagerId.equals("cwadventcalendar"))
        {
            name = mContext.getString(R.string.calendars);
        }
        else if (ProjectManagerId.equals("cwcard"))
        {
            name = mContext.getString(R.string.pl_product_greetingcards);
        }

        return name;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * All list items fill the parent's width and wrap their content height. Only the bottom margin
     * differs by MARGIN.
     */
    private LinearLayout.LayoutParams createListParams(MARGIN margin)
    {
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        if (margin == MARGIN.NONE)
        {
            mParams.setMargins(0, 0, 0, 0);
        }
        else if (margin == MARGIN.SMALL)
        {
            mParams.setMargins(0, 0, 0, UIProperties.dipToPix(1));
        }
        else
        {
            mParams.setMargins(0, 0, 0, UIProperties.GetMarginMin());
        }
        return mParams;
    }

    /**
     * Builds the row for a single project. setModel gives it a background and padding afterward.
     */
    protected ViewOrderProject createEntry(ModelProject project)
    {
        ViewOrderProject vEntry = new ViewOrderProject(getContext());
        vEntry.setModel(project);
        return vEntry;
    }

    /**
     * @return the view showing the delivery and coupon information of the calculated cart
     */
    protected View getViewDeliveryAndCoupon(ModelCart model)
    {
        // Builds a delivery-and-coupon view from the model's calculated cart. setModel does not
        // call it.
        return new ViewOrderDeliveryNCoupon(getContext(), model.getCalculatedCart());
    }

    public void enableBtnBuy()
    {
        // Requires setModel to have run with a non-null model, because mViewTotal is created only
        // there.
        mViewTotal.enableBtnBuy();
    }

}
