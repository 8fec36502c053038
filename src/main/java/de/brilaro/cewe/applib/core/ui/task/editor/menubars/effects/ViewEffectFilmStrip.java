/*
 * Film-strip editor with a slider for stripWidth and a switch for enabled, both added by
 * base-class helpers into a scrolling content layout.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.UIProperty;
import de.brilaro.property.PropertySet;

import java.util.ArrayList;
import java.util.List;

public class ViewEffectFilmStrip extends AbsViewEffect {
    public ViewEffectFilmStrip(Context context) {
        super(context);
    }

    @Override
    protected List<UIProperty> getUIProperties(PropertySet propertySet) {
        List<UIProperty> list = new ArrayList<UIProperty>();
        // The slider is labelled with the width string resource and bound directly to the
        // stripWidth property.
        list.add(UIProperty.createSlider(getContext().getString(R.string.exif_tag_width), propertySet.getProperty("stripWidth"), false));
        list.add(UIProperty.createSwitch(getContext().getString(R.string.pb_effect_enabled), propertySet.getProperty("enabled")));
        return list;
    }

    @Override
    protected void buildView(LinearLayout rootLayout) {
        // Rows go into the layout returned by addViewScrollView, not into rootLayout itself.
        LinearLayout contentLayout = addViewScrollView(rootLayout);
        addViewsFromUIProperties(contentLayout);
    }
}
