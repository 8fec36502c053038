/*
 * Models the entries of the start screen's "more" area. Each Config constant holds fixed
 * resources: image, texts, analytics action and an optional flavor flag. Each constant also
 * resolves its own target URL, mostly through the XTCI service and a TimedCache keyed by type and
 * key account id. A More wraps one Config with a ViewContext. getValidValues sorts all configs by
 * season order arrays and keeps those the flavor enables. Callers then check
 * needsOnServiceValidation and isValidOnService, which block on network fetches. Finally,
 * getAction turns the URL into a Runnable that opens the browser or the Play Store. Methods marked
 * NotInMain may block and belong off the main thread.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.more;

import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.utils.Season;
import de.brilaro.cewe.applib.core.utils.TimedCache;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ProductSorter;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.text.UtilText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;

public class More {

	public enum Config {
		/**
		 * The URL is cached under "persistent:more/HPS" per key account id with expiry 604800000
		 * (seven days in milliseconds). A cached or fetched null yields null, which makes the tile
		 * invalid on the service.
		 */
		HPS("HPS", R.drawable.prod_more_hps_01, R.string.startscreen_more_page_hps_title, R.string.startscreen_more_page_hps_subtitle, R.string.startscreen_more_page_hps_infoText, R.string.st_tile_more_open_browser, ExternalAction.HPS, R.bool.startscreen_show_more_hps_tile, true) {
			@Override
			public String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException {
				UIController ui = (UIController) UIController.getInstance(viewContext.getContext());
				XTCIService xtci = ui.getCEWE().getModule(CWMXTCIService.class).getXTCI();
				int kordNr = xtci.getClientData().getKeyaccountId();
				String url = TimedCache.loadOrFetch(ui, new TimedCache.Token("persistent:more/" + this.type, kordNr + "", 604800000L), () -> xtci.getURLHPSAsync().get());
				if (url == null) return null;
				// Appends the parameter with the right separator, for example "page" becomes
				// "page?clos=win" and "page?id=1" becomes "page?id=1&clos=win".
				char paramSeparator = (url.contains("?") ? '&' : '?');
				return url + paramSeparator + "clos=win";
			}
		},
		/**
		 * needsOnServiceValidation is false here, so this tile is never checked on the service and
		 * shows whenever its flavor flag allows.
		 */
		APPS("APPS", R.drawable.prod_more_apps_01, R.string.startscreen_more_page_more_apps_title, R.string.startscreen_more_page_more_apps_subtitle, R.string.empty, R.string.st_tile_postcardapp_info_app_redirect_subtext, ExternalAction.STORE, R.bool.startscreen_show_more_apps_tile, false) {
			@Override
			public int getActionTextRes(ViewContext viewContext) {
				// With Play Store support the tile opens the store (see getAction), so the action
				// text matches that path; otherwise it opens the browser.
				if (UtilMore.isPlayStoreSupported(viewContext.getContext())) {
					return R.string.st_tile_postcardapp_info_app_redirect_subtext;
				} else
					return R.string.st_tile_more_open_browser;
			}

			@Override
			public String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException {
				UIController ui = (UIController) UIController.getInstance(viewContext.getContext());
				XTCIService xtci = ui.getCEWE().getModule(CWMXTCIService.class).getXTCI();
				int kordNr = xtci.getClientData().getKeyaccountId();
				String url = TimedCache.loadOrFetch(ui, new TimedCache.Token("persistent:more/" + this.type, kordNr + "", 604800000L), () -> {
					String s = xtci.getNewURLAppsAsync().get();
					// The fallback runs inside the fetch lambda, so whichever URL wins is what
					// gets cached.
					if (UtilText.isBlank(s)) {
						// fallback to old url
						s = xtci.getURLAppsAsync().get();
					}
					return s;
				});
				return url;
			}
		},
		/**
		 * configBoolean 0 means no flavor flag, so isEnabledByConfig is always true for this
		 * entry.
		 */
		EXAMPLES("EXAMPLES", R.drawable.prod_more_kundenbeispiele_01, R.string.startscreen_more_page_cfb_title, R.string.startscreen_more_page_cfb_subtitle, R.string.empty, R.string.st_tile_more_open_browser, ExternalAction.EXAMPLES, 0, true) {
			@Override
			public String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException {
				UIController ui = (UIController) UIController.getInstance(viewContext.getContext());
				XTCIService xtci = ui.getCEWE().getModule(CWMXTCIService.class).getXTCI();
				int kordNr = xtci.getClientData().getKeyaccountId();
				return TimedCache.loadOrFetch(ui, new TimedCache.Token("persistent:more/" + this.type, kordNr + "", 604800000L), () -> xtci.getURLCustomerExamplesAsync().get());
			}
		},
		/**
		 * Builds its URL locally from the key account and client ids, without cache or fetch.
		 * isValidOnService checks this entry through trading partner support instead of the URL.
		 */
		MYPHOTOS("MYPHOTOS", R.drawable.prod_more_cmp_01, R.string.startscreen_more_page_cmp_title, R.string.startscreen_more_page_cmp_infoText, R.string.empty, R.string.pb_cifs_dialog_more_informations, ExternalAction.MYPHOTOS_TILE, R.bool.startscreen_show_more_myphotos_tile, true) {
			@Override
			public String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException {
				UIController ui = (UIController) UIController.getInstance(viewContext.getContext());
				XTCIService xtci = ui.getCEWE().getModule(CWMXTCIService.class).getXTCI();
				return "https://www.cewe-myphotos.com/index.html?keyacc=" + xtci.getClientData().getKeyaccountId() + "&mps=" + xtci.getClientData().getClientId();
			}
		},
		/**
		 * Shares its flavor flag with SMARTPHONECASES, so both entries are enabled or disabled
		 * together. externalAction is null here.
		 */
		GIFTS("GIFTS", R.drawable.prod_more_products_01, R.string.startscreen_more_title, R.string.startscreen_more_subtitle, R.string.empty, R.string.st_tile_more_open_browser, null, R.bool.startscreen_show_gifts_and_cases_in_more_area, true) {
			@Override
			public String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException {
				UIController ui = (UIController) UIController.getInstance(viewContext.getContext());
				XTCIService xtci = ui.getCEWE().getModule(CWMXTCIService.class).getXTCI();
				int kordNr = xtci.getClientData().getKeyaccountId();
				return TimedCache.loadOrFetch(ui, new TimedCache.Token("persistent:more/" + this.type, kordNr + "", 604800000L), () -> xtci.getURLMoreAsync().get());
			}
		},
		SMARTPHONECASES("SMARTPHONECASES", R.drawable.prod_more_handy_01, R.string.st_subtop_mobilecase, R.string.startscreen_cases_subtitle, R.string.empty, R.string.st_tile_more_open_browser, null, R.bool.startscreen_show_gifts_and_cases_in_more_area, true) {

			@Override
			public String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException {
				UIController ui = (UIController) UIController.getInstance(viewContext.getContext());
				XTCIService xtci = ui.getCEWE().getModule(CWMXTCIService.class).getXTCI();
				int kordNr = xtci.getClientData().getKeyaccountId();
				return TimedCache.loadOrFetch(ui, new TimedCache.Token("persistent:more/" + this.type, kordNr + "", 604800000L), () -> xtci.getURLSmartphoneCasesAsync().get());
			}
		},
		ORDERING_DEADLINES("ORDERING_DEADLINES", R.drawable.prod_more_delivery_01, R.string.startscreen_more_page_delivery_title, R.string.startscreen_more_page_delivery_subtitle, R.string.empty, R.string.st_tile_more_open_browser, null, 0, true) {
			@Override
			public String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException {
				// Outside the core Christmas season this returns null, so the service check fails
				// and getAction returns null. In season the URL is cached for one day (86400000
				// ms) instead of seven.
				if (!Season.isCoreChristmasSeason()) return null;
				UIController ui = (UIController) UIController.getInstance(viewContext.getContext());
				XTCIService xtci = ui.getCEWE().getModule(CWMXTCIService.class).getXTCI();
				int kordNr = xtci.getClientData().getKeyaccountId();
				String url = TimedCache.loadOrFetch(ui, new TimedCache.Token("persistent:more/" + this.type, kordNr + "", 86400000L), () -> xtci.getURLOrderingDeadlinesAsync().get());
				return url;
			}
		};
		/**
		 * Key used in the TimedCache token and in log messages.
		 */
		public final String type;
		public final int imageId;
		public final int titleRes;
		public final int subtitleRes;
		public final int infoTextRes;
		public final int actionTextRes;
		public final ExternalAction externalAction;
		/**
		 * Bool resource id read by isEnabledByConfig; 0 means no flag, and the entry is always
		 * enabled.
		 */
		public final int configBoolean;
		/**
		 * Whether the entry must pass isValidOnService before it is shown.
		 */
		public final boolean needsOnServiceValidation;

		Config(String type, int imageId, int titleRes, int subtitleRes, int infoTextRes, int actionTextRes, ExternalAction externalAction, int configBoolean, boolean needsOnServiceValidation) {
			this.type = type;
			this.imageId = imageId;
			this.titleRes = titleRes;
			this.subtitleRes = subtitleRes;
			this.infoTextRes = infoTextRes;
			this.actionTextRes = actionTextRes;
			this.externalAction = externalAction;
			this.configBoolean = configBoolean;
			this.needsOnServiceValidation = needsOnServiceValidation;
		}

		/**
		 * Default returns the fixed resource; APPS overrides it to depend on Play Store support.
		 */
		public int getActionTextRes(ViewContext viewContext) {
			return actionTextRes;
		}

		/**
		 * returns the url of the item
		 */
		public abstract String getURL(ViewContext viewContext) throws ExecutionException, InterruptedException;

		/**
		 * checks if the ressource should be shown by the values from the flavor
		 */
		public boolean isEnabledByConfig(ViewContext viewContext) {
			// A resource id of 0 is taken as "no flag" and never passed to getBoolean.
			if (configBoolean == 0) return true;
			return viewContext.getContext().getResources().getBoolean(configBoolean);
		}

		/**
		 * If this is true you should call isValidOnService to check if this product is valid on the service
		 */
		public boolean needsOnServiceValidation() {
			return needsOnServiceValidation;
		}
	}

	/**
	 * Both are fixed at construction; equals compares mConfig only.
	 */
	private final ViewContext mViewContext;
	private final Config mConfig;

	public More(ViewContext viewContext, Config config) {
		mViewContext = viewContext;
		mConfig = config;
	}

	public Config getConfig() {
		return mConfig;
	}

	public String getType() {
		return mConfig.type;
	}

	public int getImageRes() {
		return mConfig.imageId;
	}

	public String getTitle() {
		return mViewContext.getContext().getString(mConfig.titleRes);
	}

	public String getSubtitle() {
		return mViewContext.getContext().getString(mConfig.subtitleRes);
	}

	public String getInfoText() {
		return mViewContext.getContext().getString(mConfig.infoTextRes);
	}

	public String getActionText() {
		return mViewContext.getContext().getString(mConfig.getActionTextRes(mViewContext));
	}

	@NotInMain
	private String getUrl() throws ExecutionException, InterruptedException {
		// Can block on an async fetch when the cache has no valid entry.
		return mConfig.getURL(mViewContext);
	}

	@NotInMain
	public Runnable getAction() throws InterruptedException {
		// APPS with Play Store support skips the URL entirely and opens the store.
		if (mConfig == Config.APPS && UtilMore.isPlayStoreSupported(mViewContext.getContext())) {
			return () -> UtilMore.openPlayStoreAdjust(mViewContext.getContext(), mConfig.externalAction);
		}
		// A failed fetch is logged and, like a null URL, results in a null Runnable.
		// InterruptedException is not caught and goes to the caller. Callers must handle a null
		// action.
		try {
			String url = getUrl();
			if (url != null)
				return () -> UtilMore.openBrowser(mViewContext.getContext(), url, mConfig.externalAction);

		} catch (ExecutionException e) {
			LoggerFactory.getLogger(More.class).warn("failed to load action from tile " + getType(), e);
		}
		return null;
	}

	public boolean needsOnServiceValidation() {
		return mConfig.needsOnServiceValidation();
	}

	/**
	 * only use this if needsOnServiceValidation is true
	 *
	 * @see #needsOnServiceValidation()
	 */
	@NotInMain
	public boolean isValidOnService() throws InterruptedException {
		// MYPHOTOS validity depends on trading partner support for its key account. A failed check
		// counts as invalid.
		if (mConfig == Config.MYPHOTOS) {
			UIController ui = (UIController) UIController.getInstance(mViewContext.getContext());
			int keyAccId = ui.getCEWE().getModule(CWMXTCIService.class).getXTCI().getClientData().getKeyaccountId();
			try {
				return UtilMore.isCMPSupportedByTradingPartner(ui, keyAccId);
			} catch (ExecutionException e) {
				LoggerFactory.getLogger(More.class).warn("failed to check cmp support");
			}
			return false;
		}
		// For the other entries, validity means the URL resolves to non-null. A fetch failure is
		// swallowed and counts as invalid, while interruption goes to the caller.
		try {
			final String url = getUrl();
			return url != null;
		} catch (ExecutionException e) {
			//ignore
		}
		return false;
	}

	/**
	 * checks whether the flavor config enables this item
	 */
	public boolean isValid() {
		return mConfig.isEnabledByConfig(mViewContext);
	}

	/**
	 * filters out all unwanted configs
	 */
	public static List<More> getValidValues(ViewContext viewContext) {
		List<More> ret = new ArrayList<>();

		// ProductSorter orders all configs using the summer or winter order array. Only the flavor
		// flags filter here; the service checks are left to callers such as
		// SelectionStateMore.getChoices.
		final List<Config> sorted = sProductSorter.getSortedProducts(viewContext, R.array.startscreen_more_order_summer, R.array.startscreen_more_order_winter, Config.values());
		for (Config value : sorted) {
			More more = new More(viewContext, value);
			if (more.isValid()) ret.add(more);
		}
		return ret;
	}

	/**
	 * One sorter instance is shared by all calls to getValidValues.
	 */
	private static ProductSorter<Config> sProductSorter = new ProductSorter<>();


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		More more = (More) o;
		// Two items are equal when they wrap the same Config, whatever their ViewContext.
		return Objects.equals(mConfig, more.mConfig);
	}
}
