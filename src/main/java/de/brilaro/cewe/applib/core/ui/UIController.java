/*
 * Base Android UI controller that ties an activity's view group, action bar and service container
 * to the app's data sources and modules. The constructor styles the views, records itself in a
 * static weak reference and declares a service module whose IntentImages export copies shared
 * content URIs into a local folder and reports the outcome in a delayed dialog. Startup-failure
 * callbacks answer network, crash, critical-error and disabled-client cases with dialogs, blocking
 * waits or process termination, while the resolve methods return futures that retry data-source
 * access through login and network dialogs on background queues. Per-state data lives in a URI
 * progress map cleared on every state change and in a stack of property maps saved as each state's
 * transient properties. Static helpers run view initialisation on forked threads whose Looper
 * thread-local is redirected to the main looper, and subclasses supply the application, workspace,
 * module manager and state switching.
 */
package de.brilaro.cewe.applib.core.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.google.android.libraries.places.api.net.PlacesClient;
import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.app2.intent.IntentImages;
import de.brilaro.android.core.app2.intent.ds.DataSourceIntentContent;
import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServiceActivityUIController;
import de.brilaro.android.core.app2.service.ServiceIntentManager;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.ui.lifecycle.UIToolBar;
import de.brilaro.android.core.ui.lifecycle.UIViewGroup;
import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_Wait;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.Assistant;
import de.brilaro.cewe.applib.core.ui.task.developercfg.NativeCrashChecker;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.views.ViewTimeLine;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.services.ServiceContainer;
import std.services.ServiceDSL;

