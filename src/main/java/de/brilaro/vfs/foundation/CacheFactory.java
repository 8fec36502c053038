/*
 * Provides two VFSFoundationCache implementations: a shared one that stores nothing and always
 * reports a miss, and a disk cache that keeps one directory per path under a base folder. The disk
 * cache hashes each Path to a directory name that holds entry.json, tokens.json, blob.bin and
 * prev_WxH.bin files, while the session lives in session.json directly in the base. Entries,
 * sessions and token lists go through writeJson and readJson, which delete a file that fails to
 * write or read, so the next read sees a miss. Each put also records its delta token for that
 * path.
 */
package de.brilaro.vfs.foundation;

import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Objects;
import de.brilaro.vfs.exception.DataSourceAccessDeniedException;
import de.brilaro.vfs.exception.DataSourceConnectionException;
import de.brilaro.vfs.exception.DataSourceEntryNotFoundException;
import de.brilaro.vfs.exception.DataSourceServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

/**
 * Has no constants, so it cannot be instantiated and only holds the static factories and helpers
 * below.
 */
public enum CacheFactory {
    ;
    /**
     * This one stateless instance is returned by every noCache call.
     */
    private static final NoCache mNoCache = new NoCache();

    public static VFSFoundationCache noCache() {
        return mNoCache;
    }

    /**
     * Each call returns a new disk cache rooted at base; two caches on the same directory read and
     * write the same files.
     */
    public static VFSFoundationCache createFileCache(File base, long maxBytes) {
        return new SimpleFileCache(base, maxBytes);
    }


    /**
     * Every put and delete does nothing and every get returns null, so callers always see a miss.
     */
    private static class NoCache implements VFSFoundationCache {

        @Override
        public void delete(Path p) {
            // nothing
        }

        @Override
        public Set<String> getDeltaTokens(Path p) {
            // A fresh set is returned per call, so a caller that adds to it changes nothing
            // shared.
            return new TreeSet<>();
        }

        @Override
        public void clear() {
            // nothing
        }

        @Override
        public File getBlob(Path path) {
            return null;
        }

        @Override
        public void putBlob(String deltaToken, Path path, CacheWriteTransaction writer) throws DataSourceAccessDeniedException, DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceServiceException {

        }

        @Override
        public File getBlobPreview(Path path, int width, int height) {
            return null;
        }

        @Override
        public void putBlobPreview(String deltaToken, Path path, int width, int height, CacheWriteTransaction writer) throws DataSourceAccessDeniedException, DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceServiceException {

        }

        @Override
        public void putSession(DSSession session) {
            //nop
        }

        @Override
        public DSSession getSession() {
            return null;
        }

        @Override
        public void deleteSession() {
            //nop
        }

        @Override
        public DSEntry getEntry(Path path) {
            return null;
        }

        @Override
        public void putEntry(String token, DSEntry entry) {
            //nop
        }

        @Override
        public void setSize(long maxBytes) {
            //nop
        }
    }


    /**
     * Serialized as an object with one "tokens" array; the TreeSet keeps tokens sorted and drops
     * duplicates.
     */
    static class TokenList implements Jsonable {
        Set<String> tokens = new TreeSet<>();

        @Override
        public void putAsJson(JSONObject dst) throws Exception {
            JSONArray arr = new JSONArray();
            for (String s : tokens) {
                arr.put(s);
            }
            dst.put("tokens", arr);
        }

        @Override
        public void getFromJson(JSONObject src) throws Exception {
            JSONArray arr = src.getJSONArray("tokens");
            // Clearing first makes reading into a reused instance replace the tokens rather than
            // merge them.
            tokens.clear();
            for (int i = 0; i < arr.length(); i++) {
                tokens.add(arr.getString(i));
            }
        }
    }

    /**
     * Stores files and metadata in the {@link de.brilaro.core.io.files.Filesystem} using hash names
     */
    private static class SimpleFileCache implements VFSFoundationCache {

        private final File mBase;
        private final long mMaxBytes;

        private SimpleFileCache(File base, long maxBytes) {
            mBase = base;
            mMaxBytes = maxBytes;
        }

        @Override
        public void clear() {
            // Recreating the base after the recursive delete lets later puts create their
            // subdirectories under it.
            Filesystem.getInstance().deleteRecursive(mBase);
            mBase.mkdirs();
        }

        @Override
        public void deleteSession() {
            // session.json sits in the base beside the hashed path directories, so delete(Path)
            // never touches it, while clear removes it.
            File file = new File(mBase, "session.json");
            file.delete();
        }

        @Override
        public File getBlob(Path path) {
            // Passing false means a read never creates the directory; a missing file yields null.
            File file = new File(getPath(path, false), "blob.bin");
            if (file.exists()) {
                return file;
            }
            return null;
        }

