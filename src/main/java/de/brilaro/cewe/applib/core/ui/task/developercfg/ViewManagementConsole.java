/*
 * Developer management console. createModel builds the list of Action objects, each pairing an
 * optional typed code, a title, a description and a runnable; most actions flip configuration
 * flags, switch servers, run benchmarks or show diagnostic dialogs. showAsDialog puts a
 * ViewManagementConsole into a scrolling dialog, where setModel and rebuild turn every action into
 * a bevel panel with an Execute button. The Cheat-Codes action shows only coded actions, in a
 * table. Actions that reset the application call the closeAction given to createModel. Static
 * flags set by some actions are read back through the getters at the end.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.DSWizDB;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.relational.Entry;
import com.brilaro.wiz.relational.WizDBTransaction;

import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.analytics.AnalyticsOmniture;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWCCustomization;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCache;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_WorkspaceMigrate;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UtilPartnerSelection;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole.Action.ActionRunnable;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation.ViewFlowVectorNavPage;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_OrderSuccess;
import de.brilaro.cewe.applib.core.ui.views.ViewPanelBevel;
import de.brilaro.cewe.applib.core.utils.UtilFaceDetection;
import de.brilaro.cewe.applib.core.utils.XTCIUtils;
import de.brilaro.cewe.applib.core.utils.push.PushNotificationManager;
import de.brilaro.cewe.applib.core.utils.push.TradingPartnerPushConfig;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIKeyaccount;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.CouponCheckResponse;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.HardReference;
import de.brilaro.core.log.Log;
import de.brilaro.slf4jandroidlogback.Logback;

import io.Streams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.Function;
import std.Lang;
import std.Optional;
import std.Procedure;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.implementations.DataSourceCache;
import std.services.Services;

public class ViewManagementConsole extends LinearLayout {
	/**
	 * ARGB colour of the bevel around each entry panel built by addEntry.
	 */
	static final int COLOR_BORDER = 0xff79bfe9;
	/**
	 * Actions shown by this view; set by setModel and walked by rebuild.
	 */
	private List<Action> mActions;

	public static Procedure<UIController> sClearDownloadableResources;

	// styles testing & showcases
	public static Services.Procedure2<UIController, String> sStylesTest;
	/**
	 * Hooks assigned from outside this class. The two style-test actions skip theirs while null,
	 * but the render-preview actions apply theirs without a check.
	 */
	public static Services.Procedure2<UIController, String> sCardStylesTest;
	public static Procedure<UIController> sRenderCalendarStyles;
	public static Procedure<UIController> sRenderPostcardStyles;
	public static boolean sTestDesignStyles;

	/**
	 * Codes of the two style-test actions; the first passes the action's parameter on to
	 * sStylesTest, the second passes null.
	 */
	public static final String ACTION_TEST_STYLES_PREFIX = "styles.test";
	public static final String ACTION_TEST_CARD_STYLES = "cards.test";

	/**
	 * If this is still null when createModel runs, the events toggle action is left out of the
	 * list entirely.
	 */
	public static Procedure<UIController> sToggleMaicEvents;

	/**
	 * Resets the selected partner
	 */
	public static final String CODE_RESET_MCPARTNER = "1001";

	public static final String DEACTIVATE_CMP_ADVERTISEMENT = "cmp_ad.off";

	/**
	 * Shows the string ids on the UI instead of the strings
	 */
	public static final String ACTION_STRING_IDS = "string.id";


	/**
	 * Codes attached to actions in createModel; the cheat-code table and each panel caption show
	 * an action's code only when it is non-null.
	 */
	private static final String
			CODE_CHEAD_CODES = "ch3atcodes",

	/**
	 * Cheat for dropbox source config on
	 */
	CODE_DROPBOX_ON = "dropbox.on",

	/**
	 * Cheat for dropbox source config off
	 */
	CODE_DROPBOX_OFF = "dropbox.off",

	/**
	 * Cheat to remove all elements from the cart
	 */
	CODE_REMOVE_ALL_CART = "cart.clear",

	/**
	 * Cheat for syno source config on
	 */
	CODE_SYNOLOGY_ON = "syno.on",

	/**
	 * Cheat for smb source config off
	 */
	CODE_SMB_OFF = "smb.off",

	/**
	 * Cheat for smb source config on
	 */
	CODE_SMB_ON = "smb.on",

	/**
	 * Cheat to enable the DLNA source
	 */
	CODE_DLNA_ON = "dlna.on",

	/**
	 * Cheat to disable the DLNA source
	 */
	CODE_DLNA_OFF = "dlna.off",

	/**
	 * Cheat for cewe myphotos source on
	 */
	CODE_MYPHOTOS_ON = "cewemyphotos.on",

	/**
	 * Cheat for cewe myphotos source off
	 */
	CODE_MYPHOTOS_OFF = "cewemyphotos.off",

	/**
	 * Cheat to crash the application
	 */
	CODE_CRASH = "report.send",

	/**
	 * Sets up the photokina demo configuration
	 */
	CODE_PHOTOKINA = "photokina",

	/**
	 * Like the photokina setup, but also stores the smb data for the Greenbox
	 */
	CODE_PHOTOKINA_CARD = "photokinacard",

	CODE_BLACKLIST_ON = "blacklist.on",

	CODE_BLACKLIST_OFF = "blacklist.off",

	CODE_MIGRATE_LEGACY = "1008",

	CODE_SHOW_DLGENVCHECK = "device.check",

	CODE_SHOW_CAMPAIGN = "campaign.show",

	/**
	 * Removes the Adjust Tracker Fingerprint from the device (Testing purpose)
	 */
	CODE_ADJUST_FORGET = "campaign.clear",

	CODE_LOGGER_FILE_MAIL = "logfile.send",

	CODE_SECRET_DEVMODE = "c3w3secret",

	MODE_LIVE = "mode.live",

	MODE_TEST = "mode.test",

	CODE_SHOW_DLGSERVICESCHECK = "services.check",

	CODE_SHOW_SCREEN_SIZE = "device.screen",

	CODE_SHOW_PERMISSIONS = "showpermissions",

	CODE_SHOW_ANDROID = "android",

	ENABLE_NEW_STORYBOARD = "storyboard.on",

	DISABLE_NEW_STORYBOARD = "storyboard.off",

	CODE_ORDER_STATUS = "order.status",

	CODE_ROTATE_SCREEN = "rotate.screen",

	RENDER_CALENDAR_STYLE_PREVIEWS = "calstyles.render",

	RENDER_POSTCARD_STYLE_PREVIEWS = "pcstyles.render",

	SET_COM_THREADS = "request.threads",

	/**
	 * USE TEST_VERSION_CHECK
	 */
	USE_STORE_TEST_VERSION_CHECK = "storeversion.test",

	/**
	 * USE CEWE_VERSION_CHECK
	 */
	USE_STORE_CEWE_VERSION_CHECK = "storeversion.cewe",

	CODE_HIDE_PRICES = "hide.prices",

	/**
	 * Enables the internal push
	 */
	CODE_PUSH_ON = "push.on",

	/**
	 * Disables the internal push
	 */
	CODE_PUSH_OFF = "push.off",

	DISABLE_NEW_STYLES = "newstyles.off",

	ENABLE_NEW_STYLES = "newstyles.on",

	OMNITURE_FILTER_DEBUG = "omniture.debug",

	EXPORT_WORKSPACE = "workspace.export",

	DISABLE_DYNAMIC_HELP = "help.hide",

	ENABLE_DYNAMIC_HELP = "help.show",

	BACKUP_PROJECTS = "projects.backup",

	RESTORE_PROJECTS = "projects.restore",

	CODE_FULFILLMENT_PREVIEW_ON = "fulpreview.on",

	CODE_FULFILLMENT_PREVIEW_OFF = "fulpreview.off",

	BENCH_LAYOUTLOAD = "bench_layout_load",

	BENCH_WIZDB_FILTER = "bench_wizdb_filter",

	TRUNCPACK = "truncpack",

	USE_UNICODE_RANGE_FOR_BITMAP_FALLBACK = "unicode.on",

	SET_STORYBOARD_SPEED = "storyboard.speed",

	USE_ANDROID_FACE_DETECT = "facedetect.android",

	ENABLE_FD = "facedetect",

	ENABLE_FC = "facecrop",

	ENABLE_FEATURE_CHANGE_PHOTOBOOK_SETTINGS = "pbsettings.on",

	TOGGLE_APM2019 = "apm2019.o",

	TOGGLE_PPM_MCF_EXPORT = "ppm.export.mcf",

	TOGGLE_EVENTS_ON = "events.o",

	LOG_DATA_USAGE = "data.log",

	/**
	 * Observes the main thread for a potential deadlock
	 */
	OBSERVE_THREADS = "threads.observe";

	/**
	 * Static, so every console shares them and they start false in each new process; nothing here
	 * persists them. The face detection, face crop and photobook-settings actions invert them on
	 * each run instead of setting a fixed value.
	 */
	protected static boolean mEnableFD, mEnableFC;
	/**
	 * Starts true, so the new photobook styles stay locked until the styles-on action clears it in
	 * this process; read through areNewPBStylesLocked.
	 */
	protected static boolean mPBNewStylesLock = true;
	protected static boolean mEnableFeatureChangePhotobookSettings;


	public ViewManagementConsole(Context context) {
		super(context);
	}

	/**
	 * Creates the list of all management actions. The closeAction is run by actions which need to
	 * close the console afterwards.
	 */
	@SuppressWarnings({ "deprecation", "rawtypes" })
	public static List<Action> createModel(final UIController controller, final Runnable closeAction) {

		// The order of the adds below is the order shown both in the panel list and in the
		// cheat-code table.
		final List<Action> actions = new ArrayList<>();

		// Captured once at model build; the order-status, push and migration actions use it, while
		// most others call controller.getContext() when they run.
		final Context context = controller.getContext();

		actions.add(new Action(null, "Configuration", "View and change the global configuration.", new ActionRunnable() {

			@Override
			public void run(String param) {
				ViewDeveloperConfigEditor.showAsDialog(controller.getContext(), controller.getCEWE().getModule
						(CWMConfiguration.class));
			}
		}));

		actions.add(new Action(CODE_CHEAD_CODES, "Cheat-Codes", "Show all available cheat codes.", new ActionRunnable
				() {

			@Override
			public void run(String param) {
				// actions is read only when this action runs, by which time createModel has added
				// every entry, including those after this one.
				showCheatCodes(controller.getContext(), actions);
			}

		}));

		actions.add(new Action(CODE_HIDE_PRICES, "Toggle hide prices", "Hides all prices for Screenshots, etc.",
				new ActionRunnable() {
					@Override
					public void run(String param) {
						CWMConfiguration configModule = controller.getCEWE().getModule(CWMConfiguration.class);

						// The stored value is read and inverted, so each run flips it; the toast
						// reports the new state. No commit is made here.
						boolean before = configModule.getPhotoworldConfiguration().arePricesHidden();
						boolean now = !before;

						configModule.getPhotoworldConfiguration().setPricesHidden(now);

						Toast.makeText(controller.getContext(), now ? "Prices are now hidden" : "Prices are now " +
								"visible", Toast.LENGTH_SHORT).show();
					}
				}));
		actions.add(new Action(CODE_ORDER_STATUS, "Toggle show order status", "Show order status in sidemenu",
				new ActionRunnable() {
					@Override
					public void run(String param) {
						CWMConfiguration configModule = controller.getCEWE().getModule(CWMConfiguration.class);

						boolean before = configModule.getPhotoworldConfiguration().isOrderStatusQueryEnabled();
						boolean now = !before;

						configModule.getPhotoworldConfiguration().setOrderStatusQueryEnabled(now);

						Toast.makeText(controller.getContext(), now ? "Order status added to sidemenu" : "Order status" +
								" removed from sidemenu", Toast.LENGTH_SHORT).show();
						// dispatchConfigurationChanged passes the unchanged configuration down the
						// decor view tree, so each view's onConfigurationChanged runs again and
						// can pick up the new flag.
						Activity activity = UtilsAndroid.contextToActivity(context);
						View root = activity.getWindow().getDecorView();
						root.dispatchConfigurationChanged(context.getResources().getConfiguration());
					}
				}));

		// The cart is emptied through a future handed to the controller; the toast appears only
		// from the completion callback, after removeAllCart has finished.
		actions.add(new Action(CODE_REMOVE_ALL_CART, "Clear cart", "Remove all elements on cart", (s) -> {
			ManagementTools tools = new ManagementTools(controller);
			controller.handleFuture(tools.removeAllCart()).addCallback(new PostFutureCallback() {
				@Override
				protected void onCompleted(Object value) {
					Toast.makeText(controller.getContext(), "Cart empty!", Toast.LENGTH_SHORT).show();
				}
			});
		}));

		actions.add(new Action(CODE_CRASH, "Crash", "Provokes a crash right now.", new ActionRunnable() {

			@Override
			public void run(String param) {
				// Nothing catches this exception inside the action, so it propagates out of the
				// button click that ran it.
				throw new RuntimeException("Forced crash by user");
			}
		}));

		// Uses the literal equal to ACTION_STRING_IDS. The toggle applies only when the context
		// resolves to an AbsActivityCewe; for any other activity nothing happens and no toast is
		// shown.
		actions.add(new Action("string.id", "Shows ids instead of strings or reverts this", "Shows ids instead of "
				+ "strings or reverts this", new ActionRunnable() {

			@Override
			public void run(String param) {
				Activity activity = UtilsAndroid.contextToActivity(controller.getContext());
				if (activity instanceof AbsActivityCewe) {
					boolean now = ((AbsActivityCewe) activity).toggleWrapResources();
					Toast.makeText(controller.getContext(), now ? "now showing IDs" : "reverted to show strings", Toast
							.LENGTH_SHORT).show();
				}
			}
		}));

		actions.add(new Action(CODE_ROTATE_SCREEN, "ROTATE_SCREEN", "Enables screen rotation.", new ActionRunnable() {
			@Override
			public void run(String param) {
				// Flips the rotation flag in the customization configuration; nothing is committed
				// here.
				CWCCustomization config = controller.getCEWE().getModule(CWMCustomization.class).getConfiguration();
				boolean state = !config.isScreenRotatable();
				config.setScreenRotatable(state);
				Toast.makeText(controller.getContext(),
						state ? "switched to rotatable orientation" : "switched to fixed orientation",
						Toast.LENGTH_SHORT).show();
			}
		}));

		actions.add(new Action(MODE_LIVE, "Mode Live Server", "Set the configuration so that live server "
				+ "live01.printshop.example is used", new ActionRunnable() {

			@Override
			public void run(String param) {
				// A new CWCXTCIService is created over the configuration on each run; it is used
				// both to read the current server data and to set the new one.
				CWMConfiguration cfgModule = controller.getCEWE().getModule(CWMConfiguration.class);
				CWCXTCIService service = new CWCXTCIService(cfgModule.getConfiguration());

				// The current state counts as live only when the server data is live and no DLP
				// server is set. Any mixed state, such as live server data with a DLP server still
				// set, falls to the else branch, which rewrites the server data and clears both
				// overrides.
				if (service.getXTCIServerData().isLive() && cfgModule.getPhotoworldConfiguration()
						.getDlpServer() == null) {
					Toast.makeText(controller.getContext(), "already on live server", Toast.LENGTH_SHORT).show();
				} else {
					service.setXTCIServerData(XTCIServerData.createLive());
					cfgModule.getPhotoworldConfiguration().setDlpServer(null);
					cfgModule.getPhotoworldConfiguration().setCmpApiUrlOverride(null);
					try {
						// The commit comes before resetApplication and closeAction. A failing
						// commit is rethrown unchecked, so the reset, close and toast are skipped.
						cfgModule.commit();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
					controller.resetApplication();
					closeAction.run();
					Toast.makeText(controller.getContext(), "switched to live server", Toast.LENGTH_SHORT).show();
				}

			}
		}));
		actions.add(new Action("txtci01", "txtci01", "Use txtci01", new ActionRunnable() {
			@Override
			public void run(String param) {
				CWMConfiguration cfgModule = controller.getCEWE().getModule(CWMConfiguration.class);
				CWCXTCIService service = new CWCXTCIService(cfgModule.getConfiguration());

				// Unlike the live and test modes there is no check for the current server and
				// closeAction is not called, so the console stays open while the application
				// resets.
				service.setXTCIServerData(XTCIUtils.createTxtci01(controller.getContext()));
				try {
					cfgModule.commit();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				controller.resetApplication();
			}
		}));
		actions.add(new Action("txtci02", "txtci02", "Use txtci02", new ActionRunnable() {
			@Override
			public void run(String param) {
				CWMConfiguration cfgModule = controller.getCEWE().getModule(CWMConfiguration.class);
				CWCXTCIService service = new CWCXTCIService(cfgModule.getConfiguration());

				// Same steps as txtci01, with the second server data set.
				service.setXTCIServerData(XTCIUtils.createTxtci02(controller.getContext()));
				try {
					cfgModule.commit();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				controller.resetApplication();
			}
		}));

		actions.add(new Action(MODE_TEST, "Mode Test Server", "Set the configuration so that test server "
				+ "test01.printshop.example is used", new ActionRunnable() {

			@Override
			public void run(String param) {
				CWMConfiguration cfgModule = controller.getCEWE().getModule(CWMConfiguration.class);
				CWCXTCIService service = new CWCXTCIService(cfgModule.getConfiguration());

				// Mirror of the live check: the test state means non-live server data together
				// with a DLP server set. Any other state gets test server data and both overrides
				// set to the stage URLs below.
				if (!service.getXTCIServerData().isLive() && cfgModule.getPhotoworldConfiguration()
						.getDlpServer() != null) {
					Toast.makeText(controller.getContext(), "already on test server", Toast.LENGTH_SHORT).show();
				} else {
					service.setXTCIServerData(XTCIServerData.createTest());
					cfgModule.getPhotoworldConfiguration().setDlpServer
							("https://stage2.printshop.example/web/70000000/dlp/api/");
					cfgModule.getPhotoworldConfiguration().setCmpApiUrlOverride
							("https://stage.printshop.example/api/2.0/api");
					try {
						cfgModule.commit();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
					controller.resetApplication();
					closeAction.run();
					Toast.makeText(controller.getContext(), "switched to test server", Toast.LENGTH_SHORT).show();
				}

			}
		}));

		actions.add(new Action(CODE_SHOW_DLGENVCHECK, "Check environment", "Show a dialog with the environment "
				+ "information.", new ActionRunnable() {

			@Override
			public void run(String param) {
				new ManagementTools(controller).checkEnvironment();
			}
		}));

		actions.add(new Action(CODE_SHOW_DLGSERVICESCHECK, "Check services", "Show a dialog with the services "
				+ "information (Picasa, Dropbox, etc.).", new ActionRunnable() {

			@Override
			public void run(String param) {
				ManagementTools mng = new ManagementTools(controller);
				mng.checkServices();
			}
		}));

		actions.add(new Action(CODE_SHOW_SCREEN_SIZE, "Screen Info", "Shows screen size, density and its type", new
				ActionRunnable() {

			@Override
			public void run(String param) {
				Dlg.showMessage(controller.getContext(), "Screen Information", UIProperties.GetDebugScreenSize
						(controller.getContext
						                ()));
			}
		}));

		actions.add(new Action(ENABLE_NEW_STYLES, "New PB styles on", "Enable new photobook styles",
				new ActionRunnable() {

					@Override
					public void run(String param){
						// Only clears the static lock; nothing is persisted, so a new process
						// starts with the styles locked again.
						mPBNewStylesLock =false;
					}

				}));

		actions.add(new Action(DISABLE_NEW_STYLES, "New PB styles off", "Disable new photobook styles",
				new ActionRunnable() {
					@Override
					public void run(String param){
						mPBNewStylesLock = true;
					}
				}));

		actions.add(new Action(BENCH_WIZDB_FILTER, "bench wiz db filter", "benches the relational wiz db stuff", s -> {
			// The benchmark runs on a background executor; showTask below shows it in a progress
			// dialog marked NOT_CANCELABLE.
			Task task = Task.create(Exec.inBackground(), () -> {
				long t0 = System.currentTimeMillis();

				WIZDataSource ds = controller.getCEWE().getModule(CWMResources.class).getFactory().getResources();

				ds.execute(DataSource.IsolationLevel.Default, tx -> {

					try {
						// Inside one transaction, the layouts table is queried for rows whose page
						// type filter is fullcover, and each row is mapped to its id; an
						// IOException from the query becomes a RuntimeException.
						WizDBTransaction otx = tx.getAbstraction(DSWizDB.class).get().getTransaction();
						List<String> list = otx
								.query(otx.select().from("layouts").where(FilterEnum.PageType.getName()).is
										("fullcover"), (Entry e) -> e.getString("id"));
						Lang.println("found {} results", list.size());
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
					return Result.none();
				}).assertOk();

				class BenchWizDbStats {
					long duration;
					long layouts;

					@Override
					public String toString() {
						return "duration: " + duration + "ms\nlayouts: " + layouts + "\n";
					}
				}

				BenchWizDbStats res = new BenchWizDbStats();
				// duration spans from t0, before the resource lookup, to the end of the
				// transaction, in milliseconds.
				res.duration = System.currentTimeMillis() - t0;
				res.layouts = 100;
				return Result.ok(res);
			});


			// The handler is scheduled on the main executor, so it may show a dialog; it displays
			// the Result's toString.
			task.whenDone(Exec.inMain(), (Function<Result, Result>) (r) -> {
				Dlg.showMessage(controller.getContext(), r.toString());
				return Result.none();
			});

			Dlg.showTask(controller.getContext(), Optional.some("benching wiz layout read"),
					ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
		}));

		actions.add(new Action(BENCH_LAYOUTLOAD, "bench layout", "benches a layout load", s -> {
			Task task = Task.create(Exec.inBackground(), () -> {
				WIZDataSource wizDS = controller.getCEWE().getModule(CWMResources.class).getFactory().getResources();

				// Reads the same layout N times, streaming each one fully into an output stream
				// that discards the bytes. Example: 100 reads taking 2500 ms report duration 2500
				// and layouts 100, which is 25 ms per read.
				int N = 100;

				long t0 = System.currentTimeMillis();
				for (int i = 0; i < N; i++) {
					DS.read(wizDS, Path.parse("/cw/layouts/cover_schema_portrait_032").get(),
							(is) -> Result.ok(Streams.transfer(is, new Streams.NullOutputStream()))).assertOk();
				}

				class BenchLayoutStats {
					long duration;
					long layouts;

					@Override
					public String toString() {
						return "duration: " + duration + "ms\nlayouts: " + layouts + "\n";
					}
				}

				BenchLayoutStats res = new BenchLayoutStats();
				res.duration = System.currentTimeMillis() - t0;
				res.layouts = N;
				return Result.ok(res);
			});


			task.whenDone(Exec.inMain(), (Function<Result, Result>) (r) -> {
				Dlg.showMessage(controller.getContext(), r.toString());
				return Result.none();
			});

			Dlg.showTask(controller.getContext(), Optional.some("benching wiz layout read"),
					ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
		}));

		actions.add(new Action(TRUNCPACK, "truncpack", "truncates and repacks the resource repository", new
				ActionRunnable() {

			@Override
			public void run(String param) {
				// The task reports Float progress through taskContext, which is handed to
				// truncpack and followed by the progress dialog opened below.
				TaskWithProgress task = TaskWithProgress.create(Exec
						.inBackground(), Float.class, (taskContext) -> {
					WIZDataSource wizDS = controller.getCEWE().getModule(CWMResources.class).getFactory()
							.getResources();
					Wiz wiz = wizDS
							.getWiz();

					long t0 = System.currentTimeMillis();
					try {
						wiz.truncpack(taskContext);
					} catch (IOException e) {
						// An IOException ends the task with a failed AsyncErr built from
						// DSErr.auto, so no Stats are produced.
						return AsyncErr.failed(DSErr.auto(e));
					}
					class Stats {
						long duration;
						long size;


						@Override
						public String toString() {
							// duration is shown in whole seconds by integer division, and size in
							// MiB as a float. Example: 65400 ms and 3145728 bytes print as 65sec
							// and 3.0MiB.
							return "" +
									"duration: " + (duration / 1000) + "sec\n" +
									"size: " + (size / (1024f * 1024f)) + "MiB\n" +

									"";
						}
					}
					Stats res = new Stats();
					res.duration = System.currentTimeMillis() - t0;
					// size is read after truncpack has returned, so it reflects the repacked
					// repository.
					res.size = wiz.getSize();
					return Result.ok(res);
				});


				task.whenDone(Exec.inMain(), (Function<Result, Result>) (r) -> {
					Dlg.showMessage(controller.getContext(), r.toString());
					return Result.none();
				});

				Dlg.showTaskWithProgress(controller.getContext(), Optional.some("truncpacking"),
						ViewProgressTaskList.TaskType.NOT_CANCELABLE, task);
			}
		}));


		// Takes a plain Runnable, which the Action constructor wraps and whose parameter it drops;
		// the flag is set without a commit.
		actions.add(new Action(CODE_SYNOLOGY_ON, "SYNOLOGY_ON", "Enables source Synology.", new Runnable() {

			@Override
			public void run() {
				controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration()
						.setSrcSynology(true);
			}
		}));


		// The two fulfillment preview actions write fixed values, so running either one again has
		// no further effect.
		actions.add(new Action(CODE_FULFILLMENT_PREVIEW_ON, "FULFILLMENT_PREVIEW_ON", "Enables the "
				+ "Fulfillment Preview", new ActionRunnable() {
			@Override
			public void run(String param) {
				controller.getCEWE().getModule(CWMCustomization.class).getConfiguration()
						.setFulFillmentPreviewEnabled(true);
			}
		}));

		actions.add(new Action(CODE_FULFILLMENT_PREVIEW_OFF, "FULFILLMENT_PREVIEW_OFF", "Disables the "
				+ "Fulfillment Preview", new ActionRunnable() {
			@Override
			public void run(String param) {
				controller.getCEWE().getModule(CWMCustomization.class).getConfiguration()
						.setFulFillmentPreviewEnabled(false);
			}
		}));

		actions.add(new Action(OMNITURE_FILTER_DEBUG, "OMNITURE_FILTER_DEBUG", "Toggles usage of the debug rule file" +
				" of the omniture filter", new ActionRunnable() {
			@Override
			public void run(String param) {
				// Reads, inverts and stores the debug flag, then calls manageOmnitureRules with
				// the updated configuration so the rule handling follows the new state.
				boolean bNewState = !controller.getCEWE().getModule(CWMCustomization.class).getConfiguration()
						.doDebugOmnitureFilter();

				controller.getCEWE().getModule(CWMCustomization.class).getConfiguration()
						.setDebugOmnitureFilter(bNewState);

				Toast.makeText(controller.getContext(), "Omniture debug rules " + (bNewState ? "on" : "off"),
						Toast.LENGTH_SHORT).show();

				AnalyticsOmniture.FilterRuleFile.manageOmnitureRules(controller.getApplication(),
						controller.getCEWE().getModule(CWMCustomization.class).getConfiguration(), true);
			}
		}));

		actions.add(new Action(CODE_PUSH_ON, "PUSH_ON", "Register app on Push Service by sending Push-ID per XTCI " +
				"Session Request", () -> {
			// When force push is already on, only a toast is shown. Otherwise the toast text
			// depends on whether the push service was enabled before. Then the flag is set, the
			// cached push configuration is cleared, push is initialised again and the view tree
			// receives a configuration change.
			if (controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getForcePush()) {
				Toast.makeText(controller.getContext(), "already enabled", Toast.LENGTH_SHORT).show();
			} else {
				if (PushNotificationManager.isPushServiceEnabled(context)) {
					Toast.makeText(controller.getContext(), "Force push enabled", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(controller.getContext(), "Force push and push enabled", Toast.LENGTH_SHORT).show();
				}
				controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().setForcePush(true);
				TradingPartnerPushConfig.clearHpPushCache();
				TradingPartnerPushConfig.initPush(context);
				Activity activity = UtilsAndroid.contextToActivity(context);
				View root = activity.getWindow().getDecorView();
				root.dispatchConfigurationChanged(context.getResources().getConfiguration());
			}
		}));

		actions.add(new Action(CODE_PUSH_OFF, "PUSH_OFF", "Disable sending Push-ID per XTCI Session Request", () -> {
			// Acts only when force push is on; the steps after clearing the flag match those of
			// the push-on action.
			if (controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getForcePush()) {
				Toast.makeText(controller.getContext(), "Force push disabled", Toast.LENGTH_SHORT).show();
				controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().setForcePush(false);
				TradingPartnerPushConfig.clearHpPushCache();
				TradingPartnerPushConfig.initPush(context);
				Activity activity = UtilsAndroid.contextToActivity(context);
				View root = activity.getWindow().getDecorView();
				root.dispatchConfigurationChanged(context.getResources().getConfiguration());
			} else {
				Toast.makeText(controller.getContext(), "already disabled", Toast.LENGTH_SHORT).show();
			}
		}));

		actions.add(new Action(CODE_BLACKLIST_ON, "BLACKLIST_ON", "Enables the Blacklist, blocking the default " +
				"Articles", new ActionRunnable() {
			@Override
			public void run(String param) {
				TypedMap configMap = controller.getCEWE().getModule(CWMConfiguration.class)
						.getConfigurationAbstraction().getTypedMap();
				String defBlacklist = controller.getCEWE().getModule(CWMCustomization.class).getCustomization()
						.getDefaultDeactivatedArticles();
				// Without a default list nothing is written and the console stays open. A failing
				// commit is only logged, and the close and reset still run.
				if (defBlacklist != null) {
					configMap.getEntry("deactivatedArticles").setValue(defBlacklist);

					try {
						configMap.commit();
					} catch (IOException e) {
						LoggerFactory.getLogger(ViewManagementConsole.class)
								.warn("failed to update TypedMap for Blacklist", e);
					}

					closeAction.run();
					controller.resetApplication();
				}
			}
		}));

		actions.add(new Action(CODE_BLACKLIST_OFF, "BLACKLIST_OFF", "Removes all currently blocked Articles from the "
				+ "Blacklist", new ActionRunnable() {
			@Override
			public void run(String param) {
				TypedMap configMap = controller.getCEWE().getModule(CWMConfiguration.class)
						.getConfigurationAbstraction().getTypedMap();
				// The stored value is the string "0", not null or empty. A failing commit is only
				// logged, and the close and reset follow either way.
				configMap.getEntry("deactivatedArticles").setValue("0");

				try {
					configMap.commit();
				} catch (IOException e) {
					LoggerFactory.getLogger(ViewManagementConsole.class)
							.warn("failed to update TypedMap for Blacklist", e);
				}

				closeAction.run();
				controller.resetApplication();
			}
		}));

		actions.add(new Action(CODE_SHOW_CAMPAIGN, "CampaignCheckpoints Information",
				"Show the campaign information", new ActionRunnable() {

			@Override
			public void run(String param) {
				new ManagementTools(controller).showCampaignInfo();
			}
		}));

		actions.add(new Action(CODE_ADJUST_FORGET, "Adjust Fingerprint", "Remove the Adjust FingerPrint from the device"
				, new ActionRunnable() {
			@Override
			public void run(String param) {
				CWMAnalytics.removeAdjustFingerPrintForTesting(controller.getContext());
			}
		}));

		actions.add(new Action(CODE_LOGGER_FILE_MAIL, "Logger: Remote", "Send the log file by email", new
				ActionRunnable() {
					@Override
					public void run(String param) {
						// Only the first log file returned is sent. With no log files nothing is
						// shown at all; when that first file does not exist, a toast says so.
						Services.<Logback>runOnce(controller, Logback.class, (s) -> {
							List<File> nsLogs = s.getLogs();

							if (nsLogs.size() > 0) {
								File ldFile = nsLogs.get(0);

								if ((ldFile != null) && (ldFile.exists())) {
									Intent sendEmail;
									sendEmail = new Intent(android.content.Intent.ACTION_SEND);
									sendEmail.setType("text/plain");
									// An ACTION_SEND intent of type text/plain, with the build
									// description as body and the log file attached as a file Uri;
									// createChooser lets the user pick the sending app.
									sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"service@vendor" +
											".example"});
									sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, "log file - ");

									sendEmail.putExtra(android.content.Intent.EXTRA_TEXT, AppLibSpecificsFactory.getAppSpecifics
											().getBuild().toString());
									Environment.getExternalStorageDirectory();
									Uri path = Uri.fromFile(ldFile);
									sendEmail.putExtra(android.content.Intent.EXTRA_STREAM, path);
									controller.getContext().startActivity(Intent.createChooser(sendEmail, "Send email..."));
								} else {
									Toast.makeText(controller.getContext(), "no log file", Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}));

		actions.add(new Action(CODE_SECRET_DEVMODE, "Developer Mode",
				"Toggles between developer Mode and normal Mode.", new ActionRunnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run(String param) {
				// A failing commit is only logged; the toast still reports !enabled, the new
				// state, even if saving failed.
				CWMConfiguration configModule = controller.getCEWE().getModule(CWMConfiguration.class);
				// get current value
				boolean enabled = configModule.getPhotoworldConfiguration().isDevelopmentMode();
				// toggle (invert current)
				configModule.getPhotoworldConfiguration().setDevelopmentMode(!enabled);
				// save persistently
				try {
					configModule.commit();
				} catch (IOException e) {
					LoggerFactory.getLogger(getClass()).error("Error executing cheat", e);
				}
				Toast.makeText(controller.getContext(), "Dev Mode is set to: " + !enabled, Toast.LENGTH_SHORT).show();
			}
		}));

		actions.add(new Action(CODE_RESET_MCPARTNER, "Reset partner", "Shortcut to 'SETUP_COMPLETE_FLAG=false' and " +
				"reload.", new ActionRunnable() {

			@Override
			public void run(String param) {
				try {
					// An IOException from resetPartner is rethrown unchecked.
					UtilPartnerSelection.resetPartner(controller);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}));

		actions.add(new Action(null, "Reload", "Reloads all ModuleManagers (App, CW, Activity) which is logical equal" +
				" to a user driven App restart.", new ActionRunnable() {

			@Override
			public void run(String param) {
				// Unlike the server and blacklist actions, this leaves the console open while the
				// application resets.
				controller.resetApplication();
			}
		}));

		actions.add(new Action(null, "Save", "Saves the current configuration. This happens usually automatically.", new
				ActionRunnable() {

					@Override
					public void run(String param) {
						try {
							controller.getCEWE().getModule(CWMConfiguration.class).commit();
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
				}));

		actions.add(new Action(BACKUP_PROJECTS, "Backup Projects", "Backups the current 'my cewe projects'-folder " +
				"into a zip-file at the same location.", new ActionRunnable() {
			@Override
			public void run(String param) {
				new ManagementTools(controller).backupMyCeweProjects();
			}
		}));

		actions.add(new Action(RESTORE_PROJECTS, "Restore Projects", "Restore the current 'my cewe projects'-folder " +
				"from a zip-file to the directory.", new ActionRunnable() {
			@Override
			public void run(String param) {
				new ManagementTools(controller).restoreMyCeweProjects();
			}
		}));

		actions.add(new Action(null, "Remove Projects", "Deletes all projects in the the current 'my cewe " +
				"projects'-folder.", new ActionRunnable() {
			@Override
			public void run(String param) {
				new ManagementTools(controller).deleteAllCeweProjects();
			}
		}));

		actions.add(new Action(null, "Location", "Show a dialog with your net and GPS location", new ActionRunnable() {
			@Override
			public void run(String param) {
				Locatiety.showLocation(controller.getContext());
			}
		}));


		actions.add(new Action(CODE_MIGRATE_LEGACY, "Migrate Legacy", "Invokes the migration for legacy projects " +
				"contained in 'My CEWE projects' into the current workspace", new ActionRunnable() {

			@Override
			public void run(String param) {

				// A raw list, matching the rawtypes suppression on createModel; it names the two
				// legacy workspace kinds in the order they are added.
				List toMigrate = new ArrayList<>();

				toMigrate.add(CWWorkspace.LegacyWorkspace.MPS_2014);
				toMigrate.add(CWWorkspace.LegacyWorkspace.MPS_2x);

				// setGoingForward receives a lambda that builds the migration screen from the
				// setup module, the current workspace and the list above.
				controller.setGoingForward(() -> new UIS_WorkspaceMigrate(controller, controller.getCEWE()
						.getModule(CWMSetup.class), controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace(),
						toMigrate));
			}
		}));

		actions.add(new Action(CODE_PHOTOKINA, "Photokina Setup", "Does a lot of stuff to setup a photokina " +
				"configuration, e.g. restores projects, set keyaccount, user, coupon code, clears cache, clears cart," +
				" sSPENJustScreenRes = true", new ActionRunnable() {

			@Override
			public void run(String param) {
				// The plain setup removes the four greenbox keys first, so values left by an
				// earlier card setup are gone, then runs the shared setup with a fixed key account
				// number.
				TypedMap cfg = controller.getCEWE().getModule(CWMConfiguration.class).getConfiguration();
				cfg.remove("PHOTOKINA_GREENBOX_URI");
				cfg.remove("PHOTOKINA_GREENBOX_PWD");
				cfg.remove("PHOTOKINA_GREENBOX_USR");
				cfg.remove("PHOTOKINA_GREENBOX_UNC");
				doPhotokinaAction(controller, closeAction, 10422);
			}
		}));


		actions.add(new Action(CODE_PHOTOKINA_CARD, "Photokina Setup for the postcard",
				"Just like Photokina Setup but also sets " +
						"additional smb data for the Greenbox", new ActionRunnable() {

			@Override
			public void run(String param) {
				TypedMap cfg = controller.getCEWE().getModule(CWMConfiguration.class).getConfiguration();
				// The keys are put before doPhotokinaAction, whose first cfg.commit saves them
				// together with the key account taken from XTCIKeyaccount.
				cfg.put("PHOTOKINA_GREENBOX_URI", "cifs///vfs://cifs/smb://fileshare.example/fotos/");
				cfg.put("PHOTOKINA_GREENBOX_USR", "kiosk");
				cfg.put("PHOTOKINA_GREENBOX_PWD", "CHANGE_ME");
				cfg.put("PHOTOKINA_GREENBOX_UNC", "smb://fileshare.example/fotos/");
				doPhotokinaAction(controller, closeAction, XTCIKeyaccount.DE_SC_OFS.getId());
			}
		}));

		actions.add(new Action(null, "Clear caches of VFS", "Clears the caches of all supported VFS implementations " +
				"(typically remote VFS).", new ActionRunnable() {
			@Override
			public void run(String param) {
				// The cache is optional in the VFS pool; without one this action does nothing.
				Optional<DataSource> src = controller.getApplication().getVFSPool().getCache();
				if (src.isPresent()) {
					DataSourceCache.clear(src.get());
				}
			}
		}));

		actions.add(new Action(null, "Logout VFS", "Logouts of all supported VFS implementations (typically remote " +
				"VFS).", new ActionRunnable() {
			@Override
			public void run(String param) {
				for (DataSource dataSource : controller.getApplication().getVFSPool().getDataSources()) {
					// Each source runs a call without isolation that logs out only if the source
					// offers the DSLogout abstraction; errors are logged and the loop moves on to
					// the next source.
					dataSource.execute(DataSource.IsolationLevel.None,
							(tx) -> tx.getAbstraction(DSLogout.class).ifOk(DSLogout::logout))
							.logErr();
				}
			}
		}));

		actions.add(new Action(null, "Deeplink", "Show deeplink info.", new ActionRunnable() {
			@Override
			public void run(String param) {
				String text;

				Intent intent = controller.getContext().getIntent();
				// Only an intent with ACTION_VIEW counts as a deeplink, and then its data Uri is
				// shown; otherwise a hint text is shown.
				if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
					text = "Deeplink: " + intent.getData();
				} else {
					text = "There is no deeplink data! If you want to test it, goto " +
							"http://www.vendor.example/test/link.html";
				}

				Dlg.showMessage(controller.getContext(), text);
			}
		}));

		actions.add(new Action(SET_STORYBOARD_SPEED, "Set storyboard speed", "Set the storyboard delay! A value of 1 " +
				"means fulls speed. Increasing the value increases the delay. Standard-Value = 5", new Runnable() {
			@Override
			public void run() {
				ViewFlowVectorNavPage.showSetSpeedDialog(controller.getContext());
			}
		}));


		actions.add(new Action(CODE_SHOW_PERMISSIONS, "Show permissions", "Shows the permissions the app needs!", new
				Runnable() {
					@Override
					public void run() {
						Context ctx = controller.getContext();
						// Each requested permission the package manager can resolve is shown
						// through PermissionInfo.toString, with a blank line between entries.
						Iterable<PermissionInfo> infos = getPermissionsForPackage(ctx.getPackageManager(), ctx
								.getPackageName());
						StringBuilder sb = new StringBuilder();
						for (PermissionInfo info : infos) {
							sb.append(info.toString() + "\n\n");
						}

						Dlg.showMessage(ctx, "Permissions", sb.toString());
					}
				}));


		actions.add(new Action(CODE_SHOW_ANDROID, "Show Android info", "Show android version", new Runnable() {

			@Override
			public void run() {
				Dlg.showMessage(controller.getContext(), "Android API level: " + android.os.Build.VERSION.SDK_INT);
			}
		}));


		actions.add(new Action(ENABLE_NEW_STORYBOARD, "Enable fancy storyboard", "Enable fancy storyboard", new
				Runnable() {
					@Override
					public void run() {
						controller.getCEWE().getModule(CWMCustomization.class).getConfiguration()
								.setFancyStoryboardEnabled(true);
						Toast.makeText(controller.getContext(), "Storyboard enabled", Toast.LENGTH_SHORT).show();
					}
				}));

		actions.add(new Action(DISABLE_NEW_STORYBOARD, "Disable fancy storyboard", "Disable fancy storyboard", new
				Runnable() {
					@Override
					public void run() {
						controller.getCEWE().getModule(CWMCustomization.class).getConfiguration()
								.setFancyStoryboardEnabled(false);
						Toast.makeText(controller.getContext(), "Storyboard disabled", Toast.LENGTH_SHORT).show();
					}
				}));

		actions.add(new Action(EXPORT_WORKSPACE, "Export and send workspace to devs", "Backups the current " +
				"'my cewe projects'-folder into a zip-file at the same location and sends it to the developers.", new
				Runnable() {
					@Override
					public void run() {
						new ManagementTools(controller).prepareProjectDirsZipForCrashReport();
					}

				}));

		actions.add(new Action(OBSERVE_THREADS, "Observe threads for lock", "Oberserves the main-thread for a " +
				"potential deadlock.", new Runnable() {
			@Override
			public void run() {
				// Observation is started from a task submitted to GCD under the name observing;
				// the value submit returns is not kept or waited for.
				GCD.submit("observing", new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						ThreadObserver2.getInstance().startObserving(controller);
						return null;
					}
				});
			}
		}));

		actions.add(new Action(ENABLE_DYNAMIC_HELP, "Enable dynamic help", "Enables the dynamic help.", new Runnable()
		{
			@Override
			public void run() {
				// Writes the static debug field of UIS_Editor directly; it is not persisted, and
				// the disable action below sets it back.
				UIS_Editor.DEBUG_DYNAMIC_HELP = true;
			}
		}));

		actions.add(new Action(DISABLE_DYNAMIC_HELP, "Disable dynamic help", "Disables the dynamic help.", new
				Runnable() {
					@Override
					public void run() {
						UIS_Editor.DEBUG_DYNAMIC_HELP = false;
					}
				}));

		actions.add(new Action(SET_COM_THREADS, "Sets num of com threads (needs arg)", "Sets the number of threads " +
				"used simultaneously for communication", new ActionRunnable() {
			@Override
			public void run(String param) {
				try {
					// The number is the text after the first space. Example: "request.threads 4"
					// gives "4" and 4 threads. Without a space, indexOf returns -1, the whole
					// string is parsed, and parseInt fails.
					String substring = param.substring(param.indexOf(' ') + 1);
					int threads = Integer.parseInt(substring);
					// Values below 1 are ignored. Any exception, including the one from a null
					// param when run from an Execute button, is caught and leaves
					// NUM_CHECK_THREADS unchanged.
					if (threads >= 1) {
						UtilCheck.NUM_CHECK_THREADS = threads;
						Toast.makeText(controller.getContext(), "Num of Threads: " + threads, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {

				}
			}
		}));

		actions.add(new Action(USE_STORE_TEST_VERSION_CHECK, "Use test_version_check.json for StoreVersionCheck", "Use" +
				" test_version_check.json for StoreVersionCheck", new Runnable() {
			@Override
			public void run() {
				// Both version-check actions write the same flag, true here and false in the next
				// one.
				controller.getCEWE().getModule(CWMCustomization.class).getConfiguration().setUseTestVersionCheck(true);
				Toast.makeText(controller.getContext(), "Using test_version_check.json", Toast.LENGTH_SHORT).show();
			}
		}));

		actions.add(new Action(USE_STORE_CEWE_VERSION_CHECK, "Use cewe_version_check.json for StoreVersionCheck", "Use" +
				" cewe_version_check.json for StoreVersionCheck", new Runnable() {
			@Override
			public void run() {
				controller.getCEWE().getModule(CWMCustomization.class).getConfiguration().setUseTestVersionCheck(false);
				Toast.makeText(controller.getContext(), "Using cewe_version_check.json", Toast.LENGTH_SHORT).show();
			}
		}));
		actions.add(new Action(ENABLE_FD, "Enable face detection", "Enable face detection", new Runnable() {
			@Override
			public void run() {
				// Each run inverts the flag, so a second run undoes the first despite the Enable
				// title.
				mEnableFD = !mEnableFD;
			}
		}));

		actions.add(new Action(ENABLE_FC, "Crop to faces", "Crop faces", new Runnable() {
			@Override
			public void run() {
				mEnableFC = !mEnableFC;
			}
		}));


		actions.add(new Action(RENDER_CALENDAR_STYLE_PREVIEWS, "Render calendar previews", "Render calendar style " +
				"previews for the next year (saves onto sdcard)", () -> {
			// sRenderCalendarStyles must be assigned before this runs, because it is applied
			// without a null check.
			sRenderCalendarStyles.apply(controller);
		}));
		actions.add(new Action(RENDER_POSTCARD_STYLE_PREVIEWS, "Render postcard previews", "Render postcard style " +
				"previews for the next year (saves onto sdcard)", () -> {
			// Likewise, sRenderPostcardStyles must already be set when this runs.
			sRenderPostcardStyles.apply(controller);
		}));

		actions.add(new Action(USE_ANDROID_FACE_DETECT, "Use android face detection", "Use android face detection " +
				"instead of wdg", new Runnable() {
			@Override
			public void run() {
				// Only ever sets the flag to true; no action in this list sets it back.
				UtilFaceDetection.USE_ANDROID_FACE_DETECTION = true;
			}
		}));

		actions.add(new Action(ENABLE_FEATURE_CHANGE_PHOTOBOOK_SETTINGS, "Enable changing photobook settings in the " +
				"editor", "Enable changing photobook settings in the editor!", new Runnable() {
			@Override
			public void run() {
				mEnableFeatureChangePhotobookSettings = !mEnableFeatureChangePhotobookSettings;
			}
		}));

		actions.add(new Action(DEACTIVATE_CMP_ADVERTISEMENT, "Deactivate the cmp ad after checkout", "Deactivate the cmp" +
				" ad after checkout", new Runnable() {
			@Override
			public void run() {
				// Only switches the advertisement off; no action in this list turns it on again.
				UIS_OrderSuccess.ACTIVATE_CMP_ADVERTISEMENT = false;
			}
		}));

		actions.add(new Action(ACTION_TEST_STYLES_PREFIX, "", "", new ActionRunnable() {
			@Override
			public void run(String param) {
				if (sStylesTest != null) {
					// Passes the raw parameter on, so when run from an Execute button the hook
					// receives null.
					sStylesTest.apply(controller, param);
				}
			}
		}));

		actions.add(new Action(ACTION_TEST_CARD_STYLES, "", "", new ActionRunnable() {
			@Override
			public void run(String param) {
				if (sCardStylesTest != null) {
					// Always passes null, whatever parameter the action got.
					sCardStylesTest.apply(controller, null);
				}
			}
		}));


		/**
		 * APM 2019
		 */

		actions.add(new Action(TOGGLE_APM2019, "toggles discount type W", "toggles discount type W", new ActionRunnable() {
			@Override
			public void run(String param) {

				try {
					// The new state is committed and the application reset before the toast; an
					// IOException from commit skips both the reset and the toast and is only
					// logged.
					boolean newState = !controller.getCEWE().getModule(CWMConfiguration.class)
							.getPhotoworldConfiguration().getAPM2019Enabled();
					controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration()
							.setAPM2019Enabled(newState);
					controller.getCEWE().getModule(CWMConfiguration.class).commit();
					controller.resetApplication();

					Toast.makeText(controller.getContext(), "DiscountType W set to: " + newState, Toast.LENGTH_SHORT)
							.show();

				} catch (IOException e) {
					LoggerFactory.getLogger(getClass()).error("Error executing cheat", e);
				}
			}
		}));


		actions.add(new Action(TOGGLE_PPM_MCF_EXPORT, "Toggles PPM2MCF Export",
				"Toggles PPM2MCF Export in Project Details", new ActionRunnable() {
			@Override
			public void run(String param) {
				CWMConfiguration.CWCConfigPhotoworld config = controller.getCEWE().getModule(CWMConfiguration.class)
						.getPhotoworldConfiguration();

				boolean currentState = config.isPPM2MCFExportEnabled();
				config.setPPM2MCFExportEnabled(!currentState);

				// The toast reads the flag back after setting it; no commit is made here.
				Toast.makeText(controller.getContext(), "PPM2MCF Converter set to: " + config.isPPM2MCFExportEnabled()
						, Toast.LENGTH_SHORT).show();
			}
		}));


		// Gets the context captured when the model was built, not the controller.
		actions.add(new Action("gpmig", "Google Photos Mirgration", "Status", new GooglePhotosMigrationRunnable
				(context)));

		// The disk usage action keeps the controller, which it needs to reach the resource module
		// and the app's files directory.
		actions.add(new Action(LOG_DATA_USAGE, "Log data usage", "Log data disk usage", new DiskUsageRunnable
				(controller)));
		// Added last, and only when the hook is set at build time.
		if (sToggleMaicEvents != null) {
			actions.add(new Action(TOGGLE_EVENTS_ON, "Toggle MAIC events", "MAIC event view on/off", new ActionRunnable() {
				@Override
				public void run(String param) {
					sToggleMaicEvents.apply(controller);
				}
			}));
		}

		return actions;
	}

	/**
	 * Returns the PermissionInfo of each permission the package requests, in request order. A
	 * permission the package manager cannot resolve is skipped. An unknown package is logged and
	 * yields an empty list, as does a package that requests no permissions.
	 */
	public static final Iterable<PermissionInfo> getPermissionsForPackage(PackageManager pm, String packageName) {
		ArrayList<PermissionInfo> permsList = new ArrayList<>();

		try {
			PackageInfo perm = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

			if (perm.requestedPermissions != null) {
				for (String requestPermission : perm.requestedPermissions) {
					try {
						permsList.add(pm.getPermissionInfo(requestPermission, PackageManager.GET_META_DATA));
					} catch (PackageManager.NameNotFoundException ex) {
						// permission unknown to the package manager, skip it
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(ViewManagementConsole.class, "That's odd package: " + packageName + " should be here but isn't");
		}
		return permsList;
	}

	/**
	 * Shows a scrolling table with one row per coded action: its code, its description and an
	 * Execute button.
	 */
	private static void showCheatCodes(final Context context, List<Action> actions) {


		TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);

		TableRow.LayoutParams valueParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow
				.LayoutParams.WRAP_CONTENT);
		// Code and description share the spare width by weight 1, with a right margin; the button
		// keeps weight 0 and only its wrapped width.
		valueParams.rightMargin = UIProperties.dipToPix(10);
		valueParams.weight = 1;

		TableRow.LayoutParams buttonParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow
				.LayoutParams.WRAP_CONTENT);
		buttonParams.weight = 0;

		TableLayout table = new TableLayout(context);
		table.setLayoutParams(tableLayoutParams);

		int pad = UIProperties.GetPadding();
		table.setPadding(pad, pad, pad, pad);

		// The row buttons need the dialog before it exists. dlgRef is filled after the loop and
		// before show, so every click finds it set.
		final HardReference<Dialog> dlgRef = new HardReference<>();
		for (final Action action : actions) {

			// Actions without a code, such as Configuration or Reload, get no row here.
			if (action.getCode() == null) {
				continue;
			}

			TableRow row = new TableRow(context);
			row.setLayoutParams(tableLayoutParams);

			// the command
			TextView command = new TextView(context);
			command.setText(action.getCode());
			row.addView(command, valueParams);

			TextView description = new TextView(context);
			description.setText(action.description);
			int pix300 = UIProperties.dipToPix(300, 250, 200);
			description.setMaxWidth(pix300);
			row.addView(description, valueParams);

			Button btn = new Button(context);
			btn.setText("Execute");
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The action runs first with a null parameter and the table dialog is
					// dismissed afterwards; if the action throws, dismiss is not reached.
					action.getAction().run(null);
					dlgRef.get().dismiss();
				}
			});
			row.addView(btn, buttonParams);

			table.addView(row);
		}

		ScrollView sv = new ScrollView(context);
		sv.addView(table);
		DialogBuilderContent dlgBuilder = Dlg.buildContent(context).setContent(sv, Gravity.FILL)
				.setSizeSpec(DialogBuilderContent.SizeSpecDlg.weightWidth(UIProperties.pt(0.7f, 0.8f, 0.9f)))
				.setTitle("Cheat codes");
		dlgBuilder.addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		dlgRef.set(dlgBuilder.create());
		dlgRef.get().show();
	}

	/**
	 * Prepares the demo setup in a fixed order. It clears the VFS cache and logs out of all
	 * sources, replaces the projects, then sets screen resolution and key account. Next it resets
	 * the cart with a remembered login and a coupon, keeps vouchers, clears the cache module,
	 * resets the app and finally closes the console.
	 */
	private static void doPhotokinaAction(final UIController controller, Runnable closeAction, final int keyAccount) {
		// The class lock keeps two runs from interleaving their deletes, commits and cart changes.
		synchronized (ViewManagementConsole.class) {
			// clear the cache
			Optional<DataSource> src = controller.getApplication().getVFSPool().getCache();
			if (src.isPresent()) {
				DataSourceCache.clear(src.get());
			}

			// DSLogout
			for (DataSource dataSource : controller.getApplication().getVFSPool().getDataSources()) {
				dataSource.execute(DataSource.IsolationLevel.None,
						(tx) -> tx.getAbstraction(DSLogout.class).ifOk(DSLogout::logout))
						.logErr();
			}


			ManagementTools mgm = new ManagementTools(controller);
			try {
				// get() waits for deletion to finish, so restoreMyCeweProjects never works on a
				// half-deleted folder; any failure aborts the whole setup unchecked.
				mgm.deleteAllCeweProjects().get();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			mgm.restoreMyCeweProjects();

			TypedMap cfg = controller.getCEWE().getModule(CWMConfiguration.class).getConfiguration();
			controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration()
					.setSPENJustScreenResolution(true);

			// The key account is set through a service wrapper over cfg, then committed; a failing
			// save is logged and setup goes on.
			CWCXTCIService xtciService = new CWCXTCIService(cfg);
			xtciService.setKeyaccount(keyAccount);
			try {
				cfg.commit();
			} catch (IOException e) {
				LoggerFactory.getLogger(ViewManagementConsole.class).error("failed to save", e);
			}

			final CWMCart cartModule = controller.getCEWE().getModule(CWMCart.class);
			cartModule.clear();
			cartModule.clearPassword();
			cartModule.getCartmanager().resetCart();
			cartModule.getCartmanager().resetProperties();
			cartModule.rememberLogin("fair2014@printshop.example ");
			try {
				// get() blocks the calling thread until the coupon task ends. Errors inside the
				// task are logged and leave the coupon data as it was; only a failure of the wait
				// itself clears it.
				GCD.submit("coupoin", new Callable<Object>() {
					@Override
					public Object call
							() {
						try {
							XTCIService xtci = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();
							CouponCheckResponse id = xtci.checkCoupon("free");
							CouponData coupon = xtci.getCouponData("free", id);
							ArrayList<CouponData> cp = new ArrayList<>();
							cp.add(coupon);
							cartModule.getProperties().setCouponData(cp);

						} catch (Exception e) {
							LoggerFactory.getLogger(ViewManagementConsole.class).error("failed to get coupon", e);
						}
						return null;
					}
				}).get();
			} catch (Exception e) {
				LoggerFactory.getLogger(ViewManagementConsole.class).error("failed to wait", e);
				cartModule.getProperties().setCouponData(null);
			}


			// The cart is committed after the coupon step, so its outcome is saved with the rest
			// of the cart.
			cartModule.commit();


			controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration()
					.setAlwaysKeepVoucher(true);

			// Second commit, because setAlwaysKeepVoucher was called after the first one.
			try {
				cfg.commit();
			} catch (IOException e) {
				LoggerFactory.getLogger(ViewManagementConsole.class).error("failed to save", e);
			}
			controller.getCEWE().getModule(CWMCache.class).clearCache();
			controller.resetApplication();

			// closeAction is optional here, and it runs only after the application reset.
			if (closeAction != null) {
				closeAction.run();
			}
		}
	}

	/**
	 * Replaces the model and rebuilds every entry view; actions must not be null, since rebuild
	 * iterates over it.
	 */
	public void setModel(List<Action> actions) {
		mActions = actions;
		rebuild();
	}

	private void rebuild() {
		setOrientation(LinearLayout.VERTICAL);
		// Clearing first lets setModel be called again without duplicating panels.
		removeAllViews();

		for (final Action a : mActions) {
			addEntry(a);
		}
	}

	private void addEntry(final Action a) {
		LinearLayout inner = new LinearLayout(getContext());
		inner.setOrientation(LinearLayout.VERTICAL);

		TextView descriptionText = new TextView(getContext());
		descriptionText.setTypeface(null, Typeface.ITALIC);
		String code = "";
		// Actions without a code show only their description. Example: code cart.clear turns the
		// text into "Remove all elements on cart (code: 'cart.clear')".
		if (a.code != null) {
			code = " (code: '" + a.code + "')";
		}
		descriptionText.setText(a.description + code);
		inner.addView(descriptionText);

		Button b = new Button(getContext());
		b.setText("Execute");

		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Panel buttons always run the action with a null parameter.
				a.action.run(null);
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		inner.addView(b, lp);

		ViewPanelBevel panel = new ViewPanelBevel(getContext());
		panel.setCaption(a.title);
		panel.addView(inner);
		panel.setBevelColor(COLOR_BORDER);
		panel.setCaptionColor(0xff000000);
		panel.setCaptionSize(UIProperties.dipToPix(14));
		addView(panel);

	}

	/**
	 * Builds the console view and its model, wraps them in a scrolling dialog with an Ok button,
	 * and returns the result of show.
	 */
	public static Dialog showAsDialog(final UIController controller) {
		final HardReference<Dialog> ref = new HardReference<>(); // lets the close action dismiss the dialog created below
		final ViewManagementConsole mng = new ViewManagementConsole(controller.getContext());
		mng.setModel(ViewManagementConsole.createModel(controller, new Runnable() {

			@Override
			public void run() {
				// ref is set once the dialog is created below; actions run only from clicks on the
				// shown dialog, so ref is filled by then.
				ref.get().dismiss();
			}
		}));
		DialogBuilderContent builder = Dlg.buildContent(controller.getContext());
		builder.setTitle(TextRes.from("Management console"));
		ScrollView sv = new ScrollView(controller.getContext());
		sv.addView(mng);
		builder.setContent(sv, Gravity.FILL);
		builder.setSizeSpec(DialogBuilderContent.SizeSpecDlg.weightWidth(UIProperties.pt(0.7f, 0.8f, 0.9f)));
		builder.addButton(TextRes.from("Ok"), new de.brilaro.android.core.ui.dialogs.OnClickListener() {
			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
		final Dialog dlg = builder.create();
		ref.set(dlg);

		return dlg.show();
	}

	/**
	 * Immutable pairing of code, title, description and runnable. Both constructors are private,
	 * so only code inside ViewManagementConsole can create actions.
	 */
	public static class Action {
		private final String code;

		private final ActionRunnable action;

		private final String title;

		private final String description;

		/**
		 * Adapts a parameterless Runnable; the parameter handed to run is dropped.
		 */
		private Action(String code, String title, String description, final Runnable action) {
			this(code, title, description, new ActionRunnable() {
				@Override
				public void run(String param) {
					action.run();
				}
			});
		}

		private Action(String code, String title, String description, final ActionRunnable action) {
			this.code = code;
			this.action = action;
			this.title = title;
			this.description = description;
		}

		public String getCode
				() {
			return code;
		}

		public ActionRunnable getAction
				() {
			return action;
		}

		/**
		 * The action executed when its code was entered or its button was pressed
		 */
		public interface ActionRunnable {
			/**
			 * Runs the action, possibly with a parameter (may be null)
			 */
			void run(String param);
		}


	}

	/**
	 * True until the new-styles-on action has run in this process.
	 */
	public static boolean areNewPBStylesLocked(){ return mPBNewStylesLock;}

	public static boolean facedetectorEnabled() {
		return mEnableFD;
	}

	public static boolean facecropEnabled() {
		return mEnableFC;
	}

	public static boolean featureChangePhotobookSettingsEnabled() {
		return mEnableFeatureChangePhotobookSettings;
	}
}
