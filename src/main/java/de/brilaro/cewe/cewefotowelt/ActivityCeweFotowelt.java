/*
 * Starts the app's main screen by declaring service modules on the activity's service container
 * and registering callbacks that run once given services are running. initModules declares the
 * UIController and URI parser modules before the base class's modules, and the start screen
 * categories module after them. It then calls initEventHandler. Those callbacks register the app's
 * resource data source and set up the DLC manager and the print and book libraries. Once setup and
 * resource compacting are done, they restore the start intent, apply the orientation lock to the
 * global configuration and switch to the first UI state.
 */
package de.brilaro.cewe.cewefotowelt;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.brilaro.datasource.androidresource.DataSourceAndroidRes;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.IActivityCewe;
import de.brilaro.cewe.applib.core.analytics.campaigns.ICampaignProvider;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMFinish;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CeweUriParser;
import de.brilaro.cewe.applib.core.modules.ResourcesWizCompacter;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.appsetup.SetupProgress;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_Wait;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.googlePhotosMigration.GooglePhotosMigrationUI;
import de.brilaro.cewe.applib.postcard.ui.task.style.UIS_Style;
import de.brilaro.cewe.applib.print.applib_print;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmStickyCode;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.cewe.applib_book.applib_book;
import de.brilaro.cewe.cewefotowelt.Analytics.FotoweltCampaignProvider;
import de.brilaro.cewe.cewefotowelt.modules.CeweUriParserFotowelt;
import de.brilaro.cewe.cewefotowelt.service.ServicePrefetchDLC;
import de.brilaro.cewe.cewefotowelt.service.ServiceStartScreenCategories;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.ProjectSpecificsFotowelt;
import de.brilaro.cewe.render.ArtworkDrawer;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Forked;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import std.Procedure;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.datasource.DataSourcePool;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

/**
 * Main Activity for the Cewe Fotowelt application
 * <p>
 * Please use the UIController as central component and keep the activity small.
 * The UIController and lifecycle callbacks shall act as central events instead of overriding activity methods
 */
public class ActivityCeweFotowelt extends AbsActivityCewe<ApplicationCeweFotowelt> implements IActivityCewe {
	/**
	 * Installs the postcard style renderer into a static hook of ViewManagementConsole, so the
	 * hook is set as soon as any instance of this activity is constructed.
	 */
	public ActivityCeweFotowelt() {
		ViewManagementConsole.sRenderPostcardStyles = UIS_Style::renderAllStyleTemplates;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initModules() {
		/*
		 * The uicontroller is the central event instance for our views.
		 */
		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<ServiceActivityEvents<AbsActivityCewe>> activityEvents;
			ServiceDSL.require<ServicePermissions<AbsActivityCewe>> servicePermissions;
			ServiceDSL.require<UIProperties> uiProperties;

			Executor looper = Exec.inMain();

			// The UIController is only created after the crash UI and the data source pool
			// services, so errors during its construction can be shown and data sources can be
			// reached.
			@ServiceDSL.After({ServiceAndroidCrashUI.class, DataSourcePool.class})
			ServiceDSL.export<UIController> create = () -> {

				// The future manager and the UIController reference each other: the manager is
				// passed into the controller's constructor, then given the controller below, so
				// setUIController must follow construction.
				DefaultFutureManager futureManager = new DefaultFutureManager();
				//---------- UI Controller Instantiation
				UIController uiController = new UIController(activityEvents.require(),
						futureManager,
						servicePermissions.require()
				);

				//---------- UI Controller Further Configuration
				futureManager.setUIController(uiController);

				//Error Handling: show errors of futures in an exception dialog
				uiController.setErrorHandler((future) -> {
					// Any failed future is reported by showing an exception dialog on this
					// activity.
					DefaultFutureManager.showExceptionDialog(ActivityCeweFotowelt.this, future, null, null, null);
					return true;
				});
				return uiController;
			};
		});

		// Once the DataSourcePool is running, registers the app's drawable and raw resources as a
		// data source in the shared pool and hands the same source to ArtworkDrawer for rendering.
		Services.runOnce(this, ServiceDSL.ifExport(DataSourcePool.class, ServiceContainer.ServiceStatus.Running), () -> {
			DataSourceAndroidRes dataSourceAndroidRes = new DataSourceAndroidRes(getApplicationContext(), 2670, "2670", R.drawable.class, R.raw.class);
			SourceManager.getDSP().add(dataSourceAndroidRes);
			ArtworkDrawer.setAppResources(dataSourceAndroidRes);
		});



