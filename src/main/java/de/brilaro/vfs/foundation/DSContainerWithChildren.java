/*
 * A DSEntry for a container whose child containers and blobs are joined into one lazy list, which
 * is written to and read from JSON under the "children" key.
 */
package de.brilaro.vfs.foundation;

import de.brilaro.core.json.JSONObject;

public final class DSContainerWithChildren extends DSEntry {
    private LazyList<DSEntry> mChildren;

    public DSContainerWithChildren(String displayName, Path path, LazyList<DSContainer> containers, LazyList<DSBlob> blobs) {
        super(displayName, path);
        // merge concatenates in argument order, e.g. 2 containers and 3 blobs give indexes 0 to 1
        // for the containers and 2 to 4 for the blobs.
        mChildren = Collections.merge(containers, blobs);
    }

    DSContainerWithChildren(){

    }

    @Override
    public DSType getType() {
        return DSEntry.DSType.CONTAINER_WITH_CHILDREN;
    }

    public LazyList<DSEntry> getChildren() {
        return mChildren;
    }

    @Override
    public void putAsJson(JSONObject dst) throws Exception {
        super.putAsJson(dst);
        dst.put("children", lazyList2Json(mChildren));
    }

    @Override
    public void getFromJson(JSONObject src) throws Exception {
        super.getFromJson(src);
        // Once read back, the children form one plain list whose items keep their stored types.
        mChildren = json2LazyList(src.getJSONArray("children"));
    }
}
