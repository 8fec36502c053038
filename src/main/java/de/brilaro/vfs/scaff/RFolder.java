/*
 * Folder entries live as an immutable map of string properties, so the factories copy the caller's
 * map, set the folder-defining keys and wrap it read-only. A folder can also be rebuilt from any
 * existing entry, and the representatives property is stored as one string split on demand.
 */
package de.brilaro.vfs.scaff;

import de.brilaro.core.text.UtilText;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents a Folder on the repository
 */
@Deprecated
public class RFolder extends REntry
{
    private static final long serialVersionUID = -5543751936487633256L;
    /**
     * A zero-length array has no elements to modify, so this one instance is handed to every
     * caller whose folder has no representatives.
     */
    private static final String EMPTY[] = new String[0];

    public final static String REPRESENTATIVES = "REPRESENTATIVES";

    protected RFolder(Map<String, String> properties)
    {
        super(properties);
    }

    public static RFolder create(String id, String name)
    {
        return create(id, name, null);
    }

    public static RFolder create(String id, String name, Map<String, String> props)
    {
        if (props == null)
            props = new TreeMap<String, String>();

        // The copy leaves the caller's map unchanged, and the puts that follow override any id,
        // name or type it already held.
        props = new TreeMap<String, String>(props);
        props.put("id", id);
        props.put("name", name);
        props.put("type", EntryType.FOLDER.getId());

        return new RFolder(Collections.unmodifiableMap(props));
    }

    public static RFolder create(REntry entry)
    {
        // Every property of the source entry is kept, and only the type is forced to FOLDER.
        TreeMap<String, String> props = new TreeMap<String, String>(entry.mProperties);
        props.put("type", EntryType.FOLDER.getId());
        return new RFolder(Collections.unmodifiableMap(props));
    }

    public String[] getRepresentatives()
    {
        String s = mProperties.get(REPRESENTATIVES);
        if (s == null)
        {
            return EMPTY;
        }
        // A value such as "a;b" yields two representatives.
        return UtilText.split(s, ';');
    }

    @Override
    public String toString()
    {
        return "RFolder [mProperties=" + mProperties + "]";
    }

}
