/*
 * A DSEntry for a container that carries a lazy list of representative blobs and writes them to
 * and reads them from JSON under the "representatives" key.
 */
package de.brilaro.vfs.foundation;

import de.brilaro.core.json.JSONObject;

public class DSContainer extends DSEntry {
    private LazyList<DSBlob> mRepresentatives;

    public DSContainer(String displayName, Path path, LazyList<DSBlob> representatives) {
        super(displayName, path);
        mRepresentatives = representatives;
    }

    DSContainer(){

    }

    /**
     * A list of representative blobs
     *
     * @return entries
     */
    public LazyList<DSBlob> getRepresentatives() {
        return mRepresentatives;
    }

    @Override
    public DSType getType() {
        return DSEntry.DSType.CONTAINER;
    }

    @Override
    public void getFromJson(JSONObject src) throws Exception {
        super.getFromJson(src);
        // json2LazyList picks each item's class from its "type" field, so each representative
        // comes back as the subclass it was stored as.
        mRepresentatives = json2LazyList(src.getJSONArray("representatives"));
    }

    @Override
    public void putAsJson(JSONObject dst) throws Exception {
        super.putAsJson(dst);
        // lazyList2Json calls get for every index, so all representatives are loaded when the
        // container is written.
        dst.put("representatives", lazyList2Json(mRepresentatives));
    }
}
