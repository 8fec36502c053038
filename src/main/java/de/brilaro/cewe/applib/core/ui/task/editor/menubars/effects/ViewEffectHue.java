/*
 * Hue editor with one slider bound to weightHue, labelled with the weight string and placed in a
 * scrolling content layout.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.UIProperty;
import de.brilaro.property.PropertySet;

import java.util.ArrayList;
import java.util.List;

public class ViewEffectHue extends AbsViewEffect {

    public ViewEffectHue(Context context) {
        super(context);
    }

    @Override
    protected List<UIProperty> getUIProperties(PropertySet propertySet) {
        List<UIProperty> list = new ArrayList<UIProperty>();
        // This is the only control shown, so weightHue is the only setting this editor changes.
        list.add(UIProperty.createSlider(getContext().getString(R.string.pb_effect_attribute_weight), propertySet.getProperty("weightHue")));
        return list;
    }

    @Override
    protected void buildView(LinearLayout rootLayout) {
        // Rows are added to the scrolling content layout, not directly to rootLayout.
        LinearLayout contentLayout = addViewScrollView(rootLayout);
        addViewsFromUIProperties(contentLayout);
    }
}
