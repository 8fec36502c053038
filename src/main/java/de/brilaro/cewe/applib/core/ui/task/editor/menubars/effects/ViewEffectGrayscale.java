/*
 * Grayscale editor with one unlabelled slider built over the three channel weights and a switch
 * for the equalization property, which is labelled as auto contrast.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.PropertyHue;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.UIProperty;
import de.brilaro.property.PropertySet;

import java.util.ArrayList;
import java.util.List;

public class ViewEffectGrayscale extends AbsViewEffect {
    public ViewEffectGrayscale(Context context) {
        super(context);
    }

    @Override
    protected List<UIProperty> getUIProperties(PropertySet propertySet) {
        List<UIProperty> list = new ArrayList<UIProperty>();
        // PropertyHue wraps weightRed, weightGreen and weightBlue, so this single slider edits all
        // three weights at once; its label is empty.
        list.add(UIProperty.createSlider("", new PropertyHue(propertySet.getProperty("weightRed"), propertySet.getProperty("weightGreen"), propertySet.getProperty("weightBlue"))));
        // The equalization property appears under the auto-contrast label rather than its own
        // name.
        list.add(UIProperty.createSwitch(getContext().getString(R.string.pb_effect_attribute_auto_contrast), propertySet.getProperty("equalization")));
        return list;
    }

    @Override
    protected void buildView(LinearLayout rootLayout) {
        // Rows are added to the scrolling content layout, not directly to rootLayout.
        LinearLayout contentLayout = addViewScrollView(rootLayout);
        addViewsFromUIProperties(contentLayout);
    }
}
