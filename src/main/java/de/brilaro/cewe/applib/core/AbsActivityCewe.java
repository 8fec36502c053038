/*
 * Runs the shared setup of the app's main activity. onCreate installs the app's project specifics
 * and campaign provider, keeps the first start intent and locks the orientation. After the
 * superclass has created the activity, it starts the older module manager and handles a link
 * carried by the intent. initModules adds callbacks to the service container that give the
 * application its permissions service and register the device photo sources and the shared-content
 * data source. It also declares a crash UI whose reports go through submitCrashes to the support
 * ticket service. Static fields shared by every instance track creation, the number of resumed
 * activities and the project a flow works on.
 */
package de.brilaro.cewe.applib.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import de.brilaro.android.sourcemanager.BaseSources.SourceAlbums;
import de.brilaro.android.sourcemanager.BaseSources.SourceCameraRoll;
import de.brilaro.android.sourcemanager.BaseSources.SourceExplorer;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.intent.ds.DataSourceIntentContent;
import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignProvider;
import de.brilaro.cewe.applib.core.analytics.campaigns.ICampaignProvider;
import de.brilaro.cewe.applib.core.modules.ModSync;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.scheduler.Scheduler;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.utils.UtilDynamicLinks;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.ds.mediastore.DataSourceMediaStore;
import de.brilaro.supportiety.client.ApiKey;
import de.brilaro.supportiety.client.AppInfo;
import de.brilaro.supportiety.client.AttachedFile;
import de.brilaro.supportiety.client.Field;
import de.brilaro.supportiety.client.Server;
import de.brilaro.supportiety.client.SupportietyService;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.TaskWithProgress;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.implementations.VFSUnix;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.services.ServiceCrashDataCollector;

/**
 * Base of the app's main activity: installs the project specifics and campaign provider of the
 * app, declares the activity's crash UI, keeps the start intent until the modules are set up and
 * tracks whether an activity of the app is created or visible.
 */
public abstract class AbsActivityCewe<App extends AbsApplicationCewe> extends WDYActivity implements IActivityCewe {
	private static final Logger LOG = LoggerFactory.getLogger(AbsActivityCewe.class);

	/**
	 * Orientation the app locks its screens to, decided by code (see {@link #getLockedOrientation()}).
	 */
	public enum LOCKED_ORIENTATION {
		NONE, LANDSCAPE, PORTRAIT
	}

	/**
	 * Written in onCreate and onDestroy and read through isCreated from any thread; volatile makes
	 * the latest write visible without a lock.
	 */
	private static volatile boolean sCreated;
	/**
	 * Number of activities between onResume and onPause; it is read and written only inside the
	 * synchronized static methods, which lock the class.
	 */
	private static int sResumedCount;
	/**
	 * Guards sWorkingProject on its own monitor, so reading the working project does not wait on
	 * the class lock used by the visibility counter.
	 */
	private static final Object sWorkingLock = new Object();
	@Nullable
	private static CWProject<?> sWorkingProject;

	/**
	 * The intent the activity was started with; restored once the setup is done so a deep link that
	 * arrived during setup is still handled.
	 */
	protected final AtomicReference<Intent> mOriginalStartIntent = new AtomicReference<>();

	private boolean mWrapResources;

	/**
	 * The activity's module of the older module framework: the sync of the resources, the key-value
	 * stores and the workspace's index cache when the activity pauses.
	 */
	private ActivityModuleManager mModules;

	/* ---- visibility of the app's activities ---- */

	public static synchronized void registerOnResume() {
		sResumedCount++;
	}

	public static synchronized void registerOnPause() {
		// An unmatched pause leaves the count at zero instead of making it negative, so a later
		// resume still makes isVisible true.
		if (sResumedCount > 0) {
			sResumedCount--;
		}
	}

	public static synchronized boolean isVisible() {
		return sResumedCount > 0;
	}

	public static boolean isCreated() {
		return sCreated;
	}

	/* ---- the project worked on, shared by the screens of one flow ---- */

