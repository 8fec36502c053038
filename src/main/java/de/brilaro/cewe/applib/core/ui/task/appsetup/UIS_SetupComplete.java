/*
 * Wait state that saves the chosen partner and country on a background future and then tells the
 * pending CWMSetup module that setup is finished.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.i18n.CountryCode;

import java.util.Locale;
import java.util.concurrent.Callable;

public class UIS_SetupComplete extends UIS_Wait
{
    public UIS_SetupComplete(final UIController controller, final Locale locale, final int selectedKeyaccount, final AbsAnalyticsCewe.PartnerSelectionType selType) throws SwitchingException
    {
        super(controller);
        // The country code comes from the locale's country part; the keyaccount id and selection
        // type are passed through unchanged.
        ListenableFuture<Void> f = GCD.submit("saving config", new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                // Save setup settings to config
                CWMSetup.finishSetup(getContext(), getCEWE(), selectedKeyaccount, CountryCode.getByCode(locale.getCountry()), selType);
                return null;
            }
        });

        // Runs only after the save completes; it looks up the pending setup module by its ID and
        // marks setup as finished.
        f.addCallback(new PostFutureCallback<Void>()
        {
            @Override
            protected void onCompleted(Void result)
            {
                CWMSetup cwmSetup = (CWMSetup) getController().getCEWE().getPendingModule(CWMSetup.ID);
                cwmSetup.setupFinished();
            }
        });
    }
}
