/*
 * Stand-in for the order server: answers the order server's operations (XML over HTTP, as
 * de.brilaro.cewe.xtci.internal.XTCIImpl sends them) on a loopback port. Every answer is computed
 * from its data folder (StandInData) and the request; sessions, users, orders and uploaded files
 * are kept in its work folder.
 *
 * Start: java ... de.brilaro.cewe.xtci.standin.OrderServerStandIn [port] [data folder] [work folder]
 * (defaults 0 = any free port, stubs/xtci-server/data, a temporary folder); it prints the URL the
 * app's settings XTCI_SERVER_URL / XTCI_SERVER_DTD take.
 */
package de.brilaro.cewe.xtci.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.AddressError;
import de.brilaro.cewe.xtci.model.Addresses;
import de.brilaro.cewe.xtci.model.ClientRequest;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.Split;
import de.brilaro.cewe.xtci.model.UserInsertRequest;
import de.brilaro.cewe.xtci.model.UserRequest;
import de.brilaro.cewe.xtci.model.XTCIDates;
import de.brilaro.cewe.xtci.standin.StandInData.Row;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serves XML operations on a loopback HttpServer. exchange routes each request by path to data
 * files, generated logo PNGs, the payment pages or the controller. At the controller, a POST with
 * upload_id stores a file, and any other POST goes to dispatch by its root tag. A thrown Fault
 * puts its code, text and coupon code into the response head; otherwise errorcode is 0. Sessions,
 * orders and upload owners sit in concurrent maps shared by the handler threads. Users and orders
 * are files in the work folder, and orders are reloaded at start so lab order numbers continue
 * past the highest one kept. An order becomes DECLARED, then UPLOADED once every declared file has
 * arrived, then SUBMITTED unless its payment is still OPEN.
 */
public class OrderServerStandIn {
    private static final Logger logger = LoggerFactory.getLogger(OrderServerStandIn.class);

    public static final String CONTROLLER = "/xtci2.3/controller";
    public static final String DTD = "/xtci2.3/dtd";
    public static final String RESOURCES = "/xtci2.3/res/";
    /** The payment provider's page (pay methods paid there: paymethods.txt, column provider_page). */
    public static final String PAYMENT = "/payment";

    // the server's error codes (head errorcode)
    static final int E_LOGIN = 2;             // user does not exist or wrong password
    static final int E_EMAIL = 5;             // e-mail address invalid
    static final int E_ADDRESS = 14;          // address check failed (addresses carry the errors)
    static final int E_UPLOAD = 26;           // files of the order not (all) received
    static final int E_USER_EXISTS = 68;
    static final int E_COUPON_UNKNOWN = 70;
    static final int E_COUPON_MIN_VALUE = 73;
    static final int E_COUPON_ARTICLES = 74;
    static final int E_NPWD_USER = 81;        // new password: no such user
    static final int E_NOT_LOGGED_IN = 93;
    static final int E_SHIPMENT_METHOD = 96;
    static final int E_NO_PRICE = 508;        // no price for the article, partner and delivery type
    static final int E_SESSION = 1000;        // session unknown or expired
    static final int E_REQUEST = 1001;        // unknown operation or unreadable request
    static final int E_ORDER = 1010;          // unknown order
    static final int E_NOT_PAID = 1020;       // the order's payment on the provider's page is missing

    /** A refusal: the answer gets this error code in its head. */
    static class Fault extends Exception {
        final int code;
        final String couponCode;

        Fault(int code, String text) {
            this(code, text, null);
        }

        Fault(int code, String text, String couponCode) {
            super(text);
            this.code = code;
            this.couponCode = couponCode;
        }
    }

    static class Session {
        final String id;
        final int keyaccount;
        final String language;
        final String country;
        final int inputSource;
        final Date validUntil;
        volatile String login;
        volatile boolean pushOrderStatus = true;

        Session(String id, int keyaccount, String language, String country, int inputSource, Date validUntil) {
            this.id = id;
            this.keyaccount = keyaccount;
            this.language = language;
            this.country = country;
            this.inputSource = inputSource;
            this.validUntil = validUntil;
        }
    }

    /** An order the server issued; saved as order.properties in its folder. */
    static class Order {
        final Properties p = new Properties();
        final Map<Integer, String> uploads = new LinkedHashMap<>(); // upload id -> declared local path
        final Map<Integer, Boolean> received = new HashMap<>();
        File folder;

        String id() {
            return p.getProperty("order_id");
        }
    }

    private final StandInData data;
    private final File work;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Map<Integer, Order> uploadOwners = new ConcurrentHashMap<>();
    private final AtomicInteger uploadIds = new AtomicInteger(1);
    private final AtomicInteger labOrderIds;
    private final AtomicInteger familyIds = new AtomicInteger(1);

    private OrderServerStandIn(int port, File dataDir, File workDir) throws IOException {
        data = new StandInData(dataDir);
        work = workDir;
        new File(work, "orders").mkdirs();
        new File(work, "users").mkdirs();
        seedUsers();
        int next = Integer.parseInt(data.setting("first_lab_order_id", "100001"));
        File[] kept = new File(work, "orders").listFiles();
        for (File f : kept == null ? new File[0] : kept) {
            Order o = new Order();
            o.folder = f;
            try (InputStream in = new FileInputStream(new File(f, "order.properties"))) {
                o.p.load(in);
            } catch (IOException e) {
                continue;
            }
            orders.put(o.id(), o);
            next = Math.max(next, Integer.parseInt(o.p.getProperty("lab_order_id")) + 1);
        }
        labOrderIds = new AtomicInteger(next);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "order-server-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::exchange);
        http.start();
    }