	public static void setWorkingProject(Context context, @Nullable CWProject<?> project) {
		// Passing null clears the working project; the next getOrLoadWorkingProject with an id
		// then loads from the workspace.
		synchronized (sWorkingLock) {
			sWorkingProject = project;
		}
	}

	/**
	 * @return the working project if it has the given id, else the project loaded from the
	 * workspace (which then becomes the working project); null if it can't be loaded
	 */
	@Nullable
	public static CWProject<?> getOrLoadWorkingProject(Context context, @Nullable String projectId) {
		synchronized (sWorkingLock) {
			// A null id takes whatever project is set. With working project "a", id "a" returns it
			// at once, while id "b" falls through to a load.
			if (sWorkingProject != null && (projectId == null || projectId.equals(sWorkingProject.getId()))) {
				return sWorkingProject;
			}
		}
		// A null id with no working project leaves nothing to load.
		if (projectId == null) {
			return null;
		}
		// The load runs outside the lock so a slow workspace does not block readers; if two
		// callers load the same id, both load it and the project of the later one stays set.
		CWWorkspace workspace = AbsApplicationCewe.getWorkspace(context);
		Result<? extends CWProject<?>, ?> loaded = workspace.load(projectId);
		// On failure the earlier working project is kept and the caller gets null.
		if (!loaded.isOk()) {
			LOG.warn("working project {} can't be loaded: {}", projectId, loaded);
			return null;
		}
		CWProject<?> project = loaded.get();
		setWorkingProject(context, project);
		return project;
	}

	/* ---- lifecycle ---- */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first so isCreated is already true while the superclass creates the activity.
		sCreated = true;
		// The project specifics and campaign provider are installed before super.onCreate, so they
		// are in place when the superclass's creation runs.
		ProjectSpecifics.setInstance(getProjectSpecifics());
		ICampaignProvider campaignProvider = getCampaignProvider();
		if (campaignProvider != null) {
			CampaignProvider.getInstance().addProvider(campaignProvider);
		}
		// A recreation from saved state leaves the reference null, so only the intent of the first
		// creation is kept.
		if (savedInstanceState == null) {
			mOriginalStartIntent.set(getIntent());
		}
		// The orientation is requested before the superclass creates the activity's content.
		applyLockedOrientation();
		super.onCreate(savedInstanceState);
		// Created after super.onCreate with ModSync as its only module; onPause and onDestroy rely
		// on it being set here.
		mModules = new ActivityModuleManager(this, java.util.Collections.singletonList(new ModSync()));
		mModules.onCreate();
		// Only on the first creation, so a recreation such as a rotation does not handle the same
		// link again.
		if (savedInstanceState == null) {
			handleDynamicLink(getIntent());
		}
		// the daily compaction of the resource store (the same job id replaces an earlier one)
		Scheduler.scheduleCompaction(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A link sent to the running activity is handled the same way as one in the start intent.
		handleDynamicLink(intent);
	}

