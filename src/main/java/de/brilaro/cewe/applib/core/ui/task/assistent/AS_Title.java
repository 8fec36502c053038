/*
 * Builds an assistant screen whose only child is a vertical, centred LinearLayout holding an
 * optional title text above a content view that subclasses supply. The constructor calls
 * createContentParams and createContent while the object is still being constructed, so subclass
 * overrides run before the subclass's own field initializers and must not depend on those fields.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

public abstract class AS_Title extends AS_Basic {

    private LinearLayout mLayout;

    public AS_Title(UIController pController, int titleResTil) {
        super(pController.getContext());
        mLayout = new LinearLayout(pController.getContext());
        mLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                       LinearLayout.LayoutParams.MATCH_PARENT));
        mLayout.setGravity(Gravity.CENTER);
        // Passing -1 as the resource id skips the title entirely, so the content view is the
        // layout's only child.
        if (titleResTil != -1) {
            TextView title = new TextView(getContext());
            title.setTextColor(getContext().getResources().getColor(R.color.assistent_title_project_color));
            title.setText(titleResTil);
            title.setGravity(Gravity.LEFT);
            // Tablets get larger padding (10 by 20 dip instead of 4 by 6 dip) and larger text
            // (size 20 instead of 16).
            if (UIProperties.IsScreenTablet()) {
                title.setPadding(UIProperties.dipToPix(10), UIProperties.dipToPix(20), UIProperties.dipToPix(10),
                                 UIProperties.dipToPix(20));
                title.setTextSize(20);
            } else {
                title.setPadding(UIProperties.dipToPix(4), UIProperties.dipToPix(6), UIProperties.dipToPix(4),
                                 UIProperties.dipToPix(6));
                title.setTextSize(16);
            }
            mLayout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                 LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // The params are fetched before the content view is created; the default fills the parent,
        // and overriding this changes how the content shares the vertical space with the title.
        LinearLayout.LayoutParams params = createContentParams();
        mLayout.addView(createContent(pController), params);
    }


    protected LinearLayout.LayoutParams createContentParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                             LinearLayout.LayoutParams.FILL_PARENT);
    }

    /**
     * Called exactly once, from the constructor, with the same controller; the returned view is
     * added directly below the title.
     */
    protected abstract View createContent(UIController pController);
}
