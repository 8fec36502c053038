/*
 * Shows a URL in a WebView inside a translucent, untitled dialog, with a close cross and a centred
 * spinner over a dimmed background. onCreate builds the views and starts loading. DlgWebViewClient
 * shows the spinner until the first page finishes, then reveals the page and the cross. A watchdog
 * timer restarts on each page start and on each new progress value. If it expires it raises error
 * 408, so a stalled load fails after 30 seconds of inactivity. Load errors and the cross report to
 * the listener (onError or onCancel) and dismiss the dialog.
 */
package de.brilaro.cewe.applib.core.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.LoggerFactory;

public class DialogWebsite extends Dialog {

	private DialogWebsiteListener mListener;
	private String mUrl;
	private RelativeLayout mContent;
	private ImageView mCrossImage;
	private ProgressBar mProgress;
	private LinearLayout mWebViewContainer;
	private WebView mWebView;

	public interface DialogWebsiteListener {

		public void onComplete(Bundle values);

		public void onError(DialogWebsiteError e);

		public void onCancel();
	}

	/**
	 * The listener is used without a null check by the cross and by error handling, so it must be
	 * set before either can happen.
	 */
	public DialogWebsite(Context context, String url, DialogWebsiteListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mUrl = url;
		this.mListener = listener;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before addContentView below, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mContent = new RelativeLayout(getContext());
		// Black at alpha 0x30 of 0xFF dims the screen while loading; onPageFinished clears it.
		mContent.setBackgroundColor(0x30000000);

		// The web view container is added to mContent before the cross and the spinner, so those
		// two draw above the page.
		createCrossImage();
		int crossWidth = UIProperties.dipToPix(64);
		setUpWebView(crossWidth / 2);

		// Layout the cross aligned to the top right corner of the dialog
		RelativeLayout.LayoutParams crossParams = new RelativeLayout.LayoutParams(crossWidth, crossWidth);
		crossParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		crossParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mContent.addView(mCrossImage, crossParams);

		// Layout the progress
		mProgress = new ProgressBar(getContext());
		mProgress.setIndeterminate(true);
		// Stays hidden until the first onPageStarted shows it.
		mProgress.setVisibility(ViewGroup.INVISIBLE);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		mContent.addView(mProgress, progressParams);

		{
			ViewGroup.LayoutParams frameLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			addContentView(mContent, frameLayoutParams);
		}
	}

