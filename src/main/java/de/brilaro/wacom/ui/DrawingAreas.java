/*
 * Static factories for the drawing area types: the GLSurfaceView factory builds a DrawingArea, and
 * the TextureView factory builds a DrawingArea4.
 */
package de.brilaro.wacom.ui;

import android.content.Context;

import de.brilaro.wacom.model.Drawing;

public class DrawingAreas {
    public static IDrawingArea createGLSurfaceViewArea(Context context, Drawing d, DrawingToolbar dt) {
        return new DrawingArea(context, d, dt);
    }

    public static IDrawingArea createTextureViewArea(Context context, Drawing d, DrawingToolbar dt) {
        return new DrawingArea4(context, d, dt);
    }
}
