/*
 * Wraps the given view in a frame with a black background and UIProperties.GetPadding applied on
 * all four sides, all set up once at construction.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;

/**
 * Container mit schwarzem Hintergrund und Innenabstand für die übergebene View.
 */
public class ViewDrawSettings extends LayoutFrame {

   public ViewDrawSettings(Context context, View content) {
      super(context);

      setBackgroundColor(Color.BLACK);
      int p = UIProperties.GetPadding();
      setPadding(p, p, p, p);

      addView(content);
   }
}
