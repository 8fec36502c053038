/*
 * Folder entries that carry their children are built from a property map and two lists, which are
 * merged into one read-only child list with folders ahead of files. The reported type is fixed to
 * FOLDER_WITH_CHILDREN, and equality and hashing add the child list to the properties compared by
 * the superclass.
 */
package de.brilaro.vfs.scaff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents a Folder on the repository together with its children
 */
@Deprecated
public class RFolderWithChildren extends REntry
{
    private static final long serialVersionUID = -4050200779575083121L;
    private final List<REntry> mChildren;

    protected RFolderWithChildren(Map<String, String> properties, List<REntry> children)
    {
        super(properties);
        mChildren = children;
    }

    public static RFolderWithChildren create(String id, String name, List<RFolder> folders,
            List<RFile> files)
    {
        return create(id, name, null, folders, files);
    }

    public static RFolderWithChildren create(String id, String name,
            Map<String, String> props, List<RFolder> folders, List<RFile> files)
    {
        if (props == null)
            props = new TreeMap<String, String>();

        // Copying first keeps the caller's map untouched; the id, name and type set next replace
        // any values it held.
        props = new TreeMap<String, String>(props);
        props.put("id", id);
        props.put("name", name);
        props.put("type", EntryType.FOLDER_WITH_CHILDREN.getId());

        // Folders come first and files after, in their given order; a null folder or file list
        // makes the ArrayList constructor or addAll throw a NullPointerException.
        ArrayList<REntry> mChildren = new ArrayList<REntry>(folders);
        mChildren.addAll(files);

        // Both the map and the list are wrapped read-only, so getChildren hands out a list that
        // rejects add or remove.
        return new RFolderWithChildren(Collections.unmodifiableMap(props), 
                Collections.unmodifiableList(mChildren));
    }

    /**
     * The type is a constant here rather than read from the stored type property.
     */
    @Override
    public EntryType getType()
    {
        return EntryType.FOLDER_WITH_CHILDREN;
    }

    public List<REntry> getChildren()
    {
        return mChildren;
    }

    @Override
    public String toString()
    {
        return "RFolderWithChildren [mChildren=" + mChildren + ", mProperties=" + mProperties
                + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Starting from the superclass hash keeps entries with equal properties but different
        // children apart in hashed collections.
        int result = super.hashCode();
        result = prime * result + (mChildren == null ? 0 : mChildren.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // The superclass check runs first, so the class comparison and cast below are reached only
        // after it has passed.
        if (!super.equals(obj))
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final RFolderWithChildren other = (RFolderWithChildren) obj;
        if (mChildren == null)
        {
            if (other.mChildren != null)
            {
                return false;
            }
        } else if (!de.brilaro.core.collections.Collections.valuesEquals(mChildren, other.mChildren))
        {
            return false;
        }
        return true;
    }

}
