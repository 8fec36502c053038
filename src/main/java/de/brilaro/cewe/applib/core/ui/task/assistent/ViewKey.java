/*
 * Builds a horizontal legend strip on a translucent black background, with one icon-and-label
 * entry for each feature the provider describes: multicolor first, then initial text. A feature
 * with no description is left out, so the strip can hold two, one or no entries. Each entry is its
 * own centered horizontal layout holding a square icon and a white label.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

import java.util.ArrayList;
import java.util.List;

public class ViewKey extends LinearLayout {

    /**
     * Each pair holds an icon resource id first and a text resource id second, in display order.
     */
    List<Pair<Integer,Integer>> keyItems;

    public ViewKey(Context context, int padding, IFeatureDescriptionProvider featureDescriptionProvider, int iconSize) {
        super(context);
        keyItems = new ArrayList<Pair<Integer, Integer>>();

        // The provider is used without a null check, so callers must pass one.
        IFeatureDescriptionProvider.FeatureDescription fd = featureDescriptionProvider.getFeatureDescription(FeaturesOnlineAssets.MULTICOLOR);
        if(fd!=null)
            keyItems.add(new Pair<Integer,Integer>(fd.iconRes,fd.textRes));

        fd = featureDescriptionProvider.getFeatureDescription(FeaturesOnlineAssets.INITIAL_TEXT);
        if(fd!=null)
            keyItems.add(new Pair<Integer,Integer>(fd.iconRes,fd.textRes));

        setOrientation(HORIZONTAL);
        // Alpha 50 out of 255 gives a light black tint behind the entries.
        setBackgroundColor(Color.argb(50,0,0,0));

        final int textSize = getContext().getResources().getDimensionPixelSize(R.dimen.text_size_small);
        boolean notFirst = false;
        for (Pair<Integer,Integer> p: keyItems) {

            LinearLayout.LayoutParams lp = null;
            LinearLayout all = new LinearLayout(context);
            all.setOrientation(LinearLayout.HORIZONTAL);
            all.setGravity(Gravity.CENTER);

            // Only entries after the first get left padding, so the padding separates entries
            // without indenting the start of the strip.
            if(notFirst) {
                all.setPadding(padding,0,0,0);
            } else {
                notFirst = true;
            }

            ViewImage2 vi = new ViewImage2(context);
            vi.setImage(p.first.intValue());
            // Icons are fixed to iconSize in both directions, whatever the drawable's own size.
            all.addView(vi,iconSize,iconSize);

            TextView tx = new TextView(context);
            tx.setText(p.second.intValue());
            tx.setPadding(UIProperties.GetPadding(),0,0,0);
            tx.setTextColor(Color.WHITE);
            // The label size is a pixel value from resources and is applied in pixels so it is not
            // scaled a second time.
            tx.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            all.addView(tx,lp);
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            addView(all,lp);
        }
    }
}
