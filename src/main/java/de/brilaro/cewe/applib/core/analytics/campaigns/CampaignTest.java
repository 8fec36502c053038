/*
 * Builds a CampaignManager, starts a campaign when none is active, then fires the welcome and
 * login checkpoints through its tracker.
 */
package de.brilaro.cewe.applib.core.analytics.campaigns;

import android.content.Context;

public class CampaignTest {


    public static void test(final Context context) {
        CampaignManager campaignManager = new CampaignManager(context);
        if (!campaignManager.hasActiveCampaign()) {
            campaignManager.startCampaign("");
        }
        campaignManager.track().welcome();
        campaignManager.track().login(false);
    }

}
