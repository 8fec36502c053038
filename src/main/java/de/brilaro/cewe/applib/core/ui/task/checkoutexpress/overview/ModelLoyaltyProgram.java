/*
 * Holds the partners a checkout supports and the loyalty data chosen for it; ViewLoyalty reads
 * both when it is built. Both are stored as passed, and only the partner data can be replaced
 * afterwards.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.xtci.model.LoyaltyPartner;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;

import java.util.List;

public class ModelLoyaltyProgram {
    /**
     * When this is null, ViewLoyalty shows no choices.
     */
    List<LoyaltyPartner> mSupportedLoyaltyPartners;
    LoyaltyPartnerData mLoyaltyPartnerData;

    public ModelLoyaltyProgram(List<LoyaltyPartner> supportedLoyaltyPartners, LoyaltyPartnerData loyaltyPartnerData) {
        mSupportedLoyaltyPartners = supportedLoyaltyPartners;
        mLoyaltyPartnerData = loyaltyPartnerData;
    }

    public List<LoyaltyPartner> getSupportedLoyaltyPartners() {
        return mSupportedLoyaltyPartners;
    }

    public LoyaltyPartnerData getLoyaltyPartnerData() {
        return mLoyaltyPartnerData;
    }

    public void setLoyaltyPartnerData(LoyaltyPartnerData  loyaltyPartnerData ) {
        this.mLoyaltyPartnerData = loyaltyPartnerData;
    }
}