		// Exports the Fotowelt URI parser, built on the activity events; the setup callback in
		// initEventHandler requires it to read the start intent.
		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<ServiceActivityEvents<AbsActivityCewe>> events;

			ServiceDSL.export<CeweUriParser> parser = () -> {
				return new CeweUriParserFotowelt(events.require());
			};
		});

        /*
         * FIRST CALL SUPER!
		 */
		super.initModules();

		/*
         * ---------- Only Decorator Services for the UIController
		 */
		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<ServiceActivityEvents<ActivityCeweFotowelt>> events;

			ServiceDSL.require<UIController> uiController;

			// The start screen categories service is only created after the XTCI data update
			// module, and it decorates the UIController exported above.
			@ServiceDSL.After({CWMResourcesUpdateXTCIData.class})
			ServiceDSL.export<ServiceStartScreenCategories> serviceStartScreenCategories = () -> {
				return new ServiceStartScreenCategories(uiController.require());
			};
		});

		/*
         * Initialize all EventHandlers here
		 */
		initEventHandler();
	}

	@Override
	protected void initEventHandler() {
		// When going forward with a CWModuleManager, the manager is handed to SetupProgress, its
		// operation is started, and a wait state is shown until setup finishes.
		UIStates.setGoingForward(this, UIController.class, CWModuleManager.class, (uiController, value) -> {
			SetupProgress.setModuleManager(value);
			SetupProgress.startOperation(false);
			return new UIS_Wait(uiController,false);
		});
		EventHandlerInitializer eventHandlerInitializer = new EventHandlerInitializer();
		eventHandlerInitializer.init(this);


		// Nested registration: the default internet error callback is only set once both the
		// UIController exists and the analytics module is running.
		Services.runOnce(this, de.brilaro.android.core.ui.lifecycle.UIController.class, uiCtrl -> {
			Services.runOnce(this, ServiceDSL.ifExport(CWMAnalytics.class, ServiceContainer.ServiceStatus.Running), CWMAnalytics.class, analytics -> {
				Dlg.setDefaultInternetErrorCallback(new CWInternetErrorCallback((de.brilaro.cewe.applib.core.ui.UIController) uiCtrl));
			});
		});

        /*
         * Once the UIController and the XTCI service are running, set up the DLC manager in the background
         */
		Services.runOnce(this, ServiceDSL.ifExport(UIController.class, ServiceContainer.ServiceStatus.Running), () -> {
			Services.runOnce(this, ServiceDSL.ifExport(CWMXTCIService.class, ServiceContainer.ServiceStatus.Running), UIController.class, uiController -> {
				// Runs in a forked task so DLC manager creation and prefetching stay off the
				// calling thread; the manager is set on the resources factory before the prefetch,
				// which receives that same factory.
				Forked.fork(() -> {
					DLCManager dlcManager = DLCManagerFactory.createDLCManager(uiController);
					uiController.getCEWE().getModule(CWMResources.class).getFactory().setDlcManager(dlcManager);
					ServicePrefetchDLC.prefetch(uiController.getContext(), uiController.getCEWE().getModule(CWMResources.class).getFactory(), dlcManager);
				});
			});
		});


		Services.runOnce(this, ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running), () -> {

			// Prepares the Google Photos migration in a forked task once setup has finished.
			Forked.fork(() -> {
				try {
					GooglePhotosMigrationUI.doBackgroundPreparation(ActivityCeweFotowelt.this);
				} catch (InterruptedException e) {

				}

			});
		});


		// Print and book libraries are set up once CWMFinish is running, independently of the
		// first UI state switch registered below.
		Services.runOnce(this, ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running), CWMFinish.class, cwmFinish -> {
			applib_print.setup(this);
			applib_book.setup();
		});

		/*
		 * Once CWMFinish and the resource compacting are done, finish the setup and switch to the first UIState
		 */
		Services.runOnce(this, ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running), CWMFinish.class, (modulemanager) -> {

			try {
				// Waits in addition for resource compacting to be done and needs the parser,
				// controller, configuration and CWMFinish, then does the remaining work in a
				// background task.
				Services.runOnce(this, ServiceDSL.ifExport(ResourcesWizCompacter.ResourcesWizCompactingDone.class, ServiceContainer.ServiceStatus.Running), CeweUriParser.class, UIController.class, CWMConfiguration.class, CWMFinish.class,
						(CeweUriParser parser, UIController uiController, CWMConfiguration configuration, CWMFinish mod) -> {
							Task.create(Exec.inBackground(), () -> {
								//The intent shall be set exactly once
								if (mOriginalStartIntent.get() != null) {
									setIntent(mOriginalStartIntent.get());
									mOriginalStartIntent.set(null);
								}

								// The controller is told that setup is done before the orientation
								// is configured and any UI state switch happens.
								uiController.notifySetupCeweIsDone();

								configureGlobalLandscape(configuration);
								/**
								 * Called by the parser with the intent uri; switches to the UIState given by it.
								 */
								parser.registerCallback(new Procedure<Uri>() {
									@NotNull
									@Override
									public void apply(@NotNull Uri uri) {
										SetupProgress.stopOperation();
										parser.switchUIStateFromIntentUri(UIStates.UIDirection.Forward, uiController);
									}
								});

								// A UI state named in the start intent takes precedence; otherwise
								// the development or the normal start state is shown, depending on
								// the configuration's development mode.
								if (parser.hasCustomFirstUIS()) {
									//Now we can switch to the given UIState contained in the intent
									SetupProgress.stopOperation();
									parser.switchUIStateFromIntentUri(UIStates.UIDirection.Forward, uiController);
								} else {

									if (configuration.getPhotoworldConfiguration().isDevelopmentMode() == true) {
										ProjectSpecifics.switchToUISDevelopment(UIStates.UIDirection.Forward, uiController);
									} else {
										ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Forward, uiController);
									}

									/*
									 * Check if a sticky code dialog should be shown
									 */
									DfmOrder lastStickyOrder = DfmOrderManager.getLastStickyOrder(uiController.getContext());
									// If a sticky DFM order was stored, its code state is pushed
									// forward on top of the start state just chosen.
									if (lastStickyOrder != null) {

										UIStates.setGoing(UIStates.UIDirection.Forward, uiController, () -> {
											return new UIS_DfmStickyCode<>(uiController, lastStickyOrder);});

									}
								}

								return Result.none();
							});
						});
			} catch (IllegalStateException e) {
				LoggerFactory.getLogger(getClass()).info("activity is already gone, which may be normal: ", e);
			}

		});
	}

	/**
	 * Set the global configuration to landscape/portrait if necessary
	 */
	private void configureGlobalLandscape(CWMConfiguration configuration){
		//Read current state
		boolean global_landscape = configuration.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_LANDSCAPE").getBoolean().equals(Boolean.TRUE);
		// Both flags count as set only when their entry holds Boolean.TRUE.
		boolean global_portrait = configuration.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_PORTRAIT").getBoolean().equals(Boolean.TRUE);

		boolean commit = false;

		//Set by code
		LOCKED_ORIENTATION lockedOrientation = getLockedOrientation();

		// Example: the orientation is locked to LANDSCAPE, and the flags read GLOBAL_LANDSCAPE
		// false and GLOBAL_PORTRAIT true. They become true and false, and commit is marked. The
		// locked orientation has one value, so at most one of the two branches runs.
		if(!global_landscape && lockedOrientation == LOCKED_ORIENTATION.LANDSCAPE){
			//Global landscape must be set to true
			configuration.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_LANDSCAPE").setBoolean(true);
			configuration.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_PORTRAIT").setBoolean(false);

			commit = true;
		}
		if(!global_portrait && lockedOrientation == LOCKED_ORIENTATION.PORTRAIT){
			//Global portrait must be set to true
			configuration.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_PORTRAIT").setBoolean(true);
			configuration.getConfigurationAbstraction().getTypedMap().getEntry("GLOBAL_LANDSCAPE").setBoolean(false);

			commit = true;
		}

		//Propagate change
		if(commit){
			// The configuration is committed only when a flag was changed; a failed commit is
			// logged and not rethrown.
			try {
				configuration.commit();
			} catch (IOException e) {
				Log.e(this.getClass().getSimpleName(), "Could not commit configuration!");
			}
		}
	}

	@Override
	protected ProjectSpecifics.IProjectSpecifics getProjectSpecifics() {
		// A new ProjectSpecificsFotowelt is created on every call.
		return new ProjectSpecificsFotowelt();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public ICampaignProvider getCampaignProvider() {
		// The same shared campaign provider instance is returned on every call.
		return FotoweltCampaignProvider.getInstance();
	}

	@Override
	public String getPrefixForCrashReporter() {
		// Fixed prefix the base activity uses when reporting crashes of this app.
		return "CFWA";
	}
}
