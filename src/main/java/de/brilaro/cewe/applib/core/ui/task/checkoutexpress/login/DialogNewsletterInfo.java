/*
 * Builds a dialog that explains the newsletter: a fixed HTML text assembled from string resources
 * is shown under a title in a small vertical view. createNewsletterDialog returns the builder so
 * the caller decides when to create and show it, and its only button dismisses the dialog.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import android.content.Context;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;

public class DialogNewsletterInfo {

    public static DialogBuilderContent createNewsletterDialog(Context context) {
        String htmlText = constructHtmlText(context);

        // Content width is capped at 800 dip, converted to pixels for the current screen density.
        DialogBuilderContent.SizeSpecDlg sizeSpec =
                DialogBuilderContent.SizeSpecDlg.contentMaxWidth(UIProperties.dipToPix(800));
        DialogBuilderContent builderContentContent = Dlg.buildContent(context)
                .setContent(new ViewNewsletterInfo(context, context.getResources().getString(R.string.newsletter_info_title), htmlText))
                .setSizeSpec(sizeSpec);

        // The OK button is the only way out offered by the builder here, and it simply dismisses.
        builderContentContent.addButtonOk(dialog -> dialog.dismiss());
        return builderContentContent;
    }

    /**
     * Concatenates resource strings with HTML tags in a fixed order: bold current status, benefit
     * text, a bulleted list of four topics, the unsubscribe note and the disclaimer, separated by
     * double line breaks. Resource strings are inserted as they are, so any markup inside them
     * becomes part of the HTML.
     */
    private static String constructHtmlText(Context context) {
        StringBuilder textBuilder = new StringBuilder();
        textBuilder
                .append("<b>")
                .append(context.getString(R.string.newsletter_current_status))
                .append("</b>").append("<br>").append("<br>")
                .append(context.getString(R.string.newsletter_subscribe_benefit))
                .append("<br>").append("<br>").append("<ul>")
                .append("<li>").append(context.getString(R.string.newsletter_offers)).append("</li>")
                .append("<li>").append(context.getString(R.string.newsletter_products)).append("</li>")
                .append("<li>").append(context.getString(R.string.newsletter_photography)).append("</li>")
                .append("<li>").append(context.getString(R.string.newsletter_voucher)).append("</li>")
                .append("</ul>")
                .append("<br>").append(context.getString(R.string.newsletter_unsubscribe)).append("<br>").append("<br>")
                .append(context.getString(R.string.newsletter_disclaimer));

        return textBuilder.toString();
    }


    /**
     * Stacks title and body as HtmlTextViews, each padded by the shared margin on all four sides;
     * the title uses the medium text appearance and the body the small one.
     */
    private static class ViewNewsletterInfo extends LinearLayout {
        private HtmlTextView mTitleView;
        private HtmlTextView mTextView;

        public ViewNewsletterInfo(Context context, String title, String htmlText) {
            super(context);
            setOrientation(VERTICAL);

            mTitleView = new HtmlTextView(context);
            mTitleView.setTextAppearance(getContext(), R.style.TextAppearance_Medium);
            mTitleView.setPadding(UIProperties.GetMargin(), UIProperties.GetMargin(), UIProperties.GetMargin(), UIProperties.GetMargin());
            mTitleView.setText(title);
            addView(mTitleView);

            mTextView = new HtmlTextView(context);
            mTextView.setText(htmlText);
            mTextView.setPadding(UIProperties.GetMargin(), UIProperties.GetMargin(), UIProperties.GetMargin(), UIProperties.GetMargin());
            mTextView.setTextAppearance(getContext(), R.style.TextAppearance_Small);
            addView(mTextView);
        }
    }
}