	private void handleDynamicLink(Intent intent) {
		// Intents without a data URI, such as a plain launcher start, carry no link.
		if (intent == null || intent.getData() == null) {
			return;
		}
		// A runtime failure while handling the link is logged, so a malformed link neither crashes
		// creation nor breaks onNewIntent.
		try {
			UtilDynamicLinks.handleCREFIfPresent(this, intent);
			UtilDynamicLinks.showDeeplinkOnDevelopmentMode(this, intent);
		} catch (RuntimeException e) {
			LOG.warn("dynamic link not handled", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The count rises after the superclass has resumed and drops first thing in onPause, so an
		// activity counts as visible only while fully resumed.
		registerOnResume();
	}

	@Override
	protected void onPause() {
		registerOnPause();
		mModules.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		sCreated = false;
		// The modules are destroyed before the crash UI is removed and before the superclass tears
		// the activity down.
		mModules.onDestroy();
		// the crash UI declared in initModules belongs to this activity (the next one declares its own)
		getServiceContainer().remove(ServiceAndroidCrashUI.class);
		super.onDestroy();
	}

	/**
	 * Declares the activity's services: the crash UI, on top of the events, permissions and intents
	 * of {@link WDYActivity}. Subclasses declare theirs first and then call this.
	 */
	@Override
	protected void initModules() {
		// The superclass declares its services first, so the callbacks below can rely on its
		// events, permissions and intents.
		super.initModules();
		// Hands the permissions service to the application through a callback on the service
		// container.
		std.services.Services.runOnce(this, de.brilaro.android.core.app2.service.ServicePermissions.class,
				permissions -> getWDYApplication().setServicePermissions(permissions));
		// the device's own photo sources for the photo pickers, once the data source pool exists
		std.services.Services.runOnce(this, std.datasource.DataSourcePool.class, pool -> addDeviceSources());
		// the source of the images shared with the app (the controller's IntentImages imports into it)
		std.services.Services.runOnce(this, ServiceDSL.ifExport(DataSourcePool.class, ServiceContainer.ServiceStatus.Running), () -> {
			// Takes the pool from the source manager, since this callback receives no argument.
			DataSourcePool pool = SourceManager.getDSP();
			// The check keeps a recreated activity from adding a second intent-content source to
			// the shared pool.
			if (!pool.canResolve(DataSourceIntentContent.ID)) {
				// Reuses the pool's own VFSUnix if one is registered; a missing or differently
				// typed entry fails the instanceof test, and a new VFSUnix is used instead.
				DataSource unix = pool.getDataSource(VFSUnix.ID).asNullable();
				pool.add(new DataSourceIntentContent(getApplicationContext(), unix instanceof VFSUnix ? (VFSUnix) unix : new VFSUnix(),
						new DataSourceMediaStore(getApplicationContext())));
			}
		});
		// The module's fields state what it needs and what it exports: the crash UI requires the
		// crash data collector and is built bound to this activity, a background executor and
		// submitCrashes.
		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<ServiceCrashDataCollector> collector;

			ServiceDSL.export<ServiceAndroidCrashUI> crashUI = () -> new ServiceAndroidCrashUI(AbsActivityCewe.this,
					Exec.inBackground(), AbsActivityCewe.this::submitCrashes, collector.require());
		});
	}

	/**
	 * Registers the camera roll, the albums (both the media store) and the file explorer; an earlier
	 * registration (a restarted activity) is replaced.
	 */
	private void addDeviceSources() {
		// Removing by id before adding keeps one entry per source, so each activity instance
		// replaces the sources of the one before.
		ISourceManager manager = SourceManager.get();
		for (ISourceManager.ISource source : new ISourceManager.ISource[]{new SourceCameraRoll(getApplicationContext()),
				new SourceAlbums(getApplicationContext()), new SourceExplorer()}) {
			manager.removeSourceBySourceId(source.getId());
			manager.addSource(source);
		}
	}

