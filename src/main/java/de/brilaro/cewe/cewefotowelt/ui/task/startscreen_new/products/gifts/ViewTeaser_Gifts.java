/*
 * Builds the gifts teaser off the calling thread. The forked task sets the image, then passes
 * footer setup to main.run, adding a subtitle and an open-in-browser button that starts disabled.
 * getUrlGifts returns the cached or freshly fetched URL unchanged, and a non-null result triggers
 * a second main.run block that enables the button and attaches sa_more. A failed or interrupted
 * fetch leaves the button disabled.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.gifts;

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

public class ViewTeaser_Gifts extends ViewTeaser {

    /**
     * Initialized after super() returns, which is why getContext() is usable at this point.
     */
    ViewTeaserFooterButton mFooter = new ViewTeaserFooterButton(getContext());
    private final String mOpenInBrowserButtonId = "openInBrowser";

    public ViewTeaser_Gifts(ViewContext ctx) {
        super(ctx.getContext());

        Forked.fork(()->{
            isLoaded();

            setImage(R.drawable.prod_sub_gifts);

            mFooter.isLoaded();
            main.run(()-> {
                setFooter(mFooter);
                mFooter.setText(getResources().getString(R.string.startscreen_more_subtitle));
                mFooter.addButton(mOpenInBrowserButtonId);
                mFooter.setButtonText(mOpenInBrowserButtonId, getResources().getString(R.string.st_tile_more_open_browser));
                // Disabled until a URL is known, so no click can happen without a target.
                mFooter.setButtonEnabled(mOpenInBrowserButtonId, false);
            });

            try {
                String url = getUrlGifts();
                if (url != null) {
                    main.run(()-> {
                        mFooter.setButtonEnabled(mOpenInBrowserButtonId, true);
                        mFooter.setButtonClickListener(mOpenInBrowserButtonId, sa_more(url));
                    });
                }
            } catch (InterruptedException e) {}
        });
    }

    @NotInMain
    private String getUrlGifts() throws InterruptedException {
        UIController ctrl = UIController.getInstance(getContext());

        CWMCustomization custModule = ctrl.getCEWE().getModule(CWMCustomization.class);
        XTCIService xtciService = ctrl.getCEWE().getModule(CWMXTCIService.class).getXTCI();

        int accountId = xtciService.getClientData().getKeyaccountId();
        // Seven-day lifetime: 1000*60*60*24*7 = 604,800,000 ms. The account id string is part of
        // the key, so accounts do not share a cached URL.
        TimedCache.Token token = new TimedCache.Token("persistent:more/IPS", accountId + "", 1000 * 60 * 60 * 24 * 7);
        try {
            return TimedCache.loadOrFetch(ctrl, token, () -> {
                return xtciService.getURLMoreAsync().get();
            });
        } catch (ExecutionException e) {
            // Logging and returning null makes a fetch failure look to the constructor like a
            // missing URL, so the enable step is skipped.
            LoggerFactory.getLogger(ViewTeaser_Gifts.class).warn("Failed to load URL for Gifts", e);
            return null;
        }
    }

    private View.OnClickListener sa_more(String url) {
        // Each click opens the captured url in a browser and records a COPS external event.
        return v -> {
            UIController ctrl = UIController.getInstance(getContext());
            UIController.openBrowser(getContext(), url);

            ctrl.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventExternal(ExternalAction.COPS);
        };
    }
}
