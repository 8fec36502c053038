/*
 * Parses and builds tree payloads made of repeated entries, each an ASCII mode, a space, a name, a
 * NUL and a 20-byte raw SHA-1. parse reads entries from an object's content stream until one comes
 * back null. createObject sorts the entries, writes them in the same layout as UTF-8, and hands
 * the bytes to GitObject.create as a TREE. Modes other than the two known ones map to
 * REGULAR_FILE, while the original mode text is kept for writing back.
 */
package de.brilaro.git;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.text.UtilText;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a tree object, which is basically a sorted collection of names and type
 */
public class GitTree {

    public static class GitTreeEntry {
        /**
         * The mode text exactly as read, written back unchanged; for example "040000" stays six
         * digits while mMode is DIRECTORY.
         */
        private String mSMode;
        private String mName;
        private String mSha1;

        private Mode mMode;//just an optimization

        private GitTreeEntry() throws GitException {

        }

        /**
         * Returns null when the mode text is empty or when an EOFException occurs; parse takes
         * either as the end of the tree.
         */
        public static GitTreeEntry parse(InputStream in) throws GitException {
            try {
                GitTreeEntry entry = new GitTreeEntry();
                InputStreamReader isr = new InputStreamReader(in);
                entry.mSMode = isr.readASCII(' ');
                if (entry.mSMode.length() == 0) {
                    return null;
                }
                entry.mName = isr.readUTF8((char) 0);
                entry.mMode = Mode.fromString(entry.mSMode);
                byte[] sha1 = new byte[20];
                // readFully throws EOFException on a truncated id, which is also treated as the
                // end of the tree.
                new DataInputStream(in).readFully(sha1);
                // The raw 20 bytes become 40 lowercase hex characters.
                entry.mSha1 = GitUtil.getHex(sha1);
                return entry;
            } catch (EOFException e) {
                //just end of tree
                return null;
            } catch (Exception e) {
                throw new GitException(e);
            }
        }

        /**
         * mSMode takes the canonical text of the mode, for example "40000" for DIRECTORY.
         */
        public static GitTreeEntry create(Mode mode, String name, String sha1) {
            GitTreeEntry entry = new GitTreeEntry();
            entry.mSMode = mode.getValue();
            entry.mMode = mode;
            entry.mSha1 = sha1;
            entry.mName = name;
            return entry;
        }

        public String getName() {
            return mName;
        }

        public String getSha1() {
            return mSha1;
        }

        public Mode getMode() {
            return mMode;
        }

        @Override
        public String toString() {
            return "GitTreeEntry{" +
                    "mSMode='" + mSMode + '\'' +
                    ", mName='" + mName + '\'' +
                    ", mSha1='" + mSha1 + '\'' +
                    ", mMode=" + mMode +
                    '}';
        }
    }

    public static enum Mode {
        DIRECTORY("40000"), REGULAR_FILE("100644");
        private static final Mode[] VALUES = values();
        private final String mMode;
        private final int mIMode;

        Mode(String mode) {
            mMode = mode;
            // The numeric form lets fromString match zero-padded text.
            mIMode = Integer.parseInt(mode);
        }

        /**
         * Tries an exact text match first, then a numeric match, so "040000" also resolves to
         * DIRECTORY. Any unknown mode falls back to REGULAR_FILE, while non-numeric text throws
         * NumberFormatException.
         */
        public static Mode fromString(String mode) {
            for (Mode m : VALUES) {
                if (m.mMode.equals(mode)) {
                    return m;
                }
            }

            int iMode = Integer.parseInt(mode);

            for (Mode m : VALUES) {
                if (m.mIMode == iMode) {
                    return m;
                }
            }

            return REGULAR_FILE;
        }

        public String getValue() {
            return mMode;
        }

    }

    /**
     * Set only by parse, as an unmodifiable list.
     */
    private List<GitTreeEntry> mEntries;

    private GitTree() {

    }

    public List<GitTreeEntry> getEntries() {
        return mEntries;
    }