	/**
	 * Hands each incident to the support ticket service: a ticket of the app with the incident's
	 * files attached; the tickets' keys are the tracking numbers shown to the user.
	 */
	private TaskWithProgress<List<ServiceAndroidCrashUI.Submission>, Float> submitCrashes(ServiceCrashDataCollector collector,
			List<ServiceCrashDataCollector.CrashIncident> incidents) {
		// The tickets are created one after another on a background thread, with progress reported
		// as a fraction from 0 to 1.
		return TaskWithProgress.create(Exec.inBackground(), Float.class, ctx -> {
			int versionCode;
			try {
				// If the package can't be found, the version code is reported as 0.
				versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				versionCode = 0;
			}
			AppInfo info = new AppInfo(getPackageName(), versionCode, getPrefixForCrashReporter());
			// The server address and the API key come from string resources.
			Server server = new Server(getString(R.string.supportiety_server));
			ApiKey key = new ApiKey(getString(R.string.supportiety_api_key));
			List<ServiceAndroidCrashUI.Submission> submissions = new ArrayList<>();
			for (ServiceCrashDataCollector.CrashIncident incident : incidents) {
				List<AttachedFile> files = new ArrayList<>();
				for (ServiceCrashDataCollector.CrashData data : incident.getCrashData()) {
					for (File file : data.getData()) {
						// Each attachment is named by namespace and file name, so namespace "logs"
						// with file "app.log" becomes "logs/app.log" and same-named files from
						// different collectors stay apart.
						files.add(new AttachedFile(file, data.getNamespace() + "/" + file.getName()));
					}
				}
				Map<String, String> values = new HashMap<>();
				// The only ticket field is the incident's id, as a decimal string.
				values.put(Field.ERROR_ID.toString(), Integer.toString(incident.getId()));
				try {
					// get() blocks this background thread until the ticket exists, so incidents
					// are sent strictly in order.
					submissions.add(new ServiceAndroidCrashUI.Submission(SupportietyService.createTicket(server, key, info, values, files).get()));
				} catch (ExecutionException e) {
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e.getCause()));
				} catch (InterruptedException e) {
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
				}
				// Progress after each ticket: with 3 incidents it goes 0.33, 0.67, 1.0.
				ctx.publishProgress(submissions.size() / (float) incidents.size());
			}
			return Result.ok(submissions);
		});
	}

	/* ---- app specifics ---- */

	protected abstract ProjectSpecifics.IProjectSpecifics getProjectSpecifics();

	/**
	 * No campaign provider by default; onCreate adds one only when a subclass returns it.
	 */
	@Nullable
	public ICampaignProvider getCampaignProvider() {
		return null;
	}

	public abstract String getPrefixForCrashReporter();

	@SuppressWarnings("unchecked")
	public App getWDYApplication() {
		return (App) getApplication();
	}

	@Override
	public CWModuleManager getCEWE() {
		return getWDYApplication().getCEWEModuleManager();
	}

	/**
	 * @return the orientation the code locks the screens to; phones are locked to portrait, tablets
	 * (smallest width 600 dp and more) to landscape. The set-up screens (AbsUISAppSetup) take their
	 * orientation from it, as they show before the customization module is created.
	 */
	public LOCKED_ORIENTATION getLockedOrientation() {
		// Decided by the smallest width in dp: a phone at 411 dp gets PORTRAIT and a tablet at 800
		// dp gets LANDSCAPE; this implementation never returns NONE.
		return getResources().getConfiguration().smallestScreenWidthDp >= 600
				? LOCKED_ORIENTATION.LANDSCAPE : LOCKED_ORIENTATION.PORTRAIT;
	}

	private void applyLockedOrientation() {
		switch (getLockedOrientation()) {
			case LANDSCAPE:
				// Sensor landscape lets the screen turn between both landscape directions, whereas
				// portrait stays upright.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			default:
				break;
		}
	}

	/**
	 * Developer switch: wraps the resources so the ids of shown texts can be seen.
	 *
	 * @return the new state
	 */
	public boolean toggleWrapResources() {
		// The flag is flipped before recreate rebuilds the activity; the returned value is the
		// state after the flip.
		mWrapResources = !mWrapResources;
		recreate();
		return mWrapResources;
	}

	public boolean isWrapResources() {
		return mWrapResources;
	}

	/**
	 * Restarts the app's modules (after a partner change) and shows the wait screen meanwhile.
	 */
	public void restartModules() {
		// Only resets the application; reset() below is the step that starts this activity again.
		getWDYApplication().reset();
	}

	/**
	 * Starts the activity afresh after the application was reset.
	 */
	public void reset() {
		// The controller is fetched only to log when none exists.
		UIController controller = UIController.getInstance(this);
		Intent intent = new Intent(this, getClass());
		// With CLEAR_TOP, an instance of this class still in the task is finished together with
		// everything above it, so the start gets a fresh instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// finish comes before startActivity so this instance does not stay behind the new one.
		finish();
		startActivity(intent);
		if (controller == null) {
			LOG.debug("reset without a controller");
		}
	}
}
