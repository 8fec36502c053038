package de.brilaro.picasa;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import std.Result;

/**
 * Node implementation for a Picasa Web Album
 */
public class Folder extends Node {

    JSONObject jsonFolder;

    Folder(Session session, JSONObject jsonObject, String id) {
        super(session, jsonObject, id);
        jsonFolder = jsonObject;
    }

    /**
     * Lists this album's children, so files and/or folders
     *
     * @return list of nodes
     */
    public Result<NodeList, PicasaErr> getChildren() {
        // The album's photo count is read from gphoto$numphotos.$t. A missing count becomes -1,
        // which NodeList treats as unknown.
        JSONObject numPhotos = jsonFolder.optJSONObject("gphoto$numphotos");
        int size = -1;
        if (numPhotos != null) {
            size = numPhotos.optInt("$t", -1);
        }

        // The entries in this JSON form only the first page. Later pages are fetched lazily by
        // NodeList using this folder's id.
        return NodeList.create(getSession(), jsonFolder.optJSONArray("entry"), size, getId());
    }

    public JSONArray getEntries() {
       return jsonFolder.optJSONArray("entry");
    }

    /**
     * Lists this album's children, so files and/or folders
     *
     * @param filter A NodeKind filter, only allows the specific node type
     * @return list of nodes
     */
    public Result<NodeList, PicasaErr> getChildren(Node.NodeKind filter) {
        // Same count lookup as the unfiltered variant. The count is the album total, so it ignores
        // the filter.
        JSONObject numPhotos = jsonFolder.optJSONObject("gphoto$numphotos");
        int size = -1;
        if (numPhotos != null) {
            size = numPhotos.optInt("$t", -1);
        }

        return NodeList.create(getSession(), jsonFolder.optJSONArray("entry"), size, filter, getId());
    }

    @Override
    public String toString() {
        return "Folder{} " + super.toString();
    }
}
