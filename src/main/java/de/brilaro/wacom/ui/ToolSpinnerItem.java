package de.brilaro.wacom.ui;

import de.brilaro.wacom.model.PenSettings;

/**
 * <p>
 * This class represents an entry of the tool spinner with its own penSettings.
 * </p>
 * <ul>Spinner positions
 * <li>0: Brush </li>
 * <li>1: Pen</li>
 * <li>2: Eraser</li>
 * </ul>
 */
public class ToolSpinnerItem {

	private int imageRes;
	private String text;
	private PenSettings penSettings;
	private boolean isEraser;
	private boolean hasVariableWidth;

	/**
	 * Creates an entry without variable width.
	 */
	public ToolSpinnerItem(int imageRes, String text, PenSettings penSettings, boolean isEraser) {
		this(imageRes,text,penSettings,isEraser,false);
	}



	/**
	 * The spinner position, not this item, decides which tool the toolbar treats as active;
	 * isEraser and hasVariableWidth feed the selection listener.
	 */
	public ToolSpinnerItem(int imageRes, String text, PenSettings penSettings, boolean isEraser, boolean hasVariableWidth) {

		this.imageRes = imageRes;
		this.text = text;
		this.penSettings = penSettings;
		this.isEraser = isEraser;
		this.hasVariableWidth = hasVariableWidth;
	}



	public int getImageRes() {
		return imageRes;
	}

	public String getText() {
		return text;
	}

	public PenSettings getPenSettings() {
		return penSettings;
	}

	public boolean isEraser() {
		return isEraser;
	}

	public boolean isHasVariableWidth() {
		return hasVariableWidth;
	}
}
