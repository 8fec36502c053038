/*
 * Editor gestures and commands that can be reported as analytics action values.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum EditorAction
{
	PHOTO_MOVE,
	PHOTO_ROTATE,
	PHOTO_ZOOM,
	PHOTO_SWAP_MOVE,
	PHOTO_SWAP_LONGPRESS,
	INNER,
	INNER_ZOOM_ROTATE,
	INNER_MOVE,
	UNDO,
	REDO,
	SNAP_ON,
	SNAP_OFF,
	RESET_VIEW,
	SAVE
}