    /**
     * Starts the server on the loopback port (0 = any free one) with the data folder; the work
     * folder keeps users, orders and uploaded files.
     */
    public static OrderServerStandIn start(int port, File dataDir, File workDir) throws IOException {
        return new OrderServerStandIn(port, dataDir, workDir);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The controller URL (setting XTCI_SERVER_URL). */
    public URL getUrl() {
        return url(CONTROLLER);
    }

    /** The DTD URL (setting XTCI_SERVER_DTD). */
    public URL getDtdUrl() {
        return url(DTD);
    }

    private URL url(String path) {
        try {
            return new URL("http://127.0.0.1:" + getPort() + path);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/xtci-server/data");
        File workDir = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("xtci-server").toFile();
        OrderServerStandIn server = start(port, dataDir, workDir);
        System.out.println("order server stand-in: XTCI_SERVER_URL=" + server.getUrl() + " XTCI_SERVER_DTD=" + server.getDtdUrl()
                + " (work folder " + workDir + ")");
    }

    // ---- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] answer;
            String type = "text/xml; charset=UTF-8";
            if (path.equals(DTD)) {
                answer = Files.readAllBytes(data.file("xtci.dtd").toPath());
                type = "application/xml-dtd";
            } else if (path.equals(RESOURCES + "sitemap.xml")) {
                answer = Files.readAllBytes(data.file("sitemap.xml").toPath());
            } else if (path.equals(RESOURCES + "address-layouts.zip")) {
                answer = data.addressLayoutsZip();
                type = "application/zip";
            } else if (path.startsWith(RESOURCES + "logo/") && (answer = logo(path.substring(RESOURCES.length() + 5))) != null) {
                type = "image/png";
            } else if (path.startsWith(PAYMENT)) {
                answer = payment(ex);
                if (answer == null) {
                    return;
                }
                type = "text/html; charset=UTF-8";
            } else if (path.equals(CONTROLLER) && "POST".equals(ex.getRequestMethod())) {
                Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                answer = query.containsKey("upload_id") ? upload(query, ex.getRequestBody()) : operation(readAll(ex.getRequestBody()), ex);
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception e) {
            logger.warn("order server stand-in: request failed", e);
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** One operation: the request's root names it; the answer is "<name>_response" with head and content. */
    private byte[] operation(byte[] body, HttpExchange ex) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element req = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        String op = req.getTagName();
        Document doc = XMLHelper.createDocument(op.replace("_request", "_response"));
        X resp = new X(doc.getDocumentElement());
        resp.a("server_timestamp", XTCIDates.format(new Date()));
        X head = resp.add("head");
        int code = 0;
        String text = "";
        String coupon = null;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            dispatch(op, new Req(req), resp, "http://" + (host == null ? "127.0.0.1:" + getPort() : host));
        } catch (Fault e) {
            code = e.code;
            text = e.getMessage();
            coupon = e.couponCode;
        }
        head.add("errorcode").a("coupon_code", coupon).t(code);
        head.el("errortext", text);
        logger.debug("order server stand-in: {} -> {} {}", op, code, text);
        return XMLHelper.transform(doc).getBytes(StandardCharsets.UTF_8);
    }

    /** The parts of a request: client elements, session id and named params. */
    class Req {
        final Element e;
        final Map<String, List<String>> params = new HashMap<>();

        Req(Element e) {
            this.e = e;
            for (Element p : XMLHelper.getImmediateChilds(e, "param")) {
                params.computeIfAbsent(p.getAttribute("name"), k -> new ArrayList<>()).add(XMLHelper.getTextContent(p));
            }
        }

        String child(String name) {
            Element c = XMLHelper.getFirstImmediateChild(e, name);
            return c == null ? null : XMLHelper.getTextContent(c).trim();
        }

        List<String> all(String name) {
            List<String> ret = new ArrayList<>(params.getOrDefault(name, new ArrayList<>()));
            for (Element c : XMLHelper.getImmediateChilds(e, name)) {
                ret.add(XMLHelper.getTextContent(c).trim());
            }
            return ret;
        }

        String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        int inputSource() {
            String s = child("input_source");
            return s == null || s.isEmpty() ? 1 : Integer.parseInt(s);
        }

        <T> T as(Class<T> type) throws Fault {
            try {
                return new XMLUnmarshaller().unmarshal(e, type);
            } catch (Exception ex) {
                throw new Fault(E_REQUEST, "unreadable " + e.getTagName() + ": " + ex);
            }
        }

        Session session() throws Fault {
            String id = child("session_id");
            Session s = id == null ? null : sessions.get(id);
            if (s == null || s.validUntil.before(new Date())) {
                throw new Fault(E_SESSION, "session unknown or expired");
            }
            return s;
        }

        String login() throws Fault {
            String login = session().login;
            if (login == null) {
                throw new Fault(E_NOT_LOGGED_IN, "not logged in");
            }
            return login;
        }
    }

    /** A small writer of response elements. */
    static final class X {
        final Element e;

        X(Element e) {
            this.e = e;
        }

        X add(String name) {
            Element c = e.getOwnerDocument().createElement(name);
            e.appendChild(c);
            return new X(c);
        }

        X a(String name, Object value) {
            if (value != null && !"".equals(value)) {
                e.setAttribute(name, String.valueOf(value));
            }
            return this;
        }

        X t(Object value) {
            e.setTextContent(String.valueOf(value));
            return this;
        }

        X el(String name, Object text) {
            if (text != null) {
                add(name).t(text);
            }
            return this;
        }

        /** Writes a model object (its annotations give the element's content) as child element. */
        X model(String name, Object obj) {
            if (obj != null) {
                new XMLMarshaller().marshal(add(name).e, obj);
            }
            return this;
        }
    }

    private void dispatch(String op, Req r, X resp, String base) throws Exception {
        switch (op) {
            case "loadbalancing_request":
                resp.add("content").add("server").a("url", base + CONTROLLER).a("dtd_url", base + DTD);
                return;
            case "clientsupported_request":
            case "registerfeature_request":
                if (op.startsWith("register")) {
                    appendLine(new File(work, "features.txt"), r.child("keyaccount_id") + "|" + r.param("name") + "|" + r.param("value"));
                }
                return;
            case "session_request":
                createSession(r, resp);
                return;
            case "endsession_request":
                sessions.remove(r.session().id);
                return;
            case "orderingdetails_request":
                orderingDetails(resp.add("content"));
                return;
            case "pricelist_request":
            case "storepricelist_request":
                pricelist(r, resp.add("content"), op.startsWith("store"));
                return;
            case "reloadableresource_request":
                X rr = resp.add("content");
                rr.add("reloadable_resource").a("resource_type", "sitemap").el("resource_url", base + RESOURCES + "sitemap.xml")
                        .el("last_change", XTCIDates.format(new Date(data.lastChange("sitemap.xml"))));
                rr.add("reloadable_resource").a("resource_type", "address_layouts").el("resource_url", base + RESOURCES + "address-layouts.zip")
                        .el("last_change", XTCIDates.format(new Date(data.lastChange("address_layouts"))));
                return;
            case "terms_request":
                terms(r, resp.add("content"));
                return;
            case "keyaccounts_request":
                keyaccounts(r, resp.add("content"), base);
                return;
            case "locationlist_request":
            case "pickuppointlist_request":
                locations(r, resp.add("content"), op.startsWith("pickup"));
                return;
            case "login_request":
                login(r, resp);
                return;
            case "user_request":
                user(r, resp);
                return;
            case "userinsert_request":
            case "userupdate_request":
                saveUser(r, resp, op.equals("userinsert_request"));
                return;
            case "userdelete_request":
                String login = r.login();
                Files.deleteIfExists(userFile(login).toPath());
                r.session().login = null;
                return;
            case "sendnewpassword_request":
                newPassword(r);
                return;
            case "couponcheck_request":
                r.session();
                Row c = coupon(r.param("coupon_code"));
                coupon(resp.add("content").add("coupons").add("coupon"), c);
                return;
            case "addresscheck_request":
                Addresses list = new XMLUnmarshaller().unmarshal(XMLHelper.getFirstImmediateChild(r.e, "addresses"), Addresses.class);
                checkAddresses(list);
                for (Address a : list.getAddresses()) {
                    if (a.getError() == null) {
                        a.setError(new AddressError()); // code 0: the address passed
                    }
                }
                resp.add("content").model("addresses", list);
                return;
            case "orderfamilycalculation_request":
            case "orderfamilycalculationstateless_request":
                calculate(r, resp);
                return;
            case "orderdeclaration_request":
                declare(r, resp);
                return;
            case "startupload_request":
                startUpload(r, resp);
                return;
            case "finishupload_request":
                finishUpload(r);
                return;
            case "orderfinish_request":
                finishOrder(r, resp);
                return;
            case "orderinfo_request":
                orderInfo(r, resp);
                return;
            case "pushevents_request":
                resp.add("content").el("order_status", r.session().pushOrderStatus);
                return;
            case "pusheventsupdate_request":
                r.session().pushOrderStatus = Boolean.parseBoolean(r.param("order_status"));
                return;
            default:
                throw new Fault(E_REQUEST, "unknown operation " + op);
        }
    }

    // ---- sessions and master data

    private void createSession(Req r, X resp) throws Fault {
        ClientRequest c = r.as(ClientRequest.class);
        String id = hex(16);
        Date until = new Date((System.currentTimeMillis() / 1000 + 60L * Integer.parseInt(data.setting("session_minutes", "60"))) * 1000);
        Session s = new Session(id, c.getKeyaccountId() == null ? 0 : c.getKeyaccountId().getValue(),
                c.getLanguage() == null ? "en" : c.getLanguage().getValue(), c.getCountry() == null ? "" : c.getCountry().getValue(),
                r.inputSource(), until);
        Session parent = r.child("ticket_id") == null ? null : sessions.get(r.child("ticket_id"));
        if (parent != null) {
            s.login = parent.login;
        }
        sessions.put(id, s);
        resp.add("content").el("ocsid", id).el("valid_until", XTCIDates.format(until));
    }

    private void orderingDetails(X c) {
        c.el("address_check", data.setting("address_check", "false")).el("doi", data.setting("doi", "0"));
        X groups = c.add("groups");
        String groupsChanged = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(data.lastChange("groups.txt")));
        for (Row g : data.table("groups.txt")) {
            groups.add("group").a("id", g.s("id")).a("name", g.s("name")).a("transfer_model", g.s("transfer_model"))
                    .a("max_order_items", g.s("max_order_items")).a("photo_index", g.s("photo_index")).a("last_change", groupsChanged);
        }
        list(c.add("currencies"), "currency", "currencies.txt", "id", "name");
        list(c.add("pay_methods"), "pay_method", "paymethods.txt", "id", "name", "blockable");
        list(c.add("credit_cards"), "credit_card", "credit-cards.txt", "id", "name");
        list(c.add("online_transfer_methods"), "online_transfer_method", "online-transfer-methods.txt", "id", "name");
        list(c.add("loyalty_partners"), "loyalty_partner", "loyalty-partners.txt", "id", "name");
        list(c.add("order_sources"), "order_source", "order-sources.txt", "input_source", "delivery_type", "permitted_pay_methods");
        X discounts = c.add("discount_types");
        for (Row d : data.table("discount-types.txt")) {
            discounts.el("discount_type", d.s("id"));
        }
        list(c.add("shipment_methods"), "shipment_method", "shipment-methods.txt", "id", "name", "additional_field_required");
        list(c.add("countries"), "country", "countries.txt", "id", "name", "zip_pattern");
        c.add("client_strategy_exceptions");
        list(c.add("languages"), "language", "languages.txt", "id", "name");
        list(c.add("service_api_resources"), "service_api_resource", "service-api-resources.txt", "service_type", "api_key", "api_secret", "special_uri", "priority");
        c.el("push_notifications", data.setting("push_notifications", "false"));
    }