/**
 * Abstract controller parameterised by the concrete activity; it also serves as the
 * startup-failure service for CFWModuleManager and as the ContextProvider passed to source logins.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public abstract class UIController<CustomActivity extends WDYActivity> extends ServiceActivityUIController<CustomActivity> implements CFWModuleManager.CWStartupFailService, ContextProvider {

    // Set by every constructor call, so getInstance returns the most recently built controller, or
    // null once that controller has been garbage collected.
    private static WeakReference<UIController> sUiController = new WeakReference<>(null);
    private static int sLooperIndex = 0;
    private static volatile boolean mCanInitAsync = true;

    private final ServicePermissions<CustomActivity> mServicePermissions;
    // Every get and put is forwarded to the static utils.AuthCache methods together with the
    // application, so this object holds no tokens of its own; it is handed out through
    // getAuthCache.
    private final AuthCacheProvider.AuthCache mAuthCache = new AuthCacheProvider.AuthCache() {

        @Override
        public void putAuthenticationServer(DataSource ds, DSAuthenticationServer.AuthDataServerToken authDataServerToken) {
            de.brilaro.cewe.applib.core.utils.AuthCache.putAuthenticationServer(getApplication(), ds, authDataServerToken);
        }

        @Override
        public DSAuthenticationServer.AuthDataServerToken getAuthenticationServer(DataSource ds) {
            return de.brilaro.cewe.applib.core.utils.AuthCache.getAuthenticationServer(getApplication(), ds);
        }

        @Override
        public void putAuthenticationAuthDataToken(DataSource ds, DSAuthenticationToken.AuthDataToken authDataServerToken) {
            de.brilaro.cewe.applib.core.utils.AuthCache.putAuthenticationAuthDataToken(getApplication(), ds, authDataServerToken);
        }

        @Override
        public DSAuthenticationToken.AuthDataToken getAuthenticationAuthDataToken(DataSource ds) {
            return de.brilaro.cewe.applib.core.utils.AuthCache.getAuthenticationAuthDataToken(getApplication(), ds);
        }

        @Override
        public void putAuthenticationOAuth2(DataSource ds, DSAuthenticationOAuth2.Token authDataServerToken) {
            de.brilaro.cewe.applib.core.utils.AuthCache.putAuthenticationOAuth2(getApplication(), ds, authDataServerToken);
        }

        @Override
        public DSAuthenticationOAuth2.Token getAuthenticationOAuth2(DataSource ds) {
            return de.brilaro.cewe.applib.core.utils.AuthCache.getAuthenticationOAuth2(getApplication(), ds);
        }
    };
    private Assistant mAssistent;
    // Boxed so that null means not yet set; isVideoEnabled relies on this to tell the unset state
    // apart from false.
    private Boolean mIsVideoEnabled;
    private PlacesClient mPlacesClient;
    private List<DTO> mReceivedFiles;
    // Highest loading progress seen per id; emptied in onSetState, so values never carry over from
    // one UI state to the next.
    private HashMap<Id, Float> mURILoadingProgress;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public UIController(ServiceActivityEvents<CustomActivity> activityEvents, FutureManager futureManager, ServicePermissions<CustomActivity> servicePermissions) {
        super(activityEvents, futureManager);

		sUiController = new WeakReference<>(this);

		mServicePermissions = servicePermissions;

		// The view group and action bar are styled before the service module is declared, so the
		// first state shown already has a white background and the themed bar.
		getUIViewGroup().setBackgroundColor(Color.WHITE);

		if (API.isHoneycomb()) {
			getViewGroup().setMotionEventSplittingEnabled(false);
		}

		getActivity().getSupportActionBar().setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.action_bar_background));
		mURILoadingProgress = new HashMap<>();

		// The module's fields declare the required services, the start condition and the executor,
		// and intentImages is the one export that depends on them.
		getServiceContainer().declare(new ServiceDSL.Module() {
			ServiceDSL.require<ServiceActivityEvents<?>> events;
			ServiceDSL.require<ServicePermissions<?>> permissions;
			ServiceDSL.require<ServiceIntentManager> intents;
			ServiceDSL.require<DataSourcePool> dsp;

			ServiceDSL.event on = ServiceDSL.Events.startIf(ServiceActivityEvents.class, ServiceContainer.ServiceStatus.Running);
			Executor where = Exec.inMain();

			ServiceDSL.export<IntentImages> intentImages = () -> {
				IntentImages intentImages = new IntentImages(events.require(), permissions.require(), intents.require());

				// Runs for each batch of URIs the IntentImages service receives; the list is
				// filtered in place first, and an empty result ends the import with no dialog.
				intentImages.registerImagesReceivedCallback(imageUris -> {
					LoggerFactory.getLogger(this.getClass()).debug("intent-uris: got {} uris", imageUris.size());
					filterImageIntentList(imageUris);
					if (imageUris.size() == 0) {
						return;
					}

					dsp.require().getDataSource("intent-content").ifPresent(dataSource -> {
						// Imported files are copied below the app's projects folder in external
						// storage; mkdirs makes sure the share/fotos path exists before the
						// content source writes into it.
						File dest = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
								+ File.separator + AppLibSpecificsFactory.getAppSpecifics().getProjectsFolder()
								+ File.separator + "share"
								+ File.separator + "fotos");
						dest.mkdirs();
						final DataSourceIntentContent content = (DataSourceIntentContent) dataSource;
						// Progress is only logged on a background executor; completion switches to
						// the main executor because both outcomes open dialogs.
						content.addContent(imageUris, Optional.some(dest))
								.withProgress(Exec.inBackground(),
										(interruptible, p) -> Lang.println("Intent content import at {} from 1", p))
								.whenDone(Exec.inMain(), res -> {
									res.ifOk((pair -> {
										// The first value of the pair is used as a count: zero
										// imported items yields no dialog at all, while an error
										// result yields the unsupported-files dialog.
										if (pair.getFirst() > 0) {
											showDialogReceivedNewFiles();
										}
										return Result.none();
									}));
									if (res.hasErr()) {
										showDialogReceivedUnsupportedFiles();
									}
									return Result.none();
								})
								.logErr();
						// Returns none because the dialogs are the only output of the import; if
						// no "intent-content" data source is registered, nothing happens at all.
						return Optional.none();
					});
				});

				return intentImages;
			};
		});

	}

	protected void filterImageIntentList(List<Uri> imageUris) {
		List<Uri> deleteUris = new ArrayList<>();
		for (Uri current : imageUris) {
			LoggerFactory.getLogger(this.getClass()).info("Intent-URI: " + current.toString());

			if (current.getScheme() != null && !current.getScheme().contains("content")) {
				deleteUris.add(current);
			}
		}
		// Removal happens after the loop because deleting from imageUris while iterating it would
		// throw ConcurrentModificationException.
		imageUris.removeAll(deleteUris);
	}

	// Builds a square of toolbar height h holding the close icon with h/4 padding on each side;
	// with h = 112 px the padding is 28 px, leaving a 56 px icon area, and a click closes the side
	// menu.
	public View getSideMenuHeaderCloseButton() {
		final FrameLayout frameLayout = new FrameLayout(mContext);
		final int h = getActionbarConfigurator().getToolbarHeight();

		final ViewImage2 vImage = new ViewImage2(getContext());
		vImage.setBackground(getResources().getDrawable(R.drawable.action_bar_background_hamburger_only));
		vImage.setImage(R.drawable.global_icon_menu_close);
		float padding = UIProperties.dipToPix(10);
		float h4 = h / 4.f;
		vImage.setPadding((int) h4, (int) h4, (int) h4, (int) h4);
		vImage.setOnClickListener(v -> getActionbarConfigurator().closeSidemenu());
		frameLayout.addView(vImage, new ViewGroup.LayoutParams(h, h));
		return frameLayout;
	}

	public List<PriceListCategories> getPriceListCategoriesForStandardSideMenu(){
        return PriceListCategories.allCategories();
    }

    public IGraphics getGraphicsForEngines() {
        return AndroidGraphics.getInstance();
    }

    public DataSourcePool getGlobalVFSPool() {
        return getApplication().getVFSPool();
    }

    // Maps 1 to 7 onto the day1_long to day7_long strings; any other value, including 0, throws.
    // The context must be a WDYActivity for the cast to succeed.
    public String formatDay(int day) {
        switch (day) {
            case 1:
                return ((WDYActivity) mContext).getString(R.string.day1_long);
            case 2:
                return ((WDYActivity) mContext).getString(R.string.day2_long);
            case 3:
                return ((WDYActivity) mContext).getString(R.string.day3_long);
            case 4:
                return ((WDYActivity) mContext).getString(R.string.day4_long);
            case 5:
                return ((WDYActivity) mContext).getString(R.string.day5_long);
            case 6:
                return ((WDYActivity) mContext).getString(R.string.day6_long);
            case 7:
                return ((WDYActivity) mContext).getString(R.string.day7_long);
            default:
                throw new RuntimeException("unkown day: " + day);
        }
    }

    // Reads the value as hours times 100 plus minutes: 930 gives "9:30", 905 gives "9:05" because
    // minutes below 10 are zero-padded, and 1200 gives "12:00".
    public String formatClockTime(int time) {
        int h = time / 100;
        int m = time % 100;
        return h + ":" + (m < 10 ? ("0" + m) : m);
    }

    private boolean isNotificationDialogShowing() {
        return mNotificationDialog != null && mNotificationDialog.isShowing();
    }

    // The most recently shown notice dialog, shared by both import-result methods so that only one
    // notice is open at a time.
    DialogMessage mNotificationDialog;
    private void showDialogReceivedNewFiles() {
        Lang.println("intent-uris: does it happen?");
        // The check runs before the 500 ms delay, so a dialog that is still open suppresses the
        // new notice, whereas one that was closed in the meantime does not.
        if (!isNotificationDialogShowing()) {
            postDelayed(() -> {
                Lang.println("should show dialog for intent-uris");
                mNotificationDialog = Dlg.showMessage(UIController.this.getContext(), TextRes.from(R.string.external_photos_message));
            }, 500);
        }
    }



	private void showDialogReceivedUnsupportedFiles() {
		if (!isNotificationDialogShowing()) {
			postDelayed(() -> {
				mNotificationDialog = Dlg.showMessage(UIController.this.getContext(), TextRes.from(R.string.external_photos_error_message));
			}, 500);
		}
	}

    public void openNetworkSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen start as its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ((WDYActivity) getContext()).startActivity(intent);
    }

    // Parses the string with Uri.parse and hands it to the Uri overload.
    public static void openBrowser(final Context context, final String url) {
        openBrowser(context, Uri.parse(url));
    }

    public static void openBrowser(final Context context, final Uri url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
        // The new-task flag allows this static helper to be called with any Context, including
        // non-activity contexts, which Android requires for starting activities.
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }

    public List<DTO> getReceivedFiles() {
        return mReceivedFiles;
    }

    public void setReceivedFiles(List<DTO> s) {
        mReceivedFiles = s;
    }

    public abstract CFWModuleManager getCEWE();

    public void setVideoEnabled(boolean videoEnabled) {
        mIsVideoEnabled = videoEnabled;
    }

    /**
     * Returns whether video is enabled; fails if it has not been set yet.
     *
     * @return
     */
    public boolean isVideoEnabled() {
        // Fails fast if setVideoEnabled has not run yet instead of silently treating the unset
        // flag as false.
        if (mIsVideoEnabled == null) {
            throw new NullPointerException("video enabled has not been initialized yet!");
        }
        return mIsVideoEnabled;
    }

    public void notifySetupCeweIsDone() {
    }

	public void goBackToHome() {
        // The supplier builds a fresh UIS_Wait bound to this controller when the backward
        // transition needs it.
        setGoingBackward(() -> new UIS_Wait(this));
    }

    @Override
    public CustomActivity getActivity() {
        return super.getActivity();
    }

    // Final and null so subclasses cannot supply a background colour through this hook;
    // getDefaultColorBackground and getDefaultBackgroundDrawable carry the defaults instead.
    @Override
    final protected Integer getDefaultBackgroundColor() {
        return null;
    }

    public int getDefaultColorBackground() {
        return 0xffeaeaea;
    }

    public Drawable getDefaultBackgroundDrawable() {
        return null;
    }

    @Override
    protected boolean shouldBeInFullScreen() {
        return false;
    }

    @Override
    protected UIController<CustomActivity>.CWActionbarConfigurator createActionbarConfigurator() {
        CWActionbarConfigurator actionbar = new CWActionbarConfigurator();
        // The configurator is passed through prohibitClickThroughActionMode before it becomes the
        // controller's action bar configurator.
        prohibitClickThroughActionMode(actionbar);
        return actionbar;
    }

    // Blocks the calling thread until the dialog completes f, so it must not run on the main
    // thread, which has to stay free to show that dialog.
    @Override
    public void onInternetFailed(final Throwable t) {
        final SettableFuture<Void> f = SettableFuture.create();

        post(() -> {
            // An SSL handshake failure anywhere in the cause chain leads to a dialog whose only
            // action finishes the activity and kills the process, so f is never completed on this
            // path.
            if (Objects.traceContains(t, SSLHandshakeException.class)) {
                DefaultFutureManager.showExceptionDialog(mContext, t, null, null, (arg, d) -> {
                    getActivity().finish();
                    Process.killProcess(Process.myPid());
                });
            } else if (XTCIException.isException(t, 1005)) {
                // This XTCIException code gets the generic exception dialog, whose first callback
                // completes f and lets startup continue.
                DefaultFutureManager.showExceptionDialog(mContext, t, () -> f.set(null), null, null);
            } else {
                // Any other failure shows the internet error dialog: its first action completes f
                // so the caller continues, and its second ends the activity and the process.
                DefaultFutureManager.getDialogErrorInternet(mContext, () -> f.set(null), () -> {
                    getActivity().finish();
                    Process.killProcess(Process.myPid());
                }, t,
                        null, false
                ).show();
            }
        });
        try {
            f.get();
        } catch (Exception e) {
            // Interruption or a failure of the future is rethrown unchecked because the overridden
            // method declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCrash(Thread t, Throwable e) {
        try {
            // Deleting the checker file may itself fail during a crash; the exception is swallowed
            // so the inherited crash handling in super.onCrash still runs.
            NativeCrashChecker.deleteCheckerFile(getContext());
        } catch (Exception ex) {
            // just ignore this
        }
        super.onCrash(t, e);
    }

    @Override
    public void onCriticalError(final Throwable t) {
        post(() -> {
            // Throwing inside a posted runnable raises the error on the main thread's message
            // loop, where it is uncaught, rather than in the thread that reported it.
            throw new RuntimeException("injected critical error", t);
        });
    }

    @Override
    public void onClientDisabled(final Throwable t) {
        post(() -> {
            DefaultFutureManager.getDialogClientDisabled(mContext).show();
        });

    }

    public abstract void restartModules();

    public abstract void resetApplication();

    public abstract AbsApplicationCewe getApplication();

    // Looks the string up by resource name in the activity's package; an unknown name makes
    // getIdentifier return 0, and getString(0) then throws Resources.NotFoundException.
    public String getStringResourceByName(String aString) {
        String packageName = getActivity().getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packageName);
        return getActivity().getString(resId);
    }

    // Returns 0 when no drawable with that name exists in the activity's package.
    public int getDrawableResourceByName(String aString) {
        String packageName = getActivity().getPackageName();
        return getResources().getIdentifier(aString, "drawable", packageName);
    }

    // Zero or negative progress removes the entry; otherwise the stored value only grows, so
    // storing 0.4 and then 0.3 keeps 0.4, while 0.7 would replace it.
    public void setURILoadingProgress(Id id, float progress) {
        if (progress <= 0) {
            mURILoadingProgress.remove(id);
        } else {
            Float oldProgress = mURILoadingProgress.get(id);
            if (oldProgress != null) {
                mURILoadingProgress.put(id, Math.max(progress, oldProgress));
            } else {
                mURILoadingProgress.put(id, progress);
            }
        }
    }

    // Null means no progress is recorded for this id in the current state.
    public Float getURILoadingProgress(Id id) {
        return mURILoadingProgress.get(id);
    }

    @Override
    public void onSetState(Class<? extends AbsUserInterfaceState> before, Class<? extends AbsUserInterfaceState> after) {
        super.onSetState(before, after);
        // Clears the map after the base handler so the new state starts with no loading progress.
        mURILoadingProgress.clear();
    }

    // Decides in order: rotatable gives SENSOR, fixed horizontal gives SENSOR_LANDSCAPE and takes
    // precedence over fixed vertical, which gives SENSOR_PORTRAIT, a locked orientation keeps the
    // current one, and everything else gives SENSOR.
    public int getScreenOrientationDefault() {
        if (getCEWE().getModule(CWMCustomization.class).getConfiguration().isScreenRotatable()) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }

            try {
                boolean fixedHorizontal = getCEWE().getModule(CWMCustomization.class).getConfiguration().isFixedHorizontal();
                boolean fixedVertical = getCEWE().getModule(CWMCustomization.class).getConfiguration().isFixedVertical();
                if (fixedHorizontal) {
                    return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                } else if (fixedVertical) {
                    return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                }
            } catch (Throwable t) {
                // If the customization module or its configuration fails while the fixed flags are
                // read, free sensor rotation is used.
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            }
            if (getCEWE().getModule(CWMCustomization.class).getConfiguration().isLockedOrientation()) {
                return getCurrentOrientation();
            }

            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;


    }

    // Same as the three-argument overload without a message.
    public ListenableFuture<DTO> resolveDoAuth(final DataSourcePool dataSourcePool, final Id dataSourceId) {
        return resolveDoAuth(dataSourcePool, dataSourceId, null);
    }

    public ListenableFuture<DTO> resolveDoAuth(final DataSourcePool dataSourcePool, final Id dataSourceId, String msg) {

        // Runs on the "authentication" queue because login and the network dialog are awaited with
        // blocking calls.
        return GCD.submit("authentication", () -> {
            final RefBoolean authCancelled = new RefBoolean(false);
            final RefBoolean userMayTryAuth = new RefBoolean(true);
            // A successful lookup without login returns at once; only a failed lookup starts the
            // login loop.
            Result<DTO, DSErr> res = DS.get(dataSourcePool, dataSourceId);
            if (res.isOk()) {
                return res.get();
            }

            final ISourceManager smgr = SourceManager.get();

            Optional<ISourceManager.ISource> sop = smgr.guessSourceByDataSourceId(dataSourceId.getDataSourceId());
            ISourceManager.ISource source = sop.get();
            if (source == null) {
                throw new NotYetImplementedException("Unknown datasource id=" + dataSourceId.getDataSourceId());
            }

            // Each pass performs a login and one lookup; the loop repeats until a handler clears
            // userMayTryAuth or the lookup succeeds.
            do {
                Result loginRes = source.login(this).await();
                if (loginRes.isOk()) {
                    res = DS.get(dataSourcePool, dataSourceId);
                    if (res.isOk()) {
                        return res.get();
                    }
                }

                // The error examined is the login error when login failed, otherwise the lookup
                // error that followed a successful login.
                Lang.matchTrace(loginRes.hasErr()? (Err) loginRes.getErr() : res.getErr(),
                        Lang.unmatched(e -> {
                            // An unrecognised error after a successful login means the source is
                            // not reachable even when logged in: the loop stops and the lookup
                            // error is thrown. A failed login with such an error lets the user try
                            // again.
                            if (loginRes.isOk()) {
                                userMayTryAuth.set(false);
                                authCancelled.set(true);
                            } else {
                                userMayTryAuth.set(true);
                            }
                            return Result.none();
                        }),
                        Lang.is(DSErr.class, DSErr.DSErrType.ChannelError, e -> {
                            try {
                                // A channel error blocks on the network dialog; choosing retry
                                // continues the loop, while the dialog's other action completes
                                // the future with the exception, which ends the loop.
                                resolveMissingInternet(dataSourcePool,
                                        null, e.asException()).get();
                            } catch (InterruptedException | ExecutionException e1) {
                                userMayTryAuth.set(false);
                            }
                            return Result.none();
                        }),
                        Lang.is(AsyncErr.class, AsyncErr.AsyncErrType.Interrupted, e -> {
                            // Interruption of the asynchronous login always ends the loop, which
                            // then ends in a CancellationException.
                            userMayTryAuth.set(false);
                            return Result.none();
                        })
                );

            } while (userMayTryAuth.get());

            // authCancelled is only set by the unmatched handler after a successful login; every
            // other exit counts as the user cancelling.
            if (authCancelled.get()) {
                throw res.getErr().asException();
            }
            throw new CancellationException();
        });
    }

    // Shows the internet error dialog on the main thread and returns a future that waits for the
    // user's choice on a background queue.
    public ListenableFuture<DTO> resolveMissingInternet(final DataSourcePool dataSourcePool, final Id id, final Throwable t) {
        final SettableFuture<Boolean> f = SettableFuture.create();

        post(() -> {
            DefaultFutureManager.getDialogErrorInternet(mContext, () -> {
                // Retry completes the future normally; the other action fails it with t, which
                // later makes f.get() throw ExecutionException in the waiting task.
                f.set(true);
            }, () -> {
                f.setException(t);
            }, t, null, false).show();
        });


        return GCD.submit("connect to internet", () -> {
            f.get();
            // With a null id the future only reports that the user chose retry, yielding null;
            // resolveDoAuth calls it this way.
            if (id != null) {
                Result<DTO, DSErr> res = DS.get(dataSourcePool, id);
                if (res.isOk()) {
                    return res.get();
                } else {
                    throw new NotYetImplementedException();
                }
            }
            return null;
        });
    }

    // Only repeats the lookup once on a background queue; the exception argument does not
    // influence the result.
    public ListenableFuture<DTO> resolveIgnoreAuth(final DataSourcePool dataSourcePool, final Id dataSourceId, Exception e) {
        return GCD.submit("authentication", new Callable<DTO>() {

            @Override
            public DTO call() throws Exception {
                Result<DTO, DSErr> res = DS.get(dataSourcePool, dataSourceId);
                if (res.isOk()) {
                    return res.get();
                } else {
                    throw new NotYetImplementedException();
                }
            }
        });
    }

    public abstract CWWorkspace getWorkspace();

    public abstract void switchToUpState(UIStates.UIDirection uiDirection, Class<? extends AbsUserInterfaceState> state);

    public abstract void switchToPriorState(UIStates.UIDirection uiDirection);

    public abstract void switchToUIStateStart(UIStates.UIDirection uiDirection);

    public abstract void switchToUIStateShoppingCart(UIStates.UIDirection uiDirection);

    @NotInMain
    public abstract boolean switchToUIState(UIStates.UIDirection uiDirection, CWProject<?> project);

    // Parses the raw assistant XML only on the first call and caches the result; if parsing
    // throws, the cache stays empty and the next call parses again.
    public Assistant decodeMPSAssistentConfiguration() throws Exception {
        if (mAssistent == null) {
            InputStream in = ((WDYActivity) mContext).getResources().openRawResource(R.raw.cewe_assistent);
            try {
                Document doc = XMLHelper.load(in);
                mAssistent = new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), Assistant.class);
            } finally {
                // The resource stream is closed in finally so that a failing parse does not leak
                // it.
                in.close();
            }
        }
        return mAssistent;
    }

    public ServicePermissions<CustomActivity> getServicePermissions() {
        return mServicePermissions;
    }

	@Override
	public AuthCacheProvider.AuthCache getAuthCache() {
		return mAuthCache;
	}

	// Posts once per frame: postIn(2, r) posts three times in a chain and runs r on the third, and
	// any frames value of 0 or below runs r on the first post.
	public void postIn(final int frames, final Runnable r) {
        post(() -> {
            if (frames <= 0) {
                r.run();
            } else {
                postIn(frames - 1, r);
            }
        });
    }

    // The context argument is unused; the result is the static weak reference's target and may be
    // null.
    public static UIController getInstance(Context ctx) {
        return sUiController.get();
    }

    /*
     * LOOPER
     */
    public static ThreadGroup mLoopers = new ThreadGroup(Thread.currentThread().getThreadGroup(), "looper");

    // HandlerThread whose own Handler is created lazily and whose Looper thread-local is
    // redirected to the main looper after it starts.
    protected static class LooperThread extends HandlerThread {

        private Handler mHandler;
        private Looper mRealLooper;

        public LooperThread(String name) {
            super(name);
        }

        public LooperThread(String name, int priority) {
            super(name, priority);
        }

        private Object mHandlerLock = new Object();

        /**
         * Must only be called after onLooperPrepared has stored mRealLooper; the lock keeps
         * concurrent callers from creating two handlers.
         */
        public Handler getHandler() {
            synchronized (mHandlerLock) {
                if (mHandler == null) {
                    mHandler = new Handler(mRealLooper);
                }
                return mHandler;
            }
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            mRealLooper = getLooper();
            // Posted on the thread's own handler so that setupMainLooperReference runs on the
            // looper thread itself, since the thread-local it sets belongs to the calling thread.
            getHandler().post(() -> {
                setupMainLooperReference();
            });
        }
    }

    // Uses reflection on Looper's static sThreadLocal to make Looper.myLooper() on the calling
    // thread return the main looper; if the field is missing or not accessible, the stack trace is
    // printed and nothing changes.
    public static void setupMainLooperReference() {
        try {
            Field f = Looper.class.getDeclaredField("sThreadLocal");
            f.setAccessible(true);
            ThreadLocal<Looper> looperThreadLocal = (ThreadLocal<Looper>) f.get(Looper.class);
            looperThreadLocal.set(Looper.getMainLooper());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // Runs the callable on a forked view-init thread and blocks the caller until it finishes; an
    // exception thrown by the callable surfaces as ExecutionException from get().
    public static <T> T syncViewInit(final Callable<T> r) throws InterruptedException, ExecutionException {
        final SettableFuture<T> settableFuture = SettableFuture.create();
        asyncViewInit(() -> {
            try {
                T call = r.call();
                settableFuture.set(call);
            } catch (Exception e) {
                settableFuture.setException(e);
            }
        });
        return settableFuture.get();
    }

    // Adapts the Runnable to a Callable that returns null and waits the same way.
    public static void syncViewInit(final Runnable runnable) throws InterruptedException, ExecutionException {
        syncViewInit(() -> {
            runnable.run();
            return null;
        });
    }

    public static Thread asyncViewInitAtRuntime(@Nullable ViewGroup view, Runnable runnable) {
        return asyncViewInitAtRuntime(null, view, runnable);
    }

    // A null runnable returns null without forking; views in edit mode run the runnable inline on
    // the calling thread, also returning null, and all other cases fork a thread.
    public static Thread asyncViewInitAtRuntime(@Nullable ThreadGroup group, @Nullable ViewGroup view, Runnable runnable) {
        if (runnable == null) {
            return null;
        }
        if (view != null && view.isInEditMode()) {
            runnable.run();
            return null;
        }
        return asyncViewInit(group, runnable);
    }

    public static Thread asyncViewInit(Runnable r) {
        return asyncViewInit(null, r);
    }

    // The forked thread first redirects its Looper to the main looper, then takes the runnable's
    // class name as its thread name for easier identification, then runs the work.
    public static Thread asyncViewInit(@Nullable ThreadGroup group, final Runnable r) {
        return Forked.forkInto(group == null ? mLoopers : group, () -> {
            setupMainLooperReference();
            Thread.currentThread().setName(r.getClass().getName());
            r.run();
        });
    }

    // Treats the state's transient properties as a stack of maps: with [A, B] stored it returns B
    // and saves [A]. A failed load is logged and returns null without saving.
    public Map<String, Object> popLastState(AbsUserInterfaceState state) {
        List<Map<String, Object>> lastProjectMap = null;
        try {
            lastProjectMap = (List<Map<String, Object>>) state.loadPropertiesTransient().get();
        } catch (InterruptedException e) {
            LoggerFactory.getLogger(state.getClass()).warn("failed to load properties", e);
        } catch (ExecutionException e) {
            LoggerFactory.getLogger(state.getClass()).warn("failed to load properties", e);
        }
        Map<String, Object> lastClicked = null;
        if (lastProjectMap != null && lastProjectMap.size() > 0) {
            lastClicked = lastProjectMap.get(lastProjectMap.size() - 1);
        }
        if (lastClicked != null) {
            lastProjectMap.remove(lastProjectMap.size() - 1);
            state.savePropertiesTransient(lastProjectMap);
        }
        return lastClicked;
    }

    // Appends to the stored stack, so [A] plus C is saved as [A, C]; when loading fails or nothing
    // is stored, a new list holding only the map is saved.
    public void pushLastState(AbsUserInterfaceState state, Map<String, Object> map) {
        List<Map<String, Object>> lastProjectMap = null;
        try {
            lastProjectMap = (List<Map<String, Object>>) state.loadPropertiesTransient().get();
        } catch (InterruptedException e) {
            LoggerFactory.getLogger(state.getClass()).warn("lastProjectMap not existing", e);
        } catch (ExecutionException e) {
            LoggerFactory.getLogger(state.getClass()).warn("lastProjectMap not existing", e);
        }
        if (lastProjectMap == null) {
            lastProjectMap = new ArrayList<>();
        }
        lastProjectMap.add(map);
        state.savePropertiesTransient(lastProjectMap);
    }

    public UIViewGroup getUIViewGroup() {
        return getViewGroup();
    }

    @Override
    public UIToolBar getToolBar() {
        return super.getToolBar();
    }

    // Polls the current state every 50 ms until it matches one of the classes; a timeout of 120
    // checks at 0, 50 and 100 ms, and a timeout of 0 or below returns false without checking.
    public boolean waitForUIS(long timeout, Class... uisClasses) throws InterruptedException {
        long time = 0;
        while (time < timeout) {
            for (Class uis : uisClasses) {
                if (getCurrentUIS().getClass().equals(uis)) {
                    return true;
                }
            }
            Thread.sleep(50);
            time += 50;
        }
        return false;
    }

	// Inner configurator, so it can reach the controller's module manager and context; its methods
	// return the configurator itself for chaining.
	public class CWActionbarConfigurator extends StandardActionbarConfigurator<UIController<CustomActivity>.CWActionbarConfigurator> {
		private ViewTimeLine mTimeLine;

		public CWActionbarConfigurator() {
			super(UIController.this);
		}

        public UIController<CustomActivity>.CWActionbarConfigurator showShoppingcartIfNeeded(final Runnable runAction) {
            // The cart action is added only when the cart module reports items; with an empty cart
            // the bar stays unchanged.
            if (!getCEWE().getModule(CWMCart.class).isCartEmpty()) {
                showShoppingcart(runAction); // show ActionItem with Shoppingcart
            }
            return this;
        }

        public UIController<CustomActivity>.CWActionbarConfigurator setHierarchyUpAction(String action, OnMenuItemClicked listener) {
            return super.setHierarchyUpAction(action, listener);
        }

        public UIController<CustomActivity>.CWActionbarConfigurator setHierarchyUpAction(int iconResId, OnMenuItemClicked listener) {
            return super.setHierarchyUpAction(iconResId, listener);
        }

        public UIController<CustomActivity>.CWActionbarConfigurator setHierarchyUpAction(OnMenuItemClicked listener) {
            return super.setHierarchyUpAction(listener);
        }

        /**
         * Each show method loads a menu resource and then binds the click handler to an item id,
         * which must exist in that menu for the handler to be attached.
         */
        public UIController<CustomActivity>.CWActionbarConfigurator showNext(OnMenuItemClicked onNextClick) {
            setActionbarMenu(R.menu.main_activity_actions_next);
            addAction(R.id.action_next, onNextClick);
            return this;
        }

        public UIController<CustomActivity>.CWActionbarConfigurator showClose(OnMenuItemClicked onCloseClick){
            setActionbarMenu(R.menu.main_activity_actions_close);
            addAction(R.id.action_close, onCloseClick);
            return this;
        }

        public UIController<CustomActivity>.CWActionbarConfigurator showCancel(OnMenuItemClicked onCancelClick) {
            setActionbarMenu(R.menu.main_activity_actions_cancel);
            addAction(R.id.action_cancel, onCancelClick);
            return this;
        }

        private UIController<CustomActivity>.CWActionbarConfigurator showShoppingcart(final Runnable runAction) {
            setActionbarMenu(R.menu.main_activity_actions_cart);
            // Wraps the Runnable in a menu-item listener that ignores the clicked item.
            addAction(R.id.action_cart, new OnMenuItemClicked() {
                @Override
                public void onMenuItemClicked(MenuItem item) {
                    runAction.run();
                }
            });


            return this;
        }

        /**
         * Replaces the custom view with a new timeline in white text whose dots come from steps;
         * getTimeLine and setTimeLineProgress then act on that instance.
         */
        public UIController<CustomActivity>.CWActionbarConfigurator addTimeLine(int[] steps) {
            mTimeLine = new ViewTimeLine(mContext);
            mTimeLine.setTextColor(Color.WHITE);
            mTimeLine.setDots(steps);
            setCustomView(mTimeLine);

            return this;
        }

        public ViewTimeLine getTimeLine() {
            return mTimeLine;
        }

        public UIController<CustomActivity>.CWActionbarConfigurator setTimeline(ViewTimeLine viewTimeLine) {
            mTimeLine = viewTimeLine;
            setCustomView(mTimeLine);
            return this;
        }

        /**
         * Does nothing when no timeline has been installed; requestLayout follows so the bar
         * re-measures after the progress change.
         */
        public UIController<CustomActivity>.CWActionbarConfigurator setTimeLineProgress(int progress) {
            if (mTimeLine != null) {
                mTimeLine.setProgressSmoothly(progress);
                mTimeLine.requestLayout();
            }
            return this;
        }
    }

}
