/*
 * Opens the shared info screen of UIS_Info on tab index 0, the customer service tab. All behaviour
 * lives in the superclass; this class only picks the tab.
 */
package de.brilaro.cewe.applib.core.ui.task;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.UIS_Info;

/**
 * The customer service page of the side menu (hotline, mail, FAQ), full screen.
 */
public class UIS_CustomerService extends UIS_Info {
	private static final int CUSTOMER_SERVICE_TAB = 0;

	public UIS_CustomerService(UIController controller) throws SwitchingException {
		super(controller, CUSTOMER_SERVICE_TAB);
	}
}
