/*
 * Extends the core configuration module with the app's own values. Create first lets the
 * superclass load the map, then wraps it in a CWCConfigPhotoworld, passes the map to
 * AbsApplicationCewe and publishes this module as a service; reset and destroy remove that service
 * again. The nested CWCConfigPhotoworld reads and writes entries in memory only, and commit on the
 * module writes them out. addTagIfAbsent keeps comma-separated tag lists in single entries and
 * writes them out at once.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import java.io.File;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.TypedMap;

import std.services.ServiceContainer;
import std.services.Services;

/**
 * The configuration module of the app: the core configuration plus the app's own switches and
 * server overrides ({@link CWCConfigPhotoworld}).
 */
public class CWMConfiguration extends de.brilaro.cewe.app.modules.CWMConfiguration {
	/**
	 * Holds the application context when there is one, and uses it for the folder lookups and the
	 * service registration.
	 */
	private final Context mContext;
	private CWCConfigPhotoworld mPhotoworld;
	private ServiceContainer.DeclaredModule mRef;

	public CWMConfiguration(Context context, File file, ModuleDependency... deps) {
		super(file, deps);
		// Falls back to the given context when getApplicationContext returns null.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	@Override
	protected void cwModuleCreate(CWModuleManager manager) {
		// The superclass runs first, so getConfiguration already returns the loaded map when it is
		// wrapped and passed on.
		super.cwModuleCreate(manager);
		mPhotoworld = new CWCConfigPhotoworld(getConfiguration(), mContext);
		// the app's settings for those who wait for them (AbsApplicationCewe.getConfiguration/onConfiguration)
		AbsApplicationCewe.setConfiguration(mContext, getConfiguration());
		// published as a service of the app, like the other modules: the screens wait for it
		removeService();
		// The removeService call just before this drops a registration left by an earlier create,
		// so only one registration is ever active.
		mRef = Services.provide(AbsApplicationCewe.getInstance(mContext), this);
		mRef.start();
	}

	@Override
	public void reset(CWModuleManager manager) {
		super.reset(manager);
		// Only the service is dropped; mPhotoworld stays set until the next create replaces it.
		removeService();
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager manager) {
		super.cwModuleDestroy(manager);
		removeService();
	}

	private void removeService() {
		if (mRef != null) {
			mRef.remove();
			mRef = null;
		}
	}

	public File getFilesDir() {
		return mContext.getFilesDir();
	}

	public File getCacheDir() {
		return mContext.getCacheDir();
	}

	/**
	 * Adds the tag to the comma-separated tag list stored under the key and writes the
	 * configuration; a failed write is logged, the tag then counts for this run only.
	 *
	 * @return true if the tag was added, false if the list already held it
	 */
	public synchronized boolean addTagIfAbsent(String key, String tag) {
		// synchronized, so two concurrent calls can't both read the old list and lose one of the
		// tags they add.
		final TypedMap config = getConfiguration();
		final TypedMap.Entry entry = config.getEntry(key);
		// Reads the raw value rather than the derived one; a missing entry counts as an empty
		// list.
		final String current = entry == null ? null : entry.getValue();
		final java.util.List<String> tags = new java.util.ArrayList<>();
		if (current != null && !current.isEmpty()) {
			tags.addAll(java.util.Arrays.asList(current.split(",")));
		}
		// Commas inside the tag become underscores so the tag can't split the list: tag "c,d" with
		// stored "a,b" gives "c_d" and stores "a,b,c_d". A null tag is treated as the empty
		// string.
		final String clean = tag == null ? "" : tag.replace(',', '_');
		// The comparison is exact and case-sensitive, made on the cleaned tag.
		if (tags.contains(clean)) {
			return false;
		}
		tags.add(clean);
		// The map changes before commit is attempted, so if the write fails the tag stays in
		// memory and the method still returns true.
		config.put(key, android.text.TextUtils.join(",", tags));
		try {
			commit();
		} catch (java.io.IOException e) {
			org.slf4j.LoggerFactory.getLogger(CWMConfiguration.class).warn("could not store tag {} under {}", clean, key, e);
		}
		return true;
	}

	/**
	 * @return the app's view of the configuration; null before the module was created
	 */
	public CWCConfigPhotoworld getPhotoworldConfiguration() {
		return mPhotoworld;
	}

	/**
	 * The app's configuration values: development switches, server overrides and folders.
	 * Setters change the values in memory; {@link CWMConfiguration#commit()} writes them.
	 */
	public static class CWCConfigPhotoworld extends AbsCWConfigAbstraction {
		public static final String PW_DEVELOPMENT_MODE = "PW_DEVELOPMENT_MODE";
		public static final String PW_PPM2MCF_EXPORT = "PW_PPM2MCF_EXPORT";
		public static final String PW_DLP_SERVER = "PW_DLP_SERVER";
		public static final String PW_CMP_API_URL_OVERRIDE = "PW_CMP_API_URL_OVERRIDE";
		public static final String PW_CWCLOUD_URL = "PW_CWCLOUD_URL";
		public static final String PW_PRICES_HIDDEN = "PW_PRICES_HIDDEN";
		public static final String PW_FORCE_PUSH = "PW_FORCE_PUSH";
		public static final String PW_MAIC_EVENTS = "PW_MAIC_EVENTS";
		public static final String PW_ALWAYS_KEEP_VOUCHER = "PW_ALWAYS_KEEP_VOUCHER";
		public static final String PW_ORDER_STATUS_QUERY = "PW_ORDER_STATUS_QUERY";
		public static final String PW_ORDERINFO_ENABLED = "PW_ORDERINFO_ENABLED";
		public static final String PW_OUTSIDE_TOOL_ROTATE = "PW_OUTSIDE_TOOL_ROTATE";
		public static final String PW_SRC_SYNOLOGY = "PW_SRC_SYNOLOGY";
		public static final String PW_APM2019 = "PW_APM2019";
		public static final String PW_SPEN_JUST_SCREEN_RESOLUTION = "PW_SPEN_JUST_SCREEN_RESOLUTION";
		public static final String PW_PAYMENT_TEMPLATE = "PW_PAYMENT_TEMPLATE";
		public static final String PW_PROJECT_FOLDER = "PW_PROJECT_FOLDER";
		public static final String PW_CACHE_DIR = "PW_CACHE_DIR";

		private final Context mContext;

		public CWCConfigPhotoworld(TypedMap map, Context context) {
			super(map);
			mContext = context;
		}

		@Override
		protected Field[] getDeclaredFields() {
			// Defaults are strings; the two folder defaults are built from the context's files and
			// cache folders, so they depend on the device. Blank string overrides mean the
			// built-in values.
			return new Field[]{
					new Field(PW_DEVELOPMENT_MODE, "false", boolean.class, "development mode: developer screens and side menu entries"),
					new Field(PW_PPM2MCF_EXPORT, "false", boolean.class, "export projects as mcf besides the ppm"),
					new Field(PW_DLP_SERVER, null, String.class, "override of the design content (DLP) server url; empty for the built-in one"),
					new Field(PW_CMP_API_URL_OVERRIDE, null, String.class, "override of the photo cloud api url; empty for the built-in one"),
					new Field(PW_CWCLOUD_URL, null, String.class, "url of the photo cloud api; empty for the built-in one"),
					new Field(PW_PRICES_HIDDEN, "false", boolean.class, "hide all prices (screenshots)"),
					new Field(PW_FORCE_PUSH, "false", boolean.class, "enable push notifications regardless of the trading partner"),
					new Field(PW_MAIC_EVENTS, "false", boolean.class, "group the device's photos into events for photobooks"),
					new Field(PW_ALWAYS_KEEP_VOUCHER, "false", boolean.class, "keep the voucher in the cart after an order"),
					new Field(PW_ORDER_STATUS_QUERY, "true", boolean.class, "offer the order status query"),
					new Field(PW_ORDERINFO_ENABLED, "true", boolean.class, "show the order info side menu entry"),
					new Field(PW_OUTSIDE_TOOL_ROTATE, "true", boolean.class, "show the rotate handle outside the selected area"),
					new Field(PW_SRC_SYNOLOGY, "false", boolean.class, "offer Synology NAS as photo source"),
					new Field(PW_APM2019, "false", boolean.class, "use the 2019 photo print editor"),
					new Field(PW_SPEN_JUST_SCREEN_RESOLUTION, "false", boolean.class, "pen drawings in screen resolution only"),
					new Field(PW_PAYMENT_TEMPLATE, "torviria_default", String.class, "template of the payment provider's web form"),
					new Field(PW_PROJECT_FOLDER, new File(mContext.getFilesDir(), "projects").getAbsolutePath(), File.class, "folder of the project workspace"),
					new Field(PW_CACHE_DIR, new File(mContext.getCacheDir(), "dlc").getAbsolutePath(), File.class, "cache of downloaded design content"),
			};
		}

		@Override
		public String getAbstractionName() {
			return "PHOTOWORLD";
		}

		private boolean bool(String key) {
			return getEntry(key).getBoolean(false);
		}

		private void bool(String key, boolean value) {
			getEntry(key).setBoolean(value);
		}

		/**
		 * Same rule as the other str helpers: blank or whitespace-only counts as absent.
		 */
		private String str(String key) {
			String v = getEntry(key).getDerivedValue();
			return v == null || v.trim().isEmpty() ? null : v;
		}

		private void str(String key, String value) {
			getEntry(key).setString(value);
		}

		/**
		 * Each call creates the folder if it is missing. The second exists check covers a folder
		 * that appeared between the first check and mkdirs; only when the folder still doesn't
		 * exist is the unchecked RuntimeException thrown.
		 */
		private File dir(String key) {
			File f = new File(getEntry(key).getDerivedValue());
			if (!f.exists() && !f.mkdirs() && !f.exists()) {
				throw new RuntimeException("path not accessible: " + f);
			}
			return f;
		}

		public boolean isDevelopmentMode() {
			return bool(PW_DEVELOPMENT_MODE);
		}

		public void setDevelopmentMode(boolean enabled) {
			bool(PW_DEVELOPMENT_MODE, enabled);
		}

		public boolean isPPM2MCFExportEnabled() {
			return bool(PW_PPM2MCF_EXPORT);
		}

		public void setPPM2MCFExportEnabled(boolean enabled) {
			bool(PW_PPM2MCF_EXPORT, enabled);
		}

		public String getDlpServer() {
			return str(PW_DLP_SERVER);
		}

		public void setDlpServer(String url) {
			str(PW_DLP_SERVER, url);
		}

		public String getCmpApiUrlOverride() {
			return str(PW_CMP_API_URL_OVERRIDE);
		}

		public void setCmpApiUrlOverride(String url) {
			str(PW_CMP_API_URL_OVERRIDE, url);
		}

		/**
		 * @return the photo cloud api url: the override if one is set, else the configured url (null for
		 * the built-in one)
		 */
		public String getCWCloudUrl() {
			// The override wins when it is non-blank; a blank override falls through to
			// PW_CWCLOUD_URL, and null from both means the built-in url.
			String override = getCmpApiUrlOverride();
			return override != null ? override : str(PW_CWCLOUD_URL);
		}

		public boolean arePricesHidden() {
			return bool(PW_PRICES_HIDDEN);
		}

		public void setPricesHidden(boolean hidden) {
			bool(PW_PRICES_HIDDEN, hidden);
		}

		public boolean getForcePush() {
			return bool(PW_FORCE_PUSH);
		}

		public void setForcePush(boolean force) {
			bool(PW_FORCE_PUSH, force);
		}

		public boolean isMAICEventsEnabled() {
			return bool(PW_MAIC_EVENTS);
		}

		public void setMAICEventsEnabled(boolean enabled) {
			bool(PW_MAIC_EVENTS, enabled);
		}

		public boolean isAlwaysKeepVoucher() {
			return bool(PW_ALWAYS_KEEP_VOUCHER);
		}

		public void setAlwaysKeepVoucher(boolean keep) {
			bool(PW_ALWAYS_KEEP_VOUCHER, keep);
		}

		public boolean isOrderStatusQueryEnabled() {
			return bool(PW_ORDER_STATUS_QUERY);
		}

		public void setOrderStatusQueryEnabled(boolean enabled) {
			bool(PW_ORDER_STATUS_QUERY, enabled);
		}

		public boolean getOrderinfoEnabled() {
			return bool(PW_ORDERINFO_ENABLED);
		}

		public boolean isOutsideToolRotateEnabled() {
			return bool(PW_OUTSIDE_TOOL_ROTATE);
		}

		public void setSrcSynology(boolean enabled) {
			bool(PW_SRC_SYNOLOGY, enabled);
		}

		public boolean isSrcSynology() {
			return bool(PW_SRC_SYNOLOGY);
		}

		public boolean getAPM2019Enabled() {
			return bool(PW_APM2019);
		}

		public void setAPM2019Enabled(boolean enabled) {
			bool(PW_APM2019, enabled);
		}

		public void setSPENJustScreenResolution(boolean enabled) {
			bool(PW_SPEN_JUST_SCREEN_RESOLUTION, enabled);
		}

		public String getPaymentTemplate() {
			return str(PW_PAYMENT_TEMPLATE);
		}

		public File getProjectFolder() {
			// Through dir, the folder is created if needed on every call, so the returned File
			// exists or a RuntimeException was thrown.
			return dir(PW_PROJECT_FOLDER);
		}

		public File getCacheDir() {
			return dir(PW_CACHE_DIR);
		}
	}
}
