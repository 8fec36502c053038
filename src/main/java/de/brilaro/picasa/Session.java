/*
 * Holds an access token and sends authorized GET requests to the feed endpoint, turning the JSON
 * feed into Folder or File nodes. Each request is built by http(), which adds the bearer header
 * and the current timeout settings. The owning Service's handleJSON then classifies the reply. The
 * timeout fields are read each time a request is built, so a change applies only to later
 * requests. Date and number helpers parse feed values for package use; their Opt variants return a
 * fallback instead of failing.
 */
package de.brilaro.picasa;

import com.brilaro.wdg.MetaTags;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.URLBuilder;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import std.Result;

public class Session {
    /**
     * -1 means no explicit timeout; any value from 0 up is applied to both the connect and the
     * read/write timeout.
     */
    private       long         timeout = -1;
    private       TimeUnit     timeoutUnit = TimeUnit.SECONDS;
    private       boolean      forceTimeout = true;
    private final PicasaToken  token;
    private final Service      service;
    private final Endpoint     endpoint;

    Session(Service service, PicasaToken token, Endpoint endpoint) {
        this.token = token;
        this.service = service;
        this.endpoint = endpoint;

    }

    /**
     * Return the root folder. Each user has exactly one root node and there may are multiple albums as direct
     * subfolders.
     *
     * @return the root folder
     */
    public Result<Folder, PicasaErr> getRootNode() {
        // The default user feed under the endpoint's content URL; the same URL is stored in the
        // Folder.
        String fullUrl = new URLBuilder(getEndpoint().getContentUrl())
                .addPath("feed", "api", "user", "default")
                .addQuery("alt", "json")
                .addQuery("v", "2.0")
                .addQuery("deprecation-extension", "true")
                .toString();
        return getService().handleJSON(http().setURL(fullUrl).setMethod("GET").prepare())
                .match(j -> Result.ok(new Folder(this, j.getJSONObject("feed"), fullUrl)));
    }

    /**
     * Widens Folder to Node; on failure, the failed result is handed to Result.err as it is.
     */
    public Result<Node, PicasaErr> getRootNodeAsNode() {
        Result<Folder, PicasaErr> r = getRootNode();
        if (r.isOk()) {
            return Result.ok(r.get());
        } else {
            return Result.err(r);
        }
    }

    /**
     * Loads a resource by its URL and creates either a Folder or File object accordingly. The node types have enough
     * information to provide further lazy evaluated child elements.
     *
     * @param id the URL identifier of the resource
     * @return either a folder or a file object
     */
    public Result<Node, PicasaErr> getNode(String id, final Node.NodeKind mustBeKind) {
        // The URL gets the deprecation extension through File's helper first. The kind comes from
        // the term of the feed's first category, and a null mustBeKind accepts any kind. A PHOTO
        // feed requested as ALBUM or ROOT becomes a Folder through the fall-through, while an
        // ALBUM feed requested as PHOTO ends in the unknown-kind error.
        final String fullUrl = File.addDeprecationExtensionToUri(id);

        return getService().handleJSON(http().setURL(fullUrl).setMethod("GET").prepare())
                .match(j -> {
                    Node.NodeKind kind = Node.NodeKind.fromId(j.getJSONObject("feed").getJSONArray("category").getJSONObject(0).getString("term"));
                    switch (kind) {
                        case PHOTO:
                            if (mustBeKind == null || mustBeKind == Node.NodeKind.PHOTO) {
                                File f = new File(this, j.getJSONObject("feed"), fullUrl);
                                // MetaData gets the whole reply, not only the feed object.
                                MetaData metaData = new MetaData(this, j);
                                f.setMetaData(metaData);
                                return Result.ok(f);
                            }
                            // falls through to the folder check
                        case ROOT:
                        case ALBUM:
                            if (mustBeKind == null || mustBeKind == Node.NodeKind.ALBUM || mustBeKind == Node.NodeKind.ROOT) {
                                Folder root = new Folder(this, j.getJSONObject("feed"), fullUrl);
                                return Result.ok(root);
                            }
                            break;
                        default:
                    }
                    // Also reached for a known kind that did not match mustBeKind, so the message
                    // names the kind that was found.
                    return Result.err(new PicasaErr(PicasaErrorType.Other, "getNode(): unknown kind " + kind));
                });
    }

