/*
 * Paired calls that switch a page's own action mode on and off.
 */
package de.brilaro.cewe.applib.core.ui.views;

/**
 * A page that puts its own actions into the action bar while it is the shown page.
 */
public interface IActionBarConfigurable {
	void enterActionMode();

	void exitActionMode();
}
