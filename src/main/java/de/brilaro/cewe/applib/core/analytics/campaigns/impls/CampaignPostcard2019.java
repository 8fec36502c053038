/*
 * Tracks one user's progress through a postcard purchase campaign as a single enum step that
 * callers save with persist and reload with restore. Each event method compares the stored step's
 * ordinal with the step it handles, and checks for the postcard article category where it is given
 * one. When both checks pass, the method sets a new step and returns true. Otherwise it returns
 * false and leaves the step alone. The completed event resolves each purchase's product id to
 * article categories through the application's article provider, and the first postcard match ends
 * the campaign.
 */
package de.brilaro.cewe.applib.core.analytics.campaigns.impls;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.campaigns.Campaign;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lets the User do a campaign, which ends after buying 1 Postcard order.
 */
public class CampaignPostcard2019 implements Campaign{
    public static final String CAMPAIGN_ID = "";

    /**
     * The constants are ordered as the campaign's steps, and every guard compares ordinals, so
     * inserting or reordering constants changes which events are accepted; persisted names must
     * also keep matching these constants for restore to find them.
     */
    private enum CurrentStep {
        welcome, showProducts, openEditor, intoCart, login, order_begin, order_done, completed, campaignFinished
    }


    private Context mContext;
    private CurrentStep mCurrentStep = CurrentStep.welcome;

    public CampaignPostcard2019(Context c){
        mContext = c;
    }

    /**
     * A null argument keeps the current step; a name that matches no constant makes valueOf throw,
     * which is caught and printed so the previous step stays in place.
     */
    @Override
    public void restore(@Nullable String currentCampaignStep) {
        if(currentCampaignStep != null){
            try {
                mCurrentStep = CurrentStep.valueOf(currentCampaignStep);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the constant's name, the same form that restore parses back.
     */
    @Override
    @Nullable
    public String persist(){
        return mCurrentStep.name();
    }


    @Override
    public boolean campaignFinished(){
        return mCurrentStep == CurrentStep.campaignFinished;
    }

    @Override
    public boolean welcome() {
        // Passes only when the stored step lies beyond welcome: the initial step (ordinal 0)
        // returns false, while a restored intoCart (ordinal 3) passes and is set to showProducts.
        if(mCurrentStep.ordinal() > CurrentStep.welcome.ordinal()){
            mCurrentStep = CurrentStep.showProducts;
            return true;
        }
        return false;
    }

    @Override
    public boolean showProducts(@Nonnull PageType pageType) {
        if(mCurrentStep.ordinal() > CurrentStep.showProducts.ordinal()){
            if(pageType.equals(PriceListCategories.POSTCARDS.name())){
                mCurrentStep = CurrentStep.openEditor;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean openEditor(@Nonnull List<ArticleCategory> categories) {
        // Needs both a step past openEditor and a category list containing the postcard category;
        // if either is missing, the step is left unchanged.
        if(mCurrentStep.ordinal() > CurrentStep.openEditor.ordinal()){
            if(categories.contains(ArticleCategory.Postcards)){
                mCurrentStep = CurrentStep.intoCart;
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean intoCart(@Nonnull List<ArticleCategory> categories) {
        if(mCurrentStep.ordinal() > CurrentStep.intoCart.ordinal()){
            if(categories.contains(ArticleCategory.Postcards)){
                mCurrentStep = CurrentStep.login;
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean login(boolean successful) {
        return false;
    }

    @Override
    public boolean orderprocess_begin(@Nonnull List<ArticleCategory> categories) {
        return false;
    }

    @Override
    public boolean orderprocess_done(@Nonnull List<ArticleCategory> categories) {
        return false;
    }

    @Override
    public boolean completed(@Nonnull XTCIFulfillmentProcessor.PurchaseResult done) {
        // Of all the constants, only campaignFinished (ordinal 8) lies past completed (ordinal 7),
        // so purchases are examined only from that step.
        if (mCurrentStep.ordinal() > CurrentStep.completed.ordinal()) {
            // Each purchase's product id is parsed as an integer article id and looked up in the
            // article provider; the first one whose categories include postcards sets the final
            // step and returns true.
            for (XTCIFulfillmentProcessor.XTCIPurchase purchase : done.getPurchases()) {
                try {
                    if (AbsApplicationCewe.getInstance(mContext).getCeweResources().getArticleProvider()
                            .getArticleCategories(Integer.parseInt(purchase.getProductId()))
                            .contains(ArticleCategory.Postcards)) {
                        mCurrentStep = CurrentStep.campaignFinished;
                        return true;
                    }
                } catch (Exception e) {
                    // purchases whose article cannot be resolved are skipped
                }
            }
        }
        return false;

    }

    @Nonnull
    @Override
    public String campaignId() {
        return CAMPAIGN_ID;
    }
}