    public Result<Node, PicasaErr> getNode(String id, final Node.NodeKind mustBeKind, final int startIdx, final int maxResults) {
        // Only ids starting with http are accepted; null or anything else gives ResourceNotFound
        // before any request is sent.
        if (id == null || !id.startsWith("http")) {
            return Result.err(new PicasaErr(PicasaErrorType.ResourceNotFound, "id invalid: " + id));
        }
        String newURI = id;
        // Paging is added only when neither value is -1. Parameters are appended with &, so the id
        // must already carry a query string; e.g. an id ending "?alt=json" with 1 and 50 gets
        // "&start-index=1&max-results=50".
        if (startIdx != -1 && maxResults != -1) {
            newURI = id + "&start-index=" + startIdx + "&max-results=" + maxResults;
        }
        // A photoid substring selects the single-photo field list; otherwise the user or album
        // list is used. Each list is URL-encoded as one fields value.
        if (!id.contains("photoid")) {// user or album feed
            newURI += "&v=2.0&fields=" + URLEncoder.encode(
                    "title,link[@rel='http://schemas.google.com/g/2005#feed'](@href)," +
                            "id,updated,category,gphoto:numphotos,entry(gphoto:size,gphoto:rotation,gphoto:width,gphoto:height,exif:tags,id,published,updated,category" +
                            ",title,gphoto:size,gphoto:numphotos,gphoto:timestamp,media:group(media:title,media:content,media:thumbnail)" +
                            ",link[@rel='http://schemas.google.com/g/2005#feed'](@href))"
            );
        } else { // single photo
            newURI += "&v=2.0&fields=" + URLEncoder.encode(
                    "gphoto:timestamp,exif:tags,gphoto:size,gphoto:width,gphoto:height,id,updated,category,title,gphoto:timestamp," +
                            "media:group(media:title,media:content,media:thumbnail)," +
                            "link[@rel='http://schemas.google.com/g/2005#feed'](@href),entry(gphoto:size,gphoto:rotation,gphoto:width,gphoto:height,exif:tags," +
                            "id,published,updated,category,title,gphoto:size,gphoto:numphotos,gphoto:timestamp," +
                            "media:group(media:title,media:content,media:thumbnail)," +
                            "link[@rel='http://schemas.google.com/g/2005#feed'](@href))"
            );
        }
        return getNode(newURI, mustBeKind);
    }

    public Result<Node, PicasaErr> getNode(String id) {
        // The default paging is the first 50 entries, starting at index 1.
        return getNode(id, null, 1 , 50);
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    HTTPRequestBuilder http() {
        // The token is final, so every request from this session sends the same access token.
        HTTPRequestBuilder b = new HTTPRequestBuilder()
                .putHeader("Authorization", "Bearer " + token.getAccessToken());
        b.setForceTimeout(forceTimeout);
        if (timeout > -1) {
            b.setConnectionTimeout(timeout, timeoutUnit);
            b.setReadWriteTimeout(timeout, timeoutUnit);
        }

        return b;
    }

    public Service getService() {
        return service;
    }

    /**
     * Returns the fallback on any exception from parseDate, including one caused by null input.
     */
    Date parseDateOpt(String str, Date fallback) {
        try {
            return parseDate(str);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Any parse failure, including null or blank text, yields the fallback.
     */
    Integer parseIntOpt(String str, Integer fallback) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Same as parseDateOpt, but gives epoch milliseconds.
     */
    Long parseDateOptAsLong(String str, Long fallback) {
        try {
            return parseDate(str).getTime();
        } catch (Exception e) {
            return fallback;
        }
    }


    /**
     * Tries each pattern of MetaTags.DATE_FORMATS in order, with the default locale and time zone.
     * The first pattern that parses wins, even if it matches only a prefix, since
     * SimpleDateFormat.parse(String) need not consume the whole text. If none fits, the text is
     * read as epoch milliseconds, e.g. "1400000000000". Failing that, a RuntimeException wraps the
     * NumberFormatException.
     */
    Date parseDate(String str) {
        for (String pat : MetaTags.DATE_FORMATS) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pat);
                return sdf.parse(str);
            } catch (ParseException e) {
                continue;
            }
        }
        try {
            return new Date(Long.parseLong(str));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public TimeUnit getTimeoutUnit() {
        return timeoutUnit;
    }

    public void setTimeoutUnit(TimeUnit timeoutUnit) {
        this.timeoutUnit = timeoutUnit;
    }

    public boolean isForceTimeout() {
        return forceTimeout;
    }

    public void setForceTimeout(boolean forceTimeout) {
        this.forceTimeout = forceTimeout;
    }


}
