package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

/**
 * Tells a drag from the project view which area is dragged.
 */
public interface IDnDAreaProvider {
	/**
	 * @return the id of the area the drag started on
	 */
	String getDnDObjIdSource();
}
