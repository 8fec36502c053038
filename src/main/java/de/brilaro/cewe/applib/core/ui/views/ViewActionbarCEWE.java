/*
 * Builds an action bar with an optional logo image on the left and on the right, through four
 * factories that choose which sides exist and what they show. In three of the factories the image
 * depends on the customization module: fixed drawables for two customizations, otherwise a partner
 * logo. That logo is fetched from the finish module on a background thread and then applied on the
 * main thread. When the finish module is not ready, that image stays empty.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.widget.RelativeLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMFinish;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.wdg.android.AndroidBitmap;

public class ViewActionbarCEWE extends RelativeLayout {
    private ViewImage mLeft;
    private ViewImage mRight;

    public ViewActionbarCEWE(final Context context, boolean left, boolean right) {
        super(context);
        // Both images are always created, but only the flagged ones are added to the layout. A
        // factory may set a bitmap on an image that is never shown.
        mLeft = new ViewImage(getContext());
        mRight = new ViewImage(getContext());
        if (left) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            // The left logo is inset 16 dp from the left edge and fills the bar's height.
            lp.setMargins(UIProperties.dipToPix(16), 0, 0, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            addView(mLeft, lp);
        }

        if (right) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            lp.setMargins(1, - 7, 0, 0);
            addView(mRight, lp);
        }
    }

    public static ViewActionbarCEWE createDefault(UIController c) {
        // The left logo is always the corporate topbar drawable. Only the right image varies with
        // the customization.
        final ViewActionbarCEWE v = new ViewActionbarCEWE(c.getContext(), true, true);
        CWMCustomization customization = c.getCEWE().getModule(CWMCustomization.class);
        v.mLeft.setBitmap(R.drawable.start_logo_corporate_topbar);

        if (customization.isCustPixum()) {
            v.mRight.setBitmap(R.drawable.pixum_quality);
        } else if(customization.isCustHartlauer()) {
            v.mRight.setBitmap(R.drawable.cewe_logo_topbar_right);
        } else {
            if (c.getCEWE().isModuleReady(CWMFinish.ID)) {
                // The partner logo is read off the main thread. The result is handed back through
                // main.run, because views must be updated on the UI thread.
                Forked.fork(() -> {
                    try {
                        final AndroidBitmap data = AndroidBitmap.wrap(c.getCEWE().getModule(CWMFinish.class).getMenubarPartnerLogo());
                        main.run(() -> v.mRight.setBitmap(data));
                    } catch (InterruptedException e) {
                        // cancellation ignored
                    }
                });
            }
        }
        return v;
    }

    public static ViewActionbarCEWE createWithoutLeftLogo(UIController c) {
        // Same right-image rules as createDefault, except that the Hartlauer branch uses the
        // corporate topbar drawable. No left image is added.
        final ViewActionbarCEWE v = new ViewActionbarCEWE(c.getContext(), false, true);

        CWMCustomization customization = c.getCEWE().getModule(CWMCustomization.class);

        if (customization.isCustPixum()) {
            v.mRight.setBitmap(R.drawable.pixum_quality);
        } else if(customization.isCustHartlauer()) {
            v.mRight.setBitmap(R.drawable.start_logo_corporate_topbar);
        } else {
            if (c.getCEWE().isModuleReady(CWMFinish.ID)) {
                Forked.fork(() -> {
                    try {
                        final AndroidBitmap data = AndroidBitmap.wrap(c.getCEWE().getModule(CWMFinish.class).getMenubarPartnerLogo());
                        main.run(() -> v.mRight.setBitmap(data));
                    } catch (InterruptedException e) {
                        // cancellation ignored
                    }
                });
            }
        }
        return v;
    }

    public static ViewActionbarCEWE createOnlyLeftLogo(UIController c) {
        // Here the customization logic drives the left image instead, and no right image is added.
        final ViewActionbarCEWE v = new ViewActionbarCEWE(c.getContext(), true, false);

        CWMCustomization customization = c.getCEWE().getModule(CWMCustomization.class);

        if (customization.isCustPixum()) {
            v.mLeft.setBitmap(R.drawable.pixum_quality);
        } else if(customization.isCustHartlauer()) {
            v.mLeft.setBitmap(R.drawable.start_logo_corporate_topbar);
        } else {
            if (c.getCEWE().isModuleReady(CWMFinish.ID)) {
                Forked.fork(() -> {
                    try {
                        final AndroidBitmap data = AndroidBitmap.wrap(c.getCEWE().getModule(CWMFinish.class).getMenubarPartnerLogo());
                        main.run(() -> v.mLeft.setBitmap(data));
                    } catch (InterruptedException e) {
                        // cancellation ignored
                    }
                });
            }
        }
        return v;
    }

    public static ViewActionbarCEWE createWithoutLogos(UIController c) {
        // Produces an empty bar with neither image attached.
        return new ViewActionbarCEWE(c.getContext(), false, false);
    }
}
