/*
 * Exposes a remote photo account as a DataSource: a fixed root with two fixed directories, one for
 * single photos and one for photo events, with events and their photos below. Logins build an API
 * with a Client made from string settings, post a password or refresh-token login, and keep the
 * session on that API. Every read first calls ensureSession, which reuses that session until it
 * expires and otherwise logs in again from the stored token. The api and token fields are shared
 * state: the authentication methods fill them, ensureSession replaces api, and logout clears both.
 */
package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.CWVersion;
import de.brilaro.cewe.cmp2.Client;
import de.brilaro.cewe.cmp2.account.session.CMPLoginWithPassword;
import de.brilaro.cewe.cmp2.account.session.CMPLoginWithToken;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.compat.CompatSession;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.exceptions.SessionRestrictedException;
import de.brilaro.cewe.cmp2.photoAlbums.CMPAlbum;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.PhotosEndpoint;
import de.brilaro.cewe.cmp2.system.redirect.CMPUrl;
import de.brilaro.cewe.cmp2.system.redirect.RedirectEndpoint;
import de.brilaro.core.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import std.Err;
import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSApiDataValidation;
import std.datasource.abstractions.ds.DSAuthenticationToken;
import std.datasource.abstractions.ds.DSBlobLocator;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSLogout;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class DataSourceCeweMyPhotos implements DataSource {
    /**
     * Serves both as the data source id and as the namespace of every Id built here.
     */
    public static final String ID = "cwcloud";

    /**
     * These keys name the same settings in the extra map given to the root-authentication methods
     * and in the stored token, so ensureSession can rebuild the Client from the token alone.
     */
    public static final String AUTH_API_KEY = "AUTH_API_KEY";
    public static final String AUTH_VERSION = "AUTH_VERSION";
    public static final String AUTH_LOCALIZED_CLIENT_NAME = "AUTH_LOCALIZED_CLIENT_NAME";
    public static final String AUTH_DEVICE_NAME = "AUTH_DEVICE_NAME";
    public static final String AUTH_TOKEN = "AUTH_TOKEN";
    public static final String AUTH_TRADING_PARTNER_ID = "AUTH_TRADING_PARTNER_ID";

    /**
     * The fixed ids nest below this root; the child ids used for reads are these ids extended by a
     * remote id, read back through getLastSegment.
     */
    public static final Id ROOT_ID = Id.createEmpty(ID);
    public static final Id PHOTO_ID = Id.create(ID, "Photo");
    public static final Id EVENT_ID = Id.create(ID, "PhotoEvent");

    /**
     * Set by updateAuthentication, read by ensureSession for token logins, and cleared by logout;
     * while it is null, a login by token is refused.
     */
    private DSAuthenticationToken.AuthDataToken token = null;
    /**
     * Replaced by every password or token login and cleared by logout; the JSON-session overload
     * writes its session into the instance already present here.
     */
    API api = null;
    /**
     * Declares only the None and Default isolation levels, matching the two levels that execute
     * accepts.
     */
    private final Capabilities capabilities = Capabilities.CapabilitiesBuilder.declare()
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
            .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
            .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default))
            .addAbstraction(Capabilities.Cap.guaranteed(DSAuthenticationToken.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSApiDataValidation.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSImageThumbnails.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSLogout.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSRemote.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSBlobLocator.class))
            .addProjection(Capabilities.Cap.guaranteed(DTId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
            .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
            .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
            .create();

    /**
     * One transaction instance, built with this data source, is handed to every execute call, so
     * all transactions share the api and token state held here.
     */
    private final DataSourceCeweMyPhotosTransaction transaction = new DataSourceCeweMyPhotosTransaction(this);


    public API getApi() {
        return api;
    }

    /**
     * Builds a synthetic directory entry with revision "0" and last-modified 1 for the fixed ids.
     * For example, PHOTO_ID gets DTParentId ROOT_ID, while ROOT_ID itself gets no parent field.
     */
    static DTO createFakeDTOForFixedId(Id id) {
        DTOBuilder builder = DTOBuilder.define(ID);
        builder.put(DTId.class, new DTId(id))
                .put(DTRevision.class, new DTRevision("0"))
                .put(DTLastMod.class, new DTLastMod(1L))
                .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));

        if (!id.equals(ROOT_ID)) {
            builder.put(DTParentId.class, new DTParentId(ROOT_ID));
        }

        return builder.create();
    }


    private static List<DTO> createFakeRootListing() {
        // Two entries in a fixed order: the photo directory first, then the event directory.
        List<DTO> list = new ArrayList<>(2);
        list.add(createFakeDTOForFixedId(PHOTO_ID));
        list.add(createFakeDTOForFixedId(EVENT_ID));
        return list;
    }


    public void setAPIIfNull(API api) {
        // Leaves an existing api, and the session it carries, untouched; only a missing api is
        // filled in.
        if (this.api == null) this.api = api;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        // Any other level returns invalidIsolationLevel without running the function.
        if (isolationLevel == IsolationLevel.None || isolationLevel == IsolationLevel.Default) {
            return function.apply(transaction);
        }

        return Result.err(DSErr.invalidIsolationLevel(isolationLevel));

    }

    @Override
    public String getId() {
        return ID;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Logs in with user name and password and returns token data from which ensureSession can
     * later log in again without the password.
     */
    protected Result<DSAuthenticationToken.AuthDataToken, DSErr> updateRootAuthentication(String user, String password, Map<String, String> extra) {
        // Checks run in order: user, password, then extra, and the first failure is returned; null
        // and empty strings are both refused.
        if (user == null || user.length() == 0)
            return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "Username empty."));

        if (password == null || password.length() == 0)
            return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "Password empty."));

        if (extra == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "Extra data needed."));
        }

        Result<Client, DSErr> result = createClient(extra);
        if (result.hasErr()) return Result.err(result.getErr());

        Client client = result.get();
        // A fresh API replaces any previous one before the login, because updateSession reads
        // this.api for the redirect lookup and stores the session on it.
        final API api = new API(client.getApiAccessKey(), client.getVersion().toString());
        this.api = api;
        this.api.setClient(client);

        CMPLoginWithPassword withPassword = new CMPLoginWithPassword(user, client.getDeviceName(), password, true);

        // updateSession turns a restricted session into AccountExpired, and only a session that
        // passes is stored on the api.
        Result<CMPSession, DSErr> loginResult = api.account.session.post(withPassword).let(this::updateSession);
        if (loginResult.hasErr()) return Result.castErr(loginResult);

        DSAuthenticationToken.AuthDataTokenBuilder token = new DSAuthenticationToken.AuthDataTokenBuilder();

        // Without a refresh token there is nothing to store for later token logins, so the call
        // fails with NoData even though the login succeeded.
        if (this.api.getSession() == null || this.api.getSession().getRefreshToken() == null)
            return Result.err(new DSErr(DSErr.DSErrType.NoData));

        // Joins user and refresh id with a bar; with user "u" and refresh id "r1" the value is
        // "u|r1", which ensureSession splits back into both parts.
        token.put(AUTH_TOKEN, user + "|" + this.api.getSession().getRefreshToken().getId());
        token.put(AUTH_API_KEY, extra.get(AUTH_API_KEY));
        token.put(AUTH_LOCALIZED_CLIENT_NAME, extra.get(AUTH_LOCALIZED_CLIENT_NAME));
        token.put(AUTH_DEVICE_NAME, extra.get(AUTH_DEVICE_NAME));
        token.put(AUTH_VERSION, extra.get(AUTH_VERSION));
        token.put(AUTH_TRADING_PARTNER_ID, extra.get(AUTH_TRADING_PARTNER_ID));

        return Result.ok(token.create());
    }

    /**
     * Turns the string settings into a Client. Each value is read from the map or taken as null,
     * then checkClientData rejects a missing or malformed one before any parsing that could throw.
     */
    static Result<Client, DSErr> createClient(Map<String, String> data) {
        final String apiKey = data.containsKey(AUTH_API_KEY) ? data.get(AUTH_API_KEY) : null;
        final String localizedClientName = data.containsKey(AUTH_LOCALIZED_CLIENT_NAME) ? data.get(AUTH_LOCALIZED_CLIENT_NAME) : null;
        final String version = data.containsKey(AUTH_VERSION) ? data.get(AUTH_VERSION) : null;
        final String deviceName = data.containsKey(AUTH_DEVICE_NAME) ? data.get(AUTH_DEVICE_NAME) : null;
        final String tradingPartnerId = data.containsKey(AUTH_TRADING_PARTNER_ID) ? data.get(AUTH_TRADING_PARTNER_ID) : null;

        Result<None, DSErr> check = checkClientData(apiKey, localizedClientName, version, deviceName, tradingPartnerId);
        if (!check.isOk())
            return Result.err(check.getErr());


        CWVersion cwVersion;
        try {
            cwVersion = CWVersion.parse(version);

        } catch (IllegalArgumentException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
        }

        int cwTradingPartnerId;
        try {
            // The trading partner id becomes an int; "42" gives 42, while "4x" or a value above
            // the int range throws NumberFormatException and yields ProtocolError.
            cwTradingPartnerId = Integer.valueOf(tradingPartnerId);
        } catch (NumberFormatException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
        }

        return Result.ok(new Client(apiKey, localizedClientName, cwVersion, deviceName, cwTradingPartnerId));

    }

    /**
     * Stores the token before anything else, so it stays in place even when the session check
     * below fails.
     */
    protected Result<DSAuthenticationToken.AuthDataToken, DSErr> updateAuthentication(DSAuthenticationToken.AuthDataToken token, boolean updateToken) {
        this.token = token;


        // With updateToken false no request is made and the token is returned as given. With true,
        // an api session still inside its validUntil is reused as is, so the new token only comes
        // into play once a token login is needed.
        if (updateToken) {
            Result<CMPSession, DSErr> sessionRes = ensureSession();
            if (!sessionRes.isOk())
                return Result.err(sessionRes.getErr());
        }


        return Result.ok(this.token);
    }

    /**
     * Checks the given client data.
     *
     * @param apiKey            api access key
     * @param clientName        localized client name
     * @param version           version
     * @param deviceName        device name
     * @param tradingPartnerId  trading partner id
     * @return Result.
     */
    private static Result<None, DSErr> checkClientData(String apiKey, String clientName, String version, String deviceName, String tradingPartnerId) {
        // Fields are checked in order and only the first failure is reported; null and empty are
        // treated alike. The parses below only validate, so callers parse again to obtain the
        // values.
        if (apiKey == null || apiKey.length() == 0) return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "AUTH_API_KEY needed."));
        if (clientName == null || clientName.length() == 0) return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "AUTH_LOCALIZED_CLIENT_NAME needed."));
        if (version == null || version.length() == 0) return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "AUTH_VERSION needed."));
        if (deviceName == null || deviceName.length() == 0) return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "AUTH_DEVICE_NAME needed."));
        if (tradingPartnerId == null || tradingPartnerId.length() == 0) return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "AUTH_TRADING_PARTNER_ID needed."));

        try {
           CWVersion.parse(version);
        } catch (IllegalArgumentException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
        }

        try {
            Integer.valueOf(tradingPartnerId);
        } catch (NumberFormatException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
        }

        return Result.none();
    }

    /**
     * Ensures a session and wraps the current {@link #api} into a {@link CompatSession}.
     *
     * @return An Result of {@link CompatSession}
     */
    public Result<ISession, DSErr> getSession() {
        // A new CompatSession wrapper over the current api is built on each call, after any login
        // that ensureSession needed.
        Result<CMPSession, DSErr> sessionResult = ensureSession();
        if (sessionResult.hasErr()) return Result.err(sessionResult.getErr());
        return Result.ok(new CompatSession(api));
    }

    /**
     * Sets session to delegated {@link #api} if there is no error; a restricted session is turned into an
     * {@link DSErr.DSErrType#AccountExpired} error.
     *
     * @param sessionResult the session.
     * @return CMPSession or an error.
     */
    private Result<CMPSession, DSErr> updateSession(Result<CMPSession, Err> sessionResult) {
        // Converts the error type first, then checks for a restricted session, and only after both
        // steps stores the session on the api.
        return sessionResult.let(CompatSession::mapErr)
                .failIf(s -> s.getSession().isRestricted(), () -> {

                    // The redirect lookup uses this.api, so callers must have set it to the api
                    // that made the login before this runs.
                    Result<CMPUrl, Err> urlResult = api.system.redirect.get(RedirectEndpoint.RedirectType.Storage);

                    // The exception carries the storage redirect URL when the lookup works and a
                    // null URL when it fails; either way the error type is AccountExpired.
                    if (urlResult.isOk())
                        return new DSErr(DSErr.DSErrType.AccountExpired, new SessionRestrictedException(urlResult.get().getUrl()));
                    else
                        return new DSErr(DSErr.DSErrType.AccountExpired, new SessionRestrictedException((String) null));


                })
                .onOk(api::setSession);
    }

    /**
     * Ensures a session, e.g. if there is no session yet try to get a new one.<br>
     * {@link DataSourceCeweMyPhotos#AUTH_TOKEN} is a compound string of the user name and the refresh token id, split it by {@link Pattern#quote} "|" before use and refresh token creation!
     *
     * @return session or error.
     */
    public Result<CMPSession, DSErr> ensureSession() {

        // An existing session on the current api is reused until its validUntil, so no login
        // request is made; a null api, a null or an expired session leads to a token login.
        if (api != null && api.getSession() != null && api.getSession().getSession().getValidUntil() > System.currentTimeMillis()) return Result.ok(api.getSession());

        // Reached only when no api exists, the api has no session, or its validUntil is not later
        // than the current time in milliseconds.
        if (token == null)
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "AuthTokenData is null."));

        String apiKey = token.getValue(AUTH_API_KEY, null);
        String clientName = token.getValue(AUTH_LOCALIZED_CLIENT_NAME, null);
        String version = token.getValue(AUTH_VERSION, null);
        String deviceName = token.getValue(AUTH_DEVICE_NAME, null);
        String tradingPartnerId = token.getValue(AUTH_TRADING_PARTNER_ID, null);

        // The token is validated by the same checks as the extra map at login, so a token with a
        // missing or malformed entry fails with ProtocolError before any request.
        Result<None, DSErr> checkResult = checkClientData(apiKey, clientName, version, deviceName, tradingPartnerId);
        if (checkResult.hasErr()) return Result.castErr(checkResult);

        CWVersion cwVersion;
        try {
            cwVersion = CWVersion.parse(version);
        } catch (IllegalArgumentException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
        }

        int cwTradingPartnerId;
        try {
            cwTradingPartnerId = Integer.valueOf(tradingPartnerId);
        } catch (NumberFormatException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
        }

        Client client = new Client(apiKey, clientName, cwVersion, deviceName, cwTradingPartnerId);

        // AUTH_TOKEN must hold "user|refreshId"; the bar is quoted because split takes a regex. A
        // token without a bar throws ArrayIndexOutOfBoundsException on parts[1], and a null
        // AUTH_TOKEN (as stored by the JSON-session overload) is refused as AuthenticationDenied.
        String authToken = token.getValue(AUTH_TOKEN, null);
        if (authToken == null)
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "AUTH_TOKEN is null."));
        String[] parts = authToken.split(Pattern.quote("|"));
        String userName = parts[0];
        String refreshId = parts[1];

        // this.api is replaced before the request, so it holds the new instance even when the
        // token login fails.
        API api = new API(client.getApiAccessKey(), client.getVersion().toString());
        this.api = api;
        this.api.setClient(client);

        CMPLoginWithToken loginWithToken = new CMPLoginWithToken(userName, client.getDeviceName(), refreshId);

        return api.account.session.post(loginWithToken).let(this::updateSession);
    }

    public Result<None, DSErr> logout() {
        // Logging out needs a live session, so an expired one is first renewed by token and then
        // deleted. Afterwards api and token are null, and any later ensureSession fails with
        // AuthenticationDenied until new authentication data is supplied.
        Result<CMPSession, DSErr> sessionResult = ensureSession();
        if (sessionResult.isOk()) {
            api.account.session.delete();
            api = null;
            token = null;
            return Result.none();
        } else {
            return Result.err(sessionResult.getErr());
        }
    }


    /**
     * Lists children after making sure of a session; a session failure is returned before any id
     * is examined.
     */
    public Result<Iterator<DTO>, DSErr> getEntriesForParentId(Id id, List<Class<? extends Field>> list) {
        Result<CMPSession, DSErr> sessionResult = ensureSession();

        if (sessionResult.isOk()) {

            // An id below EVENT_ID, but not EVENT_ID itself, names one event: its photos are
            // listed, and each gets that event id as parent through asDTO(id).
            if (id.startsWith(EVENT_ID) && !id.equals(EVENT_ID)) {

                return new CMPBaseIterator<CMPPhoto>(() -> api.photoEvents.allPhotos(id.getLastSegment()).get().let(CompatSession::mapErr)) {
                    @Override
                    protected Result<DTO, DSErr> asDTO(CMPPhoto item) {
                        return item.asDTO(id);
                    }
                }.revalidate();
            } else if (id.equals(ROOT_ID) || id.equals(EVENT_ID)) {
                return new CMPBaseIterator<CMPAlbum>(() -> api.photoEvents.get().let(CompatSession::mapErr)) {
                    @Override
                    protected Result<DTO, DSErr> asDTO(CMPAlbum item) {
                        return item.asDTO();
                    }
                }.revalidate();
            } else {
                // Any other parent, including PHOTO_ID, gets an empty iterator that is returned
                // without calling revalidate.
                return Result.ok(new CMPBaseIterator<CMPAlbum>(() -> Result.ok(new ArrayList<>())) {
                    @Override
                    protected Result<DTO, DSErr> asDTO(CMPAlbum album) {
                        return album.asDTO();
                    }
                });
            }

        } else {
            return Result.err(sessionResult.getErr());
        }
    }

    /**
     * Looks up one entry after making sure of a session, even for the fixed ids that need no
     * remote call.
     */
    public Result<Iterator<DTO>, DSErr> getEntryForId(Id id, List<Class<? extends Field>> list) {
        Result<CMPSession, DSErr> sessionResult = ensureSession();

        if (sessionResult.hasErr()) return Result.err(sessionResult.getErr());


        // Exact matches are handled first, so the two fixed directories are answered from
        // createFakeDTOForFixedId without reaching the prefix branches below.
        if (id.equals(PHOTO_ID) || id.equals(EVENT_ID)) {
            List<DTO> list1 = new ArrayList<>(1);
            list1.add(createFakeDTOForFixedId(id));
            return Result.ok(new DSStatic00PublicDeclarations.ListIterator<>(list1));
        }

        if (id.startsWith(PHOTO_ID)) {
            // A single photo is wrapped in a one-element list to fit the list-based iterator, and
            // asDTO gets a null parent because the photo is looked up by its own id.
            return new CMPBaseIterator<CMPPhoto>(() -> api.photos.get(id.getLastSegment()).map(Collections::<CMPPhoto>singletonList).let(CompatSession::mapErr)) {
                @Override
                protected Result<DTO, DSErr> asDTO(CMPPhoto photo) {
                    return photo.asDTO(null);
                }
            }.revalidate();

        } else if (id.startsWith(EVENT_ID)) {
            // A single event is fetched by the last id segment and wrapped in a one-element list.
            return new CMPBaseIterator<CMPAlbum>(() -> api.photoEvents.get(id.getLastSegment()).map(Collections::singletonList).let(CompatSession::mapErr)) {
                @Override
                protected Result<DTO, DSErr> asDTO(CMPAlbum item) {
                    return item.asDTO();
                }
            }.revalidate();
        } else if (id.equals(ROOT_ID)) {
            List<DTO> list2 = new ArrayList<>(1);
            list2.add(createFakeDTOForFixedId(id));
            return Result.ok(new DSStatic00PublicDeclarations.ListIterator<>(list2));
        } else {
            // Unknown ids yield an empty iterator, not an error.
            return Result.ok(new CMPBaseIterator<CMPAlbum>(() -> Result.ok(new ArrayList<>())) {
                @Override
                protected Result<DTO, DSErr> asDTO(CMPAlbum item) {
                    return item.asDTO();
                }
            });
        }
    }

    /**
     * Only photo ids are downloadable; the session is ensured only for them, so any other id
     * returns ResourceNotFound without a request.
     */
    public <Res> Result<Res, DSErr> download(Id id, ExceptionalFunction<Result<Res, Err>, InputStream, IOException> f) {
        if (id.startsWith(PHOTO_ID)) {
            // ensures session
            Result<CMPSession, DSErr> sessionResult = ensureSession();
            if (sessionResult.hasErr()) return Result.err(sessionResult.getErr());
            // Requests the JPEG at download size and passes the stream to f; f's Err result is
            // mapped to DSErr like the other calls.
            return api.photos.get(id.getLastSegment(), "jpg", PhotosEndpoint.PhotoSize.SizeDownload, f)
                    .let(CompatSession::mapErr);
        }

        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
    }

    /**
     * Sets the given session on the current {@link #api} and builds authentication data without a refresh token.
     *
     * @param session The session as JSON
     * @return The authentication data.
     */
    public Result<DSAuthenticationToken.AuthDataToken, DSErr> updateRootAuthentication(JSONObject session, Map<String, String> extra) {
        // Checks the session, then extra, then the client settings, returning the first failure;
        // unlike the password login, no Client is built from the settings here.
        if (session == null || session.length() == 0)
            return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "session empty."));

        if (extra == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "Extra data needed."));
        }

        final String apiKey = extra.containsKey(AUTH_API_KEY) ? extra.get(AUTH_API_KEY) : null;
        final String localizedClientName = extra.containsKey(AUTH_LOCALIZED_CLIENT_NAME) ? extra.get(AUTH_LOCALIZED_CLIENT_NAME) : null;
        final String version = extra.containsKey(AUTH_VERSION) ? extra.get(AUTH_VERSION) : null;
        final String deviceName = extra.containsKey(AUTH_DEVICE_NAME) ? extra.get(AUTH_DEVICE_NAME) : null;
        final String tradingPartnerId = extra.containsKey(AUTH_TRADING_PARTNER_ID) ? extra.get(AUTH_TRADING_PARTNER_ID) : null;

        Result<None, DSErr> check = checkClientData(apiKey, localizedClientName, version, deviceName, tradingPartnerId);
        if (!check.isOk())
            return Result.err(check.getErr());

        CMPSession cmpSession = CMPSession.factory().instance(session.toString());

        // api must already be set, for example through setAPIIfNull, because this line uses it
        // directly.
        api.setSession(cmpSession);


        DSAuthenticationToken.AuthDataTokenBuilder token = new DSAuthenticationToken.AuthDataTokenBuilder();
        // No refresh id exists here, so ensureSession cannot log in again by token once this
        // session passes its validUntil.
        token.put(AUTH_TOKEN, null);
        token.put(AUTH_API_KEY, extra.get(AUTH_API_KEY));
        token.put(AUTH_LOCALIZED_CLIENT_NAME, extra.get(AUTH_LOCALIZED_CLIENT_NAME));
        token.put(AUTH_DEVICE_NAME, extra.get(AUTH_DEVICE_NAME));
        token.put(AUTH_VERSION, extra.get(AUTH_VERSION));
        token.put(AUTH_TRADING_PARTNER_ID, extra.get(AUTH_TRADING_PARTNER_ID));

        return Result.ok(token.create());

    }


}