    private void list(X parent, String entry, String table, String... cols) {
        for (Row row : data.table(table)) {
            X x = parent.add(entry);
            for (String col : cols) {
                x.a(col, row.s(col));
            }
        }
    }

    private void pricelist(Req r, X c, boolean store) throws Fault {
        List<String> artIds = r.all("art_id");
        List<String> groups = r.all("group");
        List<String> sources = r.all("input_source");
        List<String> discounts = r.all("discount_type");
        List<String> models = r.all("transfer_model");
        if (store && data.find("stores.txt", "id", r.param("store_nr")) == null) {
            throw new Fault(E_NO_PRICE, "unknown store " + r.param("store_nr"));
        }
        X arts = c.add("articles");
        List<String> shown = new ArrayList<>();
        for (Row a : data.table("articles.txt")) {
            if ((!artIds.isEmpty() && !artIds.contains(a.s("id"))) || (!groups.isEmpty() && !groups.contains(a.s("group")))) {
                continue;
            }
            X art = arts.add("article").a("id", a.s("id")).a("group", a.s("group")).a("name", a.s("name")).a("type", a.s("type"))
                    .a("editor_name", a.s("editor_name")).a("min_pages", a.s("min_pages")).a("max_pages", a.s("max_pages"))
                    .a("page_step", a.s("page_step"));
            art.add("size").a("width", a.s("width")).a("height", a.s("height")).a("dots_permm", 12).a("dpmm_yellow", 12);
            Row spine = data.find("spines.txt", "art_id", a.s("id"));
            if (spine != null) {
                art.add("spine").a("base_width", spine.s("base_width")).a("block_width", spine.s("block_width"))
                        .a("additional_width", spine.s("additional_width")).a("packages_per_block", spine.s("packages_per_block"));
            }
            prices(art, a.s("id"), sources, discounts, store);
            X times = art.add("shipping_times");
            for (Row o : data.table("order-sources.txt")) {
                times.add("shipping_time").a("delivery_type", o.s("delivery_type")).a("express", 0).a("days", a.s("days"));
            }
            shown.add(a.s("id"));
        }
        X addons = c.add("addons");
        for (Row ad : data.table("addons.txt")) {
            List<String> linked = new ArrayList<>();
            for (String art : ad.s("articles").split(",")) {
                if (shown.contains(art)) {
                    linked.add(art);
                }
            }
            if (linked.isEmpty()) {
                continue;
            }
            X addon = addons.add("addon").a("id", ad.s("id")).a("name", ad.s("name")).a("editor_name", ad.s("editor_name"))
                    .a("product_class", ad.s("product_class"));
            prices(addon, ad.s("id"), sources, discounts, store);
            X links = addon.add("linked_articles");
            for (String art : linked) {
                links.el("article", art);
            }
        }
        X transfers = c.add("transfers");
        for (Row t : data.table("transfers.txt")) {
            if (models.isEmpty() || models.contains(t.s("model"))) {
                X base = transfers.add("transfer").a("id", t.s("id")).a("name", t.s("name")).a("group", t.s("group")).a("model", t.s("model"))
                        .add("base_prices");
                for (Row o : data.table("order-sources.txt")) {
                    if (o.s("delivery_type").equals(t.s("delivery_type")) && (sources.isEmpty() || sources.contains(o.s("input_source")))) {
                        base.add("price").a("input_source", o.s("input_source")).a("delivery_type", t.s("delivery_type")).a("price", t.s("price"));
                    }
                }
            }
        }
        X payFees = c.add("paymethod_fees");
        for (Row p : data.table("paymethods.txt")) {
            X prices = payFees.add("paymethod_fee").a("pay_method_id", p.s("id")).add("base_prices");
            for (Row o : data.table("order-sources.txt")) {
                if (("," + o.s("permitted_pay_methods") + ",").contains("," + p.s("id") + ",")) {
                    prices.add("price").a("input_source", o.s("input_source")).a("delivery_type", o.s("delivery_type")).a("price", p.s("fee"));
                }
            }
        }
        X shipFees = c.add("shipment_method_fees");
        for (Row m : data.table("shipment-methods.txt")) {
            X prices = shipFees.add("shipment_method_fee").a("shipment_method_id", m.s("id")).add("base_prices");
            for (Row fee : data.table("shipment-fees.txt")) {
                if (fee.s("method").equals(m.s("id"))) {
                    prices.add("price").a("input_source", fee.s("input_source")).a("delivery_type", fee.s("delivery_type")).a("price", fee.s("price"));
                }
            }
        }
    }