	/**
	 * The cross starts hidden and becomes visible only in onPageFinished, so it cannot be tapped
	 * before a page has loaded.
	 */
	private void createCrossImage() {

		mCrossImage = new ImageView(getContext());
		// Dismiss the dialog when the user clicks the cross
		mCrossImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is told before the dialog goes away.
				mListener.onCancel();
				DialogWebsite.this.dismiss();
			}
		});

		{
			Drawable drawable = getContext().getResources().getDrawable(R.drawable.icons_close);
			mCrossImage.setImageDrawable(drawable);
		}

		mCrossImage.setVisibility(ViewGroup.INVISIBLE);
	}

	protected ViewGroup.LayoutParams createEmbeddedChildLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Callbacks read mListener when they fire, so a replacement here applies to every later event.
	 */
	public void setListener(DialogWebsiteListener listener) {
		mListener = listener;
	}

	private void setUpWebView(int margin) {
		mWebViewContainer = new LinearLayout(getContext());
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		final DlgWebViewClient dlgWebViewClient = new DlgWebViewClient();
		mWebView.setWebViewClient(dlgWebViewClient);
		mWebView.setWebChromeClient(new WebChromeClient() {

			boolean timerCancelled = false;
			// Starting at -1 makes the first progress report always count as a change.
			int oldProgress = -1;

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Only while waiting, from resetTimer until cancelTimer, does a new progress value
				// restart the timeout. For example, progress 10 at 0 s and 50 at 25 s moves the
				// deadline from 30 s to 55 s.
				if (!dlgWebViewClient.mStillWaiting)
					return;
				if (newProgress != oldProgress) {
					dlgWebViewClient.resetTimer(view, mUrl);
					oldProgress = newProgress;
				}
			}
		});
		mWebView.getSettings().setJavaScriptEnabled(true);

		// Loading starts as soon as the dialog is created, before any callback has revealed the
		// views.
		mWebView.loadUrl(mUrl);

		FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mWebView.setLayoutParams(webViewLayoutParams);
		// Hidden until the first page finishes, so partial loads are not shown.
		mWebView.setVisibility(ViewGroup.INVISIBLE);
		mWebView.getSettings().setSavePassword(false);

		mWebViewContainer.addView(mWebView);
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		relativeParams.alignWithParent = true;

		mContent.addView(mWebViewContainer, relativeParams);
	}

	/**
	 * Drives the dialog's states: a spinner during the first load, the page revealed on finish,
	 * and an error plus dismissal on failure or timeout. Its public methods are synchronized with
	 * the timer task.
	 */
	private class DlgWebViewClient extends WebViewClient {

		/**
		 * Limits the spinner and the shadow background to the first page.
		 */
		boolean mLoadedFirstPage = false;
		Timer mWaitingTimer = new Timer();
		Boolean mStillWaiting = new Boolean(false);
		/**
		 * Set by an error or a fired timeout so that a later onPageFinished cannot reveal the
		 * page. Cleared again by cancelTimer.
		 */
		volatile boolean mCancelled = false;

		/**
		 * In milliseconds, so 30 seconds. A value of zero or less, passed to the second
		 * constructor, disables the watchdog.
		 */
		private static final int DEFAULT_TIMEOUT = 30000;
		int mTimeout = DEFAULT_TIMEOUT;

		public DlgWebViewClient() {
		}

		public DlgWebViewClient(int timeout) {
			mTimeout = timeout;
		}

		/**
		 * Reached both from the WebView and from the timeout runnable with code 408. Setting
		 * mCancelled first keeps any following onPageFinished from showing the failed page.
		 */
		@Override
		public synchronized void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			mCancelled = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
			DialogWebsite.this.mListener.onError(new DialogWebsiteError(description, errorCode, failingUrl));
			DialogWebsite.this.dismiss();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Returning false lets this WebView load every link itself instead of handing it to
			// another app.
			return false;
		}

		/**
		 * Dropping the pending task and the waiting state also clears mCancelled, so a new page
		 * start recovers from an earlier error flag.
		 */
		public synchronized void cancelTimer() {
			mStillWaiting = false;
			mWaitingTimer.cancel();
			mWaitingTimer.purge();
			// A cancelled java.util.Timer cannot schedule again, so a fresh one replaces it.
			mWaitingTimer = new Timer();
			mStillWaiting = new Boolean(false);
			mCancelled = false;
		}

		/**
		 * Every call discards any pending timeout and starts a full new mTimeout period.
		 */
		public synchronized void resetTimer(final WebView view, final String url) {
			cancelTimer();
			mStillWaiting = true;
			// start the timer and it calls the timeout. If loading the page works it will be canceled later
			if (mTimeout > 0) {
				// The task runs on the Timer's background thread, not the UI thread.
				mWaitingTimer.schedule(new TimerTask() {

					Boolean myWaitingFlag = mStillWaiting;

					@Override
					public void run() {
						// Holding the client's lock keeps the check from interleaving with
						// cancelTimer, onPageFinished or onReceivedError.
						synchronized (DlgWebViewClient.this) {
							// if we have been cancelled, we do not need to synchronize anymore
							if (mCancelled)
								return;

							// if the flag is still present, we should fire a timeout
							if (!myWaitingFlag)
								return;

							// fire the error outside the synchronized region
							mCancelled = true;
							// WebView listener calls and dismiss must run on the main thread, so
							// the error is posted to its Looper.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									// 408 is HTTP's Request Timeout status, reused here for the
									// watchdog.
									onReceivedError(view, 408, "Timeout reached", url);
								}

							});
						}
					}
				}, mTimeout);
			}

		}

		@Override
		public synchronized void onPageStarted(WebView view, String url, Bitmap favicon) {
			org.slf4j.LoggerFactory.getLogger(getClass()).debug("Webview loading URL: " + url);
			super.onPageStarted(view, url, favicon);

			// Later navigations keep the current page visible instead of showing the spinner
			// again.
			if (!mLoadedFirstPage) {
				mProgress.setVisibility(ViewGroup.VISIBLE);
			}
			// Each page start, redirects included, restarts the watchdog.
			resetTimer(view, url);
		}

		@Override
		public synchronized void onPageFinished(WebView view, String url) {

			// After an error or timeout the dialog is already dismissed, so a late finish is
			// ignored.
			if (mCancelled)
				return;
			// Stopping the watchdog also clears the waiting flag, which ends progress-driven
			// restarts.
			cancelTimer();

			super.onPageFinished(view, url);
			if (!mLoadedFirstPage) {

				mLoadedFirstPage = true;
				mProgress.setVisibility(ViewGroup.INVISIBLE);
				mWebViewContainer.setBackgroundResource(R.drawable.shadow_rect);
			}

			// Removes the dim background once content is visible.
			mContent.setBackgroundColor(Color.TRANSPARENT);
			mWebView.setVisibility(ViewGroup.VISIBLE);
			mCrossImage.setVisibility(ViewGroup.VISIBLE);
		}

	}

	/**
	 * Carries the WebView error code and failing URL to DialogWebsiteListener.onError. Its getters
	 * are package-private.
	 */
	public class DialogWebsiteError extends Throwable {
		private static final long serialVersionUID = 1L;
		private int mErrorCode;
		private String mFailingUrl;

		public DialogWebsiteError(String message, int errorCode, String failingUrl) {
			super(message);
			mErrorCode = errorCode;
			mFailingUrl = failingUrl;
		}

		int getErrorCode() {
			return mErrorCode;
		}

		String getFailingUrl() {
			return mFailingUrl;
		}
	}
}
