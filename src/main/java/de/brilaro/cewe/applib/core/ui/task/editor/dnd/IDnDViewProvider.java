/*
 * Hands drag-and-drop code the view that drags start from.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DnDAbleView;

/**
 * Gives the view drags start from.
 */
public interface IDnDViewProvider {
	DnDAbleView getDnDView();
}
