/*
 * Shows and shares the privacy policy as HTML, obtained through TimedCacheTerms with the
 * controller's XTCI service. getUI returns an empty padded text view with clickable links at once
 * and fills it later: the HTML is parsed on a forked thread and the text is set through post.
 * share loads the text again on its own thread, then passes it to AbsUISInfo.sendHtml with the
 * privacy-policy tab title.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.SafeURLSpan;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Forked;

/**
 * Shows the privacy policy from the order server, which can also be shared.
 */
public class ViewPrivacyPolicy extends AbsInfoShareableView {

    public ViewPrivacyPolicy(final Context context) {
        super(context);
    }

    /**
     * May block on TimedCacheTerms, so here it is called only from inside forked work, never
     * directly on the UI thread.
     */
    private String load() {
        UIController controller = UIController.getInstance(getContext());
        return TimedCacheTerms.getPrivacyPolicy(controller, controller.getCEWE().getModule(CWMXTCIService.class).getXTCI());
    }

    @Override
    protected View getUI() {
        final TextView view = new TextView(getContext());
        final int pad = UIProperties.GetPadding();
        view.setPadding(pad, pad, pad, pad);
        view.setLinkTextColor(getContext().getResources().getColor(R.color.href));
        view.setMovementMethod(LinkMovementMethod.getInstance());

        // loaded off the main thread (the terms may be fetched from the order server)
        Forked.fork(() -> {
            Spanned spanned = Html.fromHtml(load());
            // post hands the text update back to the UI thread, because views may only be changed
            // there.
            post(() -> view.setText(SafeURLSpan.replaceURLSpans(spanned)));
        });
        return view;
    }

    @Override
    public void share() {
        Forked.fork(() -> {
            String html = load();
            post(() -> AbsUISInfo.sendHtml(getContext(), html, getContext().getString(R.string.tabs_privacy_policy)));
        });
    }

    @Override
    public void setCustomActionBarView(final UIController.CWActionbarConfigurator configurator) {
        configurator.setCustomView(createShareButton());
    }
}
