/*
 * Builds an action bar with at most one left image, inset 16 dp and filling the bar's height. Its
 * only factory always shows the projects icon in it.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

public class ViewActionbarCMP extends RelativeLayout {
    private ViewImage mLeft;

    public ViewActionbarCMP(final Context context, boolean left) {
        super(context);
        mLeft = new ViewImage(getContext());
        // When left is false, the image is created but never added, so the bar stays empty.
        if (left) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            lp.setMargins(UIProperties.dipToPix(16), 0, 0, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            addView(mLeft, lp);
        }
    }

    public static ViewActionbarCMP createOnlyLeftLogo(UIController c) {
        final ViewActionbarCMP v = new ViewActionbarCMP(c.getContext(), true);
        v.mLeft.setBitmap(R.drawable.ic_projects_myphotos);
        return v;
    }
}
