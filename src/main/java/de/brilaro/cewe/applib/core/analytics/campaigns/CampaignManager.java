package de.brilaro.cewe.applib.core.analytics.campaigns;

import android.content.Context;

import javax.annotation.Nonnull;

/**
 * Wraps one CampaignTracker; the tracker restores any persisted campaign as soon as this is built.
 */
public class CampaignManager {

    private static CampaignManager campaignManager;
    @Nonnull
    private CampaignTracker mTracker;

    /**
     * Calling this directly bypasses getInstance and creates a second tracker that shares the same
     * state files.
     */
    public CampaignManager(Context context) {
        mTracker = new CampaignTracker(context);
    }


    /**
     * Get the CampaignManager instance.
     *
     * @param context Context
     * @return  The CampaignManager instance
     */
    public static CampaignManager getInstance(Context context) {
        // The check-then-assign is not synchronized, so two first calls on different threads can
        // each build a manager.
        if (campaignManager == null) {
            campaignManager = new CampaignManager(context);
        }
        return campaignManager;
    }

    /**
     * Returns the tracker for the user campaign.
     * @return tracker
     */
    @Nonnull
    public CampaignCheckpoints track() {
        return mTracker;
    }

    /**
     * Starts or restarts a campaign with a new campaignId.
     * @param campaignId new campaignId
     */
    public void startCampaign(@Nonnull final String campaignId) {
        mTracker.startCampaign(campaignId);
    }

    /**
     *
     * @return  true if an active campaign is available
     */
    public boolean hasActiveCampaign() {
        return mTracker.hasActiveCampaign();
    }

    /**
     * Sets the user property for a fixed list of properties, these are only used if
     * an active campaign is available.
     *
     * @param property  property to be set
     * @param value     value for the property
     *
     */
    public void setUserProperty(final UserProperty property, final String value) {
        // A null property throws NullPointerException at the switch.
        switch (property) {
            case CREF:
                mTracker.setUserProperty_CREF(value);
                break;
            case COUNTRY:
                mTracker.setUserProperty_Country(value);
                break;
            case KA:
                mTracker.setUserProperty_Keyaccount(value);
                break;
        }
    }

    public enum UserProperty {
        CREF,
        COUNTRY,
        KA;
    }


}
