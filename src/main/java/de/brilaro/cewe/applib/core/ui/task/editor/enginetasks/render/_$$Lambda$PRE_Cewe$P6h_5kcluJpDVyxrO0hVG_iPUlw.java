package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.IRenderElement;
import de.brilaro.cewe.wdyppm.v1.Area;

import java.util.HashMap;

import std.Callable;

/**
 * Callable that holds the captured arguments and hands them to a PRE_Cewe method when call runs.
 */
public final class _$$Lambda$PRE_Cewe$P6h_5kcluJpDVyxrO0hVG_iPUlw implements Callable {
   private final PRE_Cewe renderPreview;
   private final IRenderElement element;
   private final Area area;
   private final int index;
   private final HashMap map;
   private final String key;

   public _$$Lambda$PRE_Cewe$P6h_5kcluJpDVyxrO0hVG_iPUlw(PRE_Cewe renderPreview, IRenderElement element, Area area, int index, HashMap map, String key) {
      this.renderPreview = renderPreview;
      this.element = element;
      this.area = area;
      this.index = index;
      this.map = map;
      this.key = key;
   }

   @Override
   public final Object call() {
      // Passes every captured value through unchanged and returns that method's result.
      return this.renderPreview._lambda$null$8$PRE_Cewe(this.element, this.area, this.index, this.map, this.key);
   }
}
