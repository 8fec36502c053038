/*
 * Shows a full-screen dialog with an embedded browser and turns the navigation into an
 * asynchronous result: the caller gets a Task at once, and it is completed from browser callbacks.
 * show builds a DlgWebView whose WebsiteCallback sets the task; the inner WebViewClient feeds page
 * starts, page finishes and load errors into that callback, and every dismiss reports a close.
 * Reaching a page whose URL starts with the landing prefix yields that URL; a load error yields an
 * error result, and closing the dialog yields an Interrupted error. The SSL certificate of the
 * first finished page is kept in a future that drives a header icon.
 */
package de.brilaro.android.sourcemanager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;

import io.IOErr;
import io.SocketErr;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Task;
import std.datasource.DSErr;

class DialogWebRedirection {


    /**
     * Displays a dialog with embedded browser to authenticate the user.
     *
     * @param context        Context of callee.
     * @param startUrl       Page to start with.
     * @param landingUrl     Url prefix which ends the redirection when a page starting with it is loaded.
     * @param eraseCookieJar Whether to erase all previously entered credentials.
     * @return The landing url
     */
    public static Task<URL> show(Context context, URL startUrl, String landingUrl, boolean eraseCookieJar) {
        // Only converts the URL to its string form, so both overloads share one code path and one
        // landing-prefix check.
        return show(context, startUrl.toString(), landingUrl, eraseCookieJar);
    }

    /**
     * The same as {@link #show(Context, java.net.URL, String, boolean)} except you can pass raw string
     * urls to this method
     *
     * @param context        Context of callee.
     * @param startUrl       Page to start with.
     * @param landingUrl     Url prefix which ends the redirection when a page starting with it is loaded.
     * @param eraseCookieJar Whether to erase all previously entered credentials.
     * @return The landing url
     */
    public static Task<URL> show(final Context context, final String startUrl, final String landingUrl, final boolean eraseCookieJar) {
        // The task is returned before the dialog exists; it is completed later from inside the
        // dialog callbacks.
        final Task.SettableTask<URL> task = Task.SettableTask.create();
        UIProperties.postIfNeeded(() -> {
            try {

                // Clearing the cookies makes the login page ask for credentials again instead of
                // reusing an earlier session; accepting cookies is then switched on so the new
                // login can keep its session during the redirects.
                if (eraseCookieJar) {
                    CookieSyncManager.createInstance(context);
                    CookieManager cookieManager = CookieManager.getInstance();

                    cookieManager.removeAllCookie();

                    cookieManager.setAcceptCookie(true);
                }


                DlgWebView dlg = new DlgWebView(context, startUrl, new DlgWebView.WebsiteCallback() {
                    @Override
                    public void onPageStarted(Dialog forDlg, String url) {
                        // This is a plain prefix test on the raw string. For example, with landing
                        // prefix P, a started page "P?code=1" matches and becomes the result,
                        // while a page that only contains P further along does not.
                        if (url.startsWith(landingUrl)) {
                            try {
                                URL u = new URL(url);
                                task.set(Result.ok(u));
                            } catch (MalformedURLException e) {
                                task.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e)));
                            }
                            // Closing the dialog after setting the result also reaches
                            // DlgWebView.dismiss, which posts onWebsiteClosed to run after this
                            // callback returns.
                            forDlg.dismiss();
                        }
                    }

                    @Override
                    public void onPageFinished(Dialog forDlg, String url) {

                    }

                    @Override
                    public void onError(Dialog forDlg, Err<?> err) {
                        task.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, err)));
                    }

