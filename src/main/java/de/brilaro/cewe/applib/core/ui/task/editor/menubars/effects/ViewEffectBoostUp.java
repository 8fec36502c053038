/*
 * Boost-up editor that shows a colour picker bound to the weightRed, weightGreen and weightBlue
 * properties. buildView reads the three weights as one opaque colour, records it in the shared
 * recent-colour history and seeds the picker with it. Each pick writes the three channels back and
 * then notifies settings listeners.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.android.views.colorpicker.ViewColorPicker;
import de.brilaro.property.PropertyWrite;

public class ViewEffectBoostUp extends AbsViewEffect {
    private RecentColorController mRecentColorController;
    private ViewColorPicker mColorpicker;
    private PropertyWrite<Float> mRed;
    private PropertyWrite<Float> mGreen;
    private PropertyWrite<Float> mBlue;

    public ViewEffectBoostUp(Context context, RecentColorController recentColorController) {
        super(context);
        mRecentColorController = recentColorController;
    }

    @Override
    protected void buildView(LinearLayout rootLayout) {
        // Unchecked casts: each of these properties must be writable and Float-valued.
        mRed = (PropertyWrite<Float>) getPropertySet().getProperty("weightRed");
        mGreen = (PropertyWrite<Float>) getPropertySet().getProperty("weightGreen");
        mBlue = (PropertyWrite<Float>) getPropertySet().getProperty("weightBlue");
        // Each weight is truncated to an int channel, so 200.7 becomes 200; alpha is fixed at 255.
        int color = Color.argb(255, mRed.get().intValue(), mGreen.get().intValue(), mBlue.get().intValue());
        // The current colour is added to the recent history each time this view is built.
        mRecentColorController.addColor(color);
        mColorpicker = new ViewColorPicker(getContext(), mRecentColorController, color, Color.WHITE);
        mColorpicker.setListener(selectedColor -> {
            // Channels are stored as floats from 0 to 255; for example, 0xFF32A4CE becomes 50, 164
            // and 206.
            mRed.set((float) Color.red(selectedColor));
            mGreen.set((float) Color.green(selectedColor));
            mBlue.set((float) Color.blue(selectedColor));
            // Listeners are notified only after all three channels are written, so they never see
            // a partly updated colour.
            dispatchSettingsChangedListener();
        });
        rootLayout.addView(mColorpicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
    }
}
