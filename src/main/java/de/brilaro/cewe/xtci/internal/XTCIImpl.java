/*
 * Sends each order server operation as one XML POST and turns the XML answer into a typed
 * response. The interface methods only build a request, either a model class whose @Root names the
 * element or a generic OperationRequest with named parameters, and pass it to call. call marshals
 * it, posts it through send, unmarshals the answer and checks the head's error code. send carries
 * all HTTP traffic, including the raw file upload and the GET downloads of the sitemap and address
 * layouts; those downloads skip the XML envelope and use ReloadableResourcesCache to avoid
 * fetching unchanged content.
 */
package de.brilaro.cewe.xtci.internal;

import de.brilaro.cewe.xtci.XTCI;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.KeyaccountsVisibility;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressCheckResponse;
import de.brilaro.cewe.xtci.model.AddressLayoutFile;
import de.brilaro.cewe.xtci.model.Addresses;
import de.brilaro.cewe.xtci.model.ClientRequest;
import de.brilaro.cewe.xtci.model.ClientSessionRequest;
import de.brilaro.cewe.xtci.model.CouponCheckResponse;
import de.brilaro.cewe.xtci.model.EndSessionResponse;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.LoadBalancingResponse;
import de.brilaro.cewe.xtci.model.LoadBalancingServer;
import de.brilaro.cewe.xtci.model.LocationListResponse;
import de.brilaro.cewe.xtci.model.LoginResponse;
import de.brilaro.cewe.xtci.model.OperationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationResponse;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationStatelessRequest;
import de.brilaro.cewe.xtci.model.OrderFinishResponse;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PickupPointListResponse;
import de.brilaro.cewe.xtci.model.PricelistRequestArtIds;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.PusheventsResponse;
import de.brilaro.cewe.xtci.model.PusheventsUpdateResponse;
import de.brilaro.cewe.xtci.model.ReloadableResourceResponse;
import de.brilaro.cewe.xtci.model.SendNewPasswordResponse;
import de.brilaro.cewe.xtci.model.SessionRequest;
import de.brilaro.cewe.xtci.model.SessionResponse;
import de.brilaro.cewe.xtci.model.SessionStatistics;
import de.brilaro.cewe.xtci.model.TermsResponse;
import de.brilaro.cewe.xtci.model.TicketId;
import de.brilaro.cewe.xtci.model.Upload;
import de.brilaro.cewe.xtci.model.UploadCtrlResponse;
import de.brilaro.cewe.xtci.model.UserDeleteResponse;
import de.brilaro.cewe.xtci.model.UserInsertRequest;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.UserUpdateRequest;
import de.brilaro.cewe.xtci.model.UserUpdateResponse;
import de.brilaro.cewe.xtci.model.XTCIDates;
import de.brilaro.cewe.xtci.model.XTCIResponse;
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList;
import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.ProgressByteStream;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLDocType;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.Optional;

/**
 * The order server's client transport: every call marshals its request model to XML (with a
 * DOCTYPE naming the server's DTD URL), POSTs it to the controller URL of the
 * {@link XTCIServerData}, and unmarshals the answer into the response model. A response whose head
 * carries an error code other than 0 becomes an {@link XTCIException} with that code; transport
 * failures become XTCIExceptions with the client side codes -10002 (no connection), -10004
 * (timeout) and -10006 (HTTP error).
 */
public class XTCIImpl implements XTCI {
    private static final Logger logger = LoggerFactory.getLogger(XTCIImpl.class);

    /**
     * All the client side codes are negative; the server's own codes arrive in the response head,
     * and any nonzero one fails the call.
     */
    public static final int ERROR_CONNECTION = -10002;
    public static final int ERROR_TIMEOUT = -10004;
    public static final int ERROR_HTTP = -10006;
    /**
     * Used for failures that are not transport: marshalling errors, unreadable or headless
     * answers, malformed URLs and upload answers that cannot be parsed.
     */
    public static final int ERROR_PROTOCOL = -1;

    /**
     * Sent as the server protocol element of every session creation request.
     */
    private static final String PROTOCOL_VERSION = "2.3";
    /**
     * Both timeouts, 30 s to connect and 60 s between reads, surface as SocketTimeoutException and
     * so end as ERROR_TIMEOUT.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;
    /**
     * These tags key the two resources in ReloadableResourcesCache, for example SITEMAP.5.date for
     * key account 5.
     */
    private static final String TAG_SITEMAP = "SITEMAP";
    private static final String TAG_ADDRESS_LAYOUTS = "ADDRESS_LAYOUTS";

    /**
     * The fields are volatile so that a callback set on one thread is seen by calls on other
     * threads. call copies each one to a local once, so a callback cleared mid-call is not invoked
     * afterwards as null.
     */
    private volatile Function<String, Void> requestCallback;
    private volatile Function<String, Void> responseCallback;
    /**
     * Checked only at the start of call, so a call already past that check still completes.
     */
    private volatile boolean destroyed;

