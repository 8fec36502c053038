/*
 * Two switches between a full-width layout and a content-sized layout of a panel.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

/**
 * A panel that lays its content out differently when it fills the menu's width.
 */
public interface AbleToMatchParent {
	void setMatchParent();

	void setWrapContent();
}
