/*
 * Info screen that shows the app settings view under a fixed title, and goes back to the previous
 * screen on the back button.
 */
package de.brilaro.cewe.applib.core.ui.task.appsettings;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.AbsUISInfo;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;

public class UIS_AppSettings extends AbsUISInfo
{

    protected XTCIService mXtciService;
    protected ViewAppSettings mAppSettings;

    /**
     * Builds the screen right away, fetching the XTCI service from the CEWE module and setting the
     * settings view as content.
     */
    public UIS_AppSettings(UIController ctx) throws SwitchingException
    {
        super(ctx);

        getActionbarConfigurator().setTitle(R.string.app_settings_uis_title);

        setBackgroundColor(ctx.getDefaultColorBackground(), false);
        //set content view
        mAppSettings = new ViewAppSettings(getController());
        mXtciService = getController().getCEWE().getModule(CWMXTCIService.class).getXTCI();
        setContentView(mAppSettings);
    }

    @Override
    public boolean dispatchBackButtonClick()
    {
        // Returning true marks the back press as handled after going back to the previous screen.
        goBackToPriorUIState();
        return true;
    }


}
