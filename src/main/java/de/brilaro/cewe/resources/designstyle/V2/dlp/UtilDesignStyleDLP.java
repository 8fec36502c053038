/*
 * Loads a downloaded version 2 design style and keeps a small JSON summary of it next to its XML.
 * parseDesignStyleXML unmarshals the folder's first XML file into a DesignStyleV2.
 * writeMetaInfoFile gathers names, required resources, dependencies, layout collections and
 * previews from that style into a Meta and stores it as meta.json through updateMetaInfoFile, and
 * readMetaInfoFile rebuilds a Meta from that file. Meta.write and Meta.read must use the same JSON
 * keys, because the file is the only link between them.
 */
package de.brilaro.cewe.resources.designstyle.V2.dlp;

import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Reading of a downloaded design style (a folder below cw/styleV2/elements/&lt;id&gt; holding the
 * style's XML) and of the meta information kept next to it in meta.json, so the list of styles
 * can be shown without parsing every style.
 */
public final class UtilDesignStyleDLP {
    /**
     * Name of the summary file inside the style folder; writing and reading both build its path
     * from it.
     */
    static final String META_FILE = "meta.json";

    private UtilDesignStyleDLP() {
    }

    /**
     * Parses the first XML file of the style folder; the style's design element id is the
     * folder's name.
     */
    public static DesignStyleV2 parseDesignStyleXML(DataSourceTransaction t, Id path) throws Exception {
        // A listing failure becomes an IOException wrapping the data source error.
        Result<List<DTO>, DSErr> list = DS.list(t, path);
        if (list.hasErr()) {
            throw new IOException(list.getErr().asException());
        }
        for (DTO dto : list.get()) {
            Id id = dto.get(DTId.class).get();
            // Only the first entry whose name ends in .xml, in any case, is unmarshalled; later
            // XML files are never read, whether or not this one succeeds.
            if (id.getLastSegment().toLowerCase().endsWith(".xml")) {
                DesignStyleV2 style = DS.read(t, id, in -> {
                    try {
                        return Result.ok(new XMLUnmarshaller().unmarshal(XMLHelper.load(in).getDocumentElement(), DesignStyleV2.class));
                    } catch (Exception e) {
                        return Result.err(DSErr.auto(e));
                    }
                }).assertOk().get();
                // The folder name becomes the design element id, replacing whatever the
                // unmarshalled style held.
                style.setDesignElementId(path.getLastSegment());
                return style;
            }
        }
        throw new IOException("no design style xml in " + path);
    }

    /**
     * Builds the meta information of the style and writes it to the style's folder.
     */
    public static DLCManager.DesignStyleMeta writeMetaInfoFile(DataSource ds, Id path, DesignStyleV2 style,
                                                               Map<PreviewOrientation, List<Id>> previews, boolean visible,
                                                               List<Integer> supportedArticles, int score, List<String> colors) throws IOException {
        Meta meta = new Meta();
        meta.name = style.getDisplayName();
        meta.description = style.getDescription();
        // Only the first color is kept: a list of two colors stores the first one, and a null or
        // empty list stores null.
        meta.color = colors == null || colors.isEmpty() ? null : colors.get(0);
        meta.cliparts = style.gatherRequiredCliparts();
        meta.backgrounds = style.gatherRequiredBackgrounds();
        meta.fonts = style.gatherRequiredFonts();
        meta.passepartouts = style.gatherRequiredPassepartouts();
        meta.score = score;
        meta.designElementId = style.getDesignElementId();
        meta.visible = visible;
        // The article list is copied, so later changes to the caller's list do not reach the
        // stored meta; null gives an empty list.
        meta.supportedArticles = supportedArticles == null ? new ArrayList<Integer>() : new ArrayList<>(supportedArticles);
        meta.dependencies = new DTDependencies.CCWDependencies(style.gatherAllDependencies());
        // Each orientation's layout collections are gathered separately and stored under that
        // orientation; write later keys them by the constant's name.
        for (OrientationEnum o : OrientationEnum.values()) {
            meta.layoutCollections.put(o, style.gatherRequiredLayoutCollections(o));
        }
        meta.setStylePreviews(previews);
        // The file is written before the meta is returned; a write failure surfaces as IOException
        // and no meta is returned.
        updateMetaInfoFile(ds, path, meta);
        return meta;
    }

    /**
     * Writes the meta information to the style's folder.
     */
    public static void updateMetaInfoFile(DataSource ds, Id path, DLCManager.DesignStyleMeta meta) throws IOException {
        // Any DesignStyleMeta is stored through its own write method; an error result from
        // DS.write is rethrown as IOException.
        Result<?, DSErr> res = DS.write(ds, Id.createChild(path, META_FILE), os -> {
            meta.write(os);
            return Result.none();
        });
        if (res.hasErr()) {
            throw new IOException(res.getErr().asException());
        }
    }

    public static DLCManager.DesignStyleMeta readMetaInfoFile(DataSource ds, Id path) throws IOException, InterruptedException {
        // Delegates to the DSHandle overload by casting the data source.
        return readMetaInfoFile((DSHandle) ds, path);
    }

    /**
     * Reads the meta information of the style's folder.
     */
    public static DLCManager.DesignStyleMeta readMetaInfoFile(DSHandle ds, Id path) throws IOException {
        // The result is always a Meta built by Meta.read; an error result from DS.read becomes an
        // IOException.
        Result<Meta, DSErr> res = DS.read(ds, Id.createChild(path, META_FILE), in -> Result.ok(Meta.read(in)));
        if (res.hasErr()) {
            throw new IOException(res.getErr().asException());
        }
        return res.get();
    }

    /**
     * Copies the strings into a new JSON array in their order; values must not be null.
     */
    private static JSONArray array(String[] values) {
        JSONArray a = new JSONArray();
        for (String v : values) {
            a.put(v);
        }
        return a;
    }

    /**
     * Inverse of array: a missing array gives an empty one, and each entry is read with optString
     * with a null default.
     */
    private static String[] strings(JSONArray a) {
        if (a == null) {
            return new String[0];
        }
        String[] ret = new String[a.length()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = a.optString(i, null);
        }
        return ret;
    }

    /**
     * The meta information of a style, stored as JSON.
     */
    static final class Meta implements DLCManager.DesignStyleMeta {
        String name;
        String color;
        String description;
        String[] cliparts = new String[0];
        String[] backgrounds = new String[0];
        String[] fonts = new String[0];
        String[] passepartouts = new String[0];
        long score;
        String designElementId;
        boolean visible;
        List<Integer> supportedArticles = new ArrayList<>();
        DTDependencies.CCWDependencies dependencies = new DTDependencies.CCWDependencies();
        final Map<OrientationEnum, String[]> layoutCollections = new EnumMap<>(OrientationEnum.class);
        /**
         * Replaced as a whole by setStylePreviews, under the object's lock that getStylePreviews
         * and write also take.
         */
        Map<PreviewOrientation, List<Id>> stylePreviews = new EnumMap<>(PreviewOrientation.class);

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getColor() {
            return color;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String[] getCliparts() {
            return cliparts;
        }

        @Override
        public String[] getBackgrounds() {
            return backgrounds;
        }

        @Override
        public String[] getFonts() {
            return fonts;
        }

        @Override
        public String[] getPassepartouts() {
            return passepartouts;
        }

        @Override
        public long getScore() {
            return score;
        }

        @Override
        public String getDesignElementId() {
            return designElementId;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public List<Integer> getSupportedArticles() {
            return supportedArticles;
        }

        @Override
        public DTDependencies.CWDependencies getDependencies() {
            return dependencies;
        }

        @Override
        public String[] getLayoutCollections(OrientationEnum orientation) {
            // Orientations never stored come back as an empty array, not null.
            String[] v = layoutCollections.get(orientation);
            return v == null ? new String[0] : v;
        }

        @Override
        public synchronized void setStylePreviews(Map<PreviewOrientation, List<Id>> previews) {
            // A fresh map is built on each call, so a map returned earlier by getStylePreviews
            // keeps its old content. The lists inside are the caller's own, not copies. Null
            // clears the previews.
            stylePreviews = new EnumMap<>(PreviewOrientation.class);
            if (previews != null) {
                stylePreviews.putAll(previews);
            }
        }

        @Override
        public synchronized Map<PreviewOrientation, List<Id>> getStylePreviews() {
            // Returns the stored map itself, not a copy.
            return stylePreviews;
        }

        /**
         * True when the style's downloadable contents are all present.
         */
        @Override
        public boolean isCompletelyDownloadedWithDependencies(DLCManager manager) {
            // Every download type is checked: the style counts as complete only if each id that
            // typeIds lists for the type is among manager.getAvailable(type). The first missing id
            // returns false.
            for (DLCManager.DLCType type : DLCManager.DLCType.values()) {
                List<String> available = manager.getAvailable(type);
                for (String id : typeIds(type)) {
                    if (!available.contains(id)) {
                        return false;
                    }
                }
            }
            return true;
        }

        private String[] typeIds(DLCManager.DLCType type) {
            // Maps a download type to the dependency ids of its kind. Design style dependencies
            // are never required here, and any kind not named falls back to backgrounds.
            switch (type.getDepType()) {
                case DT_FONT:
                    return dependencies.getFonts();
                case DT_CLIPART:
                    return dependencies.getClipart();
                case DT_DESIGN:
                    return dependencies.getDesigns();
                case DT_DESIGNSTYLE:
                    return new String[0];
                case DT_LAYOUTCOLLECTION:
                    return dependencies.getLayoutCollections();
                default:
                    return dependencies.getBackgrounds();
            }
        }

        @Override
        public synchronized void write(OutputStream os) throws IOException {
            JSONObject o = new JSONObject();
            o.putOpt("name", name);
            o.putOpt("color", color);
            o.putOpt("description", description);
            o.put("cliparts", array(cliparts));
            o.put("backgrounds", array(backgrounds));
            o.put("fonts", array(fonts));
            o.put("passepartouts", array(passepartouts));
            o.put("score", score);
            o.putOpt("designElementId", designElementId);
            o.put("visible", visible);
            JSONArray articles = new JSONArray();
            for (Integer a : supportedArticles) {
                articles.put(a);
            }
            o.put("supportedArticles", articles);
            JSONObject deps = new JSONObject();
            deps.put("fonts", array(dependencies.getFonts()));
            deps.put("cliparts", array(dependencies.getClipart()));
            deps.put("designs", array(dependencies.getDesigns()));
            deps.put("designStyles", array(dependencies.getDesignStyles()));
            deps.put("layoutCollections", array(dependencies.getLayoutCollections()));
            deps.put("backgrounds", array(dependencies.getBackgrounds()));
            o.put("dependencies", deps);
            JSONObject collections = new JSONObject();
            for (Map.Entry<OrientationEnum, String[]> e : layoutCollections.entrySet()) {
                collections.put(e.getKey().name(), array(e.getValue()));
            }
            o.put("layoutCollections", collections);
            JSONObject previews = new JSONObject();
            for (Map.Entry<PreviewOrientation, List<Id>> e : stylePreviews.entrySet()) {
                JSONArray ids = new JSONArray();
                for (Id id : e.getValue()) {
                    ids.put(id.toString());
                }
                previews.put(e.getKey().name(), ids);
            }
            o.put("previews", previews);
            os.write(o.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Meta read(InputStream in) throws IOException {
            // The whole stream is buffered in 8 KiB chunks until read reports no more bytes, then
            // decoded as UTF-8.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            JSONObject o = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Meta m = new Meta();
            m.name = o.optString("name", null);
            m.color = o.optString("color", null);
            m.description = o.optString("description", null);
            m.cliparts = strings(o.optJSONArray("cliparts"));
            m.backgrounds = strings(o.optJSONArray("backgrounds"));
            m.fonts = strings(o.optJSONArray("fonts"));
            m.passepartouts = strings(o.optJSONArray("passepartouts"));
            // A missing score gives 0 and a missing visible flag gives true, so a file without the
            // flag counts as visible.
            m.score = o.optLong("score", 0);
            m.designElementId = o.optString("designElementId", null);
            m.visible = o.optBoolean("visible", true);
            JSONArray articles = o.optJSONArray("supportedArticles");
            if (articles != null) {
                for (int i = 0; i < articles.length(); i++) {
                    // Entries are taken as text and parsed with Integer.valueOf, so a non-numeric
                    // entry makes read fail with NumberFormatException.
                    m.supportedArticles.add(Integer.valueOf(articles.optString(i, "0")));
                }
            }
            JSONObject deps = o.optJSONObject("dependencies");
            if (deps != null) {
                // Dependencies are added kind by kind to the empty default object, using the same
                // keys that write uses.
                m.dependencies.addFonts(strings(deps.optJSONArray("fonts")));
                m.dependencies.addCliparts(strings(deps.optJSONArray("cliparts")));
                m.dependencies.addDesigns(strings(deps.optJSONArray("designs")));
                m.dependencies.addDesignStyles(strings(deps.optJSONArray("designStyles")));
                m.dependencies.addLayoutCollections(strings(deps.optJSONArray("layoutCollections")));
                m.dependencies.addBackgrounds(strings(deps.optJSONArray("backgrounds")));
            }
            JSONObject collections = o.optJSONObject("layoutCollections");
            if (collections != null) {
                for (OrientationEnum e : OrientationEnum.values()) {
                    // Orientations absent from the file stay absent, which getLayoutCollections
                    // reports as an empty array.
                    if (collections.has(e.name())) {
                        m.layoutCollections.put(e, strings(collections.optJSONArray(e.name())));
                    }
                }
            }
            JSONObject previews = o.optJSONObject("previews");
            if (previews != null) {
                for (PreviewOrientation p : PreviewOrientation.values()) {
                    JSONArray ids = previews.optJSONArray(p.name());
                    if (ids != null) {
                        List<Id> list = new ArrayList<>();
                        for (String s : strings(ids)) {
                            // Ids that Id.parse cannot read are dropped, so a preview list may be
                            // shorter than the one written.
                            Id id = Id.parse(s).asNullable();
                            if (id != null) {
                                list.add(id);
                            }
                        }
                        m.stylePreviews.put(p, list);
                    }
                }
            }
            return m;
        }

        @Override
        public boolean equals(Object other) {
            // Identity is the design element id alone: two metas with equal ids, or both with null
            // ids, are equal whatever else differs, and hashCode agrees with this.
            return other instanceof Meta && java.util.Objects.equals(designElementId, ((Meta) other).designElementId);
        }

        @Override
        public int hashCode() {
            return designElementId == null ? 0 : designElementId.hashCode();
        }
    }
}
