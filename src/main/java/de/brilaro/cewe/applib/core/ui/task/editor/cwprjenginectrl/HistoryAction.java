/*
 * Closed set of editor change kinds, each carrying a fixed English text. A constant is recorded
 * with an undo step, and getDisplayedText later gives the text to show for that step.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.content.Context;

/**
 * What changed the project in an editor step; the name is stored with the undo version, the
 * text is shown when the step is undone or redone.
 */
public enum HistoryAction {
	ADDRESS_CHANGED("Address changed"),
	ADD_PAGES("Add pages"),
	BORDER_CHANGED("Border changed"),
	COLOR_CHANGED("Color changed"),
	DRAWING_CHANGED("Drawing changed"),
	EFFECTS_CHANGED("Effects changed"),
	FONT_CHANGED("Font changed"),
	INNERMATRIX_CHANGED("Image section changed"),
	LOAD(""),
	MOVE("Move"),
	MULTIPLE_BACKGROUNDS_CHANGED("Multiple backgrounds changed"),
	PROJECT_SETTINGS_CHANGED("Project settings changed"),
	QUANTITY_CHANGED("Quantity changed"),
	REMOVE_CONTENT("Remove content"),
	REMOVE_OBJECT("Remove object"),
	REMOVE_PAGES("Remove pages"),
	REMOVE_SINGLE_PAGE("Remove single page"),
	RESIZE_PAGE("Resize page"),
	ROTATE("Rotate"),
	ROTATE_PROJECT_ORIENTATION("Rotate project orientation"),
	SCALE("Scale"),
	SET_CONTENT("Set content"),
	SET_DEFAULT_STAMP("Set default stamp"),
	SWAP_CONTENT("Swap content"),
	SWAP_PAGES("Swap pages"),
	TEXT_CHANGED("Text changed"),
	VIDEO_STORAGE_CHANGED("Video storage changed"),
	Z_DOWN("Move backward"),
	Z_UP("Move forward");

	private final String mText;

	/**
	 * Each constant's text is set once at class load and never changes.
	 */
	HistoryAction(String text) {
		mText = text;
	}

	/**
	 * @return the text shown for the step; empty for steps that are not announced
	 */
	public String getDisplayedText(Context context) {
		// The context parameter is not read; the result depends only on the constant.
		return mText;
	}
}
