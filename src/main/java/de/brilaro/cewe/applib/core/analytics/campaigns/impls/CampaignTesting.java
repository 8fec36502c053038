/*
 * Drives a postcard test campaign through a fixed sequence of steps, from welcome through product
 * display, editor, cart, login and order start and end to a finished state, using one enum field
 * that persist and restore save and reload by name. Each event handler rejects calls once the
 * stored step is past the step it handles, then advances when its condition holds and reports
 * whether it did. Category checks compare string ids through a shared helper. The final purchase
 * event resolves article order ids through the application's article provider.
 */
package de.brilaro.cewe.applib.core.analytics.campaigns.impls;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.campaigns.Campaign;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

public class CampaignTesting implements Campaign {
    public static final String CAMPAIGN_ID = "postcardtest";

    /**
     * Every guard compares ordinals of these constants, so their order defines which events are
     * still accepted; persisted names must match these constants for restore to succeed.
     */
    private enum CurrentStep{
        welcome, showProducts, openEditor, intoCart, login, order_begin, order_done, completed, campaignFinished
    }

    private Context mContext;
    /**
     * Starts at welcome for a new campaign; restore may replace it with a persisted name.
     */
    private CurrentStep mCurrentStep = CurrentStep.welcome;

    public CampaignTesting(Context c){
        mContext = c;
    }

    @Override
    public void restore(@Nullable String currentCampaignStep) {
        if(currentCampaignStep != null){
            try {
                // An unknown name makes valueOf throw; the exception is printed and the previous
                // step is kept, and a null argument changes nothing.
                mCurrentStep = CurrentStep.valueOf(currentCampaignStep);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public String persist(){
        return mCurrentStep.name();
    }

    @Override
    public boolean campaignFinished(){
        return mCurrentStep == CurrentStep.campaignFinished;
    }

    /**
     * Matches on the category's string id "postcards" rather than on an enum constant, logging
     * each id it checks; an empty list yields false.
     */
    private boolean hasPostcards(List<ArticleCategory> categories){
        for(ArticleCategory cat : categories){
            LoggerFactory.getLogger(CampaignTesting.class).info(cat.getStringId());
            if(cat.getStringId().equals("postcards")){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean welcome() {
        // Handlers accept calls at or before their own step, so a matching later event can jump
        // ahead: intoCart with postcards while still at welcome (0 is not above 3) moves straight
        // to login.
        if(mCurrentStep.ordinal() > CurrentStep.welcome.ordinal()){
            return false;
        }

        mCurrentStep = CurrentStep.showProducts;
        return true;
    }

    @Override
    public boolean showProducts(@Nonnull PageType pageType) {
        if(mCurrentStep.ordinal() > CurrentStep.showProducts.ordinal()){
            return false;
        }

        if(pageType == PageType.POSTCARD){
            mCurrentStep = CurrentStep.openEditor;
            return true;
        }
        return false;
    }

    @Override
    public boolean openEditor(@Nonnull List<ArticleCategory> categories) {

        LoggerFactory.getLogger(CampaignTesting.class).info("Got Editor-Opened-Event.");
        if(mCurrentStep.ordinal() > CurrentStep.openEditor.ordinal()){
            return false;
        }

        if(hasPostcards(categories)){
            mCurrentStep = CurrentStep.intoCart;
            return true;
        }

        return false;
    }

    @Override
    public boolean intoCart(@Nonnull List<ArticleCategory> categories) {
        if(mCurrentStep.ordinal() > CurrentStep.intoCart.ordinal()){
            return false;
        }

        if(hasPostcards(categories)){
            mCurrentStep = CurrentStep.login;
            return true;
        }
        return false;
    }

    @Override
    public boolean login(boolean successful) {
        // The successful flag is not read; any call at or before login advances to order_begin.
        if(mCurrentStep.ordinal() > CurrentStep.login.ordinal()){
            return false;
        }

        mCurrentStep = CurrentStep.order_begin;
        return true;
    }

    @Override
    public boolean orderprocess_begin(@Nonnull List<ArticleCategory> categories) {
        if(mCurrentStep.ordinal() > CurrentStep.order_begin.ordinal()){
            return false;
        }

        if(hasPostcards(categories)){
            mCurrentStep = CurrentStep.order_done;
            return true;
        }
        return false;
    }

    @Override
    public boolean orderprocess_done(@Nonnull List<ArticleCategory> categories) {
        if(mCurrentStep.ordinal() > CurrentStep.order_done.ordinal()){
            return false;
        }

        if(hasPostcards(categories)){
            mCurrentStep = CurrentStep.completed;
            return true;
        }
        return false;
    }

    @Override
    public boolean completed(@Nonnull XTCIFulfillmentProcessor.PurchaseResult done) {

        // There is no step guard here, so this can finish the campaign from any step; it checks
        // the result's article orders, parsing each order id as an integer article id.
        for(XTCIFulfillmentProcessor.XTCIArticleOrder articleOrder : done.getArticleOrders()){
            try {
                if(AbsApplicationCewe.getInstance(mContext).getCeweResources().getArticleProvider()
                        .getArticleCategories(Integer.parseInt(articleOrder.getId())).contains(ArticleCategory.Postcards)){
                    mCurrentStep = CurrentStep.campaignFinished;
                    return true;
                }
            }catch(Exception e){
                // A failing parse or lookup is logged and that order is skipped, so one bad id
                // does not stop the remaining orders from being checked.
                LoggerFactory.getLogger(CampaignTesting.class).info(""+e.toString());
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
