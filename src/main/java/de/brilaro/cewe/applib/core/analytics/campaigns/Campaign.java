/*
 * Adds to the inherited checkpoints a non-null id, string save and restore, and a finished flag.
 */
package de.brilaro.cewe.applib.core.analytics.campaigns;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Campaign extends CampaignCheckpoints {
    @Nonnull
    String campaignId();

    @Nullable
    String persist();

    void restore(@Nullable String value);

    boolean campaignFinished();
}
