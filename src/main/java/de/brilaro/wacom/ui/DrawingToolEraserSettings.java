/*
 * Eraser tool settings that consist of a single width picker. The constructor builds it from the
 * pen settings, and both update and getMainLayout simply forward to it.
 */
package de.brilaro.wacom.ui;

import android.content.Context;
import android.view.ViewGroup;

import de.brilaro.wacom.model.PenSettings;

class DrawingToolEraserSettings implements ToolSettings {
    DrawingToolWidthPicker widthPicker;

    DrawingToolEraserSettings(Context context, PenSettings ps) {
        widthPicker = new DrawingToolWidthPicker(context, ps);
    }

    @Override
    public void update() {
        widthPicker.update();
    }

    @Override
    public ViewGroup getMainLayout() {
        return widthPicker.getMainLayout();
    }
}