    /**
     * Logs every request and response it is handed.
     */
    public static class DEBUG_Log implements Function<String, Void> {
        @Override
        public Void apply(String input) {
            logger.debug("xtci: {}", input);
            return null;
        }
    }

    // ---- transport

    /**
     * Marshals the request with the given root element name, including the DOCTYPE of the server.
     */
    String toXml(XTCIServerData server, String rootName, Object request) throws XTCIException {
        try {
            // The document root takes the given name, and the marshaller fills it from the
            // request's annotated fields.
            Document doc = XMLHelper.createDocument(rootName);
            new XMLMarshaller().marshal(doc.getDocumentElement(), request);
            String body = XMLHelper.transform(doc, false);
            // Cuts the transformer's own declaration up to its closing ?>, so the result holds
            // exactly one declaration, followed directly by the DOCTYPE.
            if (body.startsWith("<?xml")) {
                body = body.substring(body.indexOf("?>") + 2).trim();
            }
            // When the server has no DTD URL, the DOCTYPE is left out entirely and the body
            // follows the declaration.
            String docType = server.getDtdUrl() == null ? "" : XMLDocType.createDOCTYPE(rootName, server.getDtdUrl().toString()).toString();
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + docType + body;
        } catch (RuntimeException e) {
            // Only runtime failures of the serializer are caught here; they become ERROR_PROTOCOL.
            throw new XTCIException(ERROR_PROTOCOL, e);
        }
    }

    private static String rootName(Object request) {
        Root root = request.getClass().getAnnotation(Root.class);
        if (root == null) {
            throw new IllegalArgumentException("no @Root on " + request.getClass());
        }
        return root.name();
    }

    <R extends XTCIResponse> R call(XTCIServerData server, Object request, Class<R> responseClass) throws XTCIException {
        // Serves typed model requests. Generic requests name their root explicitly through the
        // other overload, because one OperationRequest class serves many operations.
        return call(server, rootName(request), request, responseClass);
    }

