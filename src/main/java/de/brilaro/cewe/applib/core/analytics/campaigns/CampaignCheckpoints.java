/*
 * Declares the user-journey steps a campaign reacts to, each returning a boolean; CampaignTracker
 * treats true as step performed, then persists campaign state, sends an analytics event and checks
 * whether the campaign finished.
 */
package de.brilaro.cewe.applib.core.analytics.campaigns;

import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

import javax.annotation.Nonnull;

public interface CampaignCheckpoints {


    boolean welcome();

    boolean showProducts(@Nonnull PageType pageType);

    boolean openEditor(@Nonnull List<ArticleCategory> items);

    boolean intoCart(@Nonnull List<ArticleCategory> items);

    boolean login(boolean callMarkAsPassed);

    boolean orderprocess_begin(@Nonnull List<ArticleCategory> items);

    boolean orderprocess_done(@Nonnull List<ArticleCategory> items);

    boolean completed(@Nonnull XTCIFulfillmentProcessor.PurchaseResult payPalResultData);

}
