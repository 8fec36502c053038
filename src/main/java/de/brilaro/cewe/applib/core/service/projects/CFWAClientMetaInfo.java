/*
 * Holds one project's client-side metadata (title, articles, project type, local id, last-modified
 * time, client version) as an immutable value. Instances come from a local DTO through fromDTO or
 * from a JSON object through fromJson, and toJson writes the JSON form back. createOnlineDTO runs
 * the other way: it parses the JSON string kept in a CMPProject's clientMetaInfo through fromJson
 * and rebuilds a DTO from it. A remote project can then be shown with the same DTO keys that a
 * local one uses.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.DTArticles.CWArticles;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.meta.DTProjectType;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Panic;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;

public class CFWAClientMetaInfo {

    /**
     * Used both as the name of the DTO definition and as the first Id segment of every DTO that
     * createOnlineDTO builds.
     */
    public static final String CMP_DTO_ID_VIEW_ONLINE = "cmp-only-project";
    private static final long CURRENT = 1L;
    private static final long VERSION_1 = 1L;

    private final String title;
    private final CWArticles articles;
    private final String projectType;
    private final String localProjectId;
    private final long localLastMod;
    private final long clientVersion;

    private CFWAClientMetaInfo(String title, CWArticles articles, String projectType, String localProjectId, long localLastMod, long clientVersion) {
        this.title = title;
        this.articles = articles;
        this.projectType = projectType;
        this.localProjectId = localProjectId;
        this.localLastMod = localLastMod;
        this.clientVersion = clientVersion;
    }

    /**
     * Builds a new instance that differs only in localProjectId; the passed instance stays
     * unchanged, since every field is final.
     */
    public static CFWAClientMetaInfo setLocalProjectId(CFWAClientMetaInfo meta, String localProjectId) {
        return new CFWAClientMetaInfo(meta.title, meta.articles, meta.projectType, localProjectId, meta.localLastMod, meta.clientVersion);
    }

    /**
     * Missing articles become an empty list, a missing last-mod becomes 0 and a missing display
     * name becomes "", but projectType may stay null. The client version is always CURRENT,
     * because the data comes from this client's own store.
     */
    public static CFWAClientMetaInfo fromDTO(DTO dto) {

        CWArticles articles = dto.get(DTArticles.class, null);
        if (articles == null) {
            articles = CWArticles.empty();
        }
        String projectType = dto.get(DTProjectType.class, null);

        Id id = dto.get(DTId.class, null);
        // The local id is taken from the Id's last segment, so an Id with no segments has nothing
        // to read and is rejected rather than passed on.
        if (id == null || id.getSegmentCount() == 0) {
            throw new Panic("dto does not contain a valid id");
        }
        String localProjectId = id.getLastSegment();
        long localLastMod = dto.get(DTLastMod.class, 0L);
        String title = dto.get(DTDisplayName.class, "");

        return new CFWAClientMetaInfo(title, articles, projectType, localProjectId, localLastMod, CURRENT);
    }

    /**
     * Reads the keys that toJson writes, plus "andVer". Missing articles fall back to an empty
     * list and a missing title falls back to "".
     */
    public static CFWAClientMetaInfo fromJson(JSONObject jsonObject) {
        CWArticles articles = CWArticles.read("articles", jsonObject).asNullable();
        if (articles == null) {
            articles = CWArticles.empty();
        }
        String projectType = jsonObject.optString("type");
        String localProjectId = jsonObject.optString("id");
        long localLastMod = jsonObject.optLong("lastMod");
        String title = jsonObject.optString("title", "");
        // JSON written without an "andVer" key is read as client version 1.
        long clientVersion = jsonObject.optLong("andVer", 1L);
        return new CFWAClientMetaInfo(title, articles, projectType, localProjectId, localLastMod, clientVersion);
    }

    /**
     * Writes "type", "articles", "id", "lastMod" and "title", which covers the four keys that
     * createOnlineDTO requires before it calls fromJson.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", projectType);
        articles.write("articles", jsonObject);
        jsonObject.put("id", localProjectId);
        jsonObject.put("lastMod", localLastMod);
        jsonObject.put("title", title);
        return jsonObject;
    }


    /**
     * Creates a viewable DTO from the project's clientMetaInfo.
     *
     * @return a dto with the hardcoded {@link #CMP_DTO_ID_VIEW_ONLINE} dto-id, or none if the clientMetaInfo is
     * missing, incomplete or unparseable
     */
    public static Optional<DTO> createOnlineDTO(CMPProject project) {
        try {
            if (project.getClientMetaInfo() == null) {
                return Optional.none();
            }
            JSONObject jsonObject = new JSONObject(project.getClientMetaInfo());
            // All four keys must be present, otherwise none is returned. For example, an object
            // that has "id", "type" and "title" but no "lastMod" is logged and skipped, and
            // fromJson is never reached.
            if (!jsonObject.has("id")
                    || !jsonObject.has("type")
                    || !jsonObject.has("lastMod")
                    || !jsonObject.has("title")) {
                LoggerFactory.getLogger(CFWAClientMetaInfo.class).error("looks like a project from an incompatible client: {}", jsonObject);
                return Optional.none();
            }
            CFWAClientMetaInfo clientMetaInfo = CFWAClientMetaInfo.fromJson(jsonObject);
            // The Id holds three segments: the constant, the remote project id, then the local id.
            // For remote project 42 with local id "abc", that is cmp-only-project / 42 / abc, and
            // fromDTO would read "abc" back as the last segment.
            return Optional.some(DTOBuilder.define(CMP_DTO_ID_VIEW_ONLINE)
                    .put(DTId.class, new DTId(Id.create(CMP_DTO_ID_VIEW_ONLINE, project.getId(), clientMetaInfo.getLocalProjectId())))
                    .put(DTLastMod.class, new DTLastMod(clientMetaInfo.getLocalLastMod()))
                    .put(DTArticles.class, new DTArticles(clientMetaInfo.getArticles()))
                    .put(DTProjectType.class, new DTProjectType(clientMetaInfo.getProjectType()))
                    .put(DTDisplayName.class, new DTDisplayName(clientMetaInfo.getTitle()))
                    .create()
            );
        } catch (JSONException e) {
            // Text that is not valid JSON ends up here, and like the other failure paths it yields
            // none instead of throwing.
            LoggerFactory.getLogger(CFWAClientMetaInfo.class).error("failed to evaluate clientMetaInfo, trying fallback");
            return Optional.none();
        }
    }

    public String getTitle() {
        return title;
    }

    public CWArticles getArticles() {
        return articles;
    }

    public long getLocalLastMod() {
        return localLastMod;
    }

    public String getLocalProjectId() {
        return localProjectId;
    }

    public String getProjectType() {
        return projectType;
    }

    public long getClientVersion() {
        return clientVersion;
    }
}
