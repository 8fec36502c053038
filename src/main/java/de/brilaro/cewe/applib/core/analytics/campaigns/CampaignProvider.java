package de.brilaro.cewe.applib.core.analytics.campaigns;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CampaignProvider {

    private static CampaignProvider mCampaignProvider;

    /**
     * Order of registration is the order of lookup, so an earlier provider wins when two know the
     * same id.
     */
    private List<ICampaignProvider> mProviderList = new ArrayList<>();

    public static CampaignProvider getInstance() {
        if (mCampaignProvider == null) {
            mCampaignProvider = new CampaignProvider();
        }
        return mCampaignProvider;
    }

    /**
     * Adds a new provider
     * the provider will be asked for campaignIDs afterwards
     *
     * @param iCampaignProvider the new ICampaignProvider
     */
    public void addProvider(ICampaignProvider iCampaignProvider){
        // Null providers are dropped silently so getCampaign never iterates over a null entry.
        if(iCampaignProvider!=null){
            mProviderList.add(iCampaignProvider);
        }
    }

    /**
     * Get the campaign by campaignID.
     * A loop will be executed for each provider until a campaign for the given ID was found
     *
     * @param campaignId the campaign ID @{@link Campaign#campaignId()}
     * @param context    the context
     * @return the campaign
     */
    public Campaign getCampaign(String campaignId, Context context) {
        // Returns null when no provider matches, which leaves the tracker with no active campaign.
        for (ICampaignProvider iCampaignProvider : mProviderList) {
            Campaign c = iCampaignProvider.getCampaign(campaignId, context);
            if (c != null) {
                return c;
            }
        }
        return null;
    }
}
