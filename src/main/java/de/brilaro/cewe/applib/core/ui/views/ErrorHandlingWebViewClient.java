/*
 * Reports WebView load failures to the user through dialogs and, when request interception is on,
 * fetches resources itself with HttpURLConnection. Load errors go from onReceivedError to
 * handleError, which picks a message by error code and may call the subclass hook
 * onCancelDialogBecauseOfError. Intercepted requests copy the WebView's cookies into a private
 * java.net.CookieManager, send them as request headers, and copy Set-Cookie response headers back
 * to the WebView. The first X509 server certificate of the first HTTPS response is kept for
 * getFirstCert and handed to the WebView on the main thread.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.Obfuscator;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A general implementation for a web view which handles the most important web access features.
 * Examples are:
 * <ul>
 * <li>Cancelling the dialog on error</li>
 * <li>Optionally loading requests itself while passing the cookies between the WebView and the connection</li>
 * </ul>
 * Moreover errors due to the page not being found are handled by the client.
 */
public abstract class ErrorHandlingWebViewClient extends WebViewClient {

    /**
     * Supplies the Context for every error dialog and string lookup.
     */
    UIController mController;
    /**
     * Nothing in this class sets it, so requests go through the default WebView loading unless a
     * subclass or same-package code turns it on.
     */
    boolean mInterceptRequests = false;

    /**
     * Flipped to true once by the first HTTPS response, whether or not it had certificates, so
     * later responses never replace mFirstCert.
     */
    private AtomicBoolean mFirstResource = new AtomicBoolean();
    /**
     * Written on the request thread inside shouldInterceptRequest and read through getFirstCert.
     */
    X509Certificate mFirstCert;
    /**
     * In-memory cookie store shared by all intercepted requests of this client; it bridges the
     * WebView cookie store and each new connection.
     */
    private CookieHandler mCookies = new CookieManager();

    public ErrorHandlingWebViewClient(UIController controller) {
        this.mController = controller;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        handleError(description, failingUrl, errorCode);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger logger = LoggerFactory.getLogger(getClass());
        logger.debug("Webview loading URL: " + Obfuscator.obfuscateString(url));
        super.onPageStarted(view, url, favicon);
    }

