/*
 * Wraps an XTCI backend client with session, login and cache handling, so callers can ask for
 * users, orders, prices, stores and resources without managing sessions themselves. Most public
 * calls first run needSession and needLogin, which may create or renew a session and log in again
 * with stored credentials, then pass mServer and mSession to the backing XTCI. Session, login,
 * push token and cached responses are shared fields, guarded by mConfigLock and by synchronized
 * methods. Each Async variant wraps its blocking method in a task on one worker thread. When the
 * server does not keep user data, each address or login change is recorded in a static map and
 * replayed after the next login.
 */
package de.brilaro.cewe.xtci;

import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.enums.AddressEnums.Status;
import de.brilaro.cewe.xtci.enums.AddressEnums.Type;
import de.brilaro.cewe.xtci.enums.Bool;
import de.brilaro.cewe.xtci.enums.DOI;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.KeyaccountsVisibility;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressCheckResponse;
import de.brilaro.cewe.xtci.model.AddressError;
import de.brilaro.cewe.xtci.model.AddressLayoutFile;
import de.brilaro.cewe.xtci.model.Addresses;
import de.brilaro.cewe.xtci.model.ClientStrategyException;
import de.brilaro.cewe.xtci.model.ClientStrategyExceptions;
import de.brilaro.cewe.xtci.model.Coupon;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.CouponCheckResponse;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.Doi;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.Group;
import de.brilaro.cewe.xtci.model.InnerElementBoolean;
import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.LocationListResponse;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationResponse;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationStatelessRequest;
import de.brilaro.cewe.xtci.model.OrderFinishResponse;
import de.brilaro.cewe.xtci.model.OrderSource;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PickupPointListResponse;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.ReloadableResource;
import de.brilaro.cewe.xtci.model.ReloadableResourceResponse;
import de.brilaro.cewe.xtci.model.SessionInfo;
import de.brilaro.cewe.xtci.model.SessionResponse;
import de.brilaro.cewe.xtci.model.SitemapResponseCat;
import de.brilaro.cewe.xtci.model.SitemapResponsePage;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.cewe.xtci.model.TermsResponse;
import de.brilaro.cewe.xtci.model.Upload;
import de.brilaro.cewe.xtci.model.UploadCtrlResponse;
import de.brilaro.cewe.xtci.model.UserInsertRequest;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.cewe.xtci.model.UserUpdateRequest;
import de.brilaro.cewe.xtci.model.UserUpdateResponse;
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList;
import de.brilaro.core.concurrent.CalledHereCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.ProgressByteStream;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;
import de.brilaro.core.net.MimeTypeMap;
import de.brilaro.core.text.Obfuscator;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every Async method submits to a pool with a single thread, so asynchronous calls on one instance
 * run one at a time in submission order, while the blocking methods run on the caller's thread and
 * can overlap with them.
 */
public class XTCIService {

	/**
	 * determineSSOProperties compares the client's keyaccount id with this value, and on a match
	 * sets mXTCIPersistsUserData to false whatever the server reported.
	 */
	private static final int KA_DE_PIXUM = 1291;
	/**
	 * Guards session, credentials, push token, creation args and the cached ordering details and
	 * resources. Several synchronized methods take it inside the instance monitor, so those paths
	 * lock this first and then mConfigLock.
	 */
	private Object mConfigLock = new Object();
	/**
	 * Both createUser overloads check the address with String.matches, so the whole string must
	 * fit the pattern, not just part of it.
	 */
	private static final String EMAILPATTERN = "(?i)[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
	private int mSecondsToInvalidateUserCache = 60;
	/**
	 * When true, internalIsConnected replaces an expired session with a new one and logs in again;
	 * when false, an expired session makes isConnected return false.
	 */
	private boolean mAutoReconnectAfterSessionLifeEnd = true;

	/**
	 * While true, every freshly loaded ordering details response reports push notifications as
	 * enabled.
	 */
	private boolean mBoolean_PushForceEnabled = false;
	/**
	 * Holds the push notification value the server sent before forcing, so disablePushForced can
	 * put it back into the cached details.
	 */
	private boolean mBoolean_PushNonForce = false;
	/**
	 * When true and no session exists yet, isConnected creates one instead of returning false.
	 */
	private boolean mAutoConnect = true;

	/**
	 * When true, exec attaches a CalledHereCallback to each submitted task.
	 */
	private boolean mDebug;

	private static Logger logger = LoggerFactory.getLogger(XTCIService.class);

	/**
	 * Read without a lock in getUser, so it is volatile; disconnect, declareOrder and
	 * clearCalculationRelevantCaches set it to null, and the private updateUser loads a fresh copy
	 * into it.
	 */
	private volatile UserResponse mUserCache;
	/**
	 * Always replaced as a whole object, never changed in place, so calculateOrder reads a
	 * matching hash and response pair. A hash of 0 with a null response means nothing is cached.
	 */
	private volatile OrderCalculationCache mOrderCalculationCache = new OrderCalculationCache(0, null);

	/**
	 * Local clock in milliseconds at the last successful connect; getCurrentServerTime subtracts
	 * it from the current local time to get the time elapsed since connecting.
	 */
	private long mElapsedTimeWhenConnected;
	/**
	 * Server time reported at the last connect, or device time if the server gave none. Null until
	 * the first connect.
	 */
	private Date mServerTimeWhenConnected;

	/**
	 * Cached ordering details, valid until mCachedOrderingDetailsEOL, which is set 12 hours of
	 * estimated server time after each fetch.
	 */
	private OrderingDetailsResponse mCachedOrderingDetails;
	private Date mCachedOrderingDetailsEOL;
	/**
	 * Cached reloadable resources, kept like the ordering details: 12 hours past the fetch by
	 * estimated server time.
	 */
	private ReloadableResourceResponse mCachedReloadableResources;
	private Date mCachedReloadableResourcesEOL;

	private XTCI mXTCI;
	private XTCIServerData mServer;
	private XTCIClientData mClient;
	private String mPushToken;
	/**
	 * A null session means not connected. internalConnect sets it and internalDisconnect clears
	 * it, both under mConfigLock.
	 */
	private String mSession;
	private Date mSessionValidUntil;
	/**
	 * Kept so that an expired session can be replaced and the user logged in again without asking.
	 * Cleared on every disconnect, including the forced reconnect at the start of each login.
	 */
	private String mLoginName;
	private String mLoginPwd;
	private String mOAuthToken;
	/**
	 * Unmodifiable list passed to the server whenever a session is created; a change through
	 * updateSessionCreationArgs renews the session.
	 */
	private List<String> mSessionCreationArgs;
	/**
	 * Keyed by store number, shared across threads, and cleared on disconnect so results from one
	 * session are not reused in the next.
	 */
	private Map<Long, StoreLocation> mCachedStoreLocations;
	private Map<String, StoreLocation> mCachedPickupPointLocations;

	private ReloadableResourcesCache mReloadableResourcesCache;

	private ListeningExecutorService mExecutor;

	/**
	 * Null means not determined yet; hasSingleSignOn fills it lazily from the ordering details.
	 */
	private Boolean mHasSingleSignOn;

	/**
	 * Null means not determined; false makes the service record user and address changes for
	 * replay after the next login.
	 */
	private Boolean mXTCIPersistsUserData;