    /**
     * Reads entries until one parses as null. The stream is left open for the caller.
     */
    public static GitTree parse(InputStream in) {
        ArrayList<GitTreeEntry> col = new ArrayList<GitTreeEntry>();
        while (true) {
            GitTreeEntry entry = GitTreeEntry.parse(in);
            if (entry == null) {
                break;
            }
            col.add(entry);
        }
        GitTree tree = new GitTree();
        tree.mEntries = Collections.unmodifiableList(col);
        return tree;

    }

    public static GitObject createObject(File file, GitTreeEntry... entries) throws GitException {
        return createObject(file, de.brilaro.core.collections.Collections.asList(entries), true);
    }

    public static GitObject createObject(File file, Collection<GitTreeEntry> entries, boolean openOnFinish) throws GitException {
        try {
            ArrayList<GitTreeEntry> sorted = new ArrayList<GitTreeEntry>();
            sorted.addAll(entries);
            // Directories compare as if their names ended in "/". For example, the file "a.c"
            // sorts before the directory "a", because '.' (46) is less than '/' (47). memcmp
            // compares UTF-16 chars, not the UTF-8 bytes that are written.
            Collections.sort(sorted, new Comparator<GitTreeEntry>() {

                @Override
                public int compare(GitTreeEntry o1, GitTreeEntry o2) {
                    String n1 = o1.getMode() == Mode.DIRECTORY ? o1.getName() + "/" : o1.getName();
                    String n2 = o2.getMode() == Mode.DIRECTORY ? o2.getName() + "/" : o2.getName();
                    return GitUtil.memcmp(n1, n2);
                }
            });

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            for (GitTreeEntry entry : sorted) {
                // Parsed entries write back their original mode text.
                bout.write(entry.mSMode.getBytes("UTF-8"));
                bout.write(' ');
                bout.write(entry.getName().getBytes("UTF-8"));
                bout.write(0);
                // parseHexBinary throws on odd-length or non-hex ids, and createObject wraps that
                // in a GitException.
                bout.write(GitUtil.parseHexBinary(entry.getSha1()));
            }

            // The header length and the stream both cover only the first getSize bytes of the
            // backing buffer.
            return GitObject.create(file, ObjectType.TREE, bout.getSize(), new ByteArrayInputStream(bout.getBackingBuffer(), 0, bout.getSize()), openOnFinish);
        } catch (Exception e) {
            throw new GitException(e);
        }
    }

    /**
     * Throws GitException for a non-tree object. The finally block closes the object only after
     * parse has read all entries.
     */
    public static GitTree parse(File file) {
        GitObject object = GitObject.open(file);
        try {
            if (object.getType() != ObjectType.TREE) {
                throw new GitException("file is not a tree " + file);
            }
            return parse(object.getContentStream());
        } finally {
            object.close();
        }
    }

    /**
     * Manual check: prints a tree, rewrites it to a sibling file, prints "-" before file entries
     * and "+" before the rest, then reparses the copy.
     */
    public static void main(String[] args) throws Exception {
        File file = new File("/Users/jdoe/tmp/0e5d38138db1d60470510613202abe82e165ce");
        GitTree tree = GitTree.parse(file);
        System.out.println(file);
        System.out.println(tree);
        GitObject createObject = GitTree.createObject(new File(file.getAbsoluteFile() + ".blub"), tree.getEntries(), true);
        System.out.println(createObject.calculateSha1());
        for (GitTreeEntry e : GitTree.parse(file).getEntries()) {
            if (e.getMode() == Mode.REGULAR_FILE) {
                System.out.println("-" + e.getName());
            } else {
                System.out.println("+" + e.getName());
            }
        }
        System.out.println(GitTree.parse(createObject.getFile()));

        System.out.println(UtilText.readUTF(GitObject.open(file).getContentStream()));

    }

    @Override
    public String toString() {
        return "GitTree{" +
                "entries=" + mEntries +
                '}';
    }
}
