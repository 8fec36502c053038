/*
 * Implemented by the page; a teaser passes target coordinates and whether to animate.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

/**
 * The scrolling page that holds a teaser: lets the teaser scroll the page.
 */
public interface IParentScrollController {
	void scrollToPosition(int x, int y, boolean animated);
}
