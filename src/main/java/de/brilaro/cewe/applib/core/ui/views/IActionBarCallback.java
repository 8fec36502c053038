/*
 * A single callback through which a view passes its action bar title.
 */
package de.brilaro.cewe.applib.core.ui.views;

/**
 * Lets a view set the title of its screen's action bar.
 */
public interface IActionBarCallback {
	void setActionBar(String title);
}
