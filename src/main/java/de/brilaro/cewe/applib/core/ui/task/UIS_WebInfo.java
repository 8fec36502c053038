/*
 * Opens the shared info screen of UIS_Info on tab index 1, one after the tab UIS_CustomerService
 * uses. The index is the only difference between the two screens.
 */
package de.brilaro.cewe.applib.core.ui.task;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.UIS_Info;

/**
 * The info screen of the side menu: the list of info pages (legal notice, terms, privacy policy,
 * about) with the legal notice opened.
 */
public class UIS_WebInfo extends UIS_Info {
	/** the legal notice, first page after the customer service */
	private static final int FIRST_INFO_TAB = 1;

	public UIS_WebInfo(UIController controller) throws SwitchingException {
		super(controller, FIRST_INFO_TAB);
	}
}
