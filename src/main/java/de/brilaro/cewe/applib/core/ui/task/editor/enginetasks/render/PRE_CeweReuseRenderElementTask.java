/*
 * Defers one call to the render preview's reuseRenderElement, for code that takes a std.Callable:
 * the constructor captures all arguments and call passes them on later. Only references are
 * stored, so a change to the newModel map or the element between construction and call is seen by
 * the deferred call. Nothing stops call from running more than once; each run repeats the same
 * call.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.IRenderElement;
import de.brilaro.cewe.wdyppm.v1.Area;

import java.util.HashMap;

import std.Callable;

/**
 * Callable that holds the captured arguments and hands them to PRE_Cewe.reuseRenderElement when call runs.
 */
public final class PRE_CeweReuseRenderElementTask implements Callable {
   private final PRE_Cewe renderPreview;
   private final IRenderElement element;
   private final Area area;
   private final int index;
   /**
    * Raw HashMap, passed on unchecked exactly as received.
    */
   private final HashMap newModel;
   private final String id;

   public PRE_CeweReuseRenderElementTask(PRE_Cewe renderPreview, IRenderElement element, Area area, int index, HashMap newModel, String id) {
      this.renderPreview = renderPreview;
      this.element = element;
      this.area = area;
      this.index = index;
      this.newModel = newModel;
      this.id = id;
   }

   @Override
   public final Object call() {
      // Passes every captured value through unchanged and returns that method's result.
      return this.renderPreview.reuseRenderElement(this.element, this.area, this.index, this.newModel, this.id);
   }
}
