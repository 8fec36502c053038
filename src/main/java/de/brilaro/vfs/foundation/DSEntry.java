package de.brilaro.vfs.foundation;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;

/**
 * A DSEntry is in general a reference by {@link de.brilaro.vfs.foundation.Path} to an object in a data source,
 * together with a display name. Entries can be written to and read from json.
 */
public abstract class DSEntry implements Jsonable {

    /**
     * Constants to identify the type of the actual instance and of course a function to know the implementation
     */
    public enum DSType {
        BLOB(DSBlob.class), CONTAINER(DSContainer.class), CONTAINER_WITH_CHILDREN(DSContainerWithChildren.class), PREVIEW(DSPreview.class), IMAGE(DSImage.class);
        private final Class<? extends Jsonable> mClass;

        DSType(Class<? extends Jsonable> clazz) {
            this.mClass = clazz;
        }

        public Class<? extends Jsonable> getType() {
            return mClass;
        }
    }

    private Path mPath;
    private String mDisplayName;

    /**
     * Create a new instance
     *
     * @param displayName a human readable display name
     * @param path        the path
     */
    public DSEntry(String displayName, Path path) {
        this.mPath = path;
        this.mDisplayName = displayName;
    }

    DSEntry() {
    }

    public abstract DSType getType();

    /**
     * Returns the human readable display name.
     *
     * @return the display name.
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * @return A path to reference the element within the data source
     */
    public Path getPath() {
        return mPath;
    }

    @Override
    public void putAsJson(JSONObject dst) throws Exception {
        // The type name written here is what readJson and json2LazyList use to choose the class to
        // instantiate.
        dst.put("path", mPath.toString());
        dst.put("displayName", mDisplayName);
        dst.put("type", getType().name());
    }

    @Override
    public void getFromJson(JSONObject src) throws Exception {
        mPath = Path.parse(src.getString("path"));
        // optString tolerates a missing display name; path is required.
        mDisplayName = src.optString("displayName");
    }


    /**
     * lazy list to json array
     */
    protected static JSONArray lazyList2Json(LazyList<? extends Jsonable> entries) throws Exception {
        JSONArray arr = new JSONArray();
        // Uses get rather than optGet, so each element may be fetched from the data source and may
        // throw.
        for (long i = 0; i < entries.size(); i++) {
            Jsonable e = entries.get(i);
            JSONObject c = new JSONObject();
            e.putAsJson(c);
            arr.put(c);
        }
        return arr;
    }

    protected static <T extends Jsonable> LazyList<T> json2LazyList(JSONArray children) throws Exception {
        ArrayList<T> arr = new ArrayList<T>(children.length());
        for (int i = 0; i < children.length(); i++) {
            JSONObject object = children.getJSONObject(i);
            DSType dstype = DSType.valueOf(object.getString("type"));
            // Unchecked cast: if a stored type does not match T, the error shows up later at the
            // caller.
            T child = (T) dstype.getType().newInstance();
            child.getFromJson(object);
            arr.add(child);
        }
        // forwardsOptGet is true because every element is already loaded, so optGet returns real
        // values.
        return Collections.unmodifiableList(arr, true);
    }
}
