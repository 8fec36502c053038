/*
 * Lets the controller register a draw listener and a viewport listener, both types nested in
 * AbsProjectEngineController.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.projectengine;

/**
 * The view the project engines draw into; tells the controller when it draws and when its size
 * changes.
 */
public interface IViewProjectEngine {
	void setListenerOnDraw(AbsProjectEngineController.ListenerOnDraw listener);

	void setListenerOnSetViewport(AbsProjectEngineController.ListenerOnSetViewport listener);
}
