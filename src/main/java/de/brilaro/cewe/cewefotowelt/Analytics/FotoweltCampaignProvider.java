/*
 * Maps a campaign id string to a fresh Campaign instance bound to the given context, through a
 * single lazily created provider.
 */
package de.brilaro.cewe.cewefotowelt.Analytics;

import android.content.Context;

import de.brilaro.cewe.applib.core.analytics.campaigns.Campaign;
import de.brilaro.cewe.applib.core.analytics.campaigns.ICampaignProvider;
import de.brilaro.cewe.cewefotowelt.Analytics.Campaigns.PostcardCampaign201907;
import de.brilaro.cewe.cewefotowelt.Analytics.Campaigns.PostcardCampaignTest;

public class FotoweltCampaignProvider implements ICampaignProvider {

    private static FotoweltCampaignProvider fotoweltCampaignProvider;

    private FotoweltCampaignProvider() {
    }

    @Override
    public Campaign getCampaign(String campaignId, Context context) {

        // Ids are matched exactly. Each call builds a new campaign starting at welcome, so saved
        // progress has to be restored on it afterwards.
        switch (campaignId){
            case PostcardCampaignTest.CAMPAIGN_ID :
                return new PostcardCampaignTest(context);

            case PostcardCampaign201907.CAMPAIGN_ID:
                return new PostcardCampaign201907(context);
        }
        // Any id not matched above yields null.
        return null;
    }

    public static FotoweltCampaignProvider getInstance(){
        // Created on first access and reused afterwards.
        if(fotoweltCampaignProvider == null){
            fotoweltCampaignProvider = new FotoweltCampaignProvider();
        }
        return fotoweltCampaignProvider;
    }
}
