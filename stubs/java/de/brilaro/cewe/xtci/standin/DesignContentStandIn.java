/*
 * Stand-in for the design-content server (online assets, "DLP"): answers the GET requests of
 * de.brilaro.cewe.resources.dlp.DLCManagerImpl, de.brilaro.ds.onlineassets.DataSourceOnlineAssets*,
 * UtilDesignCategories and UtilDesignPreviews on a loopback port. Every answer is computed from its
 * data folder and the request:
 *   categories.txt            the design categories: id, element type, product types, name, price classes
 *   elements/<id>.json        a design element as designElements/<id> returns it; its tags.CATEGORY
 *                             puts it into categories, "requiredFeatures" (read by this server only)
 *                             are the editor features it needs
 *   elements/<id>/            the element's content, served as <id>.zip with <id>/ at its top
 *   previews/<id>[-<orientation>[-<index>]].png   the element's previews
 *   fonts.txt                 font families: family, style, a font file of the machine
 *
 * Start: java ... de.brilaro.cewe.xtci.standin.DesignContentStandIn [port] [data folder]
 * (defaults 0 = any free port, stubs/dlc-server/data); it prints the API URL that the app's DLP
 * server setting (PW_DLP_SERVER in cewe.cfg) takes.
 */
package de.brilaro.cewe.xtci.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignContentStandIn {
    private static final Logger logger = LoggerFactory.getLogger(DesignContentStandIn.class);

    public static final String DISCOVERY = "/dlp-api.json";
    public static final String API = "/dlp/api/";

    /** <id>-preview-[orientation-][index-]<size>.png */
    private static final Pattern PREVIEW = Pattern.compile("(\\d+)-preview-(?:(portrait|landscape|square)-)?(?:(\\d+)-)?(\\d+)\\.png");

    /** A request the data folder holds no answer for. */
    static class NotFound extends Exception {
        NotFound(String what) {
            super(what);
        }
    }

    static class Category {
        String id;
        String type;
        List<String> products;
        String name;
        List<Integer> priceClasses = new ArrayList<>();
    }

    private final File data;
    private final HttpServer http;

    private DesignContentStandIn(int port, File dataDir) throws IOException {
        data = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "design-content-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts the server on the loopback port (0 = any free one) with the data folder. */
    public static DesignContentStandIn start(int port, File dataDir) throws IOException {
        return new DesignContentStandIn(port, dataDir);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The API's base URL, ending in '/' (setting PW_DLP_SERVER). */
    public URL getApiUrl() {
        try {
            return new URL("http://127.0.0.1:" + getPort() + API);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/dlc-server/data");
        DesignContentStandIn server = start(port, dataDir);
        System.out.println("design-content stand-in: PW_DLP_SERVER=" + server.getApiUrl());
    }

    // ---- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // The length check leaves the bare API root "/dlp/api/" unchanged.
            if (path.length() > API.length() && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1); // the app's URL builders end paths with a slash
            }
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] answer;
            String type = "application/json; charset=UTF-8";
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            if (path.equals(DISCOVERY)) {
                answer = json(new JSONObject().put("base-url", getApiUrl().toString()));
            } else if (path.equals(API + "categories")) {
                answer = json(categories(query));
            } else if (path.startsWith(API + "categories/")) {
                // The added 11 skips "categories/", so /dlp/api/categories/7 gives "7". The 15 and
                // 13 below skip "designElements/" and "fontFamilies/" in the same way.
                answer = json(elementsOf(path.substring(API.length() + 11), query));
            } else if (path.startsWith(API + "designElements/")) {
                String name = path.substring(API.length() + 15);
                Matcher preview = PREVIEW.matcher(name);
                // ".zip" is tested before the preview pattern. For "12-preview-portrait-2-300.png"
                // the groups give id 12, orientation portrait and index 2.
                if (name.endsWith(".zip")) {
                    answer = elementZip(name.substring(0, name.length() - 4));
                    type = "application/zip";
                } else if (preview.matches()) {
                    answer = preview(preview.group(1), preview.group(2), preview.group(3));
                    type = "image/png";
                } else {
                    answer = json(element(name));
                }
            } else if (path.startsWith(API + "fontFamilies/")) {
                String family = path.substring(API.length() + 13);
                if (family.endsWith(".ttf.zip")) {
                    answer = fontZip(family.substring(0, family.length() - 8));
                    type = "application/zip";
                } else {
                    // The result is dropped; the call only makes an unknown family fail with
                    // NotFound before the JSON is built.
                    fontFiles(family);
                    answer = json(new JSONObject().put("family", family));
                }
            } else {
                throw new NotFound(path);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        } catch (NotFound e) {
            ex.sendResponseHeaders(404, -1);
        } catch (Exception e) {
            logger.warn("design-content stand-in: request failed", e);
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] json(Object o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- categories and elements

    private List<Category> readCategories() throws IOException {
        List<Category> list = new ArrayList<>();
        for (String[] f : lines("categories.txt")) {
            Category c = new Category();
            c.id = f[0];
            c.type = f[1];
            c.products = Arrays.asList(f[2].split(","));
            c.name = f[3];
            if (f.length > 4) {
                for (String p : f[4].split(",")) {
                    c.priceClasses.add(Integer.valueOf(p.trim()));
                }
            }
            list.add(c);
        }
        return list;
    }

    /** The categories of the asked type that hold elements for the product. */
    private JSONArray categories(Map<String, String> q) throws IOException {
        JSONArray out = new JSONArray();
        for (Category c : readCategories()) {
            if (!serves(c, q)) {
                continue;
            }
            List<JSONObject> elements = matching(c, q);
            if (elements.isEmpty()) {
                continue;
            }
            JSONArray representatives = new JSONArray();
            // matching() has already sorted the list, so the representative is the best-scored
            // element.
            representatives.put(elements.get(0).getInt("designElementId"));
            out.put(new JSONObject()
                    .put("id", c.id)
                    .put("name", c.name)
                    .put("numberOfElements", elements.size())
                    .put("representatives", representatives)
                    .put("priceClasses", new JSONArray(c.priceClasses))
                    .put("subCategories", new JSONArray()));
        }
        return out;
    }

    /** The elements of the category for the asked type, product, features and tags. */
    private JSONArray elementsOf(String categoryId, Map<String, String> q) throws IOException, NotFound {
        for (Category c : readCategories()) {
            if (c.id.equals(categoryId)) {
                if (!serves(c, q)) {
                    throw new NotFound("category " + categoryId + " for " + q);
                }
                return new JSONArray(matching(c, q));
            }
        }
        throw new NotFound("category " + categoryId);
    }

    private static boolean serves(Category c, Map<String, String> q) {
        return c.type.equals(q.get("type")) && (c.products.contains("*") || c.products.contains(q.get("product")));
    }

    /** The elements tagged with the category that need no feature beyond the asked ones, best score first. */
    private List<JSONObject> matching(Category c, Map<String, String> q) throws IOException {
        List<String> supported = q.containsKey("supportedFeatures") ? Arrays.asList(q.get("supportedFeatures").split(",")) : null;
        JSONObject tagFilter = q.containsKey("tagFilter") ? new JSONObject(q.get("tagFilter")) : null;
        List<JSONObject> out = new ArrayList<>();
        File[] files = new File(data, "elements").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
            JSONObject e = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            JSONObject tags = e.optJSONObject("tags");
            if (tags == null || !contains(tags.optJSONArray("CATEGORY"), c.id)) {
                continue;
            }
            if (supported != null && !allIn(e.optJSONArray("requiredFeatures"), supported)) {
                continue;
            }
            if (tagFilter != null && !matchesTags(tags, tagFilter)) {
                continue;
            }
            e.remove("requiredFeatures");
            out.add(e);
        }
        // The sort is by score plus customScore, highest first, with ties broken by lower
        // designElementId. Elements 9 (10+0), 2 (4+0) and 5 (3+1) come out as 9, 2, 5.
        out.sort(Comparator.comparingInt((JSONObject e) -> e.optInt("score") + e.optInt("customScore")).reversed()
                .thenComparingInt(e -> e.optInt("designElementId")));
        return out;
    }

    private static boolean contains(JSONArray a, String value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (value.equals(a.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean allIn(JSONArray needed, List<String> supported) {
        for (int i = 0; needed != null && i < needed.length(); i++) {
            if (!supported.contains(needed.optString(i))) {
                return false;
            }
        }
        return true;
    }

    /** Every tag of the filter has one of its values among the element's tags of that name. */
    private static boolean matchesTags(JSONObject tags, JSONObject filter) {
        for (String key : filter.keySet()) {
            JSONArray wanted = filter.optJSONArray(key);
            boolean any = false;
            // The filter {"COLOR":["red","blue"]} passes an element whose COLOR tags include
            // "blue". A filter key whose value is not an array, or is an empty array, rejects
            // every element.
            for (int i = 0; wanted != null && i < wanted.length() && !any; i++) {
                any = contains(tags.optJSONArray(key), wanted.optString(i));
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private JSONObject element(String id) throws IOException, NotFound {
        File f = new File(data, "elements/" + id + ".json");
        if (!id.matches("\\d+") || !f.isFile()) {
            throw new NotFound("element " + id);
        }
        JSONObject e = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        e.remove("requiredFeatures");
        return e;
    }

    /** The element's folder as a zip with the folder <id>/ at its top. */
    private byte[] elementZip(String id) throws IOException, NotFound {
        File dir = new File(data, "elements/" + id);
        if (!id.matches("\\d+") || !dir.isDirectory()) {
            throw new NotFound("element content " + id);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addTree(zip, dir, id + "/");
        }
        return bytes.toByteArray();
    }

    private static void addTree(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addTree(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    /** The preview of the orientation and index; the element's plain preview stands for index 0. */
    private byte[] preview(String id, String orientation, String index) throws IOException, NotFound {
        List<String> names = new ArrayList<>();
        // For id 12 with orientation portrait and no index, the names tried are 12-portrait-0.png,
        // 12-portrait.png and 12.png. With index 2, only 12-portrait-2.png is tried.
        boolean first = index == null || Integer.parseInt(index) == 0;
        if (orientation != null) {
            names.add(id + "-" + orientation + "-" + (index == null ? "0" : index) + ".png");
            if (first) {
                names.add(id + "-" + orientation + ".png");
            }
        }
        if (first) {
            names.add(id + ".png");
        }
        for (String n : names) {
            File f = new File(data, "previews/" + n);
            if (f.isFile()) {
                return Files.readAllBytes(f.toPath());
            }
        }
        throw new NotFound("preview " + names);
    }

    // ---- fonts

    /** The family's fonts: style ("regular", "bold", "italic", "bolditalic", ...) to the font file. */
    private Map<String, File> fontFiles(String family) throws IOException, NotFound {
        Map<String, File> styles = new LinkedHashMap<>();
        for (String[] f : lines("fonts.txt")) {
            if (f[0].equals(family)) {
                styles.put(f[1], new File(f[2]));
            }
        }
        if (styles.isEmpty()) {
            throw new NotFound("font family " + family);
        }
        return styles;
    }

    /** The family's fonts as fonts/<family>[-<style>].ttf in a zip. */
    private byte[] fontZip(String family) throws IOException, NotFound {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, File> s : fontFiles(family).entrySet()) {
                // For family Sans, the style regular becomes fonts/Sans.ttf and the style bold
                // becomes fonts/Sans-bold.ttf.
                String suffix = s.getKey().equals("regular") ? "" : "-" + s.getKey();
                zip.putNextEntry(new ZipEntry("fonts/" + family + suffix + ".ttf"));
                zip.write(Files.readAllBytes(s.getValue().toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The data file's lines split at tabs, without empty lines and # comments. */
    private List<String[]> lines(String name) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                out.add(line.split("\t"));
            }
        }
        return out;
    }
}
