/*
 * Shows a full-screen dialog that loads a provider's payment form in a WebView and reports the
 * outcome through the SettableFuture the caller hands in. The constructor records a payment-start
 * event and builds the form URL, and onCreate adds the toolbar and the main web view.
 * DlgWebViewClient watches page loads: a URL starting with the success or failure address sets a
 * ProviderResponse, each finished page publishes a certificate into mSslInformation, and an
 * unknown HTTP error fails the response. Pop-ups opened by the page become extra web views stacked
 * in mContent, which onBackPressed walks back through before it closes the dialog.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.UIToolBar;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CEWECartManager;
import de.brilaro.cewe.applib.core.ui.views.ErrorHandlingWebViewClient;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.cart.ProviderResponse;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.text.Obfuscator;

import java.security.cert.CertificateException;
import java.util.Collection;

import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.DTDisplayName;

public class DialogWebsiteFormPayment extends Dialog
{
	private UIController								mController;
	private WebView										mWebView;
	private RelativeLayout								mContent;
	private XTCIFulfillmentProcessor.PurchaseFormPaymentContext	mPurchaseContext;
	// provider response to be filled
	private SettableFuture<ProviderResponse>				mProviderResponse;

	/**
	 * Filled in onPageFinished, and both the toolbar's certificate menu and the error path wait on
	 * it.
	 */
	private SettableFuture<SslCertificate>	mSslInformation;
	private final String					mUrl;

	static ContextThemeWrapper wrapContext(Context ctx, int theme)
	{
		ContextThemeWrapper ctx2 = new ContextThemeWrapper(ctx, 0);
		ctx2.setTheme(theme);
		return ctx2;
	}

	public DialogWebsiteFormPayment(UIController _UIController, XTCIFulfillmentProcessor.PurchaseFormPaymentContext _PurchaseContext, SettableFuture<ProviderResponse> _ProviderResponse)
	{
		super(_UIController.getContext(), R.style.AppTheme_FullscreenDialogTheme);

		// PAYMENT_STARTED is recorded as soon as the dialog object is created, before it is shown.
		_UIController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.PAYMENT_STARTED);

		mController = _UIController;
		mPurchaseContext = _PurchaseContext;
		mProviderResponse = _ProviderResponse;
		mSslInformation = SettableFuture.create();
		String url = mPurchaseContext.getFormData().getFormBasedPaymentURL();

		String paymentTemplate = _UIController.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getPaymentTemplate();
		// The form URL carries the default template, and a configured template replaces it. For
		// example, template "blue" turns "...&template=torviria_default" into "...&template=blue".
		// If the URL lacks that exact parameter, replace leaves it unchanged.
		if (paymentTemplate != null && !paymentTemplate.equals("torviria_default"))
		{
			url = url.replace("&template=torviria_default", "&template=" + paymentTemplate);
		}
		mUrl = url;
	}

	private ListenableFuture<SslCertificate> getCertificateInfo()
	{
		return mSslInformation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mContent = new RelativeLayout(getContext());
		// A translucent black dims the background until the first page finishes, when
		// onPageFinished resets it to 0.
		mContent.setBackgroundColor(0x30000000);

		UIToolBar toolbar = (UIToolBar) LayoutInflater.from(mContent.getContext()).inflate(R.layout.topbar_website_paymant, mContent, false);
		// The fallback title shows a one-based declaration number, so declaration 0 of 2 gives the
		// payment label followed by "1 / 2". When a money amount exists, the formatted title
		// resource is used instead.
		String deflttitle = getContext().getResources().getString(R.string.payment) + " " + (mPurchaseContext.getDeclarationNo() + 1) + " / " + mPurchaseContext.getMaxDeclarations();
		String realtitle = mPurchaseContext.getMoney() != null ? getContext().getResources()
																				   .getString(R.string.title_payment_order, "" + mPurchaseContext.getDeclarationNo(), "" + mPurchaseContext
																						   .getMaxDeclarations(),
																						   Formatter.formatMoney(getContext(), mPurchaseContext.getMoney())) : deflttitle;

		toolbar.setTitle(realtitle);

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Calls Dialog's own onBackPressed, so the toolbar's navigation closes the dialog
				// directly and skips the web-view history handling of the override below.
				DialogWebsiteFormPayment.super.onBackPressed();
			}
		});

		final MenuItem sslInfo = toolbar.getMenu().findItem(R.id.ssl_information);

		// Runs once mSslInformation completes. A null certificate fails the payment response;
		// otherwise the SSL menu item is set to show subject, issuer and validity dates in a
		// separate dialog.
		getCertificateInfo().addCallback(new PostFutureCallback<SslCertificate>()
		{
			@Override
			protected void onCompleted(SslCertificate result)
			{
				if (result == null)
				{
					mProviderResponse.setException(new RuntimeException(new CertificateException(TextRes.from(R.string.message_ssl_payment_missing).getText(getContext()))));
				}
				else
				{
					sslInfo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{

							ViewSSLInformation ssl = new ViewSSLInformation(getContext());

							// Each part of the certificate is optional, so only the non-null
							// values are copied into the view.
							if (result.getIssuedTo() != null)
							{
								ssl.setIssuedToCommonName(result.getIssuedTo().getCName());
								ssl.setIssuedToOrganizationName(result.getIssuedTo().getOName());
								ssl.setIssuedToOrganizationalUnitName(result.getIssuedTo().getUName());
							}
							if (result.getIssuedBy() != null)
							{
								ssl.setIssuedByCommonName(result.getIssuedBy().getCName());
								ssl.setIssuedByOrganizationName(result.getIssuedBy().getOName());
								ssl.setIssuedByOrganizationalUnitName(result.getIssuedBy().getUName());
							}
							if (result.getValidNotAfterDate() != null)
							{
								ssl.setValidNotAfterDate(result.getValidNotAfterDate());
							}
							if (result.getValidNotBeforeDate() != null)
							{
								ssl.setValidNotBeforeDate(result.getValidNotBeforeDate());
							}


							Dlg.buildContent(getContext())
							   .setContent(ssl, Gravity.CENTER)
							   .addButtonOk(de.brilaro.android.core.ui.dialogs.Dialog::dismiss)
							   .create()
							   .show();

							return true;
						}
					});
				}
			}
		});

		mContent.addView(toolbar);

		mWebView = this.createAndAddWebView();
		// Stays invisible until onPageFinished, so a half-loaded form is not shown.
		mWebView.setVisibility(View.INVISIBLE);

		mWebView.loadUrl(mUrl);
		// mContent already holds the toolbar and the main web view when it is added to the window.
		addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private class DlgWebViewClient extends ErrorHandlingWebViewClient
	{
		boolean	mLoadedFirstPage		 = false;
		View	mCurrentWaitingDialog	 = null;

		public DlgWebViewClient(UIController _UIController)
		{
			super(_UIController);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		protected void onUnknownError(String url, String desc, int code)
		{
			// Waits for the certificate future before recording the error. It leaves an already
			// completed response untouched, so a success or failure set earlier takes precedence.
			mSslInformation.addCallback(new PostFutureCallback<SslCertificate>()
			{
				@Override
				public void onFinished()
				{
					if (!mProviderResponse.isDone())
					{
						mProviderResponse.setException(new UnknownHTTPError(url, desc, code));
					}
					super.onFinished();
				}
			});
		}

		@Override
		protected void onCancelDialogBecauseOfError()
		{
			// Dismisses the dialog and then runs the back-navigation logic.
			DialogWebsiteFormPayment.this.dismiss();
			DialogWebsiteFormPayment.this.onBackPressed();
		}

		protected synchronized void showWaitingDialog()
		{
			// The guard keeps at most one waiting view in mContent at a time.
			if (mCurrentWaitingDialog != null)
			{
				return;
			}
			mCurrentWaitingDialog = new ViewPleaseWait(DialogWebsiteFormPayment.this.getContext());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mContent.addView(mCurrentWaitingDialog, lp);
		}

		protected synchronized void releaseWaitingDialog()
		{
			if (mCurrentWaitingDialog != null)
			{
				mContent.removeView(mCurrentWaitingDialog);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// A waiting view is requested on every page start, and onPageFinished removes it.
			showWaitingDialog();

			// Matching uses prefixes, so query strings after the success or failure address still
			// count. The success check runs first, so a URL matching both counts as success.
			if (url.startsWith(mPurchaseContext.getFormData().getUrlSuccess()))
			{
				LoggerFactory.getLogger(getClass()).info("payment success");
				mController.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventOrder(OrderAction.PAYMENT_SUCCESSFUL);
				ProviderResponse response = new ProviderResponse(true, "", url);
				mProviderResponse.set(response);
			}
			else if (url.startsWith(mPurchaseContext.getFormData().getUrlFailure()))
			{
				LoggerFactory.getLogger(getClass()).info("payment failed");
				ProviderResponse response = new ProviderResponse(false, "", url);
				mProviderResponse.set(response);
			}
			else
			{
				if (url.equals(mUrl))
				{
					LoggerFactory.getLogger(getClass()).info("started loading base url");
				}
				else
				{
					LoggerFactory.getLogger(getClass()).warn("unkown url {}", Obfuscator.obfuscateString(url));
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			releaseWaitingDialog();
			super.onPageFinished(view, url);

			// Prefers the certificate from getFirstCert and falls back to the one the WebView
			// reports for the finished page.
			mSslInformation.set(getFirstCert() != null ? new SslCertificate(getFirstCert()) : view.getCertificate());

			if (!mLoadedFirstPage)
			{
				mLoadedFirstPage = true;
			}
			// Clears the dim backdrop and reveals the form on the first finished page; later pages
			// repeat this with no visible change.
			mContent.setBackgroundColor(0);
			mWebView.setVisibility(View.VISIBLE);

			if (url.equals(mUrl))
			{
				LoggerFactory.getLogger(getClass()).info("finished loading base url");
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning false lets the WebView load every URL itself, so onPageStarted sees each
			// navigation.
			return false;
		}
	}

	/**
	 * Creates a web view with JavaScript, DOM storage and multi-window support, and adds it below
	 * the toolbar to fill the rest of mContent. It serves both the main form and every pop-up the
	 * page opens.
	 */
	WebView createAndAddWebView()
	{
		WebView result = new WebView(mController.getActivity());
		result.setVerticalScrollBarEnabled(false);
		result.setHorizontalScrollBarEnabled(false);
		result.setWebViewClient(new DlgWebViewClient(mController));
		result.getSettings().setJavaScriptEnabled(true);
		result.getSettings().setDomStorageEnabled(true);
		result.getSettings().setSupportMultipleWindows(true);
		result.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		result.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onCloseWindow(WebView window)
			{
				// A pop-up that closes itself is simply removed, while the main view closing goes
				// through onBackPressed.
				if (window != mWebView)
				{
					mContent.removeView(window);
				}
				else
				{
					// its the main web view, let the backbuttonpressed logic do the work
					// and dismiss the top level widget if possible
					DialogWebsiteFormPayment.this.onBackPressed();
				}
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
			{
				// The new web view, already added on top of the stack, is handed to the page
				// through the transport message.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(createAndAddWebView());
				resultMsg.sendToTarget();
				return true;
			}
		});

		result.getSettings().setSavePassword(false);
		result.setId(Compat.generateViewId());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.alignWithParent = true;
		lp.addRule(RelativeLayout.BELOW, R.id.toolbar);
		mContent.addView(result, lp);
		return result;
	}



	private String getBlockingInfos(Collection<String> list)
	{
		String x = "";
		for (String obj : list)
		{
			try
			{
				x += CEWECartManager.get(mController.getWorkspace(), obj, DTDisplayName.class) + "\n";
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return x;
	}

	protected ViewGroup.LayoutParams createEmbeddedChildLayoutParams()
	{

		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	WebView getTopWebView()
	{
		int n = mContent.getChildCount();
		// Scans from the last child, so the most recently added pop-up wins over the main view.
		// The toolbar and the waiting view are skipped because they are not WebViews.
		for (int i = n - 1; i >= 0; i--)
		{
			View child = mContent.getChildAt(i);
			if (child instanceof WebView)
			{
				return (WebView) child;
			}
		}
		return null;
	}

	@Override
	public void onBackPressed()
	{
		// Back first moves through the top web view's history, then closes a pop-up, and closes
		// the dialog only when the main view has no history left.
		WebView webView = getTopWebView();
		if (webView != null)
		{
			if (webView.canGoBack())
			{
				webView.goBack();
			}
			else
			{
				// lets again check if its the main payment web view, not to close it
				if (webView != mWebView)
				{
					mContent.removeView(webView);
				}
				else
				{
					super.onBackPressed();
				}
			}
		}
		else
		{
			super.onBackPressed();
		}
	}

	/*
	 * This class saves information if an unknown http error occurs. The url in the error
	 * message is obfuscated.
	 */
	public static class UnknownHTTPError extends Exception
	{
		int		errorCode = -1;
		String	url;
		String	desc;

		public UnknownHTTPError()
		{
			super();
		}

		public UnknownHTTPError(String detailMessage)
		{
			this(detailMessage, null);
		}

		public UnknownHTTPError(String detailmessage, Throwable ex)
		{
			super(detailmessage, ex);
		}

		public UnknownHTTPError(Throwable ex)
		{
			this(null, ex);
		}

		public UnknownHTTPError(String url, String desc, int errorCode)
		{
			// Builds the message as url(code): desc with the URL masked, so code 404 with desc
			// "Not Found" gives the masked URL followed by "(404): Not Found". The raw values are
			// kept in the fields.
			this(String.format("%s(%d): %s", Obfuscator.obfuscateString(url), errorCode, desc));
			this.errorCode = errorCode;
			this.url = url;
			this.desc = desc;
		}

		public String getDescription()
		{
			return desc;
		}

		public void setDescription(String desc)
		{
			this.desc = desc;
		}

		public int getErrorCode()
		{
			return errorCode;
		}

		public void setErrorCode(int errorCode)
		{
			this.errorCode = errorCode;
		}

		public String getUrl()
		{
			return url;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}
	}
}
