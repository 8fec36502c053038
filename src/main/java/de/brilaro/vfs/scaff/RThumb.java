/*
 * Thumbnail entries are derived from a file entry by copying all its properties and adding the
 * cluster size, a source id and a new id and type. The getters read those stored strings back.
 */
package de.brilaro.vfs.scaff;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

@Deprecated
public class RThumb extends RFile
{

    private static final long serialVersionUID = -4646260800872512914L;

    protected RThumb(Map<String, String> properties)
    {
        super(properties);
    }

    public final static String THUMBNAIL_CLUSTERED_SIZE = "thumbnailClusteredSize";
    public final static String SRC_ID = "srcId";
    
    public static RThumb create(RFile file, int clusterSize)
    {
        TreeMap<String,String> map = new TreeMap<String,String>(file.mProperties);
        map.put(THUMBNAIL_CLUSTERED_SIZE, Long.toString(clusterSize));
        // The id has the form of the file id plus ":thumb@" and the size, so file "a1" at size 128
        // gives "a1:thumb@128".
        map.put("id", file.getId()+":thumb@"+clusterSize);
        map.put("type", EntryType.FILE_THUMB.getId());
        map.put(SRC_ID, file.getId());
        
        return new RThumb(Collections.unmodifiableMap(map));
    }
    
    public int getClusteredSize()
    {
        // The size was written with Long.toString from an int, so parsing it as an int reads the
        // same value back.
        return Integer.parseInt(getValue(THUMBNAIL_CLUSTERED_SIZE));
    }
    
    public String getSourceId()
    {
        return getValue(SRC_ID);
    }
    
}
