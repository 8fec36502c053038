package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Recommendation;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.RecommendationType;

/**
 * Use this class when you want to display a critical error as an express-checkout fail.
 */
public class MisconfigurationRecommendation extends Recommendation {

    /**
     * Text shown with the crash dialog that this recommendation type requests.
     */
    private String mDescription;

    public MisconfigurationRecommendation(String description) {
        // Always uses SHOW_CRASH_DIALOG, so the UI treats this as a critical failure rather than
        // an ordinary recommendation.
        super(RecommendationType.SHOW_CRASH_DIALOG);
        this.mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