    private void handleError(String description, String failingUrl, int errorCode) {
        String domain = "";
        try {
            URL url = new URL(failingUrl);

            domain = url.getProtocol() + "://" + url.getHost();

        } catch (MalformedURLException e1) {
            Logger logger = LoggerFactory.getLogger(getClass());
            logger.debug("Could not parse url: " + Obfuscator.obfuscateString(failingUrl));
        }
        // Codes -2 and -8 equal the WebViewClient constants ERROR_HOST_LOOKUP and ERROR_TIMEOUT,
        // so timeouts get the same message as unresolved hosts.
        if (description.contains("ERR_NAME_NOT_RESOLVED") || errorCode == -2 || errorCode == -8) {
            DialogBuilderFactory.showMessageDialog(mController.getContext(), null, TextRes.from(mController.getContext().getString(R.string.error_website_err_name_not_resolved, Obfuscator.obfuscateString(domain))));
            onCancelDialogBecauseOfError();
        } else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
            DialogBuilderFactory.showMessageDialog(mController.getContext(), null, TextRes.from(mController.getContext().getString(R.string.error_website_err_unsupported_function)));
        } else {
            onUnknownError(failingUrl, description, errorCode);
        }
    }

    /**
     * This method is called when the data for a website could not be loaded. Override this method in order to display
     * a more appropriate message or redirect to an error page
     */
    protected void onUnknownError(String failingUrl, String description, int errorCode) {
        // The message is the connection error text for the URL, then the description and the code,
        // e.g. "... Net error(code: -6)".
        DefaultFutureManager.showExceptionDialog(mController.getContext(), new RuntimeException(mController.getContext().getString(R.string.error_website_connection, failingUrl) + " " + description + "(code: " + errorCode + ")"), null, null, null);
        onCancelDialogBecauseOfError();
    }

    protected abstract void onCancelDialogBecauseOfError();

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.e(getClass(), "onReceiveSslError " + error.getPrimaryError());

        // The base WebViewClient cancels the load on any SSL error, so the page does not continue.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onLoadResource(final WebView view, String url) {
        Log.d(getClass(), "onLoadResource " + Obfuscator.obfuscateString(url));
        super.onLoadResource(view, url);
    }

    /**
     * Joins the parts with "; "; an empty list gives "". Empty parts are skipped as separators only
     * while the result is still empty.
     */
    String combineStrings(List<String> list) {
        String result = "";
        for (String part : list) {
            if (!result.isEmpty()) {
                result += "; ";
            }
            result += part;
        }
        return result;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {

        Log.d(getClass(), "beforeRequest: " + Obfuscator.obfuscateString(url));
        // When interception is off, the WebView loads the resource itself.
        if (!mInterceptRequests) {
            return super.shouldInterceptRequest(view, url);
        }

        try {
            HttpURLConnection connection = (HttpURLConnection) new URI(url).toURL().openConnection();
            String cookies = android.webkit.CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                //propagate the webview cookies
                TreeMap<String, List<String>> cm = new TreeMap<>();
                // The WebView returns cookies as "a=1; b=2". Each part is stored as its own
                // Set-Cookie value so the CookieManager keeps every cookie for this URI.
                cm.put("Set-Cookie", Arrays.asList(cookies.split(";")));
                mCookies.put(new URI(url), cm);
            }
            //propagate the cookies to the new connection
            for (Map.Entry<String, List<String>> entry : mCookies.get(new URI(url), connection.getRequestProperties()).entrySet()) {
                // Multiple values for one header are joined with semicolons, e.g. ["a=1","b=2"]
                // becomes "a=1; b=2".
                connection.setRequestProperty(entry.getKey(), combineStrings(entry.getValue()));
            }
            // Both timeouts are 30 seconds.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.connect();

            if (connection instanceof HttpsURLConnection) {
                if (((HttpsURLConnection) connection).getServerCertificates().length > 0) {
                    final Certificate cert = ((HttpsURLConnection) connection).getServerCertificates()[0];
                    // compareAndSet makes only one request ever store the certificate, even when
                    // resources load in parallel.
                    if (cert instanceof X509Certificate && mFirstResource.compareAndSet(false, true)) {
                        mFirstCert = (X509Certificate) cert;
                        //make sure, the code is executed sequentially
                        final Object lock = new Object();
                        // The worker holds the lock while posting, and the posted code needs the
                        // same lock before notifyAll. So the notify cannot run until wait has
                        // released the monitor, and it cannot be missed.
                        synchronized (lock) {
                            new Handler(Looper.getMainLooper()).post(() -> {

                                        // A certificate already on the view is kept.
                                        if (view.getCertificate() == null) {
                                            //no certificate set
                                            view.setCertificate(new SslCertificate((X509Certificate) cert));
                                        }
                                        synchronized (lock) {
                                            lock.notifyAll();
                                        }
                                    }
                            );
                            try {
                                // Blocks this request thread until the main thread has set the
                                // certificate.
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // A response with no certificates still uses up the one chance to record one.
                    mFirstResource.compareAndSet(false, true);
                }
            }
            String mime = "text/html";
            String encoding = "UTF-8";
            if (connection.getContentType() != null) {
                // HTML types are reported as plain "text/html" without parameters. Any other type
                // is passed on whole, e.g. "application/json; charset=utf-8".
                if (!connection.getContentType().contains("html")) {
                    mime = connection.getContentType();
                }
            }
            // The charset parameter of the Content-Type header is used as the encoding; UTF-8 is
            // the fallback when it is absent.
            String contentType = connection.getContentType();
            int charsetIndex = contentType == null ? -1 : contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
            if (charsetIndex >= 0) {
                // The offset 8 is the length of "charset=". For "text/html;
                // charset=\"ISO-8859-1\"; x=y" this yields ISO-8859-1.
                String charset = contentType.substring(charsetIndex + 8).split(";")[0].trim().replace("\"", "");
                if (!charset.isEmpty()) {
                    encoding = charset;
                }
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(getClass(), "Code " + responseCode + " loading " + Obfuscator.obfuscateString(url));
                // On a non-200 status the response is dropped, and the WebView loads the URL
                // itself.
                return super.shouldInterceptRequest(view, url);
            }

            //return the webview cookies
            mCookies.put(new URI(url), connection.getHeaderFields());
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                    continue;
                }
                for (String value : entry.getValue()) {
                    android.webkit.CookieManager.getInstance().setCookie(url, value);
                }
            }
            return new WebResourceResponse(mime, encoding, connection.getInputStream());
        } catch (IOException e) {
            // Returning null after this lets the WebView attempt the load itself.
            onCancelDialogBecauseOfError();
        } catch (URISyntaxException e) {
            return super.shouldInterceptRequest(view, url);
        }

        return null;
    }

    /**
     * Returns the first certificate or null.
     */
    public X509Certificate getFirstCert() {
        return mFirstCert;
    }
}