	/**
	 * Shared by all constructors. A non-null SessionInfo restores session, expiry, credentials,
	 * token, creation args and both SSO flags, so a restored instance can skip the first connect.
	 */
	private XTCIService(XTCI xtci, XTCIServerData server, XTCIClientData client, String pushToken,
			SessionInfo session, ReloadableResourcesCache reloadableResourcesCache) {
		if (xtci == null || server == null || client == null) {
			throw new IllegalArgumentException();
		}
		mXTCI = xtci;
		mServer = server;
		mClient = client;
		mPushToken = pushToken;
		mReloadableResourcesCache = reloadableResourcesCache;
		if (session != null) {
			mSession = session.getSession();
			mSessionValidUntil = session.getSessionValidUntil();
			mLoginName = session.getLoginName();
			mLoginPwd = session.getLoginPwd();
			mOAuthToken = session.getOAuthToken();
			mHasSingleSignOn = session.getHasSingleSignOn();
			mXTCIPersistsUserData = session.getXTCIPersistsUserData();
			mSessionCreationArgs = session.getSessionCreationArgs();
		}
		// Capacity 100, load factor 0.9 and a concurrency level of 1, sized for a modest number of
		// stores.
		mCachedStoreLocations = new ConcurrentHashMap<Long, StoreLocation>(100, 0.9f, 1);
		mCachedPickupPointLocations = new ConcurrentHashMap<String, StoreLocation>(100, 0.9f, 1);

		// One fixed worker thread, so tasks queued through exec never run at the same time as each
		// other.
		mExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1,
				new NamedThreadFactory("xtciservice", 5)));
	}

	/**
	 * Starts without a session; the first call that runs needSession connects, because
	 * mAutoConnect is true.
	 */
	public XTCIService(XTCI xtci, XTCIServerData server, XTCIClientData client, String pushToken,
			ReloadableResourcesCache reloadableResourcesCache) {
		this(xtci, server, client, pushToken, null, reloadableResourcesCache);

	}

	/**
	 * Shares the backing XTCI, server and client data and the resources cache with the given
	 * service, and copies its push token and session info, including stored credentials. Caches,
	 * the executor and the push-forced state start fresh.
	 */
	public XTCIService(XTCIService service) {
		this(service.mXTCI, service.mServer, service.mClient, service.getPushToken(), service.getSessionInfo(),
				service.mReloadableResourcesCache);
	}

	/**
	 * Builds a service whose request and response callbacks log through XTCIImpl.DEBUG_Log, with
	 * no push token, no session and no resources cache.
	 */
	public static XTCIService createTest(XTCIServerData server, XTCIClientData client) {
		XTCI xtci = new XTCIImpl();
		xtci.setRequestCallback(new XTCIImpl.DEBUG_Log());
		xtci.setResponseCallback(new XTCIImpl.DEBUG_Log());
		return new XTCIService(xtci, server, client, null, null, null);
	}

	/**
	 * Submits the task to the single worker thread; the returned future carries the task's result
	 * or exception.
	 */
	private <T> ListenableFuture<T> exec(Callable<T> callable) {
		ListenableFuture<T> get = mExecutor.submit(callable);
		if (mDebug) {
			get.addCallback(new CalledHereCallback("xtciservice", false, true));
		}
		return get;
	}

	/**
	 * could return credentials
	 */
	public SessionInfo getSessionInfo() {
		synchronized (mConfigLock) {
			return new SessionInfo(mSessionValidUntil, mSession, mLoginName, mLoginPwd, mOAuthToken, mHasSingleSignOn,
					mXTCIPersistsUserData, getSessionCreationArgs());
		}
	}

	public XTCI getBackingXTCI() {
		return mXTCI;
	}

	/**
	 * if no session exists or is timed out, an exception will be thrown
	 * 
	 * @throws XTCIServiceException
	 *             if session is invalid or timed out
	 */
	private void needSession() throws XTCIServiceException, XTCIException {
		// Uses the stored OAuth token, so an automatic connect or reconnect started from here
		// carries it.
		needSession(this.mOAuthToken);
	}

	/**
	 * Goes through isConnected, so this check can itself create a session or replace an expired
	 * one and log in again before it returns.
	 */
	private void needSession(String oAuthToken) throws XTCIServiceException, XTCIException {
		if (!isConnected(oAuthToken)) {
			// no session or timed out
			throw new XTCIServiceException("session is invalid. Did you connect? " + this.mSession, 10000001);
		}
	}

	/**
	 * Only looks at local state through isLoggedIn and never contacts the server or reconnects.
	 */
	private void needLogin() throws XTCIServiceException, XTCIException {
		// we have already a session
		if (!isLoggedIn()) {
			throw new XTCIServiceException("login required");
		}
	}

	/**
	 * Always returns true in case of autoconnect.
	 * 
	 * @return
	 * @throws XTCIServiceException
	 */
	public synchronized boolean isConnected() throws XTCIServiceException, XTCIException {
		// Delegates with the stored token.
		return isConnected(this.mOAuthToken);
	}

	/**
	 * Always returns true in case of autoconnect.
	 * 
	 * @return
	 * @throws XTCIServiceException
	 */
	public synchronized boolean isConnected(String oAuthToken) throws XTCIServiceException, XTCIException {
		synchronized (mConfigLock) {
			// Before the first connect this connects and reports true without checking expiry; any
			// XTCIException from connect propagates to the caller.
			if (mAutoConnect && mServer != null && mClient != null && mSession == null) {
				connect(oAuthToken);
				return true;
			}
			return internalIsConnected(oAuthToken);
		}
	}

	/**
	 * Compares the session's expiry with the estimated server time. Example: connected when the
	 * server reported 10:00, five minutes of local time have passed, so the estimate is 10:05; a
	 * session valid until 10:04 counts as expired and is replaced.
	 */
	private synchronized boolean internalIsConnected(String oAuthToken) throws XTCIServiceException, XTCIException {
		synchronized (mConfigLock) {
			if (mSession == null) {
				// no session
				return false;
			}

			if (mSessionValidUntil.before(getCurrentServerTime())) {
				if (mAutoReconnectAfterSessionLifeEnd) {
					// timeout, we request a new one
					mSession = null;
					connect(oAuthToken);
					// A stored password is preferred; a stored token is used only when no password
					// is stored. With neither, the new session stays anonymous.
					if (mLoginName != null && mLoginPwd != null) {
						internalLogin(mLoginName, mLoginPwd);
					} else if (mOAuthToken != null) {
						internalLoginWithOAuth(mLoginName, oAuthToken);
					}

					return true;
				} else {
					// Timed out
					return false;
				}
			}

			// all is well
			return true;
		}
	}

	/**
	 * Returns the XTCIClientData associated with this service.
	 * 
	 * @return The XTCIClientData associated with this service.
	 */
	public XTCIClientData getClientData() {
		return mClient;
	}
	
	/**
	 * Returns the XTCIServerData associated with this service.
	 * 
	 * @return The XTCIServerData associated with this service.
	 */
	public XTCIServerData getServerData() {
		return mServer;
	}

	/**
	 * Changes the session. During this call the session may not be available and if an
	 * AsynchronuousTaskRunning needed a Session to be available they will fail.
	 * 
	 * @throws XTCIException
	 */
	public synchronized void connect() throws XTCIException, XTCIServiceException {
		// Passes null session and expiry, so internalConnect always requests a new session and
		// does not resume one.
		internalConnect(mServer, mClient, null, null, this.mOAuthToken);
	}

	/**
	 * Changes the session. During this call the session may not be available and if an
	 * AsynchronuousTaskRunning needed a Session to be available they will fail.
	 * 
	 * @throws XTCIException
	 */
	public synchronized void connect(String oAuthToken) throws XTCIException, XTCIServiceException {
		internalConnect(mServer, mClient, null, null, oAuthToken);
	}

	public ListenableFuture<Void> connectAsync() {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				connect();
				return null;
			}
		});
	}

	/**
	 * The given server and client are used only for this session request; mServer and mClient keep
	 * their values.
	 */
	public ListenableFuture<Void> connectAsync(final XTCIServerData server, final XTCIClientData client) {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				internalConnect(server, client, null, null);
				return null;
			}
		});
	}

	/**
	 * 
	 * @param server
	 * @param client
	 * @throws XTCIException
	 * @throws XTCIServiceException
	 */
	public synchronized void connect(XTCIServerData server, XTCIClientData client) throws XTCIException,
			XTCIServiceException {
		internalConnect(server, client, null, null);
	}

	/**
	 * Continues the connection with the given session and valid until.
	 * 
	 * @param server
	 * @param client
	 * @param session
	 * @param validUntil
	 */
	public ListenableFuture<Void> resumeConnectionAsync(final XTCIServerData server, final XTCIClientData client,
			final String session, final Date validUntil) {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				internalConnect(server, client, session, validUntil);
				return null;
			}
		});
	}

	/**
	 * 
	 * @param server
	 * @param client
	 * @param session
	 * @param validUntil
	 * @throws XTCIException
	 * @throws XTCIServiceException
	 */
	public synchronized void resumeConnection(XTCIServerData server, XTCIClientData client, String session,
			Date validUntil) throws XTCIException, XTCIServiceException {
		internalConnect(server, client, session, validUntil);
	}

	/**
	 * Resumes with the current server and client data; internalConnect first checks the given
	 * session with a getUser call.
	 */
	public synchronized void resumeConnection(String session, Date validUntil) throws XTCIException, XTCIServiceException {
		internalConnect(mServer, mClient, session, validUntil);
	}

	/**
	 * 
	 * @param server
	 * @param client
	 * @param session
	 * @param timestamps
	 *            [0]=the current time on server if we can call getUser, or 0 if failed.
	 * @return true if the session is valid, otherwise false if for any reason invalid
	 */
	private boolean internalIsSessionValid(XTCIServerData server, XTCIClientData client, String session,
			long[] timestamps) {
		UserResponse user = null;
		try {
			user = mXTCI.getUser(server, session);
			if (timestamps != null) {
				timestamps[0] = user.getServerTimestamp().getTime();
			}
		} catch (XTCIException e) {
			if (timestamps != null) {
				timestamps[0] = 0;
			}
			logger.warn("session invalid or not logged in. No benefit of resuming "
					+ Obfuscator.obfuscateString(session), e);
			return false;
		}

		// Non-null user means the probe call succeeded.
		return user != null;
	}

	/**
	 * needSession runs first, so this may create or renew a session before the probe and then test
	 * that session.
	 */
	public boolean isSessionValid() throws XTCIServiceException, XTCIException {
		needSession();
		return internalIsSessionValid(mServer, mClient, mSession, null);
	}

	public ListenableFuture<Boolean> isSessionValidAsync() throws XTCIServiceException {
		return exec(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return isSessionValid();
			}
		});
	}

	/**
	 * Retrieves the resources for "More" menue item asynchronously. throws Exception in case of any.
	 * XTCIException in case of an XTCI error XTCIServiceException in case of XTCIService error
	 * 
	 * @return
	 */
	public ListenableFuture<List<ReloadableResource>> getWebsiteMoreAsync() {
		// The list comes from getReloadableResources, so a call within 12 hours of the last fetch
		// reuses the cached response.
		return exec(new Callable<List<ReloadableResource>>() {
			@Override
			public List<ReloadableResource> call() throws Exception {
				try {
					ReloadableResourceResponse reloadableResources = getReloadableResources();
					return reloadableResources.getContent().getReloadableResources();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
		});
	}

	/**
	 * Dowloads a sitemap document.
	 * XTCIException in case of an XTCI error.
	 * 
	 * @param sitemapUrl
	 * @return
	 */
	public Document getSitemap(String sitemapUrl, ReloadableResourcesCache reloadableResourcesCache,
			int keyAccountId, Date serverDate) throws XTCIException {
		// Passes the resources cache, keyaccount and server date straight through to the backing
		// XTCI.
		return mXTCI.getSitemap(sitemapUrl, reloadableResourcesCache, keyAccountId, serverDate);
	}

	/**
	 * Searches partially for a Node that contains a attribute that matches value in an attribute that
	 * matches a name from attributeNames.
	 */
	@Nullable
	public static String getStringFromSitemapDocument(NodeList nodeList, @NotNull String value,
			@NotNull final List<String> attributeNames, @NotNull final List<String> attrLinkName) {
		int numnodes = nodeList.getLength();
		for (int curnode = 0; curnode < numnodes; curnode++) {
			Node node = nodeList.item(curnode);
			NamedNodeMap attrs = node.getAttributes();
			// Text and other nodes without attributes return null here; only their children are
			// searched.
			if (attrs != null) {
				for (String attributeName : attributeNames)
					// look for attributename, search value in this attribute value
					for (int curattr = 0; curattr < attrs.getLength(); curattr++) {
						Node attr = attrs.item(curattr);
						if (attr != null && attr.getNodeName() != null
								&& attributeName.toLowerCase().equals(attr.getNodeName().toLowerCase())
								&& attr.getNodeValue() != null
								&& value.toLowerCase().equals(attr.getNodeValue().toLowerCase())) {
							// link -> found for given valueIdentifier in given attributeName
							// now search for the given link identifier
							for (String linkIdentifier : attrLinkName)
								// we found attribute matching the value, now search for active link identifier
								for (int curattr2 = 0; curattr2 < attrs.getLength(); curattr2++) {
									Node attr2 = attrs.item(curattr2);
									if (attr2 != null && attr2.getNodeName() != null
											&& linkIdentifier.toLowerCase().equals(attr2.getNodeName().toLowerCase())
											&& attr2.getNodeValue() != null)
										return attr2.getNodeValue();
								}
						}
					}
			}
			// not found, recurse into children
			String result = getStringFromSitemapDocument(node.getChildNodes(), value, attributeNames, attrLinkName);
			if (result != null)
				return result;
		}

		return null;
	}

	/**
	 * Each of these URL getters looks up one fixed head id in the sitemap through
	 * getSpecificURLFromSitemap.
	 */
	public ListenableFuture<String> getURLCustomerCareAsync() {
		return getSpecificURLFromSitemap("pip-customercare");
	}

	public ListenableFuture<String> getURLMoreAsync() {
		return getSpecificURLFromSitemap("cp-gifts");
	}

	public ListenableFuture<String> getURLHPSAsync() {
		return getSpecificURLFromSitemap("dp-software");
	}

	public ListenableFuture<String> getURLAppsAsync() {
		return getSpecificURLFromSitemap("cp-apps");
	}

	public ListenableFuture<String> getNewURLAppsAsync() {
		return getSpecificURLFromSitemap("cp-app-mobile-overview");
	}

	public ListenableFuture<String> getURLCustomerExamplesAsync() {
		return getSpecificURLFromSitemap("cp-cewe-photobook:ov-examples");
	}

	public ListenableFuture<String> getURLSmartphoneCasesAsync() {
		return getSpecificURLFromSitemap("cp-app-smartphone-cases");
	}

	public ListenableFuture<String> getURLOrderingDeadlinesAsync() {
		return getSpecificURLFromSitemap("ip-order-times");
	}

	/**
	 * Adds the client id as an mps query parameter, choosing the separator by whether a query
	 * already exists. Example with client id 42: "/page" becomes "/page?mps=42" and "/page?x=1"
	 * becomes "/page?x=1&mps=42". Null stays null.
	 */
	protected String appendMpsQueryToHref(String urlHref) {
		if (urlHref == null) {
			return urlHref;
		}
		String delimiter = urlHref.indexOf('?') >= 0 ? "&" : "?";
		return String.format("%s%cmps=%s", urlHref, delimiter.charAt(0), mClient.getClientId());
	}

	/**
	 * Only the first resource of type "sitemap" is loaded; if there is none the future completes
	 * with null. The sitemap is passed its resource's last change date together with the resources
	 * cache and keyaccount.
	 */
	public ListenableFuture<String> getSpecificURLFromSitemap(final String headId) {
		return exec(new Callable<String>() {
			@Override
			public String call() throws Exception {
				try {
					ReloadableResourceResponse reloadableResources = getReloadableResources();
					List<ReloadableResource> rrs = reloadableResources.getContent().getReloadableResources();
					for (int i = 0, n = rrs.size(); i < n; i++) {
						ReloadableResource rr = rrs.get(i);
						if (rr.getResourceType().equals("sitemap")) {
							String sitemapURL = rr.getResourceURL().getValue();
							Document sitemap = getSitemap(sitemapURL, mReloadableResourcesCache,
									getClientData().getKeyaccountId(), rr.getLastChange().getValue());
							NodeList nodeList = sitemap.getChildNodes();
							List<String> names = new ArrayList<String>();
							names.add("headid");
							names.add("id");
							List<String> links = new ArrayList<String>();
							links.add("hrefAndroid");
							links.add("href");

							return getStringFromSitemapDocument(nodeList, headId, names, links);
						}

					}
					return null;
				} catch (Exception e) {
					// A missing network only changes the log message; the exception is rethrown in
					// both branches.
					if (Objects.traceContains(e, UnknownHostException.class)) {
						Log.w(this.getClass(), "no internet to load URL more");
						throw e;
					}

					e.printStackTrace();
					throw e;
				}
			}
		});
	}

	/**
	 * Returns null if no update was retrieved, otherwise the URL of the address layouts.
	 * 
	 * @param inOutModificationDate
	 * @return
	 * @throws XTCIException
	 */
	public String getAddressLayoutsUrl(@Nullable long[] inOutModificationDate) throws XTCIException, XTCIServiceException {
		List<ReloadableResource> rrs = getReloadableResources().getContent().getReloadableResources();
		for (ReloadableResource rr : rrs) {
			if (rr.getResourceType().equals("address_layouts")) {
				long last = inOutModificationDate != null ? inOutModificationDate[0] : -1L;
				long newDate = rr.getLastChange().getValue().getTime();
				if (newDate != last) {
					if (inOutModificationDate != null) {
						inOutModificationDate[0] = newDate;
					}
					return rr.getResourceURL().getValue();
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns null when no address layout resource exists or the host cannot be resolved; other
	 * exceptions are printed and rethrown.
	 */
	public ListenableFuture<AddressLayoutFile> getReloadableAddressLayouts() {
		return exec(new Callable<AddressLayoutFile>() {
			@Override
			public AddressLayoutFile call() throws Exception {
				try {
					ReloadableResourceResponse reloadableResources = getReloadableResources();
					List<ReloadableResource> rrs = reloadableResources.getContent().getReloadableResources();
					for (int i = 0, n = rrs.size(); i < n; i++) {
						ReloadableResource rr = rrs.get(i);
						if (rr.getResourceType().equals("address_layouts")) {
							String addressLayoutsUrl = rr.getResourceURL().getValue();

							return mXTCI.downloadAddressLayouts(addressLayoutsUrl, rr
									.getLastChange().getValue(), mReloadableResourcesCache, getClientData()
									.getKeyaccountId());
						}
					}
					return null;
				} catch (Exception e) {
					if (Objects.traceContains(e, UnknownHostException.class)) {
						Log.w(this.getClass(), "no internet to load URL more");
						return null;
					}
					e.printStackTrace();
					throw e;
				}
			}
		});
	}

	/**
	 * Search in category structur for category head ID.
	 * 
	 * @param result
	 *            category structure.
	 * @param headid
	 *            head id.
	 * @return SitemapResponseCat; catergory items. null: cannot found category.
	 */
	static public SitemapResponseCat utilSearchCatByHeadId(List<SitemapResponseCat> result, String headid) {
		SitemapResponseCat cat = null;

		for (int i = 0, n = result.size(); i < n; i++) {
			SitemapResponseCat s = result.get(i);
			if (s.getHeadId().equals(headid)) {
				cat = s;
				break;
			}

			if (s.getCats() != null) {
				cat = utilSearchCatByHeadId(s.getCats(), headid);
				if (cat == null) {
					continue;
				}
				break;
			}
		}

		return cat;
	}

	/**
	 * Searches only the given list, without descending into nested pages.
	 */
	static public SitemapResponsePage utilSearchPageById(List<SitemapResponsePage> result, String id) {
		for (int i = 0, n = result.size(); i < n; i++) {
			SitemapResponsePage s = result.get(i);
			if (s.getId().equals(id)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Resumes the given session or creates a new one if session or validUntil is missing.
	 * 
	 * @throws XTCIException
	 */
	private synchronized void internalConnect(XTCIServerData server, XTCIClientData client, String session,
			Date validUntil) throws XTCIException, XTCIServiceException {
		internalConnect(server, client, session, validUntil, null);
	}

	/**
	 * Creates a session when session or expiry is missing, otherwise checks the given one with
	 * getUser. The fields are replaced only at the end, so a failure leaves any previous session
	 * in place.
	 */
	private synchronized void internalConnect(XTCIServerData server, XTCIClientData client, String session,
			Date validUntil, String oAuthToken) throws XTCIException, XTCIServiceException {
		if (server == null || client == null) {
			throw new IllegalArgumentException();
		}

		Date ocsTime = null;
		XTCIException avoidedException = null;
		try {

			if (session == null || validUntil == null) {
				// Passes the current mSession along with the push token and creation args when
				// asking the balancing server for a new session.
				SessionResponse sessionResponse = mXTCI.createSessionOnBalancedServer(server, client, oAuthToken,
						getPushToken(), mSession, getSessionCreationArgs());
				session = sessionResponse.getContent().getOcsid().getValue();
				validUntil = sessionResponse.getContent().getValidUntil().getValue();
				ocsTime = sessionResponse.getServerTimestamp();
			} else {
				long[] foundTimestamp = new long[] { 0 };
				if (internalIsSessionValid(server, client, session, foundTimestamp)) {
					// use given timestamp
					ocsTime = new Date(foundTimestamp[0]);
				} else {
					// A RuntimeException is not caught by the XTCIException handler below, so an
					// unusable resumed session goes straight to the caller.
					throw new RuntimeException("the session is of no use");
				}
			}

		} catch (XTCIException ex) {
			// remember the error, it is thrown below if no session is available
			avoidedException = ex;
			session = null;
			validUntil = null;
			ocsTime = null;
			// Error code 1 is rethrown wrapped in a new XTCIException. Any other code reaches the
			// check below, where a null session with a recorded error rethrows the original, so
			// every XTCIException ends the call.
			if (ex.getErrorcode() == 1) {
				throw new XTCIException(ex.getErrorcode(), ex);
			}
		}

		if (session == null && avoidedException == null) {
			// no session and no error returned
			throw new RuntimeException("xtci does not provide loadbalancing information");
		}

		if (session == null && avoidedException != null) {
			// nothing more we can do
			throw avoidedException;
		}

		// Without a server time, the device clock becomes the base for getCurrentServerTime, so a
		// wrong device clock shifts every expiry check.
		if (ocsTime == null) {
			LoggerFactory.getLogger(this.getClass()).warn(
					"no servertime when connecting, timeoffset may invalidate session");
			ocsTime = new Date();
		}

		// Session, expiry and both time bases change together under the lock, so readers never see
		// a new session paired with an old time base.
		synchronized (mConfigLock) {
			LoggerFactory.getLogger(this.getClass()).debug("got new session {} valid until {}",
					Obfuscator.obfuscateString(session), validUntil);
			this.mSession = session;
			this.mSessionValidUntil = validUntil;
			mElapsedTimeWhenConnected = System.currentTimeMillis();
			mServerTimeWhenConnected = ocsTime;
		}
	}

	public void destroy() {
		this.mXTCI.destroy();
	}

	/**
	 * Returns the current time on the server, estimated from the server time at connect and the
	 * local time elapsed since then.
	 */
	public Date getCurrentServerTime() {
		if (mServerTimeWhenConnected == null) {
			LoggerFactory.getLogger(this.getClass()).warn("no server time known, returning current date...");
			return new Date();
		}
		long realElapsedTime = System.currentTimeMillis() - mElapsedTimeWhenConnected;

		return new Date(mServerTimeWhenConnected.getTime() + realElapsedTime);
	}

	/**
	 * The finally block clears session, credentials, SSO flags and every per-session cache even if
	 * destroySession throws. The static map of recorded changes is left untouched so it can be
	 * replayed after the next login.
	 */
	private synchronized void internalDisconnect(SessionEndReason reason, SessionEndMode mode, String message)
			throws XTCIServiceException, XTCIException {
		try {
			this.mXTCI.destroySession(mServer, mSession, mode, reason, message);
		} finally {
			synchronized (mConfigLock) {
				mSession = null;
				mSessionValidUntil = null;

				mLoginName = null;
				mLoginPwd = null;
				mOAuthToken = null;
				mHasSingleSignOn = null;
				mXTCIPersistsUserData = null;

				mCachedOrderingDetails = null;
				mCachedOrderingDetailsEOL = null;
				mCachedReloadableResources = null;
				mCachedReloadableResourcesEOL = null;
				mUserCache = null;
				mOrderCalculationCache = new OrderCalculationCache(0, null);
				mCachedStoreLocations.clear();
				mCachedPickupPointLocations.clear();
			}
		}
	}

	/**
	 * Closes the current session.
	 * 
	 * @throws XTCIServiceException
	 * @throws XTCIException
	 */
	public void disconnect(SessionEndReason reason, SessionEndMode mode, String message)
			throws XTCIServiceException, XTCIException {
		internalDisconnect(reason, mode, message);
	}

	public ListenableFuture<Void> disconnectAsync(final SessionEndReason reason, final SessionEndMode mode, final String message) {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				internalDisconnect(reason, mode, message);
				return null;
			}
		});
	}

	/**
	 * group must be non-null, since its id is read before the request.
	 */
	public GenericKeyaccountsResponse getKeyaccounts(int relationId, ShippingGroup group, String filter,
			KeyaccountsVisibility visibility) throws XTCIException, XTCIServiceException {
		needSession();

		return mXTCI.getKeyaccounts(mServer, mClient, relationId, group.getId(), filter, visibility);
	}

	/**
	 * 
	 * @param loginName
	 *            The mail address of the user.
	 * @param loginPwd
	 *            He / her password.
	 * @throws XTCIException
	 */
	private void internalLogin(String loginName, String loginPwd) throws XTCIException, XTCIServiceException {
		// try to reconnect
		internalForceReconnect();

		mXTCI.login(mServer, mSession, loginName, loginPwd);
		synchronized (mConfigLock) {
			LoggerFactory.getLogger(this.getClass()).debug("login success for {}",
					Obfuscator.obfuscateEmail(loginName));
			mLoginName = loginName;
			mLoginPwd = loginPwd;
		}

		if (!hasUserDataPersistence()) {
			List<ModOperation> updatedUserData = mUpdatedUserCache.get(new MissingBackChannelCacheKey(
					getClientData(), loginName));
			if (updatedUserData != null) {
				for (ModOperation modOp : updatedUserData) {
					modOp.perform(this);
				}
			}
		}
	}

	/**
	 * Login happens through session creation with the token during the forced reconnect; no
	 * separate login request is sent. The stored password is cleared so later re-logins use the
	 * token.
	 */
	private void internalLoginWithOAuth(String loginName, String oAuthToken) throws XTCIException, XTCIServiceException {
		// try to reconnect
		internalForceReconnect(oAuthToken);

		synchronized (mConfigLock) {
			LoggerFactory.getLogger(this.getClass()).debug("login success for token {}",
					Obfuscator.obfuscateString(oAuthToken));
			mLoginName = loginName;
			mLoginPwd = null;
			mOAuthToken = oAuthToken;
		}
	}

	/**
	 * Performs a real login, so on success the service stays logged in as that user. Because the
	 * forced reconnect first ends the previous session and clears stored credentials, a failure
	 * leaves the service without the earlier login.
	 */
	public boolean loginPossible(String loginName, String loginPwd) {
		try {
			internalLogin(loginName, loginPwd);
			return true;
		} catch (Exception e) {
			logger.warn("login not possible " + Obfuscator.obfuscateString(loginName), e);
		}
		return false;
	}

	public void login(String loginName, String loginPwd) throws XTCIException, XTCIServiceException {
		internalLogin(loginName, loginPwd);
	}

	public void updateSessionCreationArgs(List<String> sessionCreationArgs) throws XTCIException, XTCIServiceException {
		// The session is renewed only when setSessionCreationArgs reports new arguments, so new
		// args take effect on the server at once.
		if (setSessionCreationArgs(sessionCreationArgs)) {
			updateSessionIfNeeded();
		}
	}

	/**
	 * 
	 * @param sessionCreationArgs
	 * @return true if there are new arguments, false if it is equal or roughly the same.
	 */
	public boolean setSessionCreationArgs(List<String> sessionCreationArgs) {
		synchronized (mConfigLock) {
			List<String> old = this.mSessionCreationArgs;
			this.mSessionCreationArgs = Collections.unmodifiableList(sessionCreationArgs);
			return !de.brilaro.core.collections.Collections.valuesEquals(old, sessionCreationArgs);
		}
	}

	/**
	 * 
	 * @return null or the immutable list of args, which are associated with this session
	 */
	public @Nullable
	List<String> getSessionCreationArgs() {
		synchronized (mConfigLock) {
			return mSessionCreationArgs;
		}
	}

	public void loginWithToken(String loginName, String oAuthToken) throws XTCIException, XTCIServiceException {
		internalLoginWithOAuth(loginName, oAuthToken);
	}

	/**
	 * Requires a login; the disconnect clears stored credentials and the following connect leaves
	 * the service with an anonymous session.
	 */
	public void logout() throws XTCIServiceException, XTCIException {
		needLogin();
		disconnect(null, SessionEndMode.NORMAL, null);
		connect();
	}

	public ListenableFuture<Void> logoutAsync() {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				logout();
				return null;
			}
		});
	}

	/**
	 * Requests a new password for the given login, using a temporary session.
	 * 
	 * @throws XTCIException
	 */

	public void requestNewPassword(String email) throws XTCIException {
		SessionResponse response = mXTCI.createSession(mServer, mClient, null, getPushToken(), false, null,
				getSessionCreationArgs());
		String session = response.getContent().getOcsid().getValue();
		try {
			mXTCI.getNewPassword(mServer, session, email);
		} finally {
			// the temporary session is only needed for this request
			mXTCI.destroySession(mServer, session, SessionEndMode.NORMAL, SessionEndReason.OTHERS,
					"request new passwort");
		}
	}

	public ListenableFuture<Void> requestNewPasswordAsync(final String email) {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				requestNewPassword(email);
				return null;
			}
		});
	}

	/**
	 * 
	 * @param loginName
	 * @param loginPwd
	 */
	public ListenableFuture<Void> loginAsync(final String loginName, final String loginPwd) {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				internalLogin(loginName, loginPwd);
				return null;
			}
		});
	}

	public ListenableFuture<Void> loginAsyncWithToken(final String loginName, final String oAuthToken) {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				internalLoginWithOAuth(loginName, oAuthToken);
				return null;
			}
		});
	}

	/**
	 * These getters throw IllegalStateException rather than return null when the value is missing,
	 * so callers must check login or connect state first.
	 */
	public String getLoginName() {
		if (mLoginName == null) {
			throw new IllegalStateException("no login data available");
		}

		return mLoginName;
	}

	public String getLoginPassword() {
		if (mLoginPwd == null) {
			throw new IllegalStateException("no login data available");
		}
		return mLoginPwd;
	}

	public String getSession() {
		if (mSession == null) {
			throw new IllegalStateException("no login data available");
		}

		return mSession;
	}

	public String getOAuthToken() {
		if (mOAuthToken == null) {
			throw new IllegalStateException("no oAuthToken available");
		}
		return mOAuthToken;
	}

	/**
	 * Sets the push token and renews the session if the token has changed.
	 * 
	 * @param pushToken
	 * @throws XTCIServiceException
	 * @throws XTCIException
	 */
	public void updatePushToken(@Nullable String pushToken) throws XTCIException, XTCIServiceException {
		// Renews the session only when the token really changed, so repeated calls with the same
		// token cost no server request.
		if (setPushToken(pushToken)) {
			updateSessionIfNeeded();
		}
	}

	/**
	 * 
	 * @param pushToken
	 * @return true if there is a new pushtoken, otherwise false if it is the same as the old
	 */
	public boolean setPushToken(@Nullable String pushToken) {
		synchronized (mConfigLock) {
			String old = this.mPushToken;
			this.mPushToken = pushToken;
			return !Objects.equals(pushToken, old);
		}
	}

	public String getPushToken() {
		synchronized (mConfigLock) {
			return mPushToken;
		}
	}

	/**
	 * Returns true if the user has been logged in succesfully.
	 */
	public boolean isLoggedIn() {
		synchronized (mConfigLock) {
			LoggerFactory
					.getLogger(this.getClass())
					.debug("isLoggedIn(): login: {}, session valid until: {}, current server time: {} ",
							Obfuscator.obfuscateEmail(this.mLoginName), this.mSessionValidUntil,
							getCurrentServerTime());
			if ((mOAuthToken != null || mLoginName != null) && mSessionValidUntil != null
					&& mSessionValidUntil.after(getCurrentServerTime())) {
				return true;
			}
			return false;
		}
	}

	public boolean usesOAuthToken() {
		synchronized (mConfigLock) {
			return (mOAuthToken != null);
		}
	}

	/**
	 * Converts coupon whose id is <em>couponId</em> to {@link CouponData}.
	 * 
	 * @param couponId
	 * @param couponCheckResponse
	 * @return
	 */
	public CouponData getCouponData(String couponId, CouponCheckResponse couponCheckResponse) {
		Coupon coupon = couponCheckResponse.getContent().getCoupons().getCoupons().get(0);
		CouponCampaign campaign = new CouponCampaign(coupon.getCampaignNo(), couponId);

		return new CouponData(coupon, campaign);
	}

	/**
	 * Read from the ordering details, which may be up to 12 hours old.
	 */
	public boolean hasDoubleOptIn() throws XTCIException, XTCIServiceException {
		// choose between double and single opt-in
		OrderingDetailsResponse details = getOrderingDetails();
		return Bool.getBooleanOf(details.getContent().getDoi().getValue()).getValue();
	}

	public DOI getDOIStrategy() throws XTCIException, XTCIServiceException {
		return hasDoubleOptIn() ? DOI.SENDHASH : DOI.NONE;
	}

	/**
	 * Both checks run before any server call, so an invalid address or a password shorter than 6
	 * characters never reaches the server. Example: "abc12" has 5 characters and is rejected.
	 */
	public void createUser(String email, String password, boolean acceptNewsletter) throws XTCIServiceException,
			XTCIException {
		// first step
		needSession();

		// Matched case-insensitively, so addresses with capital letters are accepted.
		if (email == null || !email.matches(EMAILPATTERN)) {
			throw new XTCIServiceException("not an email address " + email);
		}

		if (password == null || password.length() < 6) {
			throw new XTCIServiceException("password to short");
		}

		UserInsertRequest request = new UserInsertRequest();
		request.setLogin(new InnerElementString(email));
		request.setContactEmail(new InnerElementString(email));
		request.setPwd(new InnerElementString(password));
		request.setAcceptNewsLetter(new InnerElementBoolean(acceptNewsletter));
		request.setDoi(new Doi(getDOIStrategy().getId()));

		// if is possible, so reconnect
		internalForceReconnect();

		mXTCI.insertUser(mServer, mSession, request);
		internalLogin(email, password);
	}

	public void createUser(String email, String password, String firstname, String lastname, boolean acceptNewsletter,
			String title) throws XTCIServiceException, XTCIException {
		createUser(email, password, firstname, lastname, acceptNewsletter, title, null, null, 0);
	}

	/**
	 * Besides login data, sends one billing address with number 0 and trusted status, holding
	 * title, names and the optional birthdate.
	 */
	public void createUser(String email, String password, String firstname, String lastname, boolean acceptNewsletter,
						   String title, String birthdate, String lastAppLocationId, int minimumAgeConfirmed) throws XTCIServiceException,
			XTCIException {
		// first step
		needSession();
		if (email == null || !email.matches(EMAILPATTERN)) {
			throw new XTCIServiceException("not an email address " + email);
		}
		if (password == null || password.length() < 6) {
			throw new XTCIServiceException("password to short");
		}
		UserInsertRequest request = new UserInsertRequest();
		request.setLogin(new InnerElementString(email));
		request.setContactEmail(new InnerElementString(email));
		request.setPwd(new InnerElementString(password));
		request.setAcceptNewsLetter(new InnerElementBoolean(acceptNewsletter));
		request.setDoi(new Doi(getDOIStrategy().getId()));
		// A null location id leaves the field out of the request.
		if (lastAppLocationId != null) {
			request.setLastLocationId(new InnerElementString(lastAppLocationId));
		}

		// Zero or a negative value leaves the field out of the request.
		if (minimumAgeConfirmed > 0) {
			request.setMinimumAgeConfirmed(new InnerElementInt(minimumAgeConfirmed));
		}

		// insert Address list and address with additional addtional information
		ArrayList<Address> addresses = new ArrayList<Address>();
		Address address = new Address();
		// init all other follower data in prepared way
		address.fillNullWithEmptyStrings();
		address.setSalutation(title);
		address.setFirstname(firstname);
		address.setLastname(lastname);
		if (birthdate != null) {
			address.setBirthdate(birthdate);
		}
		address.setNo(0);// TBL0
		address.setType(AddressEnums.Type.Billing.getId());
		address.setStatus(AddressEnums.Status.Trusted.getId());
		addresses.add(address);
		Addresses addlist = new Addresses();
		addlist.setAddresses(addresses);
		request.setAddresses(addlist);

		// if is possible, so reconnect
		internalForceReconnect();

		mXTCI.insertUser(mServer, mSession, request);
		internalLogin(email, password);
	}

	private synchronized void internalForceReconnect() throws XTCIException, XTCIServiceException {
		internalForceReconnect(null);
	}

	/**
	 * Disconnect failures are only logged; internalDisconnect has cleared local state in its
	 * finally block anyway, so connect always starts a fresh anonymous session, or one carrying
	 * the given token.
	 */
	private synchronized void internalForceReconnect(String oAuthToken) throws XTCIException, XTCIServiceException {
		try {
			this.disconnect(null, SessionEndMode.NORMAL, null);
		} catch (XTCIException e) {
			// does not matter
			LoggerFactory.getLogger(this.getClass()).warn("failed to disconnect", e);
		} catch (XTCIServiceException e) {
			// does not matter
			LoggerFactory.getLogger(this.getClass()).warn("failed to disconnect", e);
		}

		this.connect(oAuthToken);
	}

	/**
	 * Renews an existing session in one of three ways: reconnect when anonymous, log in again with
	 * the password if one is stored, or log in again with the token. Without a session nothing
	 * happens.
	 */
	public synchronized void updateSessionIfNeeded() throws XTCIException, XTCIServiceException {
		if (mSession != null) {
			// we have session and no login
			if (mLoginName == null) {
				// reconnect
				internalForceReconnect();
			} else if (mLoginPwd != null) {
				// relogin
				this.internalLogin(mLoginName, mLoginPwd);
			} else if (this.mOAuthToken != null) {
				// relogin with oauthtoken
				this.internalLoginWithOAuth(mLoginName, mOAuthToken);
			}
		}
	}

	public ListenableFuture<Void> createUserAsync(final String account, final String password,
			final boolean acceptNewsletter) {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				createUser(account, password, acceptNewsletter);
				return null;
			}
		});
	}

	public ListenableFuture<Void> createUserAsync(final String account, final String password,
			final String firstname, final String lastname, final boolean acceptNewsletter, final String title) {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				createUser(account, password, firstname, lastname, acceptNewsletter, title);
				return null;
			}
		});
	}

	public ListenableFuture<Void> createUserAsync(final String account, final String password,
			final String firstname, final String lastname, final boolean acceptNewsletter, final String title,
			final String birthdate, final String lastAppLocationId, final int minimumAgeConfirmed) {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				createUser(account, password, firstname, lastname, acceptNewsletter, title, birthdate,
						lastAppLocationId, minimumAgeConfirmed);
				return null;
			}
		});
	}

	/**
	 * update user and reload {@link #getUser()}
	 * 
	 * @param request
	 * @param reloadUserForOrderDetails
	 *            not evaluated, the user is always reloaded
	 * @return
	 * @throws XTCIException
	 * @throws XTCIServiceException
	 */
	private UserUpdateResponse updateUser(UserUpdateRequest request, boolean reloadUserForOrderDetails)
			throws XTCIException, XTCIServiceException {
		needSession();
		needLogin();

		// always adapt our choice of double opt-in to keep up with server changes
		request.setDoi(new Doi(getDOIStrategy().getId()));

		// always add our password
		request.setPwd(new InnerElementString(mLoginPwd));

		UserUpdateResponse response = this.mXTCI.updateUser(mServer, mSession, request);
		mOrderCalculationCache = new OrderCalculationCache(0, null);
		getUser(false);
		return response;
	}

	/**
	 * Static, so every instance in the process shares it, including copies made with the copy
	 * constructor. Keyed by client and login, it survives disconnects and is emptied only by
	 * clearUpdatedUserDataCache.
	 */
	private static Map<XTCIService.MissingBackChannelCacheKey, List<ModOperation>> mUpdatedUserCache = new ConcurrentHashMap<XTCIService.MissingBackChannelCacheKey, List<ModOperation>>();

	public void clearUpdatedUserDataCache() {
		mUpdatedUserCache.clear();
	}

	/**
	 * With useCache true, a cached user is returned without a server call; with false, or when
	 * nothing is cached, the user is fetched and stored. Both paths first require a session and a
	 * login.
	 */
	private UserResponse getUser(boolean useCache) throws XTCIServiceException, XTCIException {
		needSession();
		needLogin();
		UserResponse cache = mUserCache;
		if (!useCache || cache == null) {
			mUserCache = (cache = mXTCI.getUser(mServer, mSession));
		}
		return cache;
	}

	public UserResponse getUser() throws XTCIServiceException, XTCIException {
		return getUser(true);
	}

	public ListenableFuture<UserResponse> getUserAsync() {
		return exec(new Callable<UserResponse>() {
			@Override
			public UserResponse call() throws Exception {
				return getUser(true);
			}
		});
	}

	/**
	 * 
	 * @param loginName
	 * @param loginPwd
	 * @param acceptNewsletter
	 * @throws XTCIServiceException
	 * @throws XTCIException
	 */
	public void updateUser(String loginName, String loginPwd, boolean acceptNewsletter) throws XTCIServiceException,
			XTCIException {
		String oldLoginName = this.mLoginName;
		String oldLoginPwd = this.mLoginPwd;
		this.mLoginName = loginName;
		this.mLoginPwd = loginPwd;
		UserUpdateRequest request = new UserUpdateRequest();
		// always adapt our choice of double opt-in to keep up with server changes
		request.setDoi(new Doi(getDOIStrategy().getId()));
		request.setContactEmail(new InnerElementString(loginName));
		request.setLogin(new InnerElementString(loginName));
		request.setPwd(new InnerElementString(loginPwd));
		request.setAcceptNewsLetter(new InnerElementBoolean(acceptNewsletter));
		boolean updated = false;
		try {
			updateUser(request, false);
			updated = true;
		} finally {
			if (!updated) {
				this.mLoginName = oldLoginName;
				this.mLoginPwd = oldLoginPwd;
			}
		}

		// The change is recorded only after it succeeded, under the new login name, so replay
		// happens when that login is used again.
		if (!hasUserDataPersistence()) {
			getCachedOperations().add(new ModOperation_LoginPWDChange(request));
		}
	}

	/**
	 * 
	 * @param loginName
	 * @param loginPwd
	 * @param acceptNewsletter
	 * @param advertisingLock
	 * @param reorderReminder
	 * @param acceptSurvey
	 * @throws XTCIServiceException
	 * @throws XTCIException
	 */
	public void updateUser(String loginName, String loginPwd, boolean acceptNewsletter, boolean advertisingLock,
			boolean reorderReminder, boolean acceptSurvey) throws XTCIServiceException, XTCIException {
		String oldLoginName = this.mLoginName;
		String oldLoginPwd = this.mLoginPwd;
		this.mLoginName = loginName;
		this.mLoginPwd = loginPwd;
		UserUpdateRequest request = new UserUpdateRequest();
		// always adapt our choice of double opt-in to keep up with server changes
		request.setDoi(new Doi(getDOIStrategy().getId()));
		request.setContactEmail(new InnerElementString(loginName));
		request.setLogin(new InnerElementString(loginName));
		request.setPwd(new InnerElementString(loginPwd));
		request.setAcceptNewsLetter(new InnerElementBoolean(acceptNewsletter));
		request.setAdvertisingLock(new InnerElementBoolean(advertisingLock));
		request.setReorderReminder(new InnerElementBoolean(reorderReminder));
		request.setAcceptSurvey(new InnerElementBoolean(acceptSurvey));
		boolean updated = false;
		try {
			updateUser(request, false);
			updated = true;
		} finally {
			if (!updated) {
				this.mLoginName = oldLoginName;
				this.mLoginPwd = oldLoginPwd;
			}
		}

		if (!hasUserDataPersistence()) {
			getCachedOperations().add(new ModOperation_LoginPWDChange(request));
		}
	}

	/**
	 * Replaces mLoginName with the given name, which later requests and getCachedOperations then
	 * use.
	 */
	public void updateUserLastLocationId(String loginName, int lastLocationId) throws XTCIServiceException, XTCIException {
		this.mLoginName = loginName;
		UserUpdateRequest request = new UserUpdateRequest();
		// always adapt our choice of double opt-in to keep up with server changes
		request.setDoi(new Doi(getDOIStrategy().getId()));
		request.setLogin(new InnerElementString(loginName));
		request.setLastLocationId(new InnerElementString(String.valueOf(lastLocationId)));
		updateUser(request, false);
	}

	public void updateUser(LoyaltyPartnerData loyaltyPartnerData) throws XTCIServiceException, XTCIException {
		UserUpdateRequest request = new UserUpdateRequest();
		// always adapt our choice of double opt-in to keep up with server changes
		request.setDoi(new Doi(getDOIStrategy().getId()));
		request.setLogin(new InnerElementString(mLoginName));
		// A null argument sends an empty LoyaltyPartnerData rather than leaving the field out.
		request.setLoyaltyPartnerData(loyaltyPartnerData == null ? new LoyaltyPartnerData() : loyaltyPartnerData);
		updateUser(request, false);
	}

	public void updateUserMinAgeConfirmed(int minAgeConfirmed) throws XTCIException, XTCIServiceException {
		UserUpdateRequest request = new UserUpdateRequest();
		// always adapt our choice of double opt-in to keep up with server changes
		request.setDoi(new Doi(getDOIStrategy().getId()));
		request.setLogin(new InnerElementString(mLoginName));
		if (minAgeConfirmed > 0) {
			request.setMinimumAgeConfirmed(new InnerElementInt(minAgeConfirmed));
		}
		updateUser(request, true);
	}

	public void updateUserAcknowledgePaymentData(boolean acknowledgePaymentData) throws XTCIException, XTCIServiceException {
		UserUpdateRequest request = new UserUpdateRequest();
		// always adapt our choice of double opt-in to keep up with server changes
		request.setDoi(new Doi(getDOIStrategy().getId()));
		request.setLogin(new InnerElementString(mLoginName));
		request.setAcknowledgePaymentDatas(acknowledgePaymentData);
		updateUser(request, true);
	}

	/**
	 * The delete is followed by a disconnect and a fresh anonymous session, so the deleted account
	 * does not stay logged in. Disconnect errors are logged only, but connect errors propagate.
	 */
	public void deleteUser() throws XTCIServiceException, XTCIException {
		needLogin();
		this.mXTCI.deleteUser(mServer, mSession);
		// and disconnect now for not using keeping a deleted user loggedin
		try {
			this.disconnect(null, SessionEndMode.NORMAL, null);
		} catch (XTCIException e) {
			// maybe the session ends now for other reasons
			Log.e(getClass(), e);
		} catch (XTCIServiceException e) {
			// maybe the session ends now for other reasons
			Log.e(getClass(), e);
		}
		this.connect();
	}

	public ListenableFuture<Void> deleteUserAsync() {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				deleteUser();
				return null;
			}
		});
	}

	public ListenableFuture<Void> updateUserAsync(final String account, final String password,
			final boolean acceptNewsletter) {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				updateUser(account, password, acceptNewsletter);
				return null;
			}
		});
	}

	public ListenableFuture<Void> updateUserAsync(final String account, final String password,
			final boolean acceptNewsletter, final boolean advertisingLock, final boolean reorderReminder,
			final boolean acceptSurvey) {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				updateUser(account, password, acceptNewsletter, advertisingLock, reorderReminder, acceptSurvey);
				return null;
			}
		});
	}

	public ListenableFuture<Void> updateUserLastLocationIdAsync(final String login, final int lastLocationId) {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				updateUserLastLocationId(login, lastLocationId);
				return null;
			}
		});
	}

	public ListenableFuture<Void> updateUserMinAgeConfirmedAsync(final int minAgeConfirmed) {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				updateUserMinAgeConfirmed(minAgeConfirmed);
				return null;
			}
		});
	}

	/**
	 * 
	 * @param modifiers
	 * @return
	 * @throws XTCIException
	 */
	public PricelistResponse getPricelist(List<ShippingGroup> modifiers, List<TransferModel> transfers,
			List<DiscountType> discounts) throws XTCIException {
		return mXTCI.getPricelist(mServer, mClient, modifiers, transfers, discounts);
	}

	public ListenableFuture<PricelistResponse> getPricelistAsync(final List<ShippingGroup> shippingGroups,
			final List<TransferModel> transferModels, final List<DiscountType> discountTypes) {
		return exec(new Callable<PricelistResponse>() {
			@Override
			public PricelistResponse call() throws Exception {
				return getPricelist(shippingGroups, transferModels, discountTypes);
			}
		});
	}

	/**
	 * 
	 * @param transferModels
	 * @param discountTypes
	 * @param productIds
	 * @return
	 * @throws XTCIException
	 */
	public PricelistResponse getPricelistArtIds(List<TransferModel> transferModels, List<DiscountType> discountTypes,
			List<Integer> productIds) throws XTCIException {
		return mXTCI.getPricelistArtIds(mServer, mClient, transferModels, discountTypes, productIds);
	}

	public ListenableFuture<PricelistResponse> getPricelistArtIdsAsync(final List<TransferModel> transferModels,
			final List<DiscountType> discountTypes, final List<Integer> productIds) {
		return exec(new Callable<PricelistResponse>() {
			@Override
			public PricelistResponse call() throws Exception {
				return getPricelistArtIds(transferModels, discountTypes, productIds);
			}
		});
	}

	public PricelistResponse getPricelistForStore(List<Integer> productIds, int customerId, int storeSubKeyaccount) throws XTCIException {
		return mXTCI.getPricelistForStore(mServer, mClient, productIds, customerId, storeSubKeyaccount);
	}

	/**
	 * 
	 * @param productIds
	 * @param customerId
	 * @param storeSubKeyaccount
	 * @return
	 */
	public ListenableFuture<PricelistResponse> getPricelistForStoreAsync(final List<Integer> productIds, final int customerId,
			final int storeSubKeyaccount) {
		return exec(new Callable<PricelistResponse>() {
			@Override
			public PricelistResponse call() throws Exception {
				return getPricelistForStore(productIds, customerId, storeSubKeyaccount);
			}
		});
	}

	/**
	 * 
	 * @param relativeOffsetInHours
	 */
	private Date createDateInXHours(int relativeOffsetInHours) throws XTCIServiceException, XTCIException {
		return new Date(getCurrentServerTime().getTime() + TimeUnit.MILLISECONDS.convert(relativeOffsetInHours, TimeUnit.HOURS));
	}

	/**
	 * 
	 * @return
	 * @throws XTCIException
	 */
	public OrderingDetailsResponse getOrderingDetails() throws XTCIException, XTCIServiceException {
		synchronized (mConfigLock) {
			if (mCachedOrderingDetails != null && this.getCurrentServerTime().before(mCachedOrderingDetailsEOL)) {
				return mCachedOrderingDetails;
			}
		}
		OrderingDetailsResponse od = mXTCI.getOrderingDetails(mServer, mClient);
		Date ts = createDateInXHours(12);
		synchronized (mConfigLock) {
			mCachedOrderingDetails = od;
			mCachedOrderingDetailsEOL = ts;
			if (mBoolean_PushForceEnabled) {
				this.mBoolean_PushNonForce = mCachedOrderingDetails.getContent().getPushNotifications();
				mCachedOrderingDetails.getContent().setPushNotifications(true);
			}
		}
		return mCachedOrderingDetails;
	}

	/**
	 * Remembers the server's push value and overrides the cached details at once; responses
	 * fetched later are forced in getOrderingDetails.
	 */
	public void enablePushForced() {
		synchronized (mConfigLock) {
			if (mCachedOrderingDetails != null) {
				this.mBoolean_PushNonForce = mCachedOrderingDetails.getContent().getPushNotifications();
				mCachedOrderingDetails.getContent().setPushNotifications(true);
			}
			mBoolean_PushForceEnabled = true;
		}
	}

	/**
	 * Restores the remembered server value into the cached details, if any, and stops forcing
	 * later fetches.
	 */
	public void disablePushForced() {
		synchronized (mConfigLock) {
			if (mCachedOrderingDetails != null) {
				mCachedOrderingDetails.getContent().setPushNotifications(mBoolean_PushNonForce);
			}
			mBoolean_PushForceEnabled = false;
		}
	}

	/**
	 * Get all Terms/coniditions link from Backend.
	 * XTCIException
	 */
	public TermsResponse getTermsAndConditions() throws XTCIException, XTCIServiceException {
		return mXTCI.getTerms(mServer, mClient);
	}

	public ListenableFuture<TermsResponse> getTermsAndConditionsAsync() {
		return exec(new Callable<TermsResponse>() {
			@Override
			public TermsResponse call() throws Exception {
				return getTermsAndConditions();
			}
		});
	}

	public ListenableFuture<OrderingDetailsResponse> getOrderingDetailsAsync() {
		return exec(new Callable<OrderingDetailsResponse>() {
			@Override
			public OrderingDetailsResponse call() throws Exception {
				return getOrderingDetails();
			}
		});
	}

	/**
	 * Drops the user and order calculation caches so the next getUser and calculateOrder calls ask
	 * the server again.
	 */
	public void clearCalculationRelevantCaches() {
		mUserCache = null;
		mOrderCalculationCache = new OrderCalculationCache(0, null);
	}

	/**
	 * 
	 * @param order
	 * @return
	 * @throws XTCIServiceException
	 * @throws XTCIException
	 */
	public OrderDeclarationResponse declareOrder(OrderDeclarationRequest order) throws XTCIServiceException,
			XTCIException {
		needSession();
		needLogin();
		mUserCache = null;
		mOrderCalculationCache = new OrderCalculationCache(0, null);
		return this.mXTCI.declareOrder(mServer, mSession, order);
	}

	/**
	 * 
	 * @param calculationDetails
	 * @throws XTCIServiceException
	 * @throws XTCIException
	 */
	public OrderFamilyCalculationResponse calculateOrder(OrderFamilyCalculationRequest calculationDetails)
			throws XTCIServiceException, XTCIException {
		needSession();

		OrderFamilyCalculationResponse response = null;

		OrderCalculationCache ref = mOrderCalculationCache;

		int calcDetailsHash = calculationDetails.hashCode();

		if (ref.response != null && ref.requestHash == calcDetailsHash) {
			// we know that we have a result
			response = ref.response;
		} else {

			if (this.isLoggedIn()) {
				response = this.mXTCI.calculateOrder(mServer, mSession, calculationDetails);
			} else {
				// use stateless calculation if not logged in
				response = this.mXTCI.calculateOrder(mServer, mClient,
						new OrderFamilyCalculationStatelessRequest(calculationDetails));
			}

			mOrderCalculationCache = new OrderCalculationCache(calcDetailsHash, response);
		}

		return response;
	}

	/**
	 * 
	 * @throws XTCIServiceException
	 * @throws XTCIException
	 */
	public UploadCtrlResponse startUpload() throws XTCIException, XTCIServiceException {
		// Needs a logged-in session; the upload calls below check the same preconditions.
		needSession();
		needLogin();
		return this.mXTCI.startUpload(mServer, mSession);
	}

	/**
	 * 
	 * @param dataEntity
	 * @throws XTCIException
	 * @throws XTCIServiceException
	 */
	public void uploadEntity(Upload dataEntity, ProgressCallback<ProgressByteStream.ProgressBytes> progressCallback) throws XTCIException,
			XTCIServiceException {
		needSession();
		needLogin();

		// The MIME type comes from the file name's extension. Example: "photo.jpg" looks up "jpg"
		// in the map, while an extension the map does not know is sent as
		// application/octet-stream.
		File inputFile = new File(dataEntity.getFilename().getValue());
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(inputFile.getName());
		MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
		String mimeType = mimeTypes.getMimeTypeFromExtension(fileExtension);

		if (mimeType == null) {
			mimeType = "application/octet-stream";
		}

		this.mXTCI.uploadEntity(mServer, dataEntity, mimeType, inputFile, progressCallback);

	}

	/**
	 * 
	 * @throws XTCIException
	 * @throws XTCIServiceException
	 */
	public UploadCtrlResponse finishUpload() throws XTCIException, XTCIServiceException {
		needSession();
		needLogin();
		return this.mXTCI.finishUpload(mServer, mSession);
	}

	/**
	 * A null paymentId is passed through as is; the no-argument overload uses that.
	 */
	public OrderFinishResponse finishOrder(String paymentId) throws XTCIServiceException, XTCIException {
		needSession();
		needLogin();

		return this.mXTCI.finishOrder(mServer, mSession, paymentId);
	}

	public OrderFinishResponse finishOrder() throws XTCIServiceException, XTCIException {
		return finishOrder(null);
	}

	/**
	 * 
	 * @return
	 * @throws XTCIServiceException
	 */
	public List<DeliveryType> getDeliveryTypes() throws XTCIException, XTCIServiceException {
		List<DeliveryType> result = new ArrayList<DeliveryType>();
		int n = getOrderingDetails().getContent().getOrderSources().getOrderSources().size();
		for (int i = 0; i < n; i++) {
			OrderSource src = getOrderingDetails().getContent().getOrderSources().getOrderSources().get(i);
			if (src.getInputSource() == mClient.getInputSource().getId()) {
				DeliveryType type = DeliveryType.getById(src.getDeliveryType());
				if (type == null) {
					// unknown delivery types are skipped
					logger.error("got an unkown deliverytype " + src.getDeliveryType());
				} else {
					result.add(type);
				}
			}
		}

		return result;
	}

	public ListenableFuture<List<DeliveryType>> getDeliveryTypesAsync() {
		return exec(new Callable<List<DeliveryType>>() {
			@Override
			public List<DeliveryType> call() throws Exception {
				return getDeliveryTypes();
			}
		});
	}

	public List<ShippingGroup> getShippingGroups() throws XTCIException, XTCIServiceException {
		return getOrderingDetails().getContent().getGroups().getAsShippingGroups();
	}

	/**
	 * 
	 * @return
	 * @throws XTCIServiceException
	 */
	public CurrencyCode getCurrency() throws XTCIException, XTCIServiceException {
		// currencyid
		return CurrencyCode.getByCode(getOrderingDetails().getContent().getCurrencies().getCurrencies().get(0).getId());
	}

	/**
	 * 
	 * @return
	 * @throws XTCIException
	 * @throws XTCIServiceException
	 */
	public Date getLatestPricelistChange() throws XTCIException, XTCIServiceException {
		OrderingDetailsResponse response = getOrderingDetails();
		Date latestDate = null;
		List<Group> list = response.getContent().getGroups().getGroups();
		for (Group group : list) {
			if (latestDate == null || group.getLastChange().after(latestDate)) {
				latestDate = group.getLastChange();
			}
		}

		return new Date(latestDate.getTime());
	}

	/**
	 * Determined lazily from ordering details on first use and then kept until disconnect resets
	 * it.
	 */
	public boolean hasSingleSignOn() throws XTCIException, XTCIServiceException {
		if (mHasSingleSignOn == null) {
			determineSSOProperties();
		}
		return mHasSingleSignOn;
	}

	public boolean hasUserDataPersistence() throws XTCIException, XTCIServiceException {
		if (mXTCIPersistsUserData == null) {
			determineSSOProperties();
		}
		return mXTCIPersistsUserData;
	}

	/**
	 * Only the first client strategy exception entry is examined. Example: a myaccount strategy
	 * other than goto_url with a password strategy of goto_url gives single sign-on true and user
	 * data persistence true. The keyaccount check runs last, so it overrides every other result.
	 */
	private void determineSSOProperties() throws XTCIException, XTCIServiceException {
		ClientStrategyExceptions exceptions = getOrderingDetails().getContent().getClientStrategyExceptions();
		mHasSingleSignOn = false;

		if (exceptions != null) {
			List<ClientStrategyException> csExceptionList = exceptions.getClientStrategyExceptions();
			if (csExceptionList != null && csExceptionList.size() > 0) {
				ClientStrategyException cse = csExceptionList.get(0);
				if ("goto_url".equals(cse.getMyAccountStrategy())) {
					// no forms, always via sso services -> included are: new user, changed user,
					// reset password
					mHasSingleSignOn = true;
					mXTCIPersistsUserData = false;
				} else {
					// mobile api form handling
					if ("goto_url".equals(cse.getPasswordStrategy())) {
						// if the password reset is handled via single signon do not show form
						mHasSingleSignOn = true;
					} else {
						if ("goto_url".equals(cse.getUserinsertStrategy())) {
							// if the user insert is handled via single signon do not show form
							mHasSingleSignOn = true;
						}
					}
				}
			}
		}

		// A false set by the goto_url myaccount branch is kept; every other path defaults to true.
		if (mXTCIPersistsUserData == null) {
			mXTCIPersistsUserData = true;
		}

		if (mClient.getKeyaccountId() == KA_DE_PIXUM) {
			// do not store and never ask xtci for user data
			mXTCIPersistsUserData = false;
		}
	}

	/**
	 * Get all reloadable resources by xtci service, cached for 12 hours.
	 * 
	 * @return the reloadable resources response.
	 * @throws XTCIException
	 * @throws XTCIServiceException
	 */
	public ReloadableResourceResponse getReloadableResources() throws XTCIException, XTCIServiceException {
		synchronized (mConfigLock) {
			if (mCachedReloadableResources != null && this.getCurrentServerTime().before(mCachedReloadableResourcesEOL)) {
				return mCachedReloadableResources;
			}
		}
		ReloadableResourceResponse rr = this.mXTCI.getReloadableResources(mServer, mClient);
		Date ts = createDateInXHours(12);
		synchronized (mConfigLock) {
			mCachedReloadableResources = rr;
			mCachedReloadableResourcesEOL = ts;
		}
		return mCachedReloadableResources;
	}

	/**
	 * Translates a StoreNo to a StoreLocation, cached per store number.
	 * 
	 * @param storeno
	 * @return StoreLocation location.
	 */
	public StoreLocation getStore(long storeno) throws XTCIException {
		StoreLocation loc = mCachedStoreLocations.get(storeno);
		if (loc != null) {
			return new StoreLocation(loc);
		}

		LocationListResponse stores = mXTCI.getLocations(mServer, mClient, null, null, (int) storeno, false, false);
		if (stores == null || stores.getContent() == null || stores.getContent().getLocations() == null
				|| stores.getContent().getLocations().size() == 0) {
			// An empty or missing location list throws instead of returning null, and nothing is
			// cached.
			throw new XTCIException("store not found " + storeno);
		}

		mCachedStoreLocations.put(storeno, stores.getContent().getLocations().get(0));
		return stores.getContent().getLocations().get(0);

	}

	/**
	 * get an pickup point
	 */
	public StoreLocation getPickupPoint(String pickupPointId, int duration) throws XTCIException {
		StoreLocation loc = mCachedPickupPointLocations.get(pickupPointId);
		if (loc != null) {
			return new StoreLocation(loc);
		}

		PickupPointListResponse stores = mXTCI.getPickupPointLocations(mServer, mClient, null, null, pickupPointId,
				false, duration);
		if (stores == null || stores.getContent() == null || stores.getContent().getLocations() == null
				|| stores.getContent().getLocations().size() == 0) {
			throw new XTCIException.InvalidPickupPoint("store not found " + pickupPointId);
		}

		mCachedPickupPointLocations.put(pickupPointId, stores.getContent().getLocations().get(0));
		return stores.getContent().getLocations().get(0);
	}

	/**
	 * Return last vosited shop
	 * 
	 * @return {@link StoreLocation}
	 */
	public StoreLocation getLastStore() throws XTCIException, XTCIServiceException {
		UserResponseContent userResponseContent = getUser().getContent();
		if (userResponseContent.getLastLocationId() == null) {
			return null;
		}
		return getStore(Long.valueOf(userResponseContent.getLastLocationId().getValue()));
	}

	public ListenableFuture<StoreLocation> getLastStoreAsync() {
		return exec(new Callable<StoreLocation>() {

			@Override
			public StoreLocation call() throws Exception {
				return getLastStore();
			}
		});
	}

	/**
	 * Geta {@link StoreLocation} by-store-no
	 * 
	 * @param storeno
	 * @return {@link StoreLocation}
	 */
	public ListenableFuture<StoreLocation> getStoreAsync(final long storeno) {
		return exec(new Callable<StoreLocation>() {
			@Override
			public StoreLocation call() throws Exception {
				return getStore(storeno);
			}
		});
	}

	/**
	 * get a list of stores by zip and city
	 * 
	 */
	public LocationListResponse getStores(String zip, String city, boolean filterForPartnernetByClientConfig,
			boolean filterForOnSitePrinters) throws XTCIException {
		// The null store number leaves the search to zip and city.
		return mXTCI.getLocations(getServerData(), getClientData(), zip, city, null,
				filterForPartnernetByClientConfig, filterForOnSitePrinters);
	}

	/**
	 * get a list of stores by zip and city
	 * 
	 */
	public ListenableFuture<LocationListResponse> getStoresAsync(final String zip, final String city,
			final boolean filterForPartnernetByClientConfig, final boolean filterForOnSitePrinters) throws XTCIException {
		return exec(new Callable<LocationListResponse>() {

			@Override
			public LocationListResponse call() throws Exception {
				return getStores(zip, city, filterForPartnernetByClientConfig, filterForOnSitePrinters);
			}
		});
	}

	/**
	 * getSession throws IllegalStateException when no session exists; this call does not connect
	 * automatically.
	 */
	public OrderInfoList getOrderInfo(String orderId) throws XTCIException {
		return mXTCI.getOrderInfo(getServerData(), getSession(), orderId);
	}

	/**
	 * Get a list of stores by latitude.
	 */
	public LocationListResponse getStores(double latitude, double longitude, double distance,
			boolean filterForPartnernetByClientConfig, boolean filterForOnSitePrinters) throws XTCIException {
		return mXTCI.getLocations(getServerData(), getClientData(), latitude, longitude, distance,
				filterForPartnernetByClientConfig, filterForOnSitePrinters);
	}

	/**
	 * get a list of stores by latitude.
	 */
	public ListenableFuture<LocationListResponse> getStoresAsync(final double latitude, final double longitude,
			final double distance, final boolean filterForPartnernetByClientConfig, final boolean filterForOnSitePrinters)
			throws XTCIException {
		return exec(new Callable<LocationListResponse>() {
			@Override
			public LocationListResponse call() throws Exception {
				return getStores(latitude, longitude, distance, filterForPartnernetByClientConfig,
						filterForOnSitePrinters);
			}
		});
	}

	/**
	 * Check coupon order, discount, etc.
	 * using the normal session
	 */
	public ListenableFuture<CouponCheckResponse> checkCouponAsync(final String couponCode) {
		return exec(new Callable<CouponCheckResponse>() {
			@Override
			public CouponCheckResponse call() throws Exception {
				return checkCoupon(couponCode);
			}
		});
	}

	/**
	 * Check coupon order, discount, etc.
	 * using the normal session
	 */
	public CouponCheckResponse checkCoupon(String couponCode) throws XTCIException {
		return mXTCI.checkCoupon(mServer, mSession, couponCode);
	}

	/**
	 * Add address to current logged in user.
	 * 
	 * @param address
	 *            all information that needs to be update.
	 * @throws XTCIServiceException
	 * @throws XTCIException
	 */
	public Address addAddress(Address address, Type type, Status status) throws XTCIServiceException, XTCIException {
		needSession();
		needLogin();

		// work on a copy so the supplied Address stays unchanged
		Address clAddr = new Address(address);
		clAddr.setNo(0);// TRICK TBL0
		clAddr.setStatus(status.getId());
		clAddr.setAction(AddressEnums.Action.insert.getId());
		clAddr.setType(type.getId());
		// other follower data in address prepare data for update
		fillNullWithEmpty(clAddr);

		Addresses addrs = addAddressUnmodifiedInternal(clAddr).getContent().getAddresses();
		// TBL0 trick the id
		Address added = addrs.getByNo(clAddr.getNo());

		// Recorded after the server accepted the address, so it is replayed only when the server
		// does not keep user data.
		if (!hasUserDataPersistence()) {
			getCachedOperations().add(new ModOperation_AdressAdd(clAddr));
		}
		return new Address(added);

	}

	/**
	 * Sends one address through the private updateUser without recording it, which lets replay
	 * call this without adding another entry.
	 */
	private UserUpdateResponse addAddressUnmodifiedInternal(Address address) throws XTCIException, XTCIServiceException {
		UserUpdateRequest request = new UserUpdateRequest();
		request.setLogin(new InnerElementString(mLoginName));
		request.setAddresses(new Addresses());
		request.getAddresses().setAddresses(new ArrayList<Address>(1));
		request.getAddresses().getAddresses().add(address);

		// always adapt our choice of double opt-in to keep up with server changes
		request.setDoi(new Doi(getDOIStrategy().getId()));

		return updateUser(request, true);
	}

	/**
	 * Creates and stores an empty list on first use for the current client and login, so later
	 * additions land in the map.
	 */
	private List<ModOperation> getCachedOperations() {
		List<ModOperation> mods = mUpdatedUserCache.get(new MissingBackChannelCacheKey(getClientData(), mLoginName));
		if (mods == null) {
			mods = new ArrayList<ModOperation>();
			mUpdatedUserCache.put(new MissingBackChannelCacheKey(getClientData(), mLoginName), mods);
		}
		return mods;
	}

	public ListenableFuture<Address> addAddressAsync(final Address address, final Type type, final Status status) {
		return exec(new Callable<Address>() {
			@Override
			public Address call() throws Exception {
				return addAddress(address, type, status);
			}
		});
	}

	/**
	 * hasAnyAddress guards against a missing address list before the loop reads it.
	 */
	public boolean hasBillingAddress() throws XTCIServiceException, XTCIException {
		needSession();
		needLogin();
		UserResponse user = getUser(true);
		// xtci>gosession>gouser>content>addresses>address
		if (!hasAnyAddress()) {
			return false;
		}
		List<Address> address = user.getContent().getAddresses().getAddresses();
		for (Address a : address) {
			// Compares the parsed address type; the first billing address found decides.
			if (a.getAddressType() == Type.Billing) {
				return true;
			}
		}
		return false;
	}

	public boolean hasAnyAddress() throws XTCIServiceException, XTCIException {
		needSession();
		needLogin();
		UserResponse user = getUser(true);
		// xtci>gosession>gouser>content>addresses>address
		if (user.getContent().getAddresses() == null || user.getContent().getAddresses().getAddresses() == null
				|| user.getContent().getAddresses().getAddresses().size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Fills seven optional text fields with empty strings so an inserted address sends empty
	 * values rather than leaving them out.
	 */
	private void fillNullWithEmpty(Address a) {
		if (a.getSalutation() == null) {
			a.setSalutation("");
		}
		if (a.getTitle() == null) {
			a.setTitle("");
		}
		if (a.getStateProvince() == null) {
			a.setStateProvince("");
		}
		if (a.getPhone() == null) {
			a.setPhone("");
		}
		if (a.getFax() == null) {
			a.setFax("");
		}
		if (a.getMobilePhone() == null) {
			a.setMobilePhone("");
		}
		if (a.getCompany() == null) {
			a.setCompany("");
		}
	}

	/**
	 * Matches only on plain address data through equalsJustByPlainAddressData and returns a copy
	 * of the first match, or null.
	 */
	public Address findAddress(Address address) throws XTCIServiceException, XTCIException {
		UserResponse user = getUser();
		UserResponseContent content = user.getContent();
		if (content.getAddresses() != null && content.getAddresses().getAddresses() != null) {
			for (Address tmp : content.getAddresses().getAddresses()) {
				if (address.equalsJustByPlainAddressData(tmp)) {
					return new Address(tmp);
				}
			}
		}
		return null;
	}

	/**
	 * returns the first found billing address or null if no address was found.
	 */
	public Address getBillingAddress() throws XTCIServiceException, XTCIException {
		Address base = getFirstAddressOf(Type.Billing);
		if (base == null) {
			return null;
		}
		return new Address(base);
	}

	public ListenableFuture<Address> getBillingAddressAsync() {
		return exec(new Callable<Address>() {
			@Override
			public Address call() throws Exception {
				return getBillingAddress();
			}
		});
	}

	public Address getShippingAddress() throws XTCIServiceException, XTCIException {
		Address base = getFirstAddressOf(Type.Shipping);
		if (base == null) {
			return null;
		}
		return new Address(base);
	}

	public ListenableFuture<Address> getShippingAddressAsync() {
		return exec(new Callable<Address>() {
			@Override
			public Address call() throws Exception {
				return getShippingAddress();
			}
		});
	}

	/**
	 * Use always a new copy of getter result for edit or web service call, because there is a trick
	 * on TBL0 when add/insert.
	 */
	private Address getFirstAddressOf(Type type) throws XTCIServiceException, XTCIException {
		UserResponse user = getUser();
		UserResponseContent content = user.getContent();
		if (content.getAddresses() == null) {
			return null;
		}
		List<Address> addresses = content.getAddresses().getAddresses();
		for (Address a : addresses) {
			// property "type" here
			if (type.getId().equals(a.getType())) {

				return a;
			}
		}
		return null;
	}

	/**
	 * Delete address form user account.
	 */
	public void deleteAddress(long addressID) throws XTCIException, XTCIServiceException {
		needSession();
		needLogin();
		Address address = new Address();
		address.setId(addressID);
		address.setAction(AddressEnums.Action.delete.getId());

		UserUpdateRequest request = new UserUpdateRequest();
		request.setLogin(new InnerElementString(mLoginName));
		request.setAddresses(new Addresses());
		request.getAddresses().setAddresses(new ArrayList<Address>(1));
		request.getAddresses().getAddresses().add(address);

		updateUser(request, true);
	}

	/**
	 * 
	 * @param featureName
	 * @param featureValue
	 * @throws XTCIException
	 * @throws XTCIServiceException
	 */
	public void registerFeature(String featureName, String featureValue) throws XTCIException, XTCIServiceException {
		needSession();
		this.mXTCI.registerFeature(mServer, mClient, featureName, featureValue);
	}

	/**
	 * Update address to matain the user data.
	 * 
	 * @param address
	 * @throws XTCIException
	 * @throws XTCIServiceException
	 */
	public void updateAddress(long addressId, Address address, Status status) throws XTCIException, XTCIServiceException {
		needSession();
		needLogin();

		Address adr = new Address(address);
		adr.setNo(0);// TRICK TBL0?
		adr.setId(addressId); // property "id" here

		// fill up status
		adr.setStatus(status.getId());
		adr.setAction(AddressEnums.Action.update.getId());

		updateAddressUnmodifiedInternal(adr);
		if (!hasUserDataPersistence()) {
			getCachedOperations().add(new ModOperation_AdressUpdate(adr));
		}
	}

	private void updateAddressUnmodifiedInternal(Address address) throws XTCIException, XTCIServiceException {
		UserUpdateRequest request = new UserUpdateRequest();
		request.setLogin(new InnerElementString(mLoginName));
		request.setAddresses(new Addresses());
		request.getAddresses().setAddresses(new ArrayList<Address>(1));
		request.getAddresses().getAddresses().add(address);

		updateUser(request, true);
	}

	public ListenableFuture<Void> updateAddressAsync(final long addressID, final Address address,
			final Status processAddress) {
		return exec(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				updateAddress(addressID, address, processAddress);
				return null;
			}
		});
	}

	public ListenableFuture<AddressError> checkAddressAsync(final Address address) {
		return exec(new Callable<AddressError>() {
			@Override
			public AddressError call() throws Exception {
				return checkAddress(address);
			}
		});
	}

	/**
	 * Checks the address at xtci and returns its error, or an empty error if nothing was returned.
	 */
	public AddressError checkAddress(Address address) throws XTCIException {
		Address newAddr = address.clone();
		newAddr.setNo(0);
		ArrayList<Address> list = new ArrayList<Address>(1);
		list.add(newAddr);
		List<Address> addresses = list;

		// it only takes these properties
		newAddr.fillNullWithEmptyStrings();
		newAddr.setPrivateTaxNo(null);
		newAddr.setCompanyTaxNo(null);
		newAddr.setCountry(null);
		newAddr.setFax(null);
		newAddr.setLayout(null);
		newAddr.setMobilePhone(null);
		newAddr.setPhone(null);
		newAddr.setSalutation(null);
		newAddr.setStatus(null);
		newAddr.setTitle(null);
		newAddr.setHouse_no(null);
		newAddr.setHouse_no_additional(null);
		newAddr.setCompanyRegisterNo(null);
		newAddr.setBirthdate(null);
		newAddr.setMiddle_name(null);
		newAddr.setArea(null);

		// call web service
		AddressCheckResponse response = this.mXTCI.checkAddress(mServer, mClient, addresses);
		if (response.getContent() == null || response.getContent().getAddresses() == null
				|| response.getContent().getAddresses().getAddresses().size() == 0) {
			return new AddressError();
		}

		return response.getContent().getAddresses().getAddresses().get(0).getError();
	}

	/**
	 * Key for recorded changes: equal when both client and login are equal, with two nulls
	 * counting as equal, so one client can hold separate lists per login.
	 */
	private static class MissingBackChannelCacheKey {

		private final XTCIClientData client;
		private final String login;

		public MissingBackChannelCacheKey(XTCIClientData client, String login) {
			this.client = client;
			this.login = login;
		}

		public XTCIClientData getClient() {
			return client;
		}

		public String getLogin() {
			return login;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((client == null) ? 0 : client.hashCode());
			result = prime * result + ((login == null) ? 0 : login.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			MissingBackChannelCacheKey other = (MissingBackChannelCacheKey) obj;
			if (client == null) {
				if (other.client != null) {
					return false;
				}
			} else if (!client.equals(other.client)) {
				return false;
			}
			if (login == null) {
				if (other.login != null) {
					return false;
				}
			} else if (!login.equals(other.login)) {
				return false;
			}
			return true;
		}

	};

	/**
	 * A recorded change that can be run against a service after login; implementations use paths
	 * that do not record again.
	 */
	private abstract static class ModOperation {
		public abstract void perform(XTCIService service) throws XTCIServiceException, XTCIException;
	};

	/**
	 * Replays an address insert through addAddressUnmodifiedInternal.
	 */
	private static class ModOperation_AdressAdd extends ModOperation {

		private Address address;

		public ModOperation_AdressAdd(Address address) {
			this.address = address;
		}

		@Override
		public void perform(XTCIService service) throws XTCIServiceException, XTCIException {
			service.addAddressUnmodifiedInternal(address);
		}
	};

	/**
	 * Replays an address update through updateAddressUnmodifiedInternal.
	 */
	private static class ModOperation_AdressUpdate extends ModOperation {

		private Address address;

		public ModOperation_AdressUpdate(Address address) {
			this.address = address;
		}

		@Override
		public void perform(XTCIService service) throws XTCIServiceException, XTCIException {
			service.updateAddressUnmodifiedInternal(address);
		}
	};

	/**
	 * Replays the whole login and password update request; the private updateUser then overwrites
	 * its password with the currently stored one.
	 */
	private static class ModOperation_LoginPWDChange extends ModOperation {

		private UserUpdateRequest userUpdateRequest;

		public ModOperation_LoginPWDChange(UserUpdateRequest userUpdateRequest) {
			this.userUpdateRequest = userUpdateRequest;
		}

		@Override
		public void perform(XTCIService service) throws XTCIServiceException, XTCIException {
			service.updateUser(userUpdateRequest, true);
		}
	};

	/**
	 * Immutable in use: calculateOrder and the reset paths always build a new instance instead of
	 * changing fields.
	 */
	static class OrderCalculationCache {
		int requestHash;
		OrderFamilyCalculationResponse response;

		public OrderCalculationCache(int requestHash, OrderFamilyCalculationResponse response) {
			this.requestHash = requestHash;
			this.response = response;
		}
	}
}
