package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

/**
 * Restricts what a touch or drop may select: certain plane types
 * ({@link de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterPlane}) or
 * certain area types ({@link de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.SelectionFilterArea}).
 * Users check the concrete kind.
 */
public interface ISelectionFilter {
}
