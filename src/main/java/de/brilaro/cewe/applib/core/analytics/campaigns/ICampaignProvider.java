package de.brilaro.cewe.applib.core.analytics.campaigns;

import android.content.Context;

/**
 * Implementations are registered with CampaignProvider and tried in turn until one returns
 * non-null.
 */
public interface ICampaignProvider {


    /**
     * Load a campaign that is represented by the given campaignId.
     * Return null if the provider does not know how to return a {@link Campaign} for the given id.
     *
     * @param campaignId the given campaign id
     * @param context    the context
     * @return the campaign
     */
    Campaign getCampaign(String campaignId, Context context);


}
