/*
 * Holds the video of one video area as a properties entry: the video and preview ids, the
 * transcoding bitrate and maximum size, a transcode flag, and the area-set marker that links the
 * entry to its area. toJSON and read turn these into JSON under the keys video, preview, bitrate,
 * maxSize, transcode and meta, and back again. Every accessor and both conversions synchronize on
 * the instance, so a serialization always sees one consistent state.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.json.JSONObject;

import std.datasource.abstractions.dao.Id;

/**
 * The video of a video area (an area of the document whose AREA_SET_META marker equals
 * {@link #getAreaSetMeta()}): the video, its preview and how it is transcoded for the order. Kept
 * in the document's properties.
 */
public class PropertiesVideo implements ProjectDocument.PropertiesEntry {
    private final String id;
    private Id videoURI;
    private Id previewURI;
    /**
     * In a new instance and in read with a missing key, the ints are 0 and transcode is false, so
     * an absent value and a zero cannot be told apart.
     */
    private int targetBitrate;
    private int maxQuadraticSize;
    private boolean transcode;
    private String areaSetMeta;

    PropertiesVideo(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public synchronized Id getVideoURI() {
        return videoURI;
    }

    public synchronized void setVideoURI(Id videoURI) {
        this.videoURI = videoURI;
    }

    public synchronized Id getPreviewURI() {
        return previewURI;
    }

    public synchronized void setPreviewURI(Id previewURI) {
        this.previewURI = previewURI;
    }

    public synchronized int getTargetBitrate() {
        return targetBitrate;
    }

    public synchronized void setTargetBitrate(int targetBitrate) {
        this.targetBitrate = targetBitrate;
    }

    public synchronized int getMaxQuadraticSize() {
        return maxQuadraticSize;
    }

    public synchronized void setMaxQuadraticSize(int maxQuadraticSize) {
        this.maxQuadraticSize = maxQuadraticSize;
    }

    public synchronized boolean getTranscode() {
        return transcode;
    }

    public synchronized void setTranscode(boolean transcode) {
        this.transcode = transcode;
    }

    public synchronized String getAreaSetMeta() {
        return areaSetMeta;
    }

    public synchronized void setAreaSetMeta(String areaSetMeta) {
        this.areaSetMeta = areaSetMeta;
    }

    @Override
    public synchronized JSONObject toJSON() {
        JSONObject o = new JSONObject();
        // Only the ids are skipped when null; they are stored as their toString text, which read
        // parses back with Id.parse, so the two forms must stay inverse.
        if (videoURI != null) {
            o.put("video", videoURI.toString());
        }
        if (previewURI != null) {
            o.put("preview", previewURI.toString());
        }
        // Always written, even at 0 or false, so a fresh entry serializes as bitrate 0, maxSize 0
        // and transcode false, and reads back the same.
        o.put("bitrate", targetBitrate);
        o.put("maxSize", maxQuadraticSize);
        o.put("transcode", transcode);
        o.putOpt("meta", areaSetMeta);
        return o;
    }

    @Override
    public synchronized void read(JSONObject o) {
        // read assigns every field, so an absent key clears the earlier value instead of keeping
        // it.
        videoURI = o.has("video") ? Id.parse(o.optString("video")).asNullable() : null;
        previewURI = o.has("preview") ? Id.parse(o.optString("preview")).asNullable() : null;
        targetBitrate = o.optInt("bitrate", 0);
        maxQuadraticSize = o.optInt("maxSize", 0);
        transcode = o.optBoolean("transcode", false);
        areaSetMeta = o.optString("meta", null);
    }
}