    /** The base and discount prices of an article or add-on (prices.txt by its id). */
    private void prices(X x, String id, List<String> sources, List<String> discounts, boolean store) {
        X base = x.add("base_prices");
        X disc = x.add("discount_prices");
        for (Row p : data.table("prices.txt")) {
            boolean storePrice = "2".equals(p.s("delivery_type")) || "3".equals(p.s("delivery_type"));
            if (!p.s("art_id").equals(id) || (!sources.isEmpty() && !sources.contains(p.s("input_source"))) || (store && !storePrice)
                    || (!p.s("type").isEmpty() && !discounts.contains(p.s("type")))) {
                continue;
            }
            (p.s("type").isEmpty() ? base : disc).add("price").a("input_source", p.s("input_source"))
                    .a("delivery_type", p.s("delivery_type")).a("price", p.s("price")).a("type", p.s("type"))
                    .a("level", p.s("level")).a("quantity", p.s("quantity"));
        }
    }

    private void terms(Req r, X c) throws IOException {
        String lang = r.child("language");
        for (String name : new String[]{"terms_and_conditions", "privacy_statement", "legal_notice", "support_information", "minimum_age"}) {
            String text = lang == null ? null : data.text("terms/" + name + "_" + lang + ".txt");
            c.el(name, text != null ? text : data.text("terms/" + name + ".txt"));
        }
    }

    /** Key accounts the relation (start) lists, or the one with that id; filter = partner code or part of the name. */
    private void keyaccounts(Req r, X c, String base) {
        String relation = r.param("start");
        String filter = r.param("filter");
        boolean visibleOnly = "visible".equals(r.param("visibility"));
        for (Row k : data.table("keyaccounts.txt")) {
            boolean related = relation == null || relation.equals(k.s("relation")) || relation.equals(k.s("id"));
            boolean matches = filter == null ? !visibleOnly || k.b("visible")
                    : k.s("code").equalsIgnoreCase(filter) || k.s("short_name").toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
            if (related && matches) {
                String changed = XTCIDates.format(new Date(data.lastChange("keyaccounts.txt")));
                String logo = base + RESOURCES + "logo/" + k.s("id") + "-";
                c.add("keyaccount").a("id", k.s("id")).a("short_name", k.s("short_name")).a("ad_description", k.s("ad_description"))
                        .a("landscape_logo_url", logo + "landscape.png").a("landscape_logo_url_last_changed", changed)
                        .a("square_logo_url", logo + "square.png").a("square_logo_url_last_changed", changed)
                        .a("menubar_logo_url", logo + "menubar.png").a("menubar_logo_url_last_changed", changed);
            }
        }
    }

