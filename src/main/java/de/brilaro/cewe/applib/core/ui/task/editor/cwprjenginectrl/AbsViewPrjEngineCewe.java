/*
 * Abstract base that joins the generic ViewProjectEngine to the IViewProjectEngineCewe contract.
 * Its only constructor passes the context and the render, touch and edit engines straight to the
 * superclass. It adds no state or behaviour of its own.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.ViewProjectEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectRenderEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;

public abstract class AbsViewPrjEngineCewe extends ViewProjectEngine implements IViewProjectEngineCewe
{
  public AbsViewPrjEngineCewe(Context ctx, IProjectRenderEngine paramRendereReferenz, IProjectTouchEngine paramTouchReferenz, IProjectEditEngine paramEditReferenz)
  {
    super(ctx, paramRendereReferenz, paramTouchReferenz, paramEditReferenz);
  }
}
