package de.brilaro.vfs.scaff;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * A RSession is a simple container for Strings which can be serialized by serialization.
 * This object is used to persist service infos in a property binding. 
 */
@Deprecated
public class RSession implements Serializable
{
    private static final long serialVersionUID = -903883134575223012L;
    private Map<String, String> mParams;
    
    public RSession()
    {
        mParams = new TreeMap<String, String>();
    }
    
    public void putString(String key, String value)
    {
        mParams.put(key, value);
    }

    public String getString(String key)
    {
        return mParams.get(key);
    }
    
    /**
     * A key that is present but mapped to null returns null, not def.
     */
    public String getString(String key, String def)
    {
        if(!mParams.containsKey(key))
            return def;
        
        return mParams.get(key);
    }
    
    /**
     * Returns def both for a missing key and for a value that is null or not a valid long.
     */
    public Long getLong(String key, Long def)
    {
        try
        {
            if(!mParams.containsKey(key))
                return def;
            return Long.parseLong(mParams.get(key));
        }
        catch(Exception e)
        {
            return def;
        }
    }

    /**
     * Returns the removed value, or null if the key was absent.
     */
    public Object remove(String key)
    {
        return mParams.remove(key);
    }

    @Override
    public String toString()
    {
        return "RSession [mParams=" + mParams + "]";
    }
    
    
}