    /** Stores by coordinates (within distance km, nearest first), by zip / city or the one of a store number. */
    private void locations(Req r, X c, boolean pickupOnly) {
        String locId = r.param("loc_id");
        String lat = r.param("latitude");
        String zip = r.param("zip");
        String city = r.param("city");
        double distance = r.param("distance") == null ? 0 : Double.parseDouble(r.param("distance"));
        int max = r.param("max_results") == null ? Integer.MAX_VALUE : Integer.parseInt(r.param("max_results"));
        List<Object[]> found = new ArrayList<>();
        for (Row s : data.table("stores.txt")) {
            if (pickupOnly && !s.b("pickup")) {
                continue;
            }
            double km = 0;
            if (locId != null) {
                if (!s.s("id").equals(locId)) {
                    continue;
                }
            } else if (lat != null) {
                km = km(Double.parseDouble(lat), Double.parseDouble(r.param("longitude")), s.d("latitude"), s.d("longitude"));
                if (distance > 0 && km > distance) {
                    continue;
                }
            } else if (!((zip != null && !zip.isEmpty() && s.s("zip").startsWith(zip)) || (city != null && s.s("city").equalsIgnoreCase(city)))) {
                continue;
            }
            found.add(new Object[]{km, s});
        }
        found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        for (Object[] f : found.subList(0, Math.min(max, found.size()))) {
            Row s = (Row) f[1];
            X l = c.add("location").el("id", s.s("id")).el("loc_id", s.s("id")).el("customer_id", s.s("id"))
                    .el("keyacc_id", s.s("keyaccount")).el("name", s.s("name")).el("street", s.s("street")).el("zip", s.s("zip"))
                    .el("city", s.s("city")).el("phone", s.s("phone")).el("latitude", s.s("latitude")).el("longitude", s.s("longitude"))
                    .el("distance", Math.round((Double) f[0] * 10) / 10.0);
            X printer = l.add("on_site_printer").a("wlan_enabled", s.s("wlan_printer"));
            // the articles the store's kiosk prints
            for (String art : s.s("printer_articles").split(",")) {
                if (!art.isEmpty()) {
                    printer.add("condition").a("name", "art_id").a("value", art);
                }
            }
        }
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** A key account's logo ("<id>-landscape|square|menubar.png"): a plain card in a colour of its name. */
    private byte[] logo(String name) throws IOException {
        String[] p = name.replace(".png", "").split("-");
        Row k = p.length == 2 ? data.find("keyaccounts.txt", "id", p[0]) : null;
        int w = "square".equals(p[p.length - 1]) ? 200 : 400, h = "landscape".equals(p[p.length - 1]) ? 100 : "menubar".equals(p[p.length - 1]) ? 48 : 200;
        if (k == null) {
            return null;
        }
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(k.s("short_name").hashCode() & 0x7f7f7f));
        g.fillRect(0, 0, w, h);
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(h / 8, h / 8, h * 3 / 4, h * 3 / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- users

    private File userFile(String login) {
        return new File(work, "users/" + hash(login.toLowerCase(Locale.ROOT)).substring(0, 24) + ".xml");
    }

    private UserRequest loadUser(String login) throws Exception {
        File f = userFile(login);
        return f.isFile() ? XMLUnmarshaller.unmarshallFromString(UserRequest.class, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
    }

    private void storeUser(UserRequest user) throws IOException {
        Files.write(userFile(user.getLogin().getValue()).toPath(), XMLMarshaller.marshall(user).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Users of the data folder (users.txt) that the work folder doesn't hold yet, as if they had
     * registered before; a user without street has no address (as one registered elsewhere).
     */
    private void seedUsers() throws IOException {
        for (Row u : data.table("users.txt")) {
            if (userFile(u.s("login")).isFile()) {
                continue;
            }
            UserRequest user = new UserRequest();
            user.setLogin(new InnerElementString(u.s("login")));
            user.setContactEmail(new InnerElementString(u.s("login")));
            user.setPwd(new InnerElementString(hash(u.s("password"))));
            user.setAcceptNewsLetter(new de.brilaro.cewe.xtci.model.InnerElementBoolean(u.b("newsletter")));
            user.setAcknowledgePaymentDatas(u.b("payment_data"));
            if (!u.s("street").isEmpty()) {
                Address a = new Address();
                a.fillNullWithEmptyStrings();
                a.setId(1L);
                a.setNo(0);
                a.setType(de.brilaro.cewe.xtci.enums.AddressEnums.Type.Billing.getId());
                a.setStatus(de.brilaro.cewe.xtci.enums.AddressEnums.Status.Trusted.getId());
                a.setSalutation(u.s("salutation"));
                a.setFirstname(u.s("firstname"));
                a.setLastname(u.s("lastname"));
                a.setStreet(u.s("street"));
                a.setHouse_no(u.s("house_no"));
                a.setZip(u.s("zip"));
                a.setCity(u.s("city"));
                a.setIsoCountry(u.s("country"));
                Addresses list = new Addresses();
                list.setAddresses(new ArrayList<>(List.of(a)));
                user.setAddresses(list);
            }
            storeUser(user);
        }
    }

    private void login(Req r, X resp) throws Exception {
        Session s = r.session();
        String login = r.param("login");
        UserRequest user = login == null ? null : loadUser(login);
        if (user == null || !user.getPwd().getValue().equals(hash(String.valueOf(r.param("pwd"))))) {
            throw new Fault(E_LOGIN, "user does not exist or the password is wrong");
        }
        s.login = user.getLogin().getValue();
        resp.add("content").el("ocsid", s.id);
    }

    private void user(Req r, X resp) throws Exception {
        UserRequest u = loadUser(r.login());
        if (u == null) {
            throw new Fault(E_LOGIN, "user no longer exists");
        }
        X c = resp.add("content").el("defaulting_user", false).el("risky_user", false)
                .el("acknowledged_payment_datas", Boolean.TRUE.equals(u.getAcknowledgePaymentDatas()));
        c.el("login", u.getLogin().getValue()).model("contact_email", u.getContactEmail()).model("accept_news_letter", u.getAcceptNewsLetter())
                .model("last_location_id", u.getLastLocationId()).model("minimum_age_confirmed", u.getMinimumAgeConfirmed())
                .model("loyalty_partner_data", u.getLoyaltyPartnerData()).model("addresses", u.getAddresses());
    }

    private void saveUser(Req r, X resp, boolean insert) throws Exception {
        Session s = r.session();
        UserRequest in = insert ? r.as(UserInsertRequest.class) : r.as(de.brilaro.cewe.xtci.model.UserUpdateRequest.class);
        UserRequest user;
        if (insert) {
            if (in.getLogin() == null || in.getPwd() == null || loadUser(in.getLogin().getValue()) != null) {
                throw new Fault(E_USER_EXISTS, "user exists already or no login given");
            }
            user = new UserRequest();
            user.setLogin(in.getLogin());
        } else {
            user = loadUser(r.login());
            // a new login (the e-mail address changed): the account moves to it
            if (in.getLogin() != null && !in.getLogin().getValue().equalsIgnoreCase(user.getLogin().getValue())) {
                if (loadUser(in.getLogin().getValue()) != null) {
                    throw new Fault(E_USER_EXISTS, "user exists already: " + in.getLogin().getValue());
                }
                Files.delete(userFile(user.getLogin().getValue()).toPath());
                user.setLogin(in.getLogin());
            }
        }
        String mail = in.getContactEmail() != null ? in.getContactEmail().getValue() : insert ? in.getLogin().getValue() : null;
        if (mail != null && !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fault(E_EMAIL, "e-mail address invalid: " + mail);
        }
        if (mail != null) {
            user.setContactEmail(new InnerElementString(mail));
        }
        if (in.getPwd() != null) {
            user.setPwd(new InnerElementString(hash(in.getPwd().getValue())));
        }
        if (in.getAcceptNewsLetter() != null) {
            user.setAcceptNewsLetter(in.getAcceptNewsLetter());
        }
        if (in.getMinimumAgeConfirmed() != null) {
            user.setMinimumAgeConfirmed(in.getMinimumAgeConfirmed());
        }
        if (in.getLastLocationId() != null) {
            user.setLastLocationId(in.getLastLocationId());
        }
        if (in.getAcknowledgePaymentDatas() != null) {
            user.setAcknowledgePaymentDatas(in.getAcknowledgePaymentDatas());
        }
        // the customer's loyalty program and id (an empty id: no member any more)
        if (in.getLoyaltyPartnerData() != null) {
            user.setLoyaltyPartnerData(in.getLoyaltyPartnerData());
        }
        if (in.getAddresses() != null && in.getAddresses().getAddresses() != null) {
            long id = System.currentTimeMillis() % 1000000 * 100;
            for (Address a : in.getAddresses().getAddresses()) {
                if (a.getId() == null) {
                    a.setId(id++);
                }
            }
            X c = resp.add("content");
            if (checkAddresses(in.getAddresses())) {
                c.model("addresses", in.getAddresses());
                throw new Fault(E_ADDRESS, "address check failed");
            }
            c.model("addresses", in.getAddresses());
            user.setAddresses(in.getAddresses());
        }
        storeUser(user);
        s.login = user.getLogin().getValue();
    }

    private void newPassword(Req r) throws Exception {
        r.session();
        String mail = r.param("email");
        UserRequest user = mail == null ? null : loadUser(mail);
        if (user == null) {
            throw new Fault(E_NPWD_USER, "no user " + mail);
        }
        String pwd = hex(4);
        user.setPwd(new InnerElementString(hash(pwd)));
        storeUser(user);
        appendLine(new File(work, "mail.txt"), "to " + user.getContactEmail().getValue() + ": your new password is " + pwd);
    }

    /** Checks each address's zip against its country's pattern; true if one failed (its error is set). */
    private boolean checkAddresses(Addresses list) {
        boolean failed = false;
        for (Address a : list.getAddresses()) {
            Row country = data.find("countries.txt", "id", a.getIsoCountry() == null ? "" : a.getIsoCountry().toUpperCase(Locale.ROOT));
            String zip = a.getZip() == null ? "" : a.getZip().trim();
            if (country != null && !country.s("zip_pattern").isEmpty() && !zip.matches(country.s("zip_pattern"))) {
                AddressError error = new AddressError();
                error.setCode(E_ADDRESS);
                error.setText("zip " + zip + " does not fit " + country.s("id"));
                // the customer may keep the address as typed
                error.setTrustedEnabled(true);
                a.setError(error);
                failed = true;
            }
        }
        return failed;
    }

    // ---- prices

    private Row coupon(String code) throws Fault {
        Row c = code == null ? null : data.find("coupons.txt", "code", code.trim().toUpperCase(Locale.ROOT));
        if (c == null) {
            throw new Fault(E_COUPON_UNKNOWN, "coupon not available", code);
        }
        return c;
    }

    private static void coupon(X x, Row c) {
        x.a("campaign_no", c.s("campaign_no")).a("type", c.s("type")).a("price", c.s("amount")).a("shareable", 1)
                .a("description", c.s("description")).a("minimum_price", c.s("minimum_price"));
        for (String art : c.s("art_ids").split(",")) {
            if (!art.isEmpty()) {
                x.add("condition").a("art_id", art);
            }
        }
    }

    /** The computed order of one group: positions priced, shipping, fees and coupons. */
    private class Calc {
        final int group;
        final List<OrderPosition> positions = new ArrayList<>();
        final Map<String, Integer> coupons = new LinkedHashMap<>();
        int products, quantity, transferId, transfer, shipmentFee, payFee;
        Integer shipmentMethod;
        int payMethod = -1;

        Calc(int group) {
            this.group = group;
        }

        int bill() {
            int sum = products + transfer + shipmentFee + payFee;
            for (int v : coupons.values()) {
                sum -= v;
            }
            return Math.max(0, sum);
        }

        void price(OrderDeclarationRequest req, int inputSource) throws Fault {
            int delivery = req.getDeliveryType() == null ? 1 : req.getDeliveryType().getValue();
            for (OrderPosition p : positions) {
                int q = p.getQuantity() == null ? 1 : p.getQuantity();
                Row price = data.piecePrice(p.getArtId(), inputSource, delivery, q);
                if (price == null) {
                    throw new Fault(E_NO_PRICE, "no price for article " + p.getArtId() + " and delivery type " + delivery);
                }
                p.setPrice(price.i("price") * q);
                p.setDiscountType(price.s("type").isEmpty() ? "" : price.s("type"));
                p.setDiscountLevel(price.i("level"));
                products += p.getPrice();
                quantity += q;
                if (p.getParts() != null && p.getParts().getParts() != null) {
                    for (OrderPositionPart part : p.getParts().getParts()) {
                        Row pp = part.getArtId() == p.getArtId() ? null : data.piecePrice(part.getArtId(), inputSource, delivery, part.getQuantity());
                        part.setPrice(pp == null ? 0 : pp.i("price") * part.getQuantity());
                        products += part.getPrice();
                    }
                }
            }
            for (Row t : data.table("transfers.txt")) {
                if (t.i("group") == group && t.i("delivery_type") == delivery) {
                    transferId = t.i("id");
                    transfer = t.i("free_from") > 0 && products >= t.i("free_from") ? 0 : t.i("price");
                }
            }
            if (req.getShipmentMethod() != null && delivery == 1) {
                shipmentMethod = req.getShipmentMethod().getId();
                Row fee = null;
                for (Row f : data.table("shipment-fees.txt")) {
                    if (f.i("method") == shipmentMethod && f.i("input_source") == inputSource && f.i("delivery_type") == delivery) {
                        fee = f;
                    }
                }
                if (fee == null) {
                    throw new Fault(E_SHIPMENT_METHOD, "shipment method " + shipmentMethod + " not offered");
                }
                shipmentFee = fee.i("price");
            }
            if (req.getPayMethod() != null) {
                payMethod = req.getPayMethod().getId();
                Row pm = data.find("paymethods.txt", "id", payMethod);
                payFee = pm == null ? 0 : pm.i("fee");
            }
        }

        /** Applies the coupon if the group has an article it is valid for; false if not. */
        boolean apply(Row c, String code) throws Fault {
            String arts = "," + c.s("art_ids") + ",";
            int base = 0;
            for (OrderPosition p : positions) {
                if (c.s("art_ids").isEmpty() || arts.contains("," + p.getArtId() + ",")) {
                    base += p.getPrice();
                }
            }
            if (base == 0) {
                return false;
            }
            if (products < c.i("minimum_price")) {
                throw new Fault(E_COUPON_MIN_VALUE, "coupon needs a minimum value of " + c.i("minimum_price"), code);
            }
            coupons.put(code, "percent".equals(c.s("type")) ? base * c.i("amount") / 100 : Math.min(base, c.i("amount")));
            return true;
        }

        void write(X o) {
            o.el("group_id", group).el("bill_sum", bill());
            coupons.forEach((code, value) -> o.add("coupon_sum").a("code", code).a("value", value));
            for (OrderPosition p : positions) {
                X pos = o.add("orderposition").a("pos", p.getPos()).a("art_id", p.getArtId()).a("quantity", p.getQuantity())
                        .a("discount_type", p.getDiscountType()).a("discount_level", p.getDiscountLevel()).a("price", p.getPrice());
                if (p.getDiscountType().isEmpty()) {
                    pos.e.setAttribute("discount_type", "");
                }
                X parts = pos.add("parts");
                if (p.getParts() != null && p.getParts().getParts() != null) {
                    for (OrderPositionPart part : p.getParts().getParts()) {
                        parts.add("part").a("order_part_id", part.getOrderPartId()).a("art_id", part.getArtId())
                                .a("quantity", part.getQuantity()).a("price", part.getPrice());
                    }
                }
            }
            o.add("transfer").a("id", transferId).a("price", transfer);
            if (shipmentMethod != null) {
                o.add("shipment_method_fee").a("id", shipmentMethod).a("price", shipmentFee);
            }
            if (payMethod >= 0) {
                o.add("paymethod_fee").a("id", payMethod).a("price", payFee);
            }
            int days = 0;
            for (OrderPosition p : positions) {
                Row a = data.find("articles.txt", "id", p.getArtId());
                days = Math.max(days, a == null ? 0 : a.i("days"));
            }
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            long now = System.currentTimeMillis();
            o.add("shipping_times").add("shipping_time").a("express", 0).a("min_time", f.format(new Date(now + days * 86400000L)))
                    .a("max_time", f.format(new Date(now + (days + 2) * 86400000L)));
        }
    }

    /** Splits the positions into their articles' groups (or the declared group) and prices them. */
    private List<Calc> calculate(OrderDeclarationRequest req, int inputSource, boolean couponsAnywhere) throws Fault {
        Map<Integer, Calc> byGroup = new LinkedHashMap<>();
        for (OrderPosition p : req.getOrderPositions()) {
            Row a = p.getArtId() == null ? null : data.find("articles.txt", "id", p.getArtId());
            if (a == null) {
                throw new Fault(E_NO_PRICE, "unknown article " + p.getArtId());
            }
            int group = req.getGroup() != null ? req.getGroup().getId() : a.i("group");
            byGroup.computeIfAbsent(group, Calc::new).positions.add(p);
        }
        List<Calc> calcs = new ArrayList<>(byGroup.values());
        for (Calc c : calcs) {
            c.price(req, inputSource);
        }
        if (req.getCouponCampaign() != null) {
            for (CouponCampaign cc : req.getCouponCampaign()) {
                Row coupon = coupon(cc.getCode());
                boolean applied = false;
                for (Calc c : calcs) {
                    if (!applied && c.apply(coupon, cc.getCode())) {
                        applied = true;
                    }
                }
                if (!applied && couponsAnywhere) {
                    throw new Fault(E_COUPON_ARTICLES, "coupon not valid for these articles", cc.getCode());
                }
            }
        }
        return calcs;
    }

    private void calculate(Req r, X resp) throws Exception {
        boolean stateless = r.e.getTagName().contains("stateless");
        int inputSource = stateless ? 1 : r.session().inputSource;
        OrderFamilyCalculationRequest req = stateless ? r.as(de.brilaro.cewe.xtci.model.OrderFamilyCalculationStatelessRequest.class)
                : r.as(OrderFamilyCalculationRequest.class);
        if (req.getInputSource() != null) {
            inputSource = req.getInputSource().getValue();
        }
        List<Calc> calcs = calculate(req, inputSource, true);
        X c = resp.add("content");
        int bill = 0, coupons = 0, quantity = 0, products = 0;
        for (Calc calc : calcs) {
            calc.write(c.add("order"));
            bill += calc.bill();
            quantity += calc.quantity;
            products += calc.products;
            for (int v : calc.coupons.values()) {
                coupons += v;
            }
        }
        c.el("total_bill_sum", bill).el("total_coupon_sum", coupons).el("total_products_quantity", quantity).el("total_products_sum", products);
    }

    // ---- orders

    private void declare(Req r, X resp) throws Exception {
        Session s = r.session();
        OrderDeclarationRequest req = r.as(OrderDeclarationRequest.class);
        int inputSource = req.getInputSource() != null ? req.getInputSource().getValue() : s.inputSource;
        List<Calc> calcs = calculate(req, inputSource, false);
        int bill = 0;
        for (Calc c : calcs) {
            bill += c.bill();
        }
        Order o = new Order();
        int lab = labOrderIds.getAndIncrement();
        // the order number as users see it (and type it into the order status): six-digit customer number, dash, lab order number
        String id = String.format("%06d", s.keyaccount) + "-" + lab;
        String family = req.getFamily() == null ? null
                : req.getFamily().getId() == null || req.getFamily().getId().isEmpty() ? "F" + familyIds.getAndIncrement() : req.getFamily().getId();
        o.folder = new File(work, "orders/" + id);
        o.folder.mkdirs();
        o.p.setProperty("order_id", id);
        o.p.setProperty("customer_id", String.valueOf(s.keyaccount));
        o.p.setProperty("lab_order_id", String.valueOf(lab));
        o.p.setProperty("session", s.id);
        o.p.setProperty("login", s.login == null ? "" : s.login);
        o.p.setProperty("bill_sum", String.valueOf(bill));
        o.p.setProperty("delivery_type", String.valueOf(req.getDeliveryType() == null ? 1 : req.getDeliveryType().getValue()));
        o.p.setProperty("status", "DECLARED");
        o.p.setProperty("timestamp", XTCIDates.format(new Date()));
        StringBuilder positions = new StringBuilder();
        for (OrderPosition p : req.getOrderPositions()) {
            Row a = data.find("articles.txt", "id", p.getArtId());
            positions.append(p.getArtId()).append('|').append(p.getQuantity() == null ? 1 : p.getQuantity()).append('|').append(a.s("name")).append('\n');
            if (p.getParts() != null && p.getParts().getParts() != null) {
                for (OrderPositionPart part : p.getParts().getParts()) {
                    List<String> files = new ArrayList<>();
                    if (part.getSplits() != null && part.getSplits().getSplits() != null) {
                        for (Split split : part.getSplits().getSplits()) {
                            files.add(split.getFilename());
                        }
                    }
                    if (files.isEmpty() && part.getFilename() != null && new File(part.getFilename()).isAbsolute()) {
                        files.add(part.getFilename());
                    }
                    for (String file : files) {
                        int up = uploadIds.getAndIncrement();
                        o.uploads.put(up, file);
                        uploadOwners.put(up, o);
                    }
                }
            }
        }
        o.p.setProperty("positions", positions.toString());
        Row pm = req.getPayMethod() == null ? null : data.find("paymethods.txt", "id", req.getPayMethod().getId());
        boolean providerPage = pm != null && pm.b("provider_page") && bill > 0;
        if (providerPage) {
            o.p.setProperty("payment", "OPEN");
            o.p.setProperty("payment_token", hex(16));
        }
        save(o);
        orders.put(id, o);
        X c = resp.add("content").el("family_id", family).el("order_id", id).el("bill_sum", bill);
        if (providerPage) {
            c.el("form_based_payment_url", url(PAYMENT) + "?token=" + o.p.getProperty("payment_token"))
                    .el("url_success", url(PAYMENT + "/success")).el("url_failure", url(PAYMENT + "/failure"));
        }
    }

    /**
     * The payment provider's page: GET with the order's token shows the sum and a card number field;
     * the POST pays and sends the browser on to the success URL, or to the failure URL for a card the
     * provider declines (payment.declined_cards in server.properties). The success and failure pages
     * only say so. Null when the answer (a redirect) is sent already.
     */
    private byte[] payment(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals(PAYMENT + "/success") || path.equals(PAYMENT + "/failure")) {
            return page(path.endsWith("success") ? "The payment is done." : "The payment was declined.");
        }
        Map<String, String> q = query("POST".equals(ex.getRequestMethod())
                ? new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery());
        Order o = null;
        for (Order x : orders.values()) {
            if (q.get("token") != null && q.get("token").equals(x.p.getProperty("payment_token"))) {
                o = x;
            }
        }
        if (o == null) {
            return page("Unknown payment.");
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            String sum = String.format(Locale.ROOT, "%d.%02d", Integer.parseInt(o.p.getProperty("bill_sum")) / 100,
                    Integer.parseInt(o.p.getProperty("bill_sum")) % 100);
            return page("Order " + o.id() + ": " + sum + "</p><form method=\"post\" action=\"" + PAYMENT + "\">"
                    + "<input type=\"hidden\" name=\"token\" value=\"" + q.get("token") + "\">"
                    + "<p>Card number <input name=\"card\"></p><input type=\"submit\" value=\"Pay\"></form><p>");
        }
        String card = q.getOrDefault("card", "").replaceAll("\\s", "");
        boolean declined = card.isEmpty() || ("," + data.setting("payment.declined_cards", "") + ",").contains("," + card + ",");
        if (!declined) {
            o.p.setProperty("payment", "PAID");
            save(o);
        }
        ex.getResponseHeaders().set("Location", url(PAYMENT + (declined ? "/failure" : "/success")) + "?order_id=" + o.id());
        ex.sendResponseHeaders(302, -1);
        return null;
    }

    private static byte[] page(String text) {
        return ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private void save(Order o) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(o.folder, "order.properties"))) {
            o.p.store(out, "order server stand-in: order " + o.id());
        }
    }

    private List<Order> sessionOrders(Session s) {
        List<Order> ret = new ArrayList<>();
        for (Order o : orders.values()) {
            if (s.id.equals(o.p.getProperty("session")) && "DECLARED".equals(o.p.getProperty("status"))) {
                ret.add(o);
            }
        }
        return ret;
    }

    /** The files still expected from the session's declared orders, with their declared local paths. */
    private void startUpload(Req r, X resp) throws Fault {
        List<Object[]> open = new ArrayList<>();
        for (Order o : sessionOrders(r.session())) {
            o.uploads.forEach((id, path) -> {
                if (!o.received.containsKey(id)) {
                    open.add(new Object[]{id, path});
                }
            });
        }
        if (!open.isEmpty()) {
            X c = resp.add("content");
            for (Object[] u : open) {
                c.add("upload").a("id", u[0]).el("filename", u[1]);
            }
        }
    }

    private byte[] upload(Map<String, String> query, InputStream body) throws IOException {
        Document doc = XMLHelper.createDocument("uploadentity_response");
        X resp = new X(doc.getDocumentElement()).a("server_timestamp", XTCIDates.format(new Date()));
        X head = resp.add("head");
        int id = Integer.parseInt(query.get("upload_id"));
        Order o = uploadOwners.get(id);
        if (o == null) {
            head.el("errorcode", E_UPLOAD).el("errortext", "unknown upload " + id);
        } else {
            String name = new File(query.getOrDefault("filename", "file")).getName();
            Files.copy(body, new File(o.folder, id + "_" + name).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            o.received.put(id, true);
            head.el("errorcode", 0).el("errortext", "");
        }
        return XMLHelper.transform(doc).getBytes(StandardCharsets.UTF_8);
    }

    private void finishUpload(Req r) throws Exception {
        for (Order o : sessionOrders(r.session())) {
            if (o.received.size() < o.uploads.size()) {
                throw new Fault(E_UPLOAD, "order " + o.id() + ": " + (o.uploads.size() - o.received.size()) + " files missing");
            }
            o.p.setProperty("status", "UPLOADED");
            save(o);
        }
    }

    /**
     * Finishes the session's order (one not finished before). The app sends the payment's
     * transaction in the order_id parameter, as the provider's success URL carries it in its query
     * (order_id=...); without a payment on the provider's page it sends none.
     */
    private void finishOrder(Req r, X resp) throws Exception {
        Session s = r.session();
        String named = query(r.param("order_id")).get("order_id");
        Order o = null;
        for (Order x : orders.values()) {
            if (s.id.equals(x.p.getProperty("session")) && (named == null || named.equals(x.id()))
                    && (o == null || "SUBMITTED".equals(o.p.getProperty("status")))) {
                o = x;
            }
        }
        if (o == null) {
            throw new Fault(E_ORDER, "unknown order " + r.param("order_id"));
        }
        if (!"UPLOADED".equals(o.p.getProperty("status")) && !"SUBMITTED".equals(o.p.getProperty("status"))) {
            throw new Fault(E_UPLOAD, "order " + o.id() + " is not uploaded");
        }
        if ("OPEN".equals(o.p.getProperty("payment"))) {
            throw new Fault(E_NOT_PAID, "order " + o.id() + " is not paid");
        }
        o.p.setProperty("status", "SUBMITTED");
        o.p.setProperty("timestamp", XTCIDates.format(new Date()));
        // an order made at the store's machine (delivery on site, 3) gets the access code it is picked up with
        if (o.p.getProperty("access_code") == null && "3".equals(o.p.getProperty("delivery_type"))) {
            o.p.setProperty("access_code", String.valueOf(100000 + random.nextInt(900000)));
        }
        save(o);
        X c = resp.add("content");
        if (o.p.getProperty("access_code") != null) {
            c.a("access_code", o.p.getProperty("access_code"));
        }
        c.el("order_id", o.id());
    }

    /**
     * Finished orders by their id, lab order number or order number as users see it (six-digit
     * customer number, dash, lab order number), as kept; an order number it doesn't know gets an
     * empty list.
     */
    private void orderInfo(Req r, X resp) throws Fault {
        r.session();
        String id = String.valueOf(r.param("order_id")).trim();
        for (Order o : orders.values()) {
            String customer = String.format("%06d", Integer.parseInt(o.p.getProperty("customer_id")));
            if ((id.equals(o.id()) || id.equals(o.p.getProperty("lab_order_id")) || id.equals(customer + "-" + o.p.getProperty("lab_order_id")))
                    && "SUBMITTED".equals(o.p.getProperty("status"))) {
                X x = resp.add("order").a("customer_id", customer).a("lab_order_id", o.p.getProperty("lab_order_id"))
                        .a("timestamp", o.p.getProperty("timestamp")).a("status", o.p.getProperty("status"));
                for (String line : o.p.getProperty("positions").split("\n")) {
                    String[] p = line.split("\\|", 3);
                    if (p.length == 3) {
                        x.add("position").a("art_id", p[0]).a("quantity", p[1]).a("title", p[2]);
                    }
                }
            }
        }
    }

    // ---- helpers

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String hash(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void appendLine(File f, String line) throws IOException {
        try (OutputStream out = new FileOutputStream(f, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
