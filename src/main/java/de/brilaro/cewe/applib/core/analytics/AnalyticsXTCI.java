/*
 * Reports H.264 video orders to the XTCI service and ignores every other analytics event. onCreate
 * registers a listener on the CEWE module manager, and when the CWMXTCIService module finishes
 * initializing, its XTCI client is stored in mXTCI. eventH264VideoOrdered relies on that stored
 * client, so orders placed before that module's init completes are not reported.
 */
package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.IModule;
import de.brilaro.core.io.UtilHash;

import org.slf4j.LoggerFactory;

/**
 * Analytics implementation that reports H.264 video usage to the XTCI service.
 *
 */
public class AnalyticsXTCI extends AbsAnalyticsCewe {

	/**
	 * Set only from the module-init callback; it stays null if the module manager is absent or the
	 * XTCI module never completes init.
	 */
	private XTCIService mXTCI;

	public AnalyticsXTCI() {
		super();

	}

	@Override
	public void onCreate(final Application app) {
		// The cast requires the application to be an AbsApplicationCewe; any other Application
		// throws ClassCastException here.
		AbsApplicationCewe appCewe = (AbsApplicationCewe) app;

		if (appCewe.getCEWEModuleManager() != null) {
			appCewe.getCEWEModuleManager().registerModuleListener(
					new AbsModuleManager.ModuleListener() {
						@Override
						public void onModuleInitStarted(
								AbsModuleManager<?> manager, IModule module) {
						}
						@Override
						public void onModuleInitComplete(
								AbsModuleManager<?> manager, IModule module) {
							// The listener is called for every module, so this ID check makes sure
							// only the XTCI module's client is captured.
							if (module.getId() == CWMXTCIService.ID) {
								CWMXTCIService gmsModule = (CWMXTCIService) module;
								mXTCI = gmsModule.getXTCI();
							}
						}
					});
		}

	}

	@Override
	public void eventActivityResume(Activity activity) {

	}

	@Override
	public void eventActivityPause(Activity activity) {

	}

	@Override
	public void eventCampaign(String campaign) {
	}

	@Override
	public void eventNetworkProblem(Throwable exception) {
	}

	@Override
	public void eventDFMSuccess(int moduleID) {
	}

	@Override
	public void eventXTCIOrderSuccess(
			XTCIFulfillmentProcessor.PurchaseResult xRegisterProductPurchaseResult) {
	}

	@Override
	public void eventPartnerSelection(int id, PartnerSelectionType type) {
	}

	@Override
	public void eventH264VideoOrdered() {
		
		if(mXTCI != null){
		String serial = Build.SERIAL;
		// Falls back to a fixed literal so hashing always gets non-null input; every device
		// without a serial then yields the same hash.
		if (serial == null) {
			serial = "NULL";
		}
		// The serial is hashed with SHA-1, so only the digest, not the raw serial, is passed to
		// registerFeature.
		String customerIdSha1 = UtilHash.getSHA1(serial);

		
			try {
				mXTCI.registerFeature(customerIdSha1,"h264");
				LoggerFactory.getLogger(getClass()).warn("tracked h264 usage with success");
			} catch (XTCIException e) {
				// Failures are only logged; the event is not retried or queued for later.
				LoggerFactory.getLogger(getClass()).warn("failed to log h264 to xtci ",e);
			} catch (XTCIServiceException e) {
				LoggerFactory.getLogger(getClass()).warn("failed to log h264 to xtci ",e);
			}
		}

	}

	@Override
	public void reset() {
	}


}
