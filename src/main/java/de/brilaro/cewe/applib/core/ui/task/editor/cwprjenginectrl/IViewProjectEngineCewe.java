/*
 * Extends the project engine view contract with drag starting and drag-and-drop view lookup. It
 * adds a start/end pair of calls for swapping content and access to the PRE_Cewe render engine.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import de.brilaro.android.core.ui.dnd.DnDDragStartable;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.IDnDViewProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.IViewProjectEngine;

public interface IViewProjectEngineCewe extends IViewProjectEngine, DnDDragStartable, IDnDViewProvider
{
  void startSwapContent();
  void endSwapContent();
  PRE_Cewe getProjectRenderEngine();
}
