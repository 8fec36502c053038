/*
 * A plain View subclass with only the Context constructor; concrete project views add the drawing
 * and sizing.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.projectengine;

import android.content.Context;
import android.view.View;

/**
 * Base of the view that shows the project page of the editor.
 */
public abstract class AbsViewProjectEngine extends View {
	public AbsViewProjectEngine(Context context) {
		super(context);
	}
}
