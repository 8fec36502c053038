/*
 * Builds the dialog shown when a secure connection fails, and reports an issue event to analytics
 * along the way. createSSLFailDialog chooses the message variant by platform level, wraps it in a
 * ViewSSLFail and attaches only the buttons whose listeners were given. The caller receives the
 * builder and still has to create and show it. ViewSSLFail inflates its layout, binds mText and
 * fills it from HTML that is parsed off the main thread.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.core.concurrent.Forked;

/**
 * Creates a SSLFail dialog with standard content
 * 
 */
public class DialogSSLFail
{

	public static DialogBuilderContent createSSLFailDialog(AbsAnalyticsCewe analytics, Context context, OnClickListener onRetry, OnClickListener onCancel)
	{
		String text;
		String addon = context.getResources().getString(R.string.dialog_ssl_fail_text);
		// From API 21 on, the extension string is put into the placeholder of the base text. Below
		// that level the placeholder gets an empty string. Each branch logs a different issue
		// action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			text = String.format(addon, context.getString(R.string.dialog_ssl_fail_text_extension));
			analytics.eventIssue(IssueAction.NETWORK_SSL5PLUS);
		}
		else
		{
			text = String.format(addon, "");
			analytics.eventIssue(IssueAction.NETWORK_SSL4);
		}

		DialogBuilderContent b = Dlg.buildContent(context).setContent(new ViewSSLFail(context, text)).setTitle(R.string.dialog_ssl_fail_title);

		// Retry is added before cancel, and when both listeners are null the dialog has no
		// buttons.
		if (onRetry != null)
		{
			b.addButton(TextRes.from(R.string.retry), onRetry);
		}
		if (onCancel != null)
		{
			b.addButton(TextRes.from(R.string.cancel), onCancel);
		}

		return b;
	}

	public static class ViewSSLFail extends FrameLayout
	{

		@BindView(R.id.view_ssl_fail_text)
		TextView mText;

		public ViewSSLFail(@NonNull Context context, String text)
		{
			super(context);
			LayoutInflater.from(context).inflate(R.layout.view_ssl_fail, this, true);
			ButterKnife.bind(this);

			// Makes the links in the parsed HTML clickable.
			mText.setMovementMethod(LinkMovementMethod.getInstance());

			setText(text);
		}

		// Parses the html in the background and sets the result on the main thread
		public void setText(String text)
		{
			// Until the posted main-thread task runs, mText keeps the text the layout gave it.
			Forked.fork(() ->
			{
				CharSequence t = WDYHtml.fromHtml(text, Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler());
				main.run(() -> mText.setText(t));

			});
		}
	}
}