        @Override
        public void putBlob(String deltaToken, Path path, CacheWriteTransaction writer) throws DataSourceAccessDeniedException, DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceServiceException {
            // The path's directory is created first so the output stream can be opened inside it.
            File file = new File(getPath(path, true), "blob.bin");
            // An IOException from opening or closing is only logged. Any error thrown by the
            // writer deletes the partial file and is passed on to the caller.
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    writer.write(out);
                    out.close();
                } catch (Throwable t) {
                    out.close();
                    file.delete();
                    throw t;
                }

            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).warn("failed to save blob", e);
            }
            // The token is recorded even if an IOException made the blob write fail, so it can be
            // listed while getBlob returns null.
            addToken(deltaToken, path);
        }

        @Override
        public File getBlobPreview(Path path, int width, int height) {
            // Each width and height pair has its own file, e.g. 64 by 48 is read from
            // prev_64x48.bin, so previews of several sizes coexist for one path.
            File file = new File(getPath(path, false), "prev_" + width + "x" + height + ".bin");
            if (file.exists()) {
                return file;
            }
            return null;
        }

        @Override
        public void putBlobPreview(String deltaToken, Path path, int width, int height, CacheWriteTransaction writer) throws DataSourceAccessDeniedException, DataSourceEntryNotFoundException, DataSourceConnectionException, DataSourceServiceException {
            // Same write, cleanup and token steps as putBlob, but into the size-specific preview
            // file.
            File file = new File(getPath(path, true), "prev_" + width + "x" + height + ".bin");
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    writer.write(out);
                    out.close();
                } catch (Throwable t) {
                    out.close();
                    file.delete();
                    throw t;
                }

            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).warn("failed to save blob", e);
            }
            addToken(deltaToken, path);
        }

        @Override
        public void putSession(DSSession session) {
            writeJson(new File(mBase, "session.json"), session);
        }

        @Override
        public DSSession getSession() {
            return (DSSession) readJson(new File(mBase, "session.json"), DSSession.class);
        }

        @Override
        public DSEntry getEntry(Path p) {
            File dst = getPath(p, false);
            // Without a class, readJson picks the class from the stored "type" field, so the
            // returned DSEntry is the subclass that was written, e.g. a DSImage.
            Jsonable jsonable = readJson(new File(dst, "entry.json"));
            return (DSEntry) jsonable;
        }

        @Override
        public void putEntry(String deltaToken, DSEntry entry) {
            // The directory comes from the entry's own path, so a later getEntry with an equal
            // path finds this file.
            File dst = getPath(entry.getPath(), true);
            writeJson(new File(dst, "entry.json"), entry);
            addToken(deltaToken, entry.getPath());
        }

        /**
         * Called after each put so the path's token set records every delta token it was written
         * under; a null token is stored as the empty string.
         */
        private void addToken(String deltaToken, Path path) {
            if (deltaToken == null) {
                deltaToken = "";
            }

            File dst = getPath(path, true);
            File tokensFile = new File(dst, "tokens.json");

            // getDeltaTokens has already removed the empty string, so this set holds only real
            // tokens before the new one is added.
            Set<String> tokens = getDeltaTokens(path);
            int oldSize = tokens.size();
            tokens.add(deltaToken);
            if (tokens.size() != oldSize) {

                // only rewrite the file on change
                TokenList tokenList = new TokenList();
                tokenList.tokens = tokens;
                writeJson(tokensFile, tokenList);
            }

        }

        @Override
        public void delete(Path p) {
            File dst = getPath(p, false);


            // Deleting the hashed directory removes the entry, token list, blob and all previews
            // of that path together.
            Filesystem.getInstance().deleteRecursive(dst);
        }

        @Override
        public Set<String> getDeltaTokens(Path p) {
            // Passing true means even a lookup creates the path's directory.
            File dst = getPath(p, true);

            // A missing or unreadable tokens.json gives null, which is treated as no tokens.
            TokenList tokenList = (TokenList) readJson(new File(dst, "tokens.json"), TokenList.class);
            if (tokenList == null) {
                return new TreeSet<>();
            }

            // the empty token stands for a missing delta token and is not reported
            tokenList.tokens.remove("");

            return tokenList.tokens;
        }

        @Override
        public void setSize(long maxBytes) {

        }

        private File getPath(Path p, boolean create) {
            // Paths with equal names in the same order map to the same directory.
            String dirName = getHash(p);
            File dst = new File(mBase, dirName);
            if (create && !dst.exists()) {
                dst.mkdirs();
            }
            return dst;
        }

        private String getHash(Path p) {
            HashCalculator hashCalculator = Objects.getHashCalculator();
            // Only the name components are fed to the hash, one after another in order.
            for (int i = 0; i < p.getNameCount(); i++) {
                hashCalculator.update(p.getName(i));
            }
            return hashCalculator.getHash();
        }

    }


    /**
     * Builds the whole JSON object in memory before opening the file; on any failure the file is
     * deleted so no partial JSON remains, and false is returned.
     */
    private static boolean writeJson(File f, Jsonable s) {
        try {
            JSONObject obj = new JSONObject();
            s.putAsJson(obj);

            FileOutputStream out = new FileOutputStream(f);
            try {
                obj.write(out);
            } finally {
                out.close();
            }
            return true;

        } catch (Exception e) {
            f.delete();
            LoggerFactory.getLogger(CacheFactory.class).warn("failed to write ", e);
        }
        return false;
    }

    private static Jsonable readJson(File f) {
        return readJson(f, null);
    }

    private static Jsonable readJson(File f, Class<? extends Jsonable> clazz) {
        try {
            // A missing file is a plain miss and is not logged.
            if (!f.exists()) {
                return null;
            }
            FileInputStream in = new FileInputStream(f);
            try {
                JSONObject obj = JSONObject.read(in);
                Jsonable res;
                if (clazz == null) {
                    // The "type" field names a DSType constant whose class is created through its
                    // no-argument constructor before getFromJson fills it in.
                    DSEntry.DSType dstype = DSEntry.DSType.valueOf(obj.getString("type"));
                    res = dstype.getType().newInstance();
                } else {
                    res = clazz.newInstance();
                }
                res.getFromJson(obj);
                return res;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // A file that cannot be read or parsed is deleted, so the next read reports a miss
            // instead of failing again.
            f.delete();
            LoggerFactory.getLogger(CacheFactory.class).warn("failed to read ", e);
        }

        return null;
    }


}
