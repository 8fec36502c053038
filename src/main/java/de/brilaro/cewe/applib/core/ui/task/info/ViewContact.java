/*
 * Shows the legal notice as linked HTML text and shares it as HTML. Both getUI and share fetch the
 * notice from TimedCacheTerms in a forked task. Each then posts the result back to this view
 * before touching the UI.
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
 * Shows the legal notice, which can also be shared.
 */
public class ViewContact extends AbsInfoShareableView {

    public ViewContact(final Context context) {
        super(context);
    }

    @Override
    protected View getUI() {
        final TextView view = new TextView(getContext());
        final int pad = UIProperties.GetPadding();
        view.setPadding(pad, pad, pad, pad);
        view.setLinkTextColor(getContext().getResources().getColor(R.color.href));
        // Makes the links in the loaded HTML clickable.
        view.setMovementMethod(LinkMovementMethod.getInstance());

        // The view is returned empty; the notice is set only after the forked task has loaded it.
        Forked.fork(() -> {
            UIController controller = UIController.getInstance(getContext());
            Spanned spanned = Html.fromHtml(TimedCacheTerms.getLegalNotice(controller, controller.getCEWE().getModule(CWMXTCIService.class).getXTCI()));

            // URL spans are swapped through SafeURLSpan before the text is displayed.
            post(() -> view.setText(SafeURLSpan.replaceURLSpans(spanned)));
        });

        return view;
    }

    @Override
    public void share() {
        // Fetches the notice again instead of reading the displayed text, then sends the raw HTML
        // with the impressum title.
        Forked.fork(() -> {
            UIController controller = UIController.getInstance(getContext());
            String notice = TimedCacheTerms.getLegalNotice(controller, controller.getCEWE().getModule(CWMXTCIService.class).getXTCI());

            post(() -> AbsUISInfo.sendHtml(getContext(), notice, getContext().getString(R.string.tabs_impressum)));
        });

    }

    @Override
    public void setCustomActionBarView(final UIController.CWActionbarConfigurator configurator) {
        // The action bar carries only the share button.
        configurator.setCustomView(createShareButton());
    }
}
