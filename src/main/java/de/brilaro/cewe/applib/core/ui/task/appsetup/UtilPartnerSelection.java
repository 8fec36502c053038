/*
 * Clears the chosen partner: empties the cart's properties, marks setup as incomplete, commits the
 * configuration, logs a retailer-change event and resets the application.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.cewe.applib.core.analytics.actions.MiscAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.io.IOException;

/**
 * Utility class for partner selection
 */
public class UtilPartnerSelection
{

    /**
     * If the commit throws, the cart is already cleared, but no event is logged and no reset
     * happens. The flag is set through the setup module's configuration yet committed through the
     * CWMConfiguration module.
     */
    public static void resetPartner(UIController controller) throws IOException
    {
        CWMCart cart = controller.getCEWE().getModule(CWMCart.class);
        cart.clearAllProperties();

        CWMSetup setup = controller.getCEWE().getModule(CWMSetup.class);

        setup.getConfiguration().setSetupComplete(false);

        //must commit setup.complete=false before calling resetApplication()
        controller.getCEWE().getModule(CWMConfiguration.class).commit();

        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventMisc(MiscAction.RETAILER_CHANGE);

        controller.resetApplication();
    }
}
