/*
 * Builds the phone-case teaser off the calling thread. The forked task sets the image, then passes
 * footer setup to main.run, adding a subtitle and an open-in-browser button that starts disabled.
 * getUrlCase resolves the target URL through TimedCache, and only a non-null result leads to a
 * second main.run block that enables the button and attaches sa_more. If the fetch fails or is
 * interrupted, the button stays disabled.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cases;

import android.view.View;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.TimedCache;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewTeaserFooterButton;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTeaser;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.Forked;

import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;

public class ViewTeaser_Cases extends ViewTeaser {

    /**
     * Field initializers run after super(), so getContext() here already returns the context given
     * to the parent.
     */
    ViewTeaserFooterButton mFooter = new ViewTeaserFooterButton(getContext());
    /**
     * Key shared by every footer button call below; all of them must use the same value to address
     * one button.
     */
    private final String mOpenInBrowserButtonId = "openInBrowser";

    public ViewTeaser_Cases(ViewContext ctx) {
        super(ctx.getContext());

        Forked.fork(()->{
            isLoaded();

            setImage(R.drawable.prod_sub_handy);

            mFooter.isLoaded();
            main.run(()-> {
                setFooter(mFooter);

                mFooter.setText(getResources().getString(R.string.startscreen_cases_subtitle));
                mFooter.addButton(mOpenInBrowserButtonId);
                mFooter.setButtonText(mOpenInBrowserButtonId, getResources().getString(R.string.st_tile_more_open_browser));
                mFooter.setButtonEnabled(mOpenInBrowserButtonId, false);
            });

            try {
                String url = getUrlCase();
                if (url != null) {
                    main.run(()-> {
                        mFooter.setButtonEnabled(mOpenInBrowserButtonId, true);
                        mFooter.setButtonClickListener(mOpenInBrowserButtonId, sa_more(url));
                    });
                }
            } catch (InterruptedException e) {
            }
        });
    }

    @NotInMain
    private String getUrlCase() throws InterruptedException {
        UIController ctrl = UIController.getInstance(getContext());

        CWMCustomization custModule = ctrl.getCEWE().getModule(CWMCustomization.class);
        XTCIService xtciService = ctrl.getCEWE().getModule(CWMXTCIService.class).getXTCI();

        int accountId = xtciService.getClientData().getKeyaccountId();
        // Entries last 1000*60*60*24*7 = 604,800,000 ms, seven days, which fits in an int.
        // accountId + "" turns for example 42 into "42", giving each account its own entry.
        TimedCache.Token token = new TimedCache.Token("persistent:cases/TILE_CASE_v2.0", accountId + "", 1000 * 60 * 60 * 24 * 7);
        try {
            String url = TimedCache.loadOrFetch(ctrl, token, () -> {
                return xtciService.getURLSmartphoneCasesAsync().get();
            });
            // The suffix is added after the cache lookup, so the stored URL stays plain and this
            // check runs on every call.
            if (!custModule.isCustPixum()) {
                url += "?nosplitpage=true";
            }
            return url;
        } catch (ExecutionException e) {
            LoggerFactory.getLogger(ViewTeaser_Cases.class).warn("Failed to load URL for Cases", e);
            return null;
        }
    }

    /**
     * Captures url in the listener; each click opens it in a browser and records a DEINDESIGN
     * external event.
     */
    private View.OnClickListener sa_more(String url) {
        return v -> {
            UIController ctrl = UIController.getInstance(getContext());
            UIController.openBrowser(getContext(), url);

            ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventExternal(ExternalAction.DEINDESIGN);
        };
    }
}
