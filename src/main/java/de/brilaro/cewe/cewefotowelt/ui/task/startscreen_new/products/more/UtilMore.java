/*
 * Helpers for the start screen's "more" page: a resource flag for store support, a cached check of
 * whether a trading partner id appears in the cloud trading-partner list, and routines that open a
 * browser or the Play Store developer page and then record an analytics event when one is given.
 * Opening the store first looks up a tracker token for the device's country in a raw XML resource.
 * It builds a tracking URL from that token, requests the URL on a background task, and opens the
 * store from that task's callback whether the request succeeds or fails. When no token matches, it
 * opens the store directly.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.utils.TimedCache;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cmp2.tradingPartners.CMPTradingPartner;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.Function;
import de.brilaro.core.net.HTTPClient;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;

public class UtilMore
{
	public static boolean isPlayStoreSupported(Context ctx)
	{
		return ctx.getResources().getBoolean(R.bool.startscreen_support_playstore);
	}
	
	/**
	 * Blocks on the cache or on the cloud request, so it must run off the main thread. The cache
	 * entry is keyed by the trading partner id as a string, so each id gets its own entry. A null
	 * result from the cache counts as unsupported.
	 */
	@NotInMain
	public static boolean isCMPSupportedByTradingPartner(final UIController controller, final int tradingPartnerId)
			throws ExecutionException, InterruptedException
	{
		Boolean isSupported = TimedCache.loadOrFetch(controller, new TimedCache.Token("persistent:more/cmp-support",
				tradingPartnerId + "", 604800000L),

				() -> {
					List<CMPTradingPartner> tradingPartnersList = SourceCWCloud.getTradingPartnersList(controller);
					Boolean supported = false;

					// A null list yields false; otherwise the loop returns true at the first
					// matching id. For example, id 12 against a list holding 7 and 12 returns true
					// on the second entry, while an id that matches no entry returns false.
					if (tradingPartnersList == null) return supported;

					for (CMPTradingPartner tradingPartner : tradingPartnersList)
					{
						if (tradingPartner.getId() == tradingPartnerId)
						{
							return true;
						}
					}
					return supported;
				});

		return isSupported != null && isSupported;
	}

	/**
	 * The URL is opened first, and the analytics event is logged afterwards only when an action is
	 * given. The context must resolve to this app's UIController subclass for the cast to succeed.
	 */
	public static void openBrowser(Context ctx, String url, ExternalAction externalAction)
	{
		UIController cr = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(ctx);
		UIController.openBrowser(ctx, url);

		if (externalAction != null)
		{
			cr.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventExternal(externalAction);
		}
	}

	/**
	 * Opens the store through the tracker when a token for the device's country exists; the store
	 * is opened from the future's callback, not before this method returns.
	 */
	public static void openPlayStoreAdjust(Context ctx, ExternalAction externalAction)
	{
		String adjustUrl = null;
		UIController cr = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(ctx);
		CWMXTCIService cewe = cr.getCEWE().getModule(CWMXTCIService.class);
		XTCIService xtci = cewe.getXTCI();
		// The key account id goes into both the campaign and creative parameters, and the locale's
		// country code selects the tracker token.
		int keyaccountId = xtci.getClientData().getKeyaccountId();
		String locale = xtci.getClientData().getLocale().getCountry();

		// get adjust basetracker-token from raw resource
		InputStream is = null;
		try
		{
			is = ctx.getResources().openRawResource(R.raw.adjust_basetracker_fotowelt);
			XML xml = XML.load(is);
			// Takes the token of the first child whose locale attribute equals the country code,
			// so country "DE" picks the child with locale "DE". Any exception while reading or
			// parsing leaves adjustUrl null, which later routes straight to the store.
			for (XMLElement child : xml.getDocumentElement())
			{
				if (child.getAttribute("locale").equals(locale))
				{
					adjustUrl = child.getAttribute("token");
					break;
				}
			}
		} catch (Exception e)
		{
			LoggerFactory.getLogger(UtilMore.class).debug("Failed to parse Adjust Basetracker Tokens", e);
		} finally
		{
			// Closes the stream even when parsing failed; an error while closing is only printed.
			if (is != null) try
			{
				is.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// building adjust url
		if (adjustUrl != null)
		{
			// Appends the key account id, the device's secure Android id and fixed parameters to
			// the tracker base URL.
			adjustUrl = "https://app.adjust.io/" + adjustUrl + "?campaign=" + keyaccountId + "&adgroup=REDIR&"
					+ "creative=cew_redir_mps_x_" + keyaccountId + "_x&"
					+ "android_id=" + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID)
					+ "&s2s=1";

			LoggerFactory.getLogger(UtilMore.class).debug("##### adjust URL: " + adjustUrl);

			// add and call basetracker
			final String url = adjustUrl;
			// The request runs as a background task, and the response body is not read; its
			// arrival is only logged. An IOException is logged and swallowed, so the future still
			// completes normally.
			ListenableFuture f = GCD.submit("addAdjustFingerprint", new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					try
					{
						LoggerFactory.getLogger(UtilMore.class).debug("##### adding tracker to device");
						HTTPClient client = new HTTPClient(
								"Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
						client.get(new URL(url), new Function<InputStream, Void>()
						{
							@Override
							public Void apply(InputStream arg)
							{
								LoggerFactory.getLogger(UtilMore.class).debug("##### tracker was added to device");
								return null;
							}
						});
					} catch (MalformedURLException e)
					{
						// never
					} catch (IOException e)
					{
						LoggerFactory.getLogger(UtilMore.class).warn("Failed to add Adjust Tracker to device", e);
					}
					return null;
				}
			});

			// The future is attached with no progress delay and cannot be cancelled. Both
			// callbacks open the store, so the store opens once the request finishes, whatever its
			// outcome.
			cr.getFutureManager().prepare(f).setProgressDelay(0).setCancelable(false).attach()
					.addCallback(new FutureCallback()
					{
						@Override public void onSuccess(Object o)
						{
							openPlayStore(ctx, externalAction);
						}

						@Override public void onFailure(Throwable t)
						{
							LoggerFactory.getLogger(UtilMore.class).warn("Failed to add Adjust Tracker to device", t);
							openPlayStore(ctx, externalAction);
						}
					});

		} else
		{
			LoggerFactory.getLogger(UtilMore.class).warn("Could not find any basetracker for this locale!");
			openPlayStore(ctx, externalAction);
		}
	}

	/**
	 * Opens the fixed developer page through an ACTION_VIEW intent, then logs the analytics event
	 * only when an action is given.
	 */
	private static void openPlayStore(Context ctx, ExternalAction externalAction)
	{
		UIController cr = (UIController) de.brilaro.cewe.applib.core.ui.UIController.getInstance(ctx);
		ctx.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/developer?id=CEWE")));
		if (externalAction != null)
		{
			cr.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventExternal(externalAction);

		}
	}
}
