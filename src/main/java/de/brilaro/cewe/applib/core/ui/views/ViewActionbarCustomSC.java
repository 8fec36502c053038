/*
 * Builds an action bar with optional fixed logos on the left and right, with no customization or
 * module checks. The four factories pick which sides are attached: the corporate topbar drawable
 * goes on the left and the pixum quality drawable on the right.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

public class ViewActionbarCustomSC extends RelativeLayout {
    private ViewImage mLeft;
    private ViewImage mRight;

    public ViewActionbarCustomSC(Context context, boolean left, boolean right) {
        super(context);
        mLeft = new ViewImage(getContext());
        mRight = new ViewImage(getContext());
        // Each image is added only when its flag is set, and both fill the bar's height.
        if (left) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 0, 0, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            addView(mLeft, lp);
        }

        if (right) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 0, UIProperties.GetPadding(), UIProperties.GetPadding());
            // This second setMargins call replaces every margin set on the line above.
            lp.setMargins(1, - 1, 0, 0);
            addView(mRight, lp);
        }
    }

    public static ViewActionbarCustomSC createDefault(UIController c) {
        // Shows both logos: corporate on the left, pixum quality on the right.
        final ViewActionbarCustomSC v = new ViewActionbarCustomSC(c.getContext(), true, true);
        v.mLeft.setBitmap(R.drawable.start_logo_corporate_topbar);
        v.mRight.setBitmap(R.drawable.pixum_quality);
        return v;
    }

    public static ViewActionbarCustomSC createWithoutLeftLogo(UIController c) {
        final ViewActionbarCustomSC v = new ViewActionbarCustomSC(c.getContext(), false, true);
        v.mRight.setBitmap(R.drawable.pixum_quality);
        return v;
    }

    public static ViewActionbarCustomSC createWithoutRightLogo(UIController c) {
        // Shows only the corporate logo on the left.
        final ViewActionbarCustomSC v = new ViewActionbarCustomSC(c.getContext(), true, false);
        v.mLeft.setBitmap(R.drawable.start_logo_corporate_topbar);
        return v;
    }

    public static ViewActionbarCustomSC createWithoutLogos(UIController c) {
        // Produces an empty bar with no images attached.
        return new ViewActionbarCustomSC(c.getContext(), false, false);
    }
}
