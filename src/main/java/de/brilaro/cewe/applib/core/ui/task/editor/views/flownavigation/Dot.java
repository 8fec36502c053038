/*
 * A mutable value holder for one navigation dot, filled through setters. Dots can be reused: copy
 * takes over every field from another dot, and clear restores the field defaults.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;

/**
 * One page dot of the vector page navigation: its centre, radius, rotation (degrees), whether it
 * is visible, selected or drawn as a page preview bitmap, and the fill state of its page group.
 */
class Dot {
	private float xPosition;
	private float yPosition;
	private float size;
	/**
	 * Kept as a double, unlike the float position and size.
	 */
	private double angle;
	/**
	 * Starts true, so a new dot counts as visible; clear restores the same default.
	 */
	private boolean visible = true;
	private boolean selected;
	private boolean drawBitmap;
	/**
	 * Null until it is set, and clear returns it to null.
	 */
	private UIS_Editor.IProjectNavigation.GroupState groupState;

	public float getxPosition() {
		return xPosition;
	}

	public void setxPosition(float xPosition) {
		this.xPosition = xPosition;
	}

	public float getyPosition() {
		return yPosition;
	}

	public void setyPosition(float yPosition) {
		this.yPosition = yPosition;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isDrawBitmap() {
		return drawBitmap;
	}

	public void setDrawBitmap(boolean drawBitmap) {
		this.drawBitmap = drawBitmap;
	}

	public UIS_Editor.IProjectNavigation.GroupState getGroupState() {
		return groupState;
	}

	public void setGroupState(UIS_Editor.IProjectNavigation.GroupState groupState) {
		this.groupState = groupState;
	}

	/**
	 * Takes over all values of the other dot.
	 */
	public void copy(Dot other) {
		xPosition = other.xPosition;
		yPosition = other.yPosition;
		size = other.size;
		angle = other.angle;
		visible = other.visible;
		selected = other.selected;
		drawBitmap = other.drawBitmap;
		// Copies the reference, so both dots then share one groupState object.
		groupState = other.groupState;
	}

	/**
	 * Resets to a fresh dot: at 0,0 with size 0, visible, not selected, no bitmap, no state.
	 */
	public void clear() {
		// Each value matches the field initializers, so a cleared dot equals a newly built one:
		// visible, for example, goes back to true, not false.
		xPosition = 0;
		yPosition = 0;
		size = 0;
		angle = 0;
		visible = true;
		selected = false;
		drawBitmap = false;
		groupState = null;
	}
}
