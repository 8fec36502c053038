/*
 * An enum field holding an entry's kind, with a helper that derives it from a local java.io.File.
 */
package std.datasource.abstractions.dao;

import java.io.File;

/**
 * Kind of an entry: a folder or a blob.
 */
public class DTEntryType extends ImmutableDataTransfer<DTEntryType.EntryType> implements FieldEnum<DTEntryType.EntryType> {

    /**
     * Shared instances handed out by fromFile; sharing them is possible because a field's value
     * never changes.
     */
    private static final DTEntryType DIRECTORY = new DTEntryType(EntryType.Directory);
    private static final DTEntryType REGULAR = new DTEntryType(EntryType.Regular);

    public DTEntryType(EntryType value) {
        super(value);
    }

    /**
     * A directory gives Directory, anything else (also a missing file) Regular.
     */
    public static DTEntryType fromFile(File file) {
        return file.isDirectory() ? DIRECTORY : REGULAR;
    }

    @Override
    public DTEntryType setValue(EntryType value) {
        return new DTEntryType(value);
    }

    /**
     * fromFile only ever yields Directory or Regular; the other kinds are set through the
     * constructor or setValue.
     */
    public enum EntryType {
        Directory,
        Regular,
        SymbolicLink,
        CharacterDevice,
        Block,
        Pipe,
        Socket,
        Unknown
    }
}
