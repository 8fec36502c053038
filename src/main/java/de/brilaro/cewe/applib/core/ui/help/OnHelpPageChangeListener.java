/*
 * Callback run with the new page number each time the help shows another page.
 */
package de.brilaro.cewe.applib.core.ui.help;

/**
 * Told when the help shows another page.
 */
public interface OnHelpPageChangeListener {
	void onHelpPageChanged(int activePage);
}
