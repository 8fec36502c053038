/*
 * Callback for closing the help, handed the page number that was active at that moment.
 */
package de.brilaro.cewe.applib.core.ui.help;

/**
 * Told when the help is closed, with the page that was shown.
 */
public interface OnHelpDismissListener {
	void onDismiss(int activePage);
}
