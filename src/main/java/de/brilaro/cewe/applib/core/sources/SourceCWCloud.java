/*
 * Connects the app to the "cwcloud" online source. It first tries to restore or refresh a cached
 * auth token without user interaction. When that fails, it runs an interactive login whose dialogs
 * are built on the main thread while the calling background thread blocks on a future. The static
 * helpers share the API resource stored by the constructor and an API object that getCMPApi builds
 * once and keeps in the data source; every REST helper here (trading partners, locales,
 * registration, password reset, formatted texts, XTCI single sign-on) goes through that object.
 * Login errors are mapped to a DlgType and shown by createUI; the result either reopens a login
 * view for another attempt or ends with an Interrupted error. Registration and account-expiry
 * upselling run as background Tasks whose results are handled on the main thread.
 */
package de.brilaro.cewe.applib.core.sources;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.sourcemanager.TokenCaches.TokenCacheAuthData;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.ShareableTextDialog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.ordersuccess.UIS_OrderSuccess;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewCmpLogin;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewCmpRegister;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.CWVersion;
import de.brilaro.cewe.cmp2.Client;
import de.brilaro.cewe.cmp2.account.cmpLocales.CMPLocale;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.account.sso.connect.CMPSSOConnected;
import de.brilaro.cewe.cmp2.account.sso.session.CMPXTCILogin;
import de.brilaro.cewe.cmp2.account.user.CMPNewUser;
import de.brilaro.cewe.cmp2.compat.CompatSession;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.errors.APIError;
import de.brilaro.cewe.cmp2.exceptions.SessionRestrictedException;
import de.brilaro.cewe.cmp2.textResources.formattedTexts.CMPFormattedText;
import de.brilaro.cewe.cmp2.textResources.formattedTexts.FormattedTextsEndpoint;
import de.brilaro.cewe.cmp2.textResources.userConfigTextResources.CMPTextResourceSalutation;
import de.brilaro.cewe.cmp2.tradingPartners.CMPTradingPartner;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.RefObject;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSLogout;

/**
 * Source backed by DataSourceCeweMyPhotos. Instance methods cover the token-based login, logout
 * and online checks. The static methods carry the dialog-driven login and registration flow, so
 * other screens can run them with their own CmpLoginCreator.
 */
public class SourceCWCloud extends BaseSource<DataSourceCeweMyPhotos> {
	public static final String ID = "SourceCWCloud";
	/**
	 * Static, so every instance and caller sees the same value; setIsDebug is the only writer.
	 */
	private static boolean mUseDebugLogin = false;
	/**
	 * Static and overwritten by every constructor call. All static helpers that build requests
	 * read its API key, so a SourceCWCloud must have been constructed before any of them runs, or
	 * the getApiKey call dereferences null.
	 */
	private static ServiceApiResource mApiResource;
	private Context mAppContext;

	public SourceCWCloud(final Context c, ServiceApiResource apiResource) {
		// The id "cwcloud" given here is the key getCMPApi uses to find the data source through
		// SourceManager.getDSP().
		super("cwcloud", R.string.vfs_cwcloud, R.drawable.vfs_cwcloud);
		mAppContext = c;
		mApiResource = apiResource;
	}

	@Override
	public boolean isOnlineSource() {
		return true;
	}

	public void setIsDebug(boolean isDebug) {
		mUseDebugLogin = isDebug;
	}

	@Override
	public boolean hasMetaDataAPI() {
		return true;
	}

	@Override
	protected DataSourceCeweMyPhotos createDataSource() {
		return new DataSourceCeweMyPhotos();
	}


	@Override
	public int getPreferredLocation() {
		return 3;
	}

	@Override
	public boolean isIconForbiddenToBeColored() {
		return true;
	}

