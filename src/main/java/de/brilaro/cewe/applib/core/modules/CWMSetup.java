/*
 * Keeps module creation blocked on a SimpleCondition until the partner and country have been
 * chosen, so modules that depend on this one start only after that. On create it fills in a
 * default shipping group when the stored one is zero or less, then either signals at once when the
 * stored flag says the setup is complete or waits. The setup screens call finishSetup to save the
 * keyaccount, the country and the completed flag, then setupFinished to release the waiting
 * create. CWCSetup wraps the two setup flags and derives the locale and country from the order
 * server's client locale.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Locale;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.i18n.UtilI8N;

/**
 * The first-run setup: which trading partner (keyaccount) and country the app works for. The
 * module stays pending until the setup is complete, so every module depending on it (the order
 * server first) starts with a chosen partner. The setup screens call {@link #finishSetup} and then
 * {@link #setupFinished()}.
 */
public class CWMSetup extends CWModule {
	public static final String ID = CWMSetup.class.getName();

	private static final Logger LOG = LoggerFactory.getLogger(CWMSetup.class);

	private final AbsApplicationCewe mApp;
	private final int mDefaultShippingGroup;
	/**
	 * Signaled once the setup is complete; cwModuleCreate blocks on it, and reset clears it so the
	 * next create checks again.
	 */
	private final SimpleCondition mSetupDone = new SimpleCondition();
	private CWMConfiguration mConfigModule;
	private CWCSetup mSetup;

	public CWMSetup(AbsApplicationCewe app, int defaultShippingGroup, ModuleDependency... dependencies) {
		super(ID, dependencies);
		mApp = app;
		mDefaultShippingGroup = defaultShippingGroup;
	}

	@Override
	protected void cwModuleCreate(CWModuleManager moduleManager) throws CriticalModuleException {
		// The configuration module must already be created, since its map is read right away.
		mConfigModule = moduleManager.getModule(CWMConfiguration.class);
		mSetup = new CWCSetup(mConfigModule.getConfiguration());
		CWCXTCIService xtci = new CWCXTCIService(mConfigModule.getConfiguration());
		// A value of zero or less counts as unset and gets the constructor's default; the change
		// is made in memory and not committed here.
		if (xtci.getMulticustomerShippingGroup() <= 0) {
			xtci.setMulticustomerShippingGroup(mDefaultShippingGroup);
		}
		if (mSetup.isSetupComplete()) {
			mSetupDone.signal();
			return;
		}
		LOG.info("setup not complete: waiting for the partner selection");
		try {
			// Blocks the thread running module creation until setupFinished is called. An
			// interrupt is restored on the thread and turned into CriticalModuleException, so the
			// module fails instead of starting without a partner.
			mSetupDone.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CriticalModuleException(e);
		}
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager moduleManager) {
	}

	@Override
	public void reset(CWModuleManager moduleManager) {
		super.reset(moduleManager);
		mSetupDone.reset();
	}

	/**
	 * Releases the pending module once the setup was saved.
	 */
	public void setupFinished() {
		mSetupDone.signal();
	}

	public CWCSetup getConfiguration() {
		return mSetup;
	}

	public void commit() throws IOException {
		mConfigModule.commit();
	}

	/**
	 * Saves the chosen partner and country, marks the setup complete and reports the selection.
	 */
	public static void finishSetup(Context context, CWModuleManager manager, int keyaccount, CountryCode country,
			AbsAnalyticsCewe.PartnerSelectionType selectionType) throws IOException {
		// Order matters: keyaccount, country and the completed flag are written to the map, then
		// committed, then reported. If commit throws, the values stay in memory and nothing is
		// reported. The waiting module is not released here; the caller still has to call
		// setupFinished.
		CWMConfiguration configModule = manager.getModule(CWMConfiguration.class);
		TypedMap config = configModule.getConfiguration();
		CWCXTCIService xtci = new CWCXTCIService(config);
		xtci.setKeyaccount(keyaccount);
		// A null country leaves any previously stored country as it is.
		if (country != null) {
			xtci.setCountry(country.getAlpha2());
		}
		CWCSetup setup = new CWCSetup(config);
		setup.setSetupComplete(true);
		configModule.commit();
		LOG.info("setup finished: keyaccount {} country {} ({})", keyaccount, country, selectionType);
		try {
			// Reporting is best effort: the list is null before the analytics module was created,
			// and a RuntimeException is only logged, so the saved setup stands either way.
			AbsAnalyticsCewe analytics = manager.getModule(CWMAnalytics.class).getAnalytics();
			if (analytics != null) {
				analytics.eventPartnerSelection(keyaccount, selectionType);
			}
		} catch (RuntimeException e) {
			LOG.warn("partner selection not reported", e);
		}
	}

	/**
	 * The setup part of the configuration.
	 */
	public static class CWCSetup extends AbsCWConfigAbstraction {
		public static final String SETUP_COMPLETE = "SETUP_COMPLETE";
		public static final String SETUP_WORKSPACE_MIGRATE_COMPLETE = "SETUP_WORKSPACE_MIGRATE_COMPLETE";

		public CWCSetup(TypedMap map) {
			super(map);
		}

		@Override
		protected Field[] getDeclaredFields() {
			return new Field[]{
					new Field(SETUP_COMPLETE, "false", boolean.class, "true once a trading partner and country were chosen"),
					new Field(SETUP_WORKSPACE_MIGRATE_COMPLETE, "false", boolean.class, "true once projects of older app versions were imported"),
			};
		}

		@Override
		public String getAbstractionName() {
			return "SETUP";
		}

		public boolean isSetupComplete() {
			return getEntry(SETUP_COMPLETE).getBoolean(false);
		}

		public void setSetupComplete(boolean complete) {
			getEntry(SETUP_COMPLETE).setBoolean(complete);
		}

		public boolean isWorkspaceMigrateComplete() {
			return getEntry(SETUP_WORKSPACE_MIGRATE_COMPLETE).getBoolean(false);
		}

		public void setWorkspaceMigrateComplete(boolean complete) {
			getEntry(SETUP_WORKSPACE_MIGRATE_COMPLETE).setBoolean(complete);
		}

		/**
		 * @return the locale of the chosen country (the order server's client locale)
		 */
		public Locale getLocale() {
			// Reads the order server's client-locale entry from the same map; when it is missing
			// or UtilI8N can't parse it, the device default locale is used.
			String value = getTypedMap().getEntry(CWCXTCIService.XTCI_CLIENT_LOCALE).getDerivedValue();
			Locale locale = value == null ? null : UtilI8N.getLocaleFromString(value);
			return locale != null ? locale : Locale.getDefault();
		}

		public CountryCode getCountryCode() {
			// The country comes from the resolved locale, so with the fallback it follows the
			// device locale's country.
			return CountryCode.getByCode(getLocale().getCountry());
		}
	}
}
