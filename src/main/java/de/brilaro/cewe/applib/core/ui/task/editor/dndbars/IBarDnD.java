/*
 * Contract of a slide-in editor bar: besides sliding, it exposes its view, adapter, pressed-state
 * handler, title and the tool it belongs to. Implementations keep two setup flags, set through
 * setToInitializing and setToInitialized and read by the matching is-methods. They rebuild their
 * content when told of an orientation change.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.animation.ASlidable;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;

/**
 * A slide-in bar of the editor whose items are dragged onto the project (layouts, backgrounds,
 * photos, texts, effects).
 */
public interface IBarDnD extends ASlidable {
	View getView();

	Adapter getAdapter();

	MCSHPressed getPressedHandler();

	/**
	 * @return the tool this bar belongs to
	 */
	Class<? extends ViewBarTools.ToolType> getBarType();

	int getTitleResId();

	void setOnTouchListener(View.OnTouchListener l);

	boolean isInitialized();

	boolean isInitializing();

	void setToInitializing();

	void setToInitialized();

	/**
	 * Takes a BaseAdapter, while getAdapter returns the wider Adapter type.
	 */
	void setAdapter(BaseAdapter adapter);

	/**
	 * The project orientation changed; bars that depend on it rebuild their content.
	 */
	void notifyOrientationChanged();
}