	@Override
	@NotInMain
	public Result<None, DSErr> loginInternal(ContextProvider context) {

		// The cast requires the ContextProvider to be the app's UIController; any other
		// implementation throws ClassCastException before any login work starts.
		final boolean isDebug = ((UIController) context).isDebug();

		return getDataSource().execute(DataSource.IsolationLevel.None, tx -> {
			DSAuthenticationToken dsAuthentication = tx.getAbstraction(DSAuthenticationToken.class).get();
			TokenCacheAuthData authCache = getTokenCache(context);
			DSAuthenticationToken.AuthDataToken tkn = authCache.get();
			// No cached token: AuthenticationDenied is returned so the flatMapErr stage below
			// opens the login dialog instead of failing silently.
			if (tkn == null) {
				return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
			}

			// A refreshed token replaces the cached one. If the refresh is denied, the handler
			// removes the cached token, so the next silent attempt sees no token and goes straight
			// to the dialog.
			return dsAuthentication.updateAuthentication(tkn, true).map((DSAuthenticationToken.AuthDataToken newTkn) -> {
				authCache.put(newTkn);
				return None.NIL;
			}).onErr(err -> Lang.matchTrace(err, Lang.unmatched(o -> None.NIL), Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, deniedErr -> {
				authCache.remove();
				return None.NIL;
			})));

		}).flatMapErr((DSErr err) -> {
			String user = "";
			String pwd = "";
			// In debug mode the login form is prefilled with fixed test credentials; otherwise
			// both fields start empty.
			if (isDebug) {
				user = "tester@mail.example";
				pwd = "<DEBUG_PASSWORD>";
			}
			// Default options: retry on and upload-only sessions refused, so the dialog loop keeps
			// prompting until a login succeeds or a terminal error ends it.
			AuthOptions options = new AuthOptions();
			return authenticate(context.getContext(), getDataSource(), DlgType.LOGIN,
					user, pwd, err,
					getFullscreenViewCmpLoginCreator(context.getContext(), options), options)
					.map((CMPSession cmpSession) -> None.NIL);
		});

	}

	/**
	 * Exchanges an XTCI session JSON, such as the one getCMPRefreshTokenViaXTCISession returns,
	 * for a root auth token. It sends the same client description map that loginAndHandleError
	 * builds for a password login. The token is returned but not cached here.
	 */
	public Result<DSAuthenticationToken.AuthDataToken, DSErr> authenticate(final de.brilaro.android.core.ui.lifecycle.UIController ui, JSONObject xtciSession) {

		UIController uiController = (UIController) ui;

		final TypedMap config = uiController.getCEWE().getModule(CWMConfiguration.class).getConfiguration();
		Map<String, String> data = new HashMap<>();
		// The API key held in the resource is passed through OAuthUtils.decrypt before it is sent.
		data.put("AUTH_API_KEY", OAuthUtils.decrypt(mApiResource.getApiKey()));
		data.put("AUTH_LOCALIZED_CLIENT_NAME", "Android MPS");
		data.put("AUTH_DEVICE_NAME", getPhoneName(ui.getContext()));
		data.put("AUTH_VERSION", CWVersion.parse(uiController.getApplication().getCEWEVersionName()).toString());


		// The key account id defaults to 0 when the config has no entry. Appending "" turns the
		// int into the string the map needs, e.g. 42 becomes "42".
		data.put("AUTH_TRADING_PARTNER_ID", config.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0) + "");

		return getDataSource().execute(DataSource.IsolationLevel.None, tx -> {
			DSAuthenticationToken auth = tx.getAbstraction(DSAuthenticationToken.class).get();
			return auth.updateRootAuthentication(xtciSession, data);
		});
	}

	/**
	 * Blocks the calling thread on createUI's future until the dialog produces a view or null. It
	 * must run off the main thread, because the future is only resolved by main-thread UI events
	 * and blocking the main thread would stop them. A null view, or a flow that ends without a
	 * retry, yields the Interrupted error at the end, which callers treat as a cancelled login.
	 */
	public static Result<CMPSession, DSErr> authenticate(Context context, DataSourceCeweMyPhotos dataSource, DlgType type, String user, String pwd, DSErr err, CmpLoginCreator creator, AuthOptions options) {
		IViewCMPLogin loginView;
		try {
			loginView = createUI(context, user, pwd, err, creator, type).get();
		} catch (Exception e) {
			return Result.err(DSErr.auto(e));
		}
		if (loginView != null) {
			// A registration done inside the dialog can hand back a ready session through the
			// view. When allowed, it is returned without a password login.
			if (options.acceptUploadOnlySession) {
				if (loginView.getUploadOnlySession() != null) {
					return Result.ok(loginView.getUploadOnlySession());
				}
			}
			if (options.retry) {
				return loginAndHandleError(context, dataSource, loginView, creator, options);
			}
		}
		return Result.err(DSErr.auto(new Err.ErrException(new AsyncErr(AsyncErr.AsyncErrType.Interrupted), 0)));
	}

	/**
	 * Runs a password login with the view's credentials. On success it caches the token and
	 * returns the API's session. On failure it chooses a dialog by error type. NO_HOST,
	 * WRONG_CREDENTIALS and OTHER_ERROR go back through authenticate, so those loops nest one more
	 * call per failed attempt. The other cases end with an Interrupted error once the message is
	 * shown.
	 */
	public static Result<CMPSession, DSErr> loginAndHandleError(Context context, DataSourceCeweMyPhotos dataSource, IViewCMPLogin loginView, CmpLoginCreator creator, AuthOptions options) {
		UIController ui = UIController.getInstance(context);

		final TypedMap config = ui.getCEWE().getModule(CWMConfiguration.class).getConfiguration();

		final Result<CMPSession, DSErr> result = dataSource.execute(DataSource.IsolationLevel.None, tx -> {
			DSAuthenticationToken auth = tx.getAbstraction(DSAuthenticationToken.class).get();

			Map<String, String> data = new HashMap<>();
			data.put("AUTH_API_KEY", OAuthUtils.decrypt(mApiResource.getApiKey()));
			data.put("AUTH_LOCALIZED_CLIENT_NAME", "Android MPS");
			data.put("AUTH_DEVICE_NAME", getPhoneName(context));
			data.put("AUTH_VERSION", CWVersion.parse(AbsApplicationCewe.getInstance(context).getCEWEVersionName()).toString());


			data.put("AUTH_TRADING_PARTNER_ID", config.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0) + "");

			return auth.updateRootAuthentication(loginView.getUser(), loginView.getPwd(), data).map((DSAuthenticationToken.AuthDataToken token) -> {
				// Caching the token lets the next loginInternal or isOnlineInternal refresh
				// silently instead of prompting again.
				TokenCacheAuthData authCache = new TokenCacheAuthData(ui, dataSource);
				authCache.put(token);
				return dataSource.getApi().getSession();
			});
		});

		if (result.isOk()) {
			return Result.ok(result.get());
		} else {
			Logger log = LoggerFactory.getLogger(SourceCWCloud.class);
			log.warn("failed to authenticate, Err: " + result.getErr().getType());

			// Channel errors show the no-host dialog. Both of its buttons reopen the login view
			// prefilled with the same user and password, so the loop continues.
			if (result.getErr().getType() == DSErr.DSErrType.ChannelError) {
				return authenticate(context, dataSource, DlgType.NO_HOST, loginView.getUser(), loginView.getPwd(), result.getErr(), creator, options);
			}
			else if (result.getErr().getType() == DSErr.DSErrType.ServiceUnavailable) {
				// A ServiceUnavailable error whose cause is a Throttle down-error gets the
				// too-many-requests message; other unavailability gets the service message. These
				// createUI futures are not awaited, so the call returns while the message is still
				// on screen.
				if (result.getErr().getCauseErr().isPresent() && result.getErr().getCauseErr().get().getType() == DSErr.DSDownErrType.Throttle) {
					createUI(context, loginView.getUser(), loginView.getPwd(), result.getErr(), creator, DlgType.TOO_MANY_REQUESTS);
					return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
				}
				createUI(context, loginView.getUser(), loginView.getPwd(), result.getErr(), creator, DlgType.SERVICE_UNAVAILABLE);
				return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
			} else if (result.getErr().getType() == DSErr.DSErrType.UnsupportedProtocolVersion) {
				createUI(context, loginView.getUser(), loginView.getPwd(), result.getErr(), creator, DlgType.API_DEACTIVATED);
				return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
			} else if (result.getErr().getType() == DSErr.DSErrType.AccountExpired) {
				// Waits for the upselling dialog. True only when its retry button ran, and then
				// the same credentials are tried again without showing the login form. Closing or
				// cancelling ends the login.
				try {
					boolean reactivated = createUIAccountExpired(context, result.getErr()).get();
					if (reactivated) {
						return loginAndHandleError(context, dataSource, loginView, creator, options);
					} else {
						return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
					}
				} catch (Exception e) {
					return Result.err(DSErr.auto(e));
				}
			} else if (result.getErr().getType() == DSErr.DSErrType.PermissionDenied || result.getErr().getType() == DSErr.DSErrType.AuthenticationDenied) {

				//retry
				return authenticate(context, dataSource, DlgType.WRONG_CREDENTIALS, loginView.getUser(), loginView.getPwd(), result.getErr(), creator, options);
			} else if (result.getErr().getType() == DSErr.DSErrType.ProtocolError && result.getErr().getCauseErr().isPresent() && ((Err<? extends APIError.Cause>) result.getErr().getCauseErr().get()).getType() == APIError.Cause.MAIL_NOT_CONFIRMED) {
				// Protocol errors whose cause is one of five APIError causes each show their own
				// message through createUIForProtocolError. None of them reopens the login form.
				return createUIForProtocolError(context, loginView, result, DlgType.LOGIN_NOT_CONFIRMED, creator);
			} else if (result.getErr().getType() == DSErr.DSErrType.ProtocolError && result.getErr().getCauseErr().isPresent() && ((Err<? extends APIError.Cause>) result.getErr().getCauseErr().get()).getType() == APIError.Cause.INVALID_MAIL) {
				return createUIForProtocolError(context, loginView, result, DlgType.EMAIL_INVALID, creator);
			} else if (result.getErr().getType() == DSErr.DSErrType.ProtocolError && result.getErr().getCauseErr().isPresent() && ((Err<? extends APIError.Cause>) result.getErr().getCauseErr().get()).getType() == APIError.Cause.MAIL_TAKEN) {
				return createUIForProtocolError(context, loginView, result, DlgType.LOGIN_ALREADY_TAKEN, creator);
			} else if (result.getErr().getType() == DSErr.DSErrType.ProtocolError && result.getErr().getCauseErr().isPresent() && ((Err<? extends APIError.Cause>) result.getErr().getCauseErr().get()).getType() == APIError.Cause.NAME_TAKEN) {
				return createUIForProtocolError(context, loginView, result, DlgType.NICKNAME_ALREADY_TAKEN, creator);
			} else if (result.getErr().getType() == DSErr.DSErrType.ProtocolError && result.getErr().getCauseErr().isPresent() && ((Err<? extends APIError.Cause>) result.getErr().getCauseErr().get()).getType() == APIError.Cause.PASSWORD_WEAK) {
				return createUIForProtocolError(context, loginView, result, DlgType.PASSWORD_TOO_WEAK, creator);
			} else {
				// Any other error shows the exception dialog. Because OTHER_ERROR resolves
				// createUI with null, the nested authenticate call ends with Interrupted rather
				// than a new prompt.
				return authenticate(context, dataSource, DlgType.OTHER_ERROR, loginView.getUser(), loginView.getPwd(), result.getErr(), creator, options);
			}
		}

	}

	@NonNull
	private static Result<CMPSession, DSErr> createUIForProtocolError(Context context, IViewCMPLogin loginView, Result<? extends Object, DSErr> result, DlgType dialogType, CmpLoginCreator creator) {
		try {
			createUI(context, loginView.getUser(), loginView.getPwd(), result.getErr(), creator, dialogType).get();
		} catch (Exception e) {
			return Result.err(DSErr.auto(e));
		}
		return Result.err(DSErr.channelIoErr(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
	}

	/**
	 * Selects the dialog createUI shows. LOGIN, NO_HOST and WRONG_CREDENTIALS end in a login view
	 * that resolves the future on submit. The message-only values resolve it with null as soon as
	 * the message is shown.
	 */
	public enum DlgType {
		LOGIN, NO_HOST, WRONG_CREDENTIALS, SERVICE_UNAVAILABLE, API_DEACTIVATED, ACCOUNT_EXPIRED, OTHER_ERROR,

		/**
		 * Throttling.
		 */
		TOO_MANY_REQUESTS,

		LOGIN_NOT_CONFIRMED,

		PASSWORD_TOO_WEAK,

		LOGIN_ALREADY_TAKEN,

		NICKNAME_ALREADY_TAKEN,

		EMAIL_INVALID}

	/**
	 * Prefers the Bluetooth adapter name. If there is no adapter or the call throws, it falls back
	 * to "<user name> <manufacturer> <model>". The user name stays empty when UserManager throws,
	 * and the result then starts with a space.
	 */
	public static String getPhoneName(Context context) {
		try {
			BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
			if (bt != null) {
				return bt.getName();
			}

		} catch (Exception e) {
			Log.e(SourceCWCloud.class.getSimpleName(), "No bluetooth-permission!");
		}

		String userName = "";
		try {
			userName = ((UserManager) context.getSystemService(Context.USER_SERVICE)).getUserName();
		} catch (Exception e) {
			Log.e(SourceCWCloud.class.getSimpleName(), "No MANAGE_USERS-permission!");
		}

		return userName + " " + Build.MANUFACTURER + " " + Build.MODEL;
	}


	@NotInMain
	public static List<CMPTradingPartner> getTradingPartnersList(final UIController ui) {

		if (!SM.get().getSourceBySourceId(SourceCWCloud.ID).isPresent()) {
			return null;
		}

		try {
			return GCD.submit("get tradingpartners", () -> {
				Optional<API> cmpApi = getCMPApi(ui.getContext());
				if (!cmpApi.isPresent()) {
					return null;
				}

				Result<List<CMPTradingPartner>, Err> result = cmpApi.get().tradingPartners.get().logErr();
				if (result.hasErr()) {
					return null;
				}
				return result.get();

			}).get();
		} catch (InterruptedException | ExecutionException e) {
			Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get tradingPartners");
		}
		return null;
	}


	@NotInMain
	public static boolean isUserConnectedViaXTCISession(final UIController ui, String xtciSession) {

		if (!SM.get().getSourceBySourceId(SourceCWCloud.ID).isPresent()) {
			return false;
		}

		try {
			return GCD.submit("check user connected to xtci", () -> {
				Optional<API> cmpApi = getCMPApi(ui.getContext());
				if (!cmpApi.isPresent()) {
					return null;
				}

				Result<CMPSSOConnected, Err> result = cmpApi.get().account.sso.connect(xtciSession).get(false);

				if (result.isOk() && result.get().getConnected() != null) {
					return true;
				} else {
					return false;
				}


			}).get();
		} catch (InterruptedException | ExecutionException e) {
			Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get session", e);
		}
		return false;
	}

	/**
	 * Background task asking the server to reset the password for the given email. It fails with
	 * NoData when no API could be built.
	 */
	private static Task<None> resetPassword(Context ctx, String email) {

		return Task.create(Exec.inBackground(), () -> {
			try {
				Optional<API> apiOpt = getCMPApi(ctx);
				if (!apiOpt.isPresent()) {
					return Result.err(new DSErr(DSErr.DSErrType.NoData));
				}

				return CompatSession.mapErr(apiOpt.get().account.user.resetPassword.post(email));
			} catch (InterruptedException e) {
				return Result.err(DSErr.auto(e));
			}
		});
	}

	/**
	 * Fetches all locales, then one salutation list per locale. The LinkedHashMap keeps the
	 * server's locale order. A locale whose salutation request fails is left out, while a failed
	 * locale list fails the whole task.
	 */
	public static Task<Map<CMPLocale, List<CMPTextResourceSalutation>>> getAvailableLocales(Context ctx) {
		return Task.create(Exec.inBackground(), () -> {
			try {
				Map<CMPLocale, List<CMPTextResourceSalutation>> result = new LinkedHashMap<>();
				Optional<API> apiOpt = getCMPApi(ctx);
				if (!apiOpt.isPresent()) {
					return Result.err(new DSErr(DSErr.DSErrType.NoData));
				}

				API cmpApi = apiOpt.get();

				Result<List<CMPLocale>, Err> localeResult = cmpApi.account.cmpLocales.get();
				if (localeResult.isOk()) {

					for (final CMPLocale locale : localeResult.get()) {
						Result<List<CMPTextResourceSalutation>, Err> salutationResult = cmpApi.textResources.userConfigTextResources.get(locale.getLocale());
						if (salutationResult.isOk()) {
							result.put(locale, salutationResult.get());
						}
					}

					return Result.ok(result);
				} else {
					return Result.err(DSErr.auto(localeResult.getErr().asException()));
				}

			} catch (InterruptedException e) {
				return Result.err(DSErr.auto(e));
			}
		});
	}


	/**
	 * Background task that creates the account and yields the resulting session. The Client is
	 * built only to derive the device name sent with the new user. Interruption is reported as an
	 * AsyncErr instead of a DSErr.
	 */
	private static Task<CMPSession> register(Context c, String languageCode, String salutation, String firstname, String lastname, String email, String password) {
		return Task.create(Exec.inBackground(), () -> {
			try {
				TypedMap cfg = UIController.getInstance(c).getCEWE().getModule(CWMConfiguration.class).getConfiguration();
				Client client = new Client(OAuthUtils.decrypt(mApiResource.getApiKey()), "Android MPS", CWVersion.parse(AbsApplicationCewe.getInstance(c).getCEWEVersionName()), getPhoneName(c), cfg.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
				Optional<API> apiOpt = getCMPApi(c);
				if (!apiOpt.isPresent()) {
					return Result.err(new DSErr(DSErr.DSErrType.NoData));
				}

				API api = apiOpt.get();
				CMPNewUser user = new CMPNewUser(languageCode, salutation, firstname, lastname, email, password, client.getDeviceName(), true, null);


				return CompatSession.mapErr(api.account.user.post(user));
			} catch (InterruptedException e) {
				return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
			}
		});
	}


	/**
	 * Logs in through the XTCI session and returns the raw session JSON, which authenticate(ui,
	 * xtciSession) accepts. Returns null when the source is not registered, no API is available,
	 * the request fails or the wait is interrupted.
	 */
	public static JSONObject getCMPRefreshTokenViaXTCISession(Context context, String xtciSession) {

		if (!SM.get().getSourceBySourceId(SourceCWCloud.ID).isPresent()) {
			return null;
		}

		try {
			return GCD.submit("get refresh token via xtci", () -> {
				TypedMap cfg = UIController.getInstance(context).getCEWE().getModule(CWMConfiguration.class).getConfiguration();
				Client client = new Client(OAuthUtils.decrypt(mApiResource.getApiKey()), "Android MPS", CWVersion.parse(AbsApplicationCewe.getInstance(context).getCEWEVersionName()), getPhoneName(context), cfg.getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
				Optional<API> apiOpt = getCMPApi(context);
				if (!apiOpt.isPresent()) {
					return null;
				}
				API api = apiOpt.get();

				CMPXTCILogin login = new CMPXTCILogin(client.getDeviceName());


				Result<CMPSession, Err> sessionResult = api.account.sso.session(xtciSession).post(login);
				if (sessionResult.isOk()) {
					return sessionResult.get().getRawJSON();
				} else {
					return null;
				}

			}).get();
		} catch (InterruptedException | ExecutionException e) {
			Log.e(SourceCWCloud.class.getSimpleName(), "Failed to get tradingPartners");
		}
		return null;
	}

	/**
	 * Turns the reactivation Task into a Boolean future that the blocking login loop can wait on.
	 * It is true when the task succeeded, which means the retry button was chosen, and false
	 * otherwise.
	 */
	private static ListenableFuture<Boolean> createUIAccountExpired(Context context, DSErr err) {
		SettableFuture<Boolean> result = SettableFuture.create();

		sreactivateExpiredAccount(context, err).whenDone(Exec.inMain(), reactivateErr -> {
			if (reactivateErr.isOk()) {

				result.set(true);
			} else {
				result.set(false);
			}
			return Result.none();
		});

		return result;
	}

	/**
	 * Builds the dialog for dlgType on the main thread, posting when called from elsewhere. It
	 * returns a future that carries the submitted login view, or null for message-only dialogs.
	 * Callers on a background thread may block on it.
	 */
	private static ListenableFuture<IViewCMPLogin> createUI(Context context, String user, String pwd, DSErr err, CmpLoginCreator loginCreator, DlgType dlgType) {
		SettableFuture<IViewCMPLogin> result = SettableFuture.create();
		UIProperties.postIfNeeded(() -> {
			switch (dlgType) {
				case LOGIN:
					showLoginDialog(context, result, user, pwd, loginCreator);
					break;

				case NO_HOST:
					// Both buttons reopen the login view. The settings button first opens the
					// network settings, so the login form waits underneath for the user's return.
					Dlg.buildMessage(context).setTitle(TextRes.from(R.string.login)).setMessage(TextRes.from(R.string.libcewe_error_unkownhost)).addButtonOk(dlgMessage -> {
						dlgMessage.dismiss();
						showLoginDialog(context, result, user, pwd, loginCreator);
					}).addButton(TextRes.from(R.string.button_opensettings), dlgMessage -> {
						dlgMessage.dismiss();
						UIController.getInstance(context).openNetworkSettings();
						showLoginDialog(context, result, user, pwd, loginCreator);
					}).create().show();
					break;

				case WRONG_CREDENTIALS:
					// The login form reopens on any dismissal of the message, not only the OK
					// button.
					DialogBuilderFactory.showMessageDialog(context, TextRes.from(R.string.login), TextRes.from(R.string.form_login_user_password_invalid)).setOnDismissListener((dlg, cancelled) -> {
						showLoginDialog(context, result, user, pwd, loginCreator);
					});
					break;

				case SERVICE_UNAVAILABLE:
					// A TemporarilyUnavailable down-error gets the generic no-servers message.
					// Every other error goes to Dlg.fixShowError.
					Lang.matchTrace(err, Lang.unmatched(e -> {
						Dlg.fixShowError(context, err, Optional.none());
						return Result.none();
					}), Lang.is(DSErr.DSDownErr.class, DSErr.DSDownErrType.TemporarilyUnavailable, downErr -> {
						DialogBuilderFactory.showMessageDialog(context, TextRes.from(R.string.error_noservers_title), TextRes.from(R.string.error_noservers_generic));
						return Result.none();
					}));
					// Resolved right after the message is shown, without waiting for the user to
					// close it.
					result.set(null);
					break;

				case API_DEACTIVATED:
					DialogBuilderFactory.showMessageDialog(context, TextRes.from(R.string.say_error), TextRes.from(R.string.error_cmp_api_deactivated));
					result.set(null);
					break;

				case TOO_MANY_REQUESTS:
					DialogBuilderFactory.showMessageDialog(context, TextRes.from(R.string.say_error), TextRes.from(R.string.error_cmp_too_many_login_requests));
					result.set(null);
					break;
				case LOGIN_NOT_CONFIRMED:
					DialogBuilderFactory.showMessageDialog(context, TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_login_error_unconfirmed));
					result.set(null);
					break;
				case PASSWORD_TOO_WEAK:
					DialogBuilderFactory.showMessageDialog(context, TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_password_too_short));
					result.set(null);
					break;
				case LOGIN_ALREADY_TAKEN:
					DialogBuilderFactory.showMessageDialog(context, TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_login_already_taken));
					result.set(null);
					break;
				case NICKNAME_ALREADY_TAKEN:
					DialogBuilderFactory.showMessageDialog(context, TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_nickname_already_taken));
					result.set(null);
					break;

				case EMAIL_INVALID:
					DialogBuilderFactory.showMessageDialog(context, TextRes.from(R.string.say_error), TextRes.from(R.string.cmp_login_error_invalid));
					result.set(null);
					break;

				case OTHER_ERROR:
					// When an error object is available, the exception dialog shows its details;
					// otherwise a generic login-error message is used.
					if (err != null) {
						DefaultFutureManager.showExceptionDialog(context, err, null, null, null);
					} else {
						DialogBuilderFactory.showMessageDialog(context, TextRes.from(R.string.say_error), TextRes.from(R.string.login_error));
					}
					result.set(null);
					break;

				default:
					break;
			}

		});
		return result;

	}

	/**
	 * Implementations must show a login view and resolve res with it on submit, or with null when
	 * the user backs out. The same res may be passed on to the register dialog, which resolves it
	 * in their place.
	 */
	public interface CmpLoginCreator {
		IViewCMPLogin createView(final SettableFuture<IViewCMPLogin> res);
	}

	/**
	 * Login form contract used by the blocking login loop. A non-null getUploadOnlySession means a
	 * registration already produced a session that can be used without a password login.
	 */
	public interface IViewCMPLogin {

		String getPwd();

		CMPSession getUploadOnlySession();

		String getUser();

		View getView();

		void setBtnLoginClickListener(final View.OnClickListener btnLoginListener);

		void setBtnRegisterClickListener(final View.OnClickListener btnRegisterListener);

		void setBtnRequestPasswordListener(final View.OnClickListener btnRequestPasswordListener);

		void setPwd(final String pwd);

		void setUploadOnlySession(CMPSession uploadOnlySession);

		void setUser(final String user);
	}

	/**
	 * Shows the login form as a persistent full-screen dialog that does not close on its own. The
	 * RefObjects let onLogin reach the view and dialog before they exist. Submitting resolves res
	 * with the view and then closes the dialog 10 ms later; the back button resolves it with null.
	 */
	public static CmpLoginCreator getFullscreenViewCmpLoginCreator(final Context context, AuthOptions authOptions) {
		return new CmpLoginCreator() {
			@Override
			public IViewCMPLogin createView(SettableFuture<IViewCMPLogin> res) {
				final RefObject<Dialog> rdialog = new RefObject<>();
				final RefObject<IViewCMPLogin> loginRef = new RefObject<>();
				IViewCMPLogin viewLognin = new ViewCmpLogin(context) {
					@Override
					protected void onLogin() {
						// The view's own login action resolves the future exactly as the login
						// button does.
						res.set(loginRef.get());
						main.runDelayed(10, () -> rdialog.get().dismiss());
					}
				};
				loginRef.set(viewLognin);
				String title = context.getString(R.string.vfs_cwcloud);
				FullscreenDialog viewLoginDialog = UtilDialog.createFullscreen(UIController.getInstance(context), viewLognin.getView(), title).setBackButtonListener(dialog -> {
					res.set(null);
					dialog.dismiss();
				}).setAutoDismiss(false).create();
				viewLoginDialog.setPersistent(true);
				rdialog.set(viewLoginDialog);
				viewLognin.setBtnLoginClickListener((final View view) -> {
					res.set(viewLognin);
					main.runDelayed(10, () -> viewLoginDialog.dismiss());
				});
				viewLognin.setBtnRequestPasswordListener((final View view) -> onClickForgotPassword(context, viewLognin));
				viewLognin.setBtnRegisterClickListener((final View view) -> {
					// Passes this creator on, so leaving or completing registration can rebuild
					// the same full-screen login dialog for the same future.
					showRegisterDialog(context, res, viewLognin.getUser(), viewLognin.getPwd(), this, authOptions);
					main.runDelayed(10, () -> viewLoginDialog.dismiss());
				});

				viewLoginDialog.show();
				return viewLognin;
			}
		};
	}

	/**
	 * Asks for confirmation, then sends the reset for whatever is currently in the view's user
	 * field while a non-cancelable progress view runs. A confirmation message appears only on
	 * success; a failure shows nothing here.
	 */
	public static void onClickForgotPassword(Context context, final IViewCMPLogin viewLogin) {
		Dlg.buildMessage(context).setMessage(TextRes.from(R.string.forget_password_info)).addButton(TextRes.from(R.string.button_next), dialogF -> {
			dialogF.dismiss();
			Dlg.showTask(context, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, resetPassword(context, viewLogin.getUser()).whenDone(Exec.inMain(), resetResult -> {
				if (resetResult.isOk()) {
					Dlg.buildMessage(context).setMessage(TextRes.from(R.string.forget_password_result)).addButtonOk(Dialog::dismiss).create().show();
				}
				return Result.none();
			}));
		}).addButtonCancel(Dialog::dismiss).create().show();
	}

	/**
	 * Wraps a login view already embedded in a screen. It resolves res right away with that view,
	 * so a blocked caller proceeds with whatever credentials the view holds at that moment. The
	 * button listeners are also wired to the same future.
	 */
	public static CmpLoginCreator getProjectListCmpLogin(final Context context, final ViewCmpLogin viewLogin, AuthOptions authOptions) {
		return new CmpLoginCreator() {
			@Override
			public IViewCMPLogin createView(SettableFuture<IViewCMPLogin> res) {
				ViewCmpLogin viewLognin = viewLogin;
				viewLognin.setBtnLoginClickListener((final View view) -> {
					res.set(viewLognin);
					viewLognin.resetListeners();
				});
				viewLognin.setBtnRequestPasswordListener((final View view) -> {
					viewLognin.resetListeners();
					onClickForgotPassword(context, viewLogin);
				});
				viewLognin.setBtnRegisterClickListener((final View view) -> showRegisterDialog(context, res, viewLognin.getUser(), viewLognin.getPwd(), this, authOptions));

				res.set(viewLognin);
				return viewLognin;
			}
		};
	}


	/**
	 * The creator shows its view; the user and password are filled in afterwards. Creator
	 * exceptions are rethrown unchecked and, inside createUI's post, end up on the main thread.
	 */
	private static void showLoginDialog(Context context, final SettableFuture<IViewCMPLogin> res, String user, String password, CmpLoginCreator loginCreator) {
		IViewCMPLogin loginView;
		try {
			loginView = loginCreator.createView(res);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		loginView.setUser(user);
		loginView.setPwd(password);

	}

	/**
	 * Options for the login loop. Defaults: retry on, upload-only sessions refused. The copy
	 * constructor takes both flags.
	 */
	public static class AuthOptions {

		public boolean retry = true;

		public boolean acceptUploadOnlySession = false;

		public AuthOptions() {}

		public AuthOptions(AuthOptions o) {
			retry = o.retry;
			acceptUploadOnlySession = o.acceptUploadOnlySession;
		}

		/**
		 * Extends AuthOptions, so a configured builder is passed on directly as the options
		 * object; there is no build step.
		 */
		public static class Builder extends AuthOptions {

			public Builder() {}

			public Builder(AuthOptions o) {
				super(o);
			}

			public Builder setRetry(boolean retry) {
				this.retry = retry;
				return this;
			}

			public Builder setAcceptUploadOnlySession(boolean acceptUploadOnlySession) {
				this.acceptUploadOnlySession = acceptUploadOnlySession;
				return this;
			}
		}
	}

	/**
	 * Shows the registration form prefilled from the login form. The back button reopens the login
	 * view with the form's current email and password, so the same future still gets resolved. The
	 * error runnable closes the form and resolves the future with null, which ends the waiting
	 * login with Interrupted.
	 */
	public static void showRegisterDialog(final Context context, final SettableFuture<IViewCMPLogin> res, final String email, String pwd, CmpLoginCreator creator, AuthOptions options) {
		ViewCmpRegister viewRegister = new ViewCmpRegister(context, null);
		viewRegister.setEmail(email);
		viewRegister.setPassword(pwd);

		String title = context.getResources().getString(R.string.vfs_cwcloud);
		Dialog registerDialog = UtilDialog.createFullscreenWrapped(UIController.getInstance(context), viewRegister, title, 0.8f).setBackButtonListener(dialog -> {
			showLoginDialog(context, res, viewRegister.getEmail(), viewRegister.getPassword(), creator);
			dialog.dismiss();
		}).create();

		viewRegister.setAGBViewListener(view -> showAGBOrTerms(context, viewRegister, "termsAndConditions"));

		viewRegister.setPrivacyViewListener(view -> showAGBOrTerms(context, viewRegister, "privacyPolicyMobile"));

		final Runnable onErrorRunnable = () -> {
			registerDialog.dismiss();
			res.set(null);
		};
		viewRegister.setOnErrorListener(onErrorRunnable);

		viewRegister.setRegisterButtonListener(v -> {

					register(context, res, creator, viewRegister, registerDialog, onErrorRunnable, options);
				}
		);

		registerDialog.show();

	}

	/**
	 * Starts the registration with what the register form holds (the retry action of the
	 * register dialog).
	 */
	@SuppressWarnings("unchecked")
	static void runLogin(Context context, SettableFuture res, CmpLoginCreator creator, ViewCmpRegister viewRegister, Dialog registerDialog, Runnable onErrorRunnable, AuthOptions authOptions) {
		// The raw future is cast unchecked; callers must pass the same SettableFuture of
		// IViewCMPLogin that the login flow is waiting on.
		register(context, (SettableFuture<IViewCMPLogin>) res, creator, viewRegister, registerDialog, onErrorRunnable, authOptions);
	}

	private static void register(Context context, final SettableFuture<IViewCMPLogin> res, CmpLoginCreator creator, ViewCmpRegister viewRegister, Dialog registerDialog, Runnable onErrorRunnable, AuthOptions authOptions) {
		// Nothing happens when the form does not validate. Otherwise registration runs behind a
		// non-cancelable progress view and its result is handled on the main thread.
		if (viewRegister.formValidates()) {
			Dlg.showTask(context, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, register(context, viewRegister.getSelectedLanguageTag(), viewRegister.getSelectedSalutation(), viewRegister.getFirstName(), viewRegister.getLastName(), viewRegister.getEmail(), viewRegister.getPassword()).whenDone(Exec.inMain(), registerResult -> {
				if (registerResult.isOk()) {
					// When upload-only sessions are accepted, the future is resolved with a stub
					// view. Only getUploadOnlySession returns a value, so authenticate returns
					// that session without a password login.
					if (authOptions.acceptUploadOnlySession) {
						res.set(new IViewCMPLogin() {

							@Override
							public String getPwd() {
								return null;
							}

							@Override
							public CMPSession getUploadOnlySession() {
								return registerResult.get();
							}

							@Override
							public String getUser() {
								return null;
							}

							@Override
							public View getView() {
								return null;
							}

							@Override
							public void setBtnLoginClickListener(View.OnClickListener btnLoginListener) {
								//nothing to do here
							}

							@Override
							public void setBtnRegisterClickListener(View.OnClickListener btnRegisterListener) {
								//nothing to do here
							}

							@Override
							public void setBtnRequestPasswordListener(View.OnClickListener btnRequestPasswordListener) {
								//nothing to do here
							}

							@Override
							public void setPwd(String pwd) {
								//nothing to do here
							}

							@Override
							public void setUploadOnlySession(CMPSession uploadOnlySession) {
								//nothing to do here
							}

							@Override
							public void setUser(String user) {
								//nothing to do here
							}
						});

						main.runDelayed(100, () -> {
							DialogMessage resultDialog = Dlg.buildMessage(context).setTitle(R.string.cmp_register_success_header_upload_only).setMessage(R.string.cmp_register_success_upload_only)
									.addButtonOk(Dialog::dismiss).create();
							resultDialog.show();
						});
					} else {
						// Otherwise the login form is reopened with the new credentials for the
						// user to submit. The success message follows 100 ms later, after the
						// login view.
						showLoginDialog(context, res, viewRegister.getEmail(), viewRegister.getPassword(), creator);
						main.runDelayed(100, () -> {
							DialogMessage resultDialog = Dlg.buildMessage(context).setTitle(R.string.cmp_register_success_header)
									.setMessage(R.string.cmp_register_success).addButtonOk(Dialog::dismiss).create();
							resultDialog.show();
						});
					}

					registerDialog.dismiss();
				}
				else {
					// The specific API cause sits two levels deep: the registration error's cause
					// is an Err of APIError.Cause, and that Err's own cause carries the value
					// compared below.
					DlgType errorDlg = null;
					if (registerResult.getErr().getCauseErr().isPresent()) {
						Err<APIError.Cause> err = (Err<APIError.Cause>) registerResult.getErr().getCauseErr().get();

						// Reads the cause of the cause; if the inner cause is absent, the generic
						// error dialog is shown.
						if (!err.getCauseErr().isPresent()) {
							errorDlg = null;
						}
						else if (err.getCauseErr().get().getType() == APIError.Cause.MAIL_NOT_CONFIRMED) {
							errorDlg = DlgType.LOGIN_NOT_CONFIRMED;
						}
						else if (err.getCauseErr().get().getType() == APIError.Cause.PASSWORD_WEAK) {
							errorDlg = DlgType.PASSWORD_TOO_WEAK;
						}
						else if (err.getCauseErr().get().getType() == APIError.Cause.MAIL_TAKEN) {
							errorDlg = DlgType.LOGIN_ALREADY_TAKEN;
						}
						else if (err.getCauseErr().get().getType() == APIError.Cause.NAME_TAKEN) {
							errorDlg = DlgType.NICKNAME_ALREADY_TAKEN;
						}
						else if (err.getCauseErr().get().getType() == APIError.Cause.INVALID_MAIL) {
							errorDlg = DlgType.EMAIL_INVALID;
						}

					}
					try {
						if (errorDlg != null) {
							// These message types do not read err, so null is passed. After the
							// message, the form marks the fields that match the error type.
							createUI(context, viewRegister.getEmail(), viewRegister.getPassword(), null, creator, errorDlg).get();
							viewRegister.markInvalidFields(errorDlg);
						}
						else {
							// For unknown causes, the exception dialog offers a retry that re-runs
							// this registration with the same form, or a cancel that runs the
							// error runnable.
							DefaultFutureManager.showExceptionDialog(context, registerResult.getErr().getCauseErr().isPresent() ? registerResult.getErr().getCauseErr().get() : registerResult.getErr(), () -> {
								register(context, res, creator, viewRegister, registerDialog, onErrorRunnable, authOptions);
							}, onErrorRunnable, null);
						}
					} catch (Exception e) {
						Log.e(SourceCWCloud.class.getSimpleName(), "Error creating error-message", e);
						DefaultFutureManager.showExceptionDialog(context, registerResult.getErr().getCauseErr().isPresent() ? registerResult.getErr().getCauseErr().get() : registerResult.getErr(), () -> {
							register(context, res, creator, viewRegister, registerDialog, onErrorRunnable, authOptions);
						}, onErrorRunnable, null);
					}
				}
				return Result.none();
			}));
		}
	}

	/**
	 * Loads the text for type in the form's selected language and shows it as shareable text. Only
	 * "termsAndConditions" and "privacyPolicyMobile" have titles; any other type throws
	 * NotYetImplementedException in the main-thread callback. On failure the dialog's retry
	 * reloads the same text.
	 */
	private static void showAGBOrTerms(Context context, ViewCmpRegister viewRegister, String type) {
		Dlg.showTask(context, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, createTextResourceUri(type, viewRegister.getSelectedLanguageTag(), context).whenDone(Exec.inMain(), result -> {
			if (result.isOk()) {
				String title = null;
				switch (type) {
					case "termsAndConditions":
						title = context.getResources().getString(R.string.tabs_agb);
						break;
					case "privacyPolicyMobile":
						title = context.getResources().getString(R.string.tabs_privacy_policy);
						break;
					default:
						throw new NotYetImplementedException();
				}

				ShareableTextDialog.showShareableText(context, title, result.get().getText());
			}
			else {
				DefaultFutureManager.showExceptionDialog(context, result.getErr().getCauseErr().get(), () -> {
					showAGBOrTerms(context, viewRegister, type);
				}, null, null);
			}
			return Result.none();
		}));
	}

	/**
	 * Background task that fetches the formatted text of the given type and locale. The type
	 * string is mapped through FormattedTextsEndpoint.Type.fromValue. It fails with NoData when no
	 * API is available.
	 */
	private static Task<CMPFormattedText> createTextResourceUri(String type, String selectedLanguageLocale, Context c) {
		return Task.create(Exec.inBackground(), () -> {
			try {
				Optional<API> apiOpt = getCMPApi(c);
				if (!apiOpt.isPresent()) {
					return Result.err(new DSErr(DSErr.DSErrType.NoData));
				}
				return CompatSession.mapErr(apiOpt.get().textResources.formattedTexts.get(FormattedTextsEndpoint.Type.fromValue(type), selectedLanguageLocale));
			} catch (InterruptedException e) {
				return Result.err(DSErr.auto(e));
			}
		});
	}

	@Override
	public View getSettingsView(ContextProvider context, ISourceManager.SettingsOwner type) {
		return new BaseViewSettings(context, this, type);
	}

	@Override
	@NotInMain
	public Result<None, DSErr> logoutInternal(ContextProvider context) {
		// Source logout housekeeping runs before the data source's logout abstraction. The logout
		// error, if any, is logged and also returned.
		Common.onSourceLogout(context, getDataSource());

		return getDataSource().execute(DataSource.IsolationLevel.None, tx -> {
			return tx.getAbstraction(DSLogout.class).flatMap(DSLogout::logout);
		}).logErr();
	}

	protected TokenCacheAuthData getTokenCache(AuthCacheProvider context) {
		return new TokenCacheAuthData(context, getDataSource());
	}

	@Override
	@NotInMain
	public boolean isOnlineInternal(AuthCacheProvider context, boolean deepVerification) {
		Result<None, DSErr> tokenRes = getDataSource().execute(DataSource.IsolationLevel.None, tx -> {
			DSAuthenticationToken dsAuthentication = tx.getAbstraction(DSAuthenticationToken.class).get();
			TokenCacheAuthData authCache = getTokenCache(context);
			DSAuthenticationToken.AuthDataToken tkn = authCache.get();

			if (tkn == null) {
				// no cached token: fall back to an already existing session
				if (UIS_OrderSuccess.ACTIVATE_CMP_ADVERTISEMENT) {
					if (getDataSource().getSession().isOk()) {
						if (deepVerification) {
							return validateAccess();
						} else {
							if (isOnlineLastKnown().getOrDefault(false)) {
								return Result.none();
							}
						}
					}
				}
				return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
			}

			// A refreshed token is stored; a denied refresh removes the cached token so later
			// checks don't retry it.
			return dsAuthentication.updateAuthentication(tkn, true).map((DSAuthenticationToken.AuthDataToken newTkn) -> {
				authCache.put(newTkn);
				return None.NIL;
			}).onErr(err -> Lang.matchTrace(err, Lang.unmatched(o -> None.NIL), Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, deniedErr -> {
				authCache.remove();
				return None.NIL;
			})));

		});
		return tokenRes.isOk();
	}

	@Override
	public Task<None> reactivateExpiredAccount(ContextProvider cp, Err upsellDest) {
		// Runs the static flow with the provider's Android context.
		return sreactivateExpiredAccount(cp.getContext(), upsellDest);
	}

	/**
	 * Shows the upselling dialog on the main thread and returns a task that the dialog completes.
	 * Choosing retry completes it with success; closing, or cancelling by dismissal, completes it
	 * with Interrupted. The website button leaves it open.
	 */
	public static Task<None> sreactivateExpiredAccount(Context ctx, Err upsellDest) {
		Task.SettableTask<None> finalRes = Task.SettableTask.create();
		UIProperties.postIfNeeded(() -> {
			showUpsellingDialog(ctx, () -> {
				finalRes.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
			}, DSErr.auto(upsellDest.asException()), () -> {
				finalRes.set(Result.none());
			});
		});
		return finalRes;
	}

	/**
	 * Looks for a SessionRestrictedException anywhere in the error's cause trace and uses its
	 * redirect URI. Without one, it falls back to the website URI resource. The lookup runs in the
	 * background and the dialog is shown later on the main thread, so this returns None.NIL at
	 * once.
	 */
	private static None showUpsellingDialog(Context ctx, Runnable cancelRunnable, DSErr error, @Nullable Runnable tryAgain) {
		Task.create(Exec.inBackground(), () -> {
			Throwable expiredThrowable = Objects.getInTrace(error.asException(), SessionRestrictedException.class);
			if (expiredThrowable != null) {
				return Result.ok(((SessionRestrictedException) expiredThrowable).getRedirectUri());
			}
			return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed));
		}).whenDone(Exec.inMain(), uri -> {
			String webUri = uri.isOk() ? uri.get() : Uri.parse(ctx.getResources().getString(R.string.uri_cmp_website)).toString();
			DialogBuilderMessage builder = Dlg.buildMessage(ctx).setMessage(TextRes.from(R.string.error_cmp_account_expired)).addButtonClose(dlg -> {
				dlg.dismiss();
				if (cancelRunnable != null) {
					cancelRunnable.run();
				}
			});
			if (tryAgain != null) {
				builder.addButton(TextRes.from(R.string.retry), dlg -> {
					tryAgain.run();
					dlg.dismiss();
				});
			}
			builder.addButton(R.string.to_website, dlg -> {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
				ctx.startActivity(intent);
			}).create().show().setOnDismissListener((dlg, cancelled) -> {
				if (cancelled) {
					if (cancelRunnable != null) {
						cancelRunnable.run();
					}
				}
			});
			return Result.none();
		});
		return None.NIL;
	}

	/**
	 * Links an XTCI session to the current data-source session. It returns false for a null or
	 * empty session id, or when a deep online check fails, and true once connectXTCISession has
	 * been called. It blocks on the online check, so it must not run on the main thread.
	 */
	public boolean connectXTCISession(AuthCacheProvider ui, String xtciSession) throws Throwable {
		if (xtciSession == null || xtciSession.isEmpty()) {
			return false;
		}

		Boolean isOnline = isOnline(ui, true).await().get();
		if (!isOnline) {
			return false;
		}

		ISession sess = getDataSource().getSession().get();
		sess.connectXTCISession(xtciSession);
		return true;

	}

	@NotInMain
	public static Optional<API> getCMPApi(Context context) throws InterruptedException {

		Optional<DataSource> ds = SourceManager.getDSP().getDataSource("cwcloud");
		if (ds.isPresent()) {
			DataSourceCeweMyPhotos myPhotos = (DataSourceCeweMyPhotos) ds.get();
			if (myPhotos.getApi() == null) {


				AbsApplicationCewe application = AbsApplicationCewe.getInstance(context);

				String apiKey = OAuthUtils.decrypt(mApiResource.getApiKey());

				Client client = new Client(apiKey, "Android MPS", CWVersion.parse(application.getCEWEVersionName()), getPhoneName(context), AbsApplicationCewe.getConfiguration(context).getEntry(CWCXTCIService.XTCI_KEYACCOUNT_ID).getInteger(0));
				API cmpApi = new API(apiKey, client.getVersion().toString(), AbsApplicationCewe.getMConfiguration(context).getPhotoworldConfiguration().getCWCloudUrl());

				myPhotos.setAPIIfNull(cmpApi);
				cmpApi.setClient(client);
			}

			return Optional.some(myPhotos.getApi());
		}
		return Optional.none();
	}

	@NotInMain
	public static boolean connectToXTCI(final UIController ui) throws Throwable {

		// connect to xtci
		XTCIService xtci = ui.getCEWE().getModule(CWMXTCIService.class).getXTCI();
		boolean connectedToCMP = false;
		if (xtci.isConnected() && xtci.isLoggedIn()) {

			final List<CMPTradingPartner> tradingPartners = getTradingPartnersList(ui);

			if (!Collections.any(tradingPartners, partner -> partner.getId() == xtci.getClientData().getKeyaccountId())) {
				return false;
			}

			CWMCustomization cfg = ui.getCEWE().getModule(CWMCustomization.class);
			if (cfg.isCustDm()) {
				// not linked for the DM customization
				return false;
			}

			String xtciSession = xtci.getSessionInfo().getSession();
			// get() assumes the source is registered; getTradingPartnersList would have returned
			// null earlier otherwise.
			SourceCWCloud cwcloudSource = ((SourceCWCloud) SourceManager.get().getSourceBySourceId(SourceCWCloud.ID).get());

			connectedToCMP = cwcloudSource.connectXTCISession(ui, xtciSession);

		}

		return connectedToCMP;
	}

	/**
	 * Runs connectToXTCI on a forked thread and drops its result. Any failure is only logged at
	 * debug level.
	 */
	public static void connectToXTCI_ff(final UIController ui) {
		Forked.fork(() -> {
			try {

				connectToXTCI(ui);
			} catch (Throwable t) {
				Log.d(SourceCWCloud.class.getName(), "failed link xtci<->cmp", t);
			}
		});
	}

	@Override
	public String getId() {
		return ID;
	}


}