                    @Override
                    public void onWebsiteClosed(Dialog forDlg) {
                        // Reached from every dismiss, including a back press at the start of the
                        // history and the dismiss that follows a landing page or an error.
                        task.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, new InterruptedException())));
                    }
                });
                dlg.show();

            } catch (Throwable t) {
                // The throwable is printed and then rethrown so the failure is not swallowed; on
                // this path the task itself is never set.
                t.printStackTrace();
                throw t;
            }

        });
        return task;
    }


    /**
     * Owns the browser view, the loading spinner and the certificate future, and reports
     * navigation through mCallback; the page only starts loading in onCreate, that is, once the
     * dialog is shown.
     */
    private static class DlgWebView extends Dialog {

        private RelativeLayout mContent;
        private String mStartUrl;
        private WebsiteCallback mCallback;
        private ProgressBar mLoadingSpinner;
        private WebView mWebView;
        /**
         * Completed from onPageFinished with the certificate of the loaded page; the header icon
         * waits on it.
         */
        private SettableFuture<SslCertificate> mSslInformation;

        DlgWebView(Context context, String startUrl, WebsiteCallback callback) {
            super(context, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
            // Cancelable, so a back press with no history left closes the dialog and ends up in
            // dismiss.
            setCancelable(true);

            mStartUrl = startUrl;
            mCallback = callback;
            mSslInformation = SettableFuture.create();

        }

        @Override
        public void dismiss() {
            super.dismiss();
            // The close notification is posted to the main looper rather than called directly, so
            // it runs after the current dismiss (and any callback that triggered it) has finished.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mCallback != null) {
                    mCallback.onWebsiteClosed(DlgWebView.this);
                }
            });
        }

        private ListenableFuture<SslCertificate> getCertificateInfo() {
            return mSslInformation;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The theme is full screen, but these flags bring the status bar back while the dialog
            // still covers the rest of the screen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            mContent = new RelativeLayout(getContext());
            // Translucent dark background, shown behind the spinner while nothing is visible yet;
            // onPageFinished clears it.
            mContent.setBackgroundColor(0x30000000);

            RelativeLayout headerLayout = new RelativeLayout(getContext());
            headerLayout.setBackgroundResource(R.drawable.tile);
            headerLayout.setBackgroundColor(0x0000CC00);

            final ImageView sslIcon = new ImageView(getContext());
            sslIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            sslIcon.setAdjustViewBounds(true);
            sslIcon.setId(4235);
            int margin = UIProperties.GetMargin();
            sslIcon.setPadding(margin, margin, margin, margin);

            RelativeLayout.LayoutParams sslLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            sslLP.addRule(RelativeLayout.ALIGN_LEFT);
            getCertificateInfo().addCallback(new PostFutureCallback<SslCertificate>() {
                @Override
                protected void onCompleted(SslCertificate result) {
                    // A null certificate gets a red marker with a click handler that does nothing,
                    // so no certificate details are offered.
                    if (result == null) {
                        sslIcon.setBackgroundColor(0xffff0000); //red
                        sslIcon.setOnClickListener(v -> {
                                    //we dont't allow to get a past incorrect certificate
                                }
                        );
                    } else {
                        sslIcon.setImageResource(R.drawable.ssllogo);

                        // A non-null certificate shows the SSL icon, and a click opens a message
                        // dialog with the certificate text.
                        sslIcon.setOnClickListener(v -> DialogBuilderFactory.showMessageDialog(DlgWebView.this.getContext(), null, TextRes.from(result.toString())));
                    }
                }
            });


            headerLayout.addView(sslIcon, sslLP);

            // The header needs an id because the web view's layout rule places it below the header
            // by that id.
            headerLayout.setId(2355);
            mContent.addView(headerLayout);


            mWebView = new WebView(getContext());
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setWebViewClient(new DlgWebViewClient(getContext()));
            mWebView.getSettings().setJavaScriptEnabled(true);

            // fixed mobile browser user agent
            mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");
            // Loading starts here, while the view is still hidden; the spinner stays up until the
            // first page finishes.
            mWebView.loadUrl(mStartUrl);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            mWebView.setLayoutParams(params);
            mWebView.setVisibility(View.INVISIBLE);
            // The browser is told not to store passwords or form data, so entered credentials stay
            // out of its saved data.
            mWebView.getSettings().setSavePassword(false);
            mWebView.getSettings().setSaveFormData(false);
            mWebView.setId(10004);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rl.alignWithParent = true;
            rl.addRule(RelativeLayout.BELOW, headerLayout.getId());
            mContent.addView(mWebView, rl);


            mLoadingSpinner = new ProgressBar(getContext());
            mLoadingSpinner.setIndeterminate(true);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mContent.addView(mLoadingSpinner, lp);


            addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onBackPressed() {

            // Back first steps through the browser history; only with no page left does the dialog
            // itself handle back and close.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                super.onBackPressed();
            }
        }

        private class DlgWebViewClient extends WebViewClient {


            /**
             * The context argument is not used.
             */
            public DlgWebViewClient(Context ctx) {

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A name-resolution failure, identified by the description text or by one of the
                // listed codes, becomes an unknown-host DSErr so callers can tell an offline or
                // DNS problem from other failures; any other error becomes a Failed AsyncErr
                // carrying the code and description.
                if (description.contains("ERR_NAME_NOT_RESOLVED") || errorCode == -2 || errorCode == -8) {
                    if (mCallback != null) {
                        mCallback.onError(DlgWebView.this, new DSErr(DSErr.DSErrType.ChannelError, new DSErr.DSChannelErr(
                                DSErr.DSChannelErrType.Io, new IOErr(IOErr.IOErrType.Socket, new SocketErr(SocketErr.SocketErrType.UnknownHost)))));
                    }

                } else {
                    if (mCallback != null) {
                        mCallback.onError(DlgWebView.this, new AsyncErr(AsyncErr.AsyncErrType.Failed, "code: " + errorCode + " desc: " + description));
                    }

                }
                // Any load error closes the dialog, which in turn posts onWebsiteClosed after the
                // error was reported.
                DlgWebView.this.dismiss();


            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for every navigation, including redirects, which is where the
                // landing-prefix check in show sees each URL.
                super.onPageStarted(view, url, favicon);
                if (mCallback != null) {
                    mCallback.onPageStarted(DlgWebView.this, url);
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stores the certificate of the page that just finished; the header icon updates
                // through the future's callback.
                mSslInformation.set(view.getCertificate());
                mLoadingSpinner.setVisibility(View.GONE);
                mContent.setBackgroundColor(0x00000000);
                // The page becomes visible only after it has finished loading, and the spinner and
                // dark background are removed at the same time.
                mWebView.setVisibility(View.VISIBLE);
                LoggerFactory.getLogger(getClass()).warn(" url {}", url);


                if (mCallback != null) {
                    mCallback.onPageFinished(DlgWebView.this, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link and redirect itself, so each
                // one reaches onPageStarted.
                return false;
            }
        }

        /**
         * Receives events from the dialog: page start and finish with their URL, load errors, and
         * the close that follows every dismiss.
         */
        public interface WebsiteCallback {
            void onPageStarted(Dialog forDlg, String url);

            void onPageFinished(Dialog forDlg, String url);

            void onError(Dialog forDlg, Err<?> err);

            void onWebsiteClosed(Dialog forDlg);
        }

    }

}