    <R extends XTCIResponse> R call(XTCIServerData server, String rootName, Object request, Class<R> responseClass) throws XTCIException {
        // The steps run in a fixed order: refuse after destroy, marshal, hand the request to the
        // callback, post, hand over the raw answer, unmarshal, check the head. The response
        // callback therefore sees the answer even when it later fails to parse or carries an
        // error.
        if (destroyed) {
            throw new XTCIException("XTCIImpl is destroyed");
        }
        String xml = toXml(server, rootName, request);
        Function<String, Void> reqCb = requestCallback;
        if (reqCb != null) {
            reqCb.apply(xml);
        }
        // The body is posted as UTF-8 bytes, matching the encoding named in both the XML
        // declaration and the content type; ordinary calls report no progress.
        byte[] answer = post(server.getUrl(), xml.getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8", null);
        // The answer is decoded as UTF-8 whatever charset the server's headers name.
        String text = new String(answer, StandardCharsets.UTF_8);
        Function<String, Void> resCb = responseCallback;
        if (resCb != null) {
            resCb.apply(text);
        }
        R response;
        try {
            response = new XMLUnmarshaller().unmarshal(XMLHelper.load(text).getDocumentElement(), responseClass);
        } catch (Exception e) {
            // Any parse or mapping failure ends as an XTCIException whose cause is an
            // ERROR_PROTOCOL XTCIException that holds the original error.
            throw new XTCIException("XTCIImpl: could not read the answer to " + rootName, new XTCIException(ERROR_PROTOCOL, e));
        }
        // An answer must have a head with an error code; a missing head or code counts as a
        // protocol error, not as success.
        if (response == null || response.getHead() == null || response.getHead().getErrorcode() == null) {
            throw new XTCIException(ERROR_PROTOCOL, new IllegalStateException("XTCIImpl: answer to " + rootName + " has no head"));
        }
        // Any nonzero code, including a negative one, fails the call; the exception is built from
        // the response and the XML that was sent.
        if (response.getHead().getErrorcode().getValue() != 0) {
            // Gives the head an empty error text when it has none, so the head passed to the
            // exception never lacks one.
            if (response.getHead().getErrortext() == null) {
                response.getHead().setErrortext(new InnerElementString(""));
            }
            throw new XTCIException(response, xml);
        }
        return response;
    }

    /**
     * POSTs the body and returns the answer; progress (if given) is reported while sending.
     */
    private byte[] post(URL url, byte[] body, String contentType, ProgressCallback<ProgressByteStream.ProgressBytes> progress) throws XTCIException {
        // Wraps the byte array as a stream of known length, so send can use fixed-length
        // streaming.
        return send(url, "POST", new java.io.ByteArrayInputStream(body), body.length, contentType, progress);
    }

    /**
     * Opens a new connection on each call and always disconnects it in finally. A body is streamed
     * in 64 KiB chunks with a fixed Content-Length, so a large file never has to sit whole in
     * memory. Before each chunk the progress callback is asked whether to stop, and after it the
     * callback gets the running total: a 150 KiB file reports 64, 128 and 150 KiB against a total
     * of 150. Any status outside 200 to 299 becomes ERROR_HTTP; a successful answer is read fully
     * into memory.
     */
    private byte[] send(URL url, String method, InputStream body, long length, String contentType,
                        ProgressCallback<ProgressByteStream.ProgressBytes> progress) throws XTCIException {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(CONNECT_TIMEOUT_MS);
            con.setReadTimeout(READ_TIMEOUT_MS);
            con.setRequestMethod(method);
            if (body != null) {
                con.setDoOutput(true);
                // In fixed-length mode exactly length bytes must be written; writing more, or
                // closing after writing fewer, makes the connection throw an IOException, which
                // ends as ERROR_CONNECTION.
                con.setFixedLengthStreamingMode(length);
                con.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = con.getOutputStream()) {
                    byte[] buf = new byte[64 * 1024];
                    long sent = 0;
                    int n;
                    while ((n = body.read(buf)) > 0) {
                        // Checked before each chunk is written, so a stop takes effect within one
                        // chunk.
                        if (progress != null && progress.isInterrupted()) {
                            throw new XTCIException("XTCIImpl: upload interrupted");
                        }
                        out.write(buf, 0, n);
                        sent += n;
                        if (progress != null) {
                            progress.notifyProgress(new ProgressByteStream.ProgressBytes(sent, length));
                        }
                    }
                }
            }
            // getResponseCode completes the request and waits for the status line, so a slow
            // server shows up here as a read timeout.
            int status = con.getResponseCode();
            // Example: 204 passes, while 304 or 404 becomes ERROR_HTTP with the status and URL in
            // the cause's message.
            if (status < 200 || status >= 300) {
                throw new XTCIException(ERROR_HTTP, new IOException("XTCIImpl: HTTP " + status + " from " + url));
            }
            try (InputStream in = con.getInputStream()) {
                return readAll(in);
            }
        } catch (SocketTimeoutException e) {
            throw new XTCIException(ERROR_TIMEOUT, e);
        } catch (IOException e) {
            throw new XTCIException(ERROR_CONNECTION, e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Copies the stream to its end in 16 KiB reads; the result holds the complete answer in
     * memory.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * A plain GET without a body; a malformed URL string counts as a protocol error, not a
     * connection error.
     */
    private byte[] get(String url) throws XTCIException {
        try {
            return send(new URL(url), "GET", null, 0, null, null);
        } catch (MalformedURLException e) {
            throw new XTCIException(ERROR_PROTOCOL, e);
        }
    }

    // ---- request builders

    private static OperationRequest clientRequest(XTCIClientData client) {
        // With a null client the client data stays unset, and the request goes out without it.
        OperationRequest r = new OperationRequest();
        if (client != null) {
            r.setClientData(client);
        }
        return r;
    }

    /**
     * Requests tied to a session carry the session id instead of client data; parameters are
     * chained on afterwards with param.
     */
    private static OperationRequest sessionRequest(String sessionId) {
        OperationRequest r = new OperationRequest();
        r.setSessionId(new InnerElementString(sessionId));
        return r;
    }

    /**
     * Sets the session id on a typed request and returns the same object, so it can be passed
     * straight to call.
     */
    private static <T extends ClientSessionRequest> T withSession(T request, String sessionId) {
        request.setSessionId(new InnerElementString(sessionId));
        return request;
    }

    // ---- XTCI

    @Override
    public void uploadEntity(XTCIServerData server, Upload upload, String sessionId, File file,
                             ProgressCallback<ProgressByteStream.ProgressBytes> progressCallback) throws XTCIException {
        // The third argument is the file's MIME type as XTCIService passes it; anything that is
        // no MIME type is taken as the session id and sent along.
        boolean isMime = sessionId != null && sessionId.contains("/");
        // The upload goes to the controller URL itself, with query parameters added. '&' is used
        // when the URL already has a query: .../ctrl?a=1 becomes .../ctrl?a=1&upload_id=7.
        StringBuilder target = new StringBuilder(server.getUrl().toString());
        target.append(target.indexOf("?") >= 0 ? '&' : '?').append("upload_id=").append(upload.getId());
        try {
            if (!isMime && sessionId != null) {
                // Only a third argument that is not a MIME type is sent as session_id; a MIME type
                // becomes the Content-Type header instead.
                target.append("&session_id=").append(URLEncoder.encode(sessionId, "UTF-8"));
            }
            if (upload.getFilename() != null && upload.getFilename().getValue() != null) {
                // Only the last path segment of the stored file name is sent, so /tmp/a/photo.jpg
                // becomes photo.jpg.
                target.append("&filename=").append(URLEncoder.encode(new File(upload.getFilename().getValue()).getName(), "UTF-8"));
            }
            try (InputStream in = new FileInputStream(file)) {
                // The file is streamed from disk with its length as Content-Length, so progress
                // and interruption work as in any other send.
                byte[] answer = send(new URL(target.toString()), "POST", in, file.length(),
                        isMime ? sessionId : "application/octet-stream", progressCallback);
                String text = new String(answer, StandardCharsets.UTF_8);
                // No XML request is built here, so only the response callback is invoked.
                if (responseCallback != null) {
                    responseCallback.apply(text);
                }
                // An empty answer counts as success. A non-empty one is parsed only to look for a
                // nonzero error code, and an answer without a head is also accepted.
                if (!text.trim().isEmpty()) {
                    XTCIResponse response = new XMLUnmarshaller().unmarshal(XMLHelper.load(text).getDocumentElement(), XTCIResponse.class);
                    if (response != null && response.getHead() != null && response.getHead().getErrorcode() != null
                            && response.getHead().getErrorcode().getValue() != 0) {
                        throw new XTCIException(response, target.toString());
                    }
                }
            }
        } catch (XTCIException e) {
            throw e;
        } catch (IOException e) {
            throw new XTCIException(ERROR_CONNECTION, e);
        } catch (Exception e) {
            throw new XTCIException(ERROR_PROTOCOL, e);
        }
    }

    @Override
    public List<XTCIServerData> getLoadBalancingServer(XTCIServerData server, XTCIClientData clientData) throws XTCIException {
        LoadBalancingResponse response = call(server, "loadbalancing_request", clientRequest(clientData), LoadBalancingResponse.class);
        List<XTCIServerData> ret = new ArrayList<>();
        if (response.getContent() != null && response.getContent().getServers() != null) {
            // An entry without its own DTD URL inherits the one of the server that was asked. An
            // entry with a bad URL is logged and skipped, so the list can be shorter than the
            // answer, or even empty.
            for (LoadBalancingServer s : response.getContent().getServers()) {
                try {
                    ret.add(XTCIServerData.create(new URL(s.getUrl()),
                            s.getDtdUrl() == null ? server.getDtdUrl() : new URL(s.getDtdUrl())));
                } catch (MalformedURLException e) {
                    logger.warn("ignoring bad server url {}", s.getUrl());
                }
            }
        }
        return ret;
    }

    @Override
    public ReloadableResourceResponse getReloadableResources(XTCIServerData server, XTCIClientData clientData) throws XTCIException {
        return call(server, "reloadableresource_request", clientRequest(clientData), ReloadableResourceResponse.class);
    }

    @Override
    public TermsResponse getTerms(XTCIServerData server, XTCIClientData clientData) throws XTCIException {
        return call(server, "terms_request", clientRequest(clientData), TermsResponse.class);
    }

    /**
     * Logs the user into the session (XTCIService passes session id, login name, password).
     */
    @Override
    public LoginResponse login(XTCIServerData server, String sessionId, String loginName, String password) throws XTCIException {
        // The login name and password go as named parameters of the generic request, next to the
        // session id.
        return call(server, "login_request", sessionRequest(sessionId).param("login", loginName).param("pwd", password), LoginResponse.class);
    }

    @Override
    public OrderingDetailsResponse getOrderingDetails(XTCIServerData server, XTCIClientData clientData) throws XTCIException {
        return call(server, "orderingdetails_request", clientRequest(clientData), OrderingDetailsResponse.class);
    }

    /**
     * Creates a session (XTCIService passes the OAuth token or null, the push token, a keep-login
     * flag, the id of a former session and the session creation arguments).
     */
    @Override
    public SessionResponse createSession(XTCIServerData server, XTCIClientData clientData, String oAuthToken, String pushToken,
                                         boolean stayLogedIn, String parentSessionId, List<String> requestedFeatures) throws XTCIException {
        // The request carries the client data and protocol version, plus the parent session, push
        // token and statistics when they are given.
        SessionRequest request = new SessionRequest();
        request.setClientData(clientData);
        request.setServerProtocol(new InnerElementString(PROTOCOL_VERSION));
        // A parent session id is sent as the ticket id with the parent flag set.
        if (parentSessionId != null) {
            TicketId ticket = new TicketId();
            ticket.setValue(parentSessionId);
            request.setTicketId(ticket);
            request.setParentId(true);
        }
        if (pushToken != null) {
            request.setPushToken(new InnerElementString(pushToken));
        }
        // Statistics are copied from the client data only when present; a null clientData throws
        // NullPointerException here.
        if (clientData.getStatistics() != null) {
            request.setStatistics(new SessionStatistics(clientData.getStatistics()));
        }
        return call(server, request, SessionResponse.class);
    }

    /**
     * Asks the server for the balanced server list and creates the session on the first one (on
     * the given server if the list is empty).
     */
    @Override
    public SessionResponse createSessionOnBalancedServer(XTCIServerData server, XTCIClientData clientData, String oAuthToken,
                                                         String pushToken, String parentSessionId, List<String> requestedFeatures) throws XTCIException {
        List<XTCIServerData> servers = getLoadBalancingServer(server, clientData);
        // Only the first listed server is used; if the session creation there fails, no other
        // server is tried. The keep-login flag is always false on this path.
        XTCIServerData target = servers.isEmpty() ? server : servers.get(0);
        return createSession(target, clientData, oAuthToken, pushToken, false, parentSessionId, requestedFeatures);
    }

    @Override
    public OrderFamilyCalculationResponse calculateOrder(XTCIServerData server, XTCIClientData clientData,
                                                         OrderFamilyCalculationStatelessRequest request) throws XTCIException {
        // The stateless calculation identifies the client by a ClientRequest set on the caller's
        // request, which is changed in place.
        ClientRequest client = new ClientRequest();
        client.setClientData(clientData);
        request.setClient(client);
        return call(server, request, OrderFamilyCalculationResponse.class);
    }

    @Override
    public OrderFamilyCalculationResponse calculateOrder(XTCIServerData server, String sessionId, OrderFamilyCalculationRequest request) throws XTCIException {
        // The stateful variant uses the session instead, and it also sets the id on the caller's
        // request object.
        return call(server, withSession(request, sessionId), OrderFamilyCalculationResponse.class);
    }

    @Override
    public EndSessionResponse destroySession(XTCIServerData server, String sessionId, SessionEndMode endMode,
                                             SessionEndReason endReason, String comment) throws XTCIException {
        // Enum values are sent by their string ids, so ABORTED_BY_USER goes as aborted_by_user and
        // OTHERS as others.
        OperationRequest r = sessionRequest(sessionId)
                .param("end_mode", endMode == null ? null : endMode.getId())
                .param("end_reason", endReason == null ? null : endReason.getId())
                .param("comment", comment);
        return call(server, "endsession_request", r, EndSessionResponse.class);
    }

    @Override
    public UserUpdateResponse insertUser(XTCIServerData server, String sessionId, UserInsertRequest request) throws XTCIException {
        return call(server, withSession(request, sessionId), UserUpdateResponse.class);
    }

    @Override
    public UserUpdateResponse updateUser(XTCIServerData server, String sessionId, UserUpdateRequest request) throws XTCIException {
        return call(server, withSession(request, sessionId), UserUpdateResponse.class);
    }

    @Override
    public UserResponse getUser(XTCIServerData server, String sessionId) throws XTCIException {
        return call(server, "user_request", sessionRequest(sessionId), UserResponse.class);
    }

    @Override
    public AddressCheckResponse checkAddress(XTCIServerData server, XTCIClientData clientData, List<Address> addresses) throws XTCIException {
        AddressCheckRequest request = new AddressCheckRequest();
        request.setClientData(clientData);
        // The address list goes into an Addresses wrapper, so it serializes as one addresses
        // element around the entries.
        Addresses list = new Addresses();
        list.setAddresses(addresses);
        request.setAddresses(list);
        return call(server, "addresscheck_request", request, AddressCheckResponse.class);
    }

    /**
     * The address check request: the client elements and the addresses to check.
     */
    @Root(name = "addresscheck_request")
    public static class AddressCheckRequest extends ClientRequest {
        /**
         * order = 8 sets this element's position among the serialized elements, relative to those
         * inherited from ClientRequest.
         */
        @de.brilaro.xml.serializer.reflection.Element(name = "addresses", order = 8)
        private Addresses addresses;

        public void setAddresses(Addresses addresses) {
            this.addresses = addresses;
        }
    }

    @Override
    public CouponCheckResponse checkCoupon(XTCIServerData server, String sessionId, String couponCode) throws XTCIException {
        return call(server, "couponcheck_request", sessionRequest(sessionId).param("coupon_code", couponCode), CouponCheckResponse.class);
    }

    @Override
    public PricelistResponse getPricelist(XTCIServerData server, XTCIClientData clientData, List<ShippingGroup> shippingGroups,
                                          List<TransferModel> transferModels, List<DiscountType> discountTypes) throws XTCIException {
        OperationRequest r = clientRequest(clientData);
        // Each shipping group is added as a repeated group parameter; a null list adds nothing.
        if (shippingGroups != null) {
            for (ShippingGroup g : shippingGroups) {
                r.param("group", g.getId());
            }
        }
        addModelsAndDiscounts(r, transferModels, discountTypes);
        return call(server, "pricelist_request", r, PricelistResponse.class);
    }

    /**
     * Adds one repeated parameter per list entry: the integer id for transfer models and the
     * letter id for discount types. EXPRESS and QUANTITY give transfer_model 2 and discount_type
     * M; a null list adds nothing.
     */
    private static void addModelsAndDiscounts(OperationRequest r, List<TransferModel> transferModels, List<DiscountType> discountTypes) {
        if (transferModels != null) {
            for (TransferModel m : transferModels) {
                r.param("transfer_model", m.getId());
            }
        }
        if (discountTypes != null) {
            for (DiscountType d : discountTypes) {
                r.param("discount_type", d.getId());
            }
        }
    }

    @Override
    public PricelistResponse getPricelistArtIds(XTCIServerData server, XTCIClientData clientData, List<TransferModel> transferModels,
                                                List<DiscountType> discountTypes, List<Integer> artNrs) throws XTCIException {
        // Unlike getPricelist, this typed request holds the article numbers, transfer models,
        // discount types and input sources as separate lists of value elements; a null argument
        // list becomes an empty one.
        PricelistRequestArtIds request = new PricelistRequestArtIds();
        request.setClientData(clientData);
        List<InnerElementInt> ids = new ArrayList<>();
        if (artNrs != null) {
            for (Integer a : artNrs) {
                ids.add(new InnerElementInt(a));
            }
        }
        request.setArtIds(ids);
        List<InnerElementInt> models = new ArrayList<>();
        if (transferModels != null) {
            for (TransferModel m : transferModels) {
                models.add(new InnerElementInt(m.getId()));
            }
        }
        request.setTransferModels(models);
        List<InnerElementString> discounts = new ArrayList<>();
        if (discountTypes != null) {
            for (DiscountType d : discountTypes) {
                discounts.add(new InnerElementString(d.getId()));
            }
        }
        request.setDiscountTypes(discounts);
        List<InnerElementInt> sources = new ArrayList<>();
        // The input source list holds at most one id, taken from the client data; a null
        // clientData throws NullPointerException here.
        if (clientData.getInputSource() != null) {
            sources.add(new InnerElementInt(clientData.getInputSource().getId()));
        }
        request.setInputSources(sources);
        return call(server, request, PricelistResponse.class);
    }

    @Override
    public PricelistResponse getPricelistForStore(XTCIServerData server, XTCIClientData clientData, List<Integer> artNrs,
                                                  int storeNr, int catalogNr) throws XTCIException {
        // The store and catalogue numbers are always sent; the article numbers follow as repeated
        // art_id parameters.
        OperationRequest r = clientRequest(clientData).param("store_nr", storeNr).param("catalog_nr", catalogNr);
        if (artNrs != null) {
            for (Integer a : artNrs) {
                r.param("art_id", a);
            }
        }
        return call(server, "storepricelist_request", r, PricelistResponse.class);
    }

    @Override
    public OrderDeclarationResponse declareOrder(XTCIServerData server, String sessionId, OrderDeclarationRequest request) throws XTCIException {
        return call(server, withSession(request, sessionId), OrderDeclarationResponse.class);
    }

    @Override
    public OrderFinishResponse finishOrder(XTCIServerData server, String sessionId, String orderId) throws XTCIException {
        return call(server, "orderfinish_request", sessionRequest(sessionId).param("order_id", orderId), OrderFinishResponse.class);
    }

    @Override
    public UploadCtrlResponse startUpload(XTCIServerData server, String sessionId) throws XTCIException {
        // startUpload and finishUpload both send only the session id; any order between them and
        // uploadEntity is left to the caller and the server.
        return call(server, "startupload_request", sessionRequest(sessionId), UploadCtrlResponse.class);
    }

    @Override
    public UploadCtrlResponse finishUpload(XTCIServerData server, String sessionId) throws XTCIException {
        return call(server, "finishupload_request", sessionRequest(sessionId), UploadCtrlResponse.class);
    }

    @Override
    public OrderInfoList getOrderInfo(XTCIServerData server, String sessionId, String orderId) throws XTCIException {
        // The answer type is OrderInfoList, which call still requires to be an XTCIResponse with a
        // head.
        return call(server, "orderinfo_request", sessionRequest(sessionId).param("order_id", orderId), OrderInfoList.class);
    }

    @Override
    public GenericKeyaccountsResponse getKeyaccounts(XTCIServerData server, XTCIClientData clientData, int start, int count,
                                                     String filter, KeyaccountsVisibility visibility) throws XTCIException {
        // start and count are sent as given, without a range check, and visibility goes as its id,
        // for example visible.
        OperationRequest r = clientRequest(clientData).param("start", start).param("count", count).param("filter", filter)
                .param("visibility", visibility == null ? null : visibility.getId());
        return call(server, "keyaccounts_request", r, GenericKeyaccountsResponse.class);
    }

    @Override
    public UserDeleteResponse deleteUser(XTCIServerData server, String sessionId) throws XTCIException {
        return call(server, "userdelete_request", sessionRequest(sessionId), UserDeleteResponse.class);
    }

    @Override
    public PickupPointListResponse getPickupPointLocations(XTCIServerData server, XTCIClientData clientData, double latitude,
                                                           double longitude, double distance, boolean withOpeningTime, int maxResults) throws XTCIException {
        // The coordinates and distance are sent as doubles without range checks; maxResults is
        // sent as given.
        OperationRequest r = clientRequest(clientData).param("latitude", latitude).param("longitude", longitude)
                .param("distance", distance).param("with_opening_time", withOpeningTime).param("max_results", maxResults);
        return call(server, "pickuppointlist_request", r, PickupPointListResponse.class);
    }

    @Override
    public PickupPointListResponse getPickupPointLocations(XTCIServerData server, XTCIClientData clientData, String zipCode,
                                                           String city, String street, Boolean withOpeningTime, int maxResults) throws XTCIException {
        // This overload searches by address parts instead of coordinates; withOpeningTime is a
        // Boolean here and may be null.
        OperationRequest r = clientRequest(clientData).param("zip", zipCode).param("city", city).param("street", street)
                .param("with_opening_time", withOpeningTime).param("max_results", maxResults);
        return call(server, "pickuppointlist_request", r, PickupPointListResponse.class);
    }

    @Override
    public LocationListResponse getLocations(XTCIServerData server, XTCIClientData clientData, String zipCode, String city,
                                             Integer locId, Boolean withOpeningTime, Boolean includeServices) throws XTCIException {
        // Delegates with includeOffers false, so offers are requested only through the
        // eight-argument forms.
        return getLocations(server, clientData, zipCode, city, locId, withOpeningTime, includeServices, false);
    }

    @Override
    public LocationListResponse getLocations(XTCIServerData server, XTCIClientData clientData, String zipCode, String city,
                                             Integer locId, Boolean withOpeningTime, Boolean includeServices, boolean includeOffers) throws XTCIException {
        // the number is the store's (XTCIService.getStore); a search by zip or city passes none
        OperationRequest r = clientRequest(clientData).param("zip", zipCode).param("city", city).param("loc_id", locId)
                .param("with_opening_time", withOpeningTime).param("include_services", includeServices)
                .param("include_offers", includeOffers);
        return call(server, "locationlist_request", r, LocationListResponse.class);
    }

    @Override
    public LocationListResponse getLocations(XTCIServerData server, XTCIClientData clientData, double latitude, double longitude,
                                             double distance, boolean withOpeningTime, boolean includeServices) throws XTCIException {
        // Delegates in the same way as the address form, with includeOffers false.
        return getLocations(server, clientData, latitude, longitude, distance, withOpeningTime, includeServices, false);
    }

    @Override
    public LocationListResponse getLocations(XTCIServerData server, XTCIClientData clientData, double latitude, double longitude,
                                             double distance, boolean withOpeningTime, boolean includeServices, boolean includeOffers) throws XTCIException {
        OperationRequest r = clientRequest(clientData).param("latitude", latitude).param("longitude", longitude)
                .param("distance", distance).param("with_opening_time", withOpeningTime)
                .param("include_services", includeServices).param("include_offers", includeOffers);
        return call(server, "locationlist_request", r, LocationListResponse.class);
    }

    @Override
    public PusheventsResponse getPushevents(XTCIServerData server, String sessionId) throws XTCIException {
        return call(server, "pushevents_request", sessionRequest(sessionId), PusheventsResponse.class);
    }

    @Override
    public PusheventsUpdateResponse updatePushevents(XTCIServerData server, String sessionId, boolean firstEvent,
                                                     boolean secondEvent, boolean thirdEvent) throws XTCIException {
        // The first flag is sent as order_status, while the other two use their positional names.
        OperationRequest r = sessionRequest(sessionId).param("order_status", firstEvent).param("second_event", secondEvent)
                .param("third_event", thirdEvent);
        return call(server, "pusheventsupdate_request", r, PusheventsUpdateResponse.class);
    }

    @Override
    public void registerFeature(XTCIServerData server, XTCIClientData clientData, String featureName, String featureValue) throws XTCIException {
        // The answer's content is not used; a failure reaches the caller only as the XTCIException
        // that call raises for a nonzero head code.
        call(server, "registerfeature_request", clientRequest(clientData).param("name", featureName).param("value", featureValue),
                XTCIResponse.class);
    }

    @Override
    public String formatDate(Date date) {
        // Delegates to XTCIDates, so dates passed through this client all use one format.
        return XTCIDates.format(date);
    }

    @Override
    public Function<String, Void> getRequestCallback() {
        return requestCallback;
    }

    @Override
    public void setRequestCallback(Function<String, Void> callback) {
        // Setting null stops the calls; a call already running keeps the callback it read earlier.
        this.requestCallback = callback;
    }

    @Override
    public Function<String, Void> getResponseCallback() {
        return responseCallback;
    }

    @Override
    public void setResponseCallback(Function<String, Void> callback) {
        this.responseCallback = callback;
    }

    /**
     * Fetches the sitemap unless the cache holds it with the same change date. XTCIService passes
     * the key account id as the third argument, which keys the cache.
     */
    @Override
    public Document getSitemap(String baseUrl, ReloadableResourcesCache cache, int keyaccountId, Date lastModified) throws XTCIException {
        try {
            // The cache is consulted only when a change date is given; without a date the sitemap
            // is always fetched.
            if (cache != null && lastModified != null) {
                Date cached = cache.getLastChangeDateFromCache(TAG_SITEMAP, keyaccountId);
                Optional<String> value = cache.getValueFromCache(TAG_SITEMAP, keyaccountId);
                // A hit needs a stored date equal to the reported one, down to the millisecond,
                // plus a stored text; the cached text is parsed again on every hit.
                if (cached != null && cached.equals(lastModified) && value.isPresent()) {
                    return XMLHelper.load(value.get(null));
                }
            }
            String text = new String(get(baseUrl), StandardCharsets.UTF_8);
            // The text is parsed before it goes into the cache, so a download that fails to parse
            // is never stored.
            Document doc = XMLHelper.load(text);
            if (cache != null) {
                // A null lastModified removes any stored date, so the next call with a date
                // fetches again. commit writes the whole cache file at once, and a failed commit
                // ends as ERROR_PROTOCOL even though the document was loaded.
                cache.putLastChangeDateAndValueInCache(TAG_SITEMAP, lastModified, keyaccountId, Optional.some(text));
                cache.commit();
            }
            return doc;
        } catch (XTCIException e) {
            // XTCIExceptions from the download keep their code; parse and cache write errors
            // become ERROR_PROTOCOL.
            throw e;
        } catch (Exception e) {
            throw new XTCIException(ERROR_PROTOCOL, e);
        }
    }

    @Override
    public SendNewPasswordResponse getNewPassword(XTCIServerData server, String sessionId, String email) throws XTCIException {
        return call(server, "sendnewpassword_request", sessionRequest(sessionId).param("email", email), SendNewPasswordResponse.class);
    }

    /**
     * True unless the server answers with error 1 (client disabled).
     */
    @Override
    public boolean isClientSupported(XTCIServerData server, XTCIClientData clientData) throws XTCIException {
        // Any successful answer means the client is supported and code 1 means it is disabled;
        // every other error, transport errors included, is rethrown.
        try {
            call(server, "clientsupported_request", clientRequest(clientData), XTCIResponse.class);
            return true;
        } catch (XTCIException e) {
            if (e.getErrorcode() == XTCIException.XTCI_1_CLIENT_DISABLED) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Downloads the address layouts zip into the cache folder unless the cached copy has the same
     * change date. XTCIService passes the key account id as the last argument.
     */
    @Override
    public AddressLayoutFile downloadAddressLayouts(String baseUrl, Date lastModified, ReloadableResourcesCache cache, int keyaccountId) throws XTCIException {
        // The zip is stored per key account in the folder of the cache file; account 12 gives
        // address_layouts_12.zip. A null cache throws NullPointerException here.
        File target = new File(cache.getDirectory(), "address_layouts_" + keyaccountId + ".zip");
        Date cached = cache.getLastChangeDateFromCache(TAG_ADDRESS_LAYOUTS, keyaccountId);
        // A matching cached date is not enough on its own; the file must also still exist, so a
        // deleted zip is downloaded again.
        if (cached != null && cached.equals(lastModified) && target.isFile()) {
            return new AddressLayoutFile(target);
        }
        // The whole zip is held in memory before it is written to disk.
        byte[] data = get(baseUrl);
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(data);
            // The date is recorded only after the whole file has been written, and no text value
            // is kept for this tag.
            cache.putLastChangeDateAndValueInCache(TAG_ADDRESS_LAYOUTS, lastModified, keyaccountId, Optional.<String>none());
            cache.commit();
        } catch (IOException e) {
            // A failed file write and a failed cache commit both end as ERROR_CONNECTION.
            throw new XTCIException(ERROR_CONNECTION, e);
        }
        return new AddressLayoutFile(target);
    }

    @Override
    public void destroy() {
        // Only blocks later invocations of call; there is nothing to close, because each send
        // opens and disconnects its own connection.
        destroyed = true;
    }
}
