/*
 * Tracks one user's progress through a postcard funnel as a single ordered step, advanced by the
 * Campaign callbacks welcome, showProducts, openEditor, intoCart, orderprocess_begin,
 * orderprocess_done and completed. Each step callback compares the stored step's ordinal with its
 * own step. It advances only when the stored step is not already past it, so events may skip ahead
 * but never move the state backward. The step is saved and reloaded as its enum name through
 * persist and restore. The campaign counts as finished once a purchase containing a postcard
 * article arrives.
 */
package de.brilaro.cewe.cewefotowelt.Analytics.Campaigns;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.campaigns.Campaign;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

/**
 * Default PostcardCampaign
 * <p>
 * Welcome -> der User lernt dass wir Postkarten anbieten
 * Show Products -> der User sucht sich ein Motiv für die Karte aus und navigiert dazu direkt in den Editor
 * Öffne den Editor mit dem ausgesuchten Motiv
 * legt die Karte in den Warenkorb
 * startet den Bestellprozess
 * schließt diesen ab
 */
public class PostcardCampaign201907 implements Campaign {

    public final static String CAMPAIGN_ID = "postcard201907";
    private Context mContext;
    /**
     * Only this page type advances the showProducts step.
     */
    private PageType mProduct = PageType.POSTCARD;
    /**
     * The declaration order of the enum values defines the funnel; every step check relies on
     * ordinal comparisons.
     */
    private CurrentStep mCurrentStep = CurrentStep.welcome;

    public PostcardCampaign201907(Context context){
        this.mContext = context;
    }

    @Override
    public void restore(@Nullable String s) {
        if (s != null) {
            try {
                // An unknown step name makes valueOf throw; the exception is logged and the
                // previous step is kept, which is welcome for a fresh instance.
                mCurrentStep = CurrentStep.valueOf(s);
            } catch (Exception e) {
                LoggerFactory.getLogger(PostcardCampaign201907.class).info("", e);
            }
        }
    }

    @Nullable
    @Override
    public String persist() {
        return mCurrentStep.name();
    }

    @Nonnull
    @Override
    public String campaignId() {
        return CAMPAIGN_ID;
    }

    @Override
    public boolean login(boolean b) {
        // Nothing to do here; login is not relevant
        return false;
    }

    @Override
    public boolean campaignFinished(){
        return mCurrentStep == CurrentStep.campaignFinished;
    }

    /**
     * Returns false for an empty list and stops at the first Postcards entry.
     */
    private boolean hasPostcards(List<ArticleCategory> list) {
        Boolean hasPostcard = false;
        for (ArticleCategory articleCategory : list) {
            if (articleCategory == ArticleCategory.Postcards) {
                hasPostcard = true;
                break;
            }
        }

        return hasPostcard;
    }

    @Override
    public boolean welcome() {
        // Acts only while still at welcome; welcome always returns false, even after navigating to
        // the postcard page.
        if (mCurrentStep.ordinal() > CurrentStep.welcome.ordinal()) return false;

        mCurrentStep = CurrentStep.showProducts;

        UIS_MainStart.getInstance().goToPage(PageType.POSTCARD, true);
        return false;
    }

    @Override
    public boolean showProducts(@Nonnull PageType pageType) {
        // Earlier steps are accepted too: from welcome, a POSTCARD page event jumps straight to
        // openEditor.
        if (mCurrentStep.ordinal() > CurrentStep.showProducts.ordinal() || pageType != mProduct)
            return false;

        mCurrentStep = CurrentStep.openEditor;

        return true;
    }

    @Override
    public boolean openEditor(@Nonnull List<ArticleCategory> list) {
        // For example, with the step at welcome and a list containing Postcards, the check 0 > 2
        // is false, so the state jumps to intoCart.
        if (mCurrentStep.ordinal() > CurrentStep.openEditor.ordinal() || !hasPostcards(list)) return false;

        mCurrentStep = CurrentStep.intoCart;

        return true;
    }

    @Override
    public boolean intoCart(@Nonnull List<ArticleCategory> list) {
        if (mCurrentStep.ordinal() > CurrentStep.intoCart.ordinal() || !hasPostcards(list)) return false;

        // login sits below order_begin in ordinal order, so orderprocess_begin still accepts a
        // user parked here; the login callback itself never changes the step.
        mCurrentStep = CurrentStep.login;

        return true;
    }

    @Override
    public boolean orderprocess_begin(@Nonnull List<ArticleCategory> list) {
        if (mCurrentStep.ordinal() > CurrentStep.order_begin.ordinal() || !hasPostcards(list)) return false;

        mCurrentStep = CurrentStep.order_done;

        return true;
    }

    @Override
    public boolean orderprocess_done(@Nonnull List<ArticleCategory> list) {
        if (mCurrentStep.ordinal() > CurrentStep.order_done.ordinal() || !hasPostcards(list)) return false;

        mCurrentStep = CurrentStep.completed;

        return true;
    }

    @Override
    public boolean completed(@Nonnull XTCIFulfillmentProcessor.PurchaseResult purchaseResult) {
        // Ignores the current step: any purchase holding an article whose categories include
        // Postcards finishes the campaign. An id that fails Integer.parseInt, or a failing lookup,
        // is logged and the loop moves to the next order.
        for (XTCIFulfillmentProcessor.XTCIArticleOrder foto : purchaseResult.getArticleOrders()) {
            try {
                if (AbsApplicationCewe.getInstance(mContext).getCeweResources().getArticleProvider().getArticleCategories(Integer.parseInt(foto.getId())).contains(ArticleCategory.Postcards)) {
                    mCurrentStep = CurrentStep.campaignFinished;
                    return true;
                }
            } catch (Exception e) {
                LoggerFactory.getLogger(PostcardCampaign201907.class).info("", e);
            }
        }
        return false;
    }

    private enum CurrentStep {
        welcome,
        showProducts,
        openEditor,
        intoCart,
        login,
        order_begin,
        order_done,
        completed,
        campaignFinished
    }
}
