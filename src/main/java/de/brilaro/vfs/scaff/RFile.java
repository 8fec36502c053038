package de.brilaro.vfs.scaff;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents a File on the repository
 */
@Deprecated
public class RFile extends REntry
{
    private static final long serialVersionUID = -3573582162558785763L;
    /** the date (epoch millis) when the file has been last modified on the origin dst */
    public final static String LAST_MOD = "lastModified";
    public final static String CREATED_AT = "createdAt";
    public final static String CLIENTMTIME = "clientMTime";
    public final static String NUMBYTES = "numBytes";
    public final static String VERSION = "version";
    public final static String IMG_HEIGHT = "height";
    public final static String IMG_WIDTH = "width";
    public final static String IMG_ROTATION = "rotation";
    /** 
     * true, if the dst is able to deliver thumbnails, false otherwise. 
     * If this property is not set, this can also be considered as false.
     */
    public final static String THUMBNAIL_SUPPORT = "thumbnailSupport";
    
    public final static String HASHTYPE = "hashType";
    public final static String HASH = "hash";
    public final static String HASHTYPE_UNKOWN = "-";
    public final static String HASHTYPE_MD5 = "md5";
    public final static String HASHTYPE_SHA1 = "sha";

    
    

    
    protected RFile(Map<String, String> properties)
    {
        super(properties);
    }
    
    
    
    
    /**
     * A null props map is treated as empty. Passing null for version stores a null value under
     * VERSION.
     */
    public static RFile create(String id, String name, String version, Map<String, String> props)
    {
        if(props == null)
            props = new TreeMap<String, String>();
        
        // The copy keeps the caller's map untouched; the fixed keys below always override any
        // same-named entries passed in.
        props = new TreeMap<String, String>(props);
        props.put("id", id);
        props.put("name", name);
        props.put("type", EntryType.FILE.getId());
        props.put(VERSION, version);
        
        // The resulting property map is read-only, so an RFile cannot be changed after creation.
        return new RFile(Collections.unmodifiableMap(props));
    }
    
    /**
     * A convenience call
     */
    public static Map<String,String> createDefaultProperties(long size, Date created, Date lastModified)
    {
    	// Dates are stored as epoch milliseconds in decimal text, e.g. 1000 ms becomes "1000".
    	// Null dates throw a NullPointerException.
    	TreeMap<String,String> map = new TreeMap<>();
    	
    	map.put(NUMBYTES, Long.toString(size));
    	map.put(LAST_MOD, Long.toString(lastModified.getTime()));
    	map.put(CREATED_AT, Long.toString(created.getTime()));
    	
    	return map;
    }
    
    public String getVersion()
    {
        return getValue(VERSION);
    }

    @Override
    public String toString()
    {
        return "RFile [mProperties=" + mProperties + "]";
    }

}
