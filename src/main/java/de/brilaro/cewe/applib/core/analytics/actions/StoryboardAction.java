/*
 * Storyboard navigation and page or photo edits, reported as analytics action values.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum StoryboardAction {
	GOTO_TAP, GOTO_PREVIEW, PAGE_MOVE, PAGE_DELETE, PHOTO_MOVE
}
