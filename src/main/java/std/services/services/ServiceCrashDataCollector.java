/*
 * Records crash data on disk for each uncaught crash reported by a ServiceCrashHandler, using a
 * listener registered in the constructor and removed by destroy. Each crash gets a numbered folder
 * under the Active category folder, and each registered DataCollector writes into its own
 * subfolder of it through a CollectorContext. Crash ids are one more than the highest numeric
 * folder name found in any category. Incidents can later be listed, iterated, moved between
 * categories, deleted or given extra data with attach, and these operations, together with id
 * allocation and collection, take mLock.
 */
package std.services.services;

import de.brilaro.core.json.JSONObject;

import io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Function;
import std.Lang;
import std.Procedure;

public class ServiceCrashDataCollector implements Destroyable {

    /**
     * Each constant's name is also the name of a subfolder of the base directory, and each
     * incident folder sits in one of them until changeCategory moves it.
     */
    public enum CrashDataCategory {
        Active,
        Ignored,
        Sent
    }

    /**
     * Guards the folder tree, so that no incident is listed, moved or deleted while a crash is
     * being collected. The lock is reentrant, so collectors and iterator callbacks may call back
     * into this class on the same thread.
     */
    private final Object mLock = new Object();


    private final File mBase;
    private final File mActive;
    private final File mIgnored;
    private final File mSent;
    private final ServiceCrashHandler mHandler;
    private final ServiceCrashHandler.UncaughtCrashListener mListener;
    /**
     * Copy-on-write lets register and unregister run while collect iterates, without a
     * ConcurrentModificationException; the loop in progress works on the list as it was when it
     * started.
     */
    private final List<DataCollector> mDataCollector;

    public ServiceCrashDataCollector(File dir, ServiceCrashHandler crashHandler, DataCollector... collectors) {
        this.mBase = dir;
        this.mActive = new File(dir, CrashDataCategory.Active.name());
        this.mIgnored = new File(dir, CrashDataCategory.Ignored.name());
        this.mSent = new File(dir, CrashDataCategory.Sent.name());
        this.mHandler = crashHandler;
        // Runs on the crashing thread. If a category folder cannot be created, the crash is
        // dropped after a log line.
        this.mListener = (thread, throwable) -> {
            if (!ensureFolder()) {
                return;
            }
            // nextCrashId and collect run together under mLock, so two crashes reported at the
            // same time get different ids.
            synchronized (mLock) {
                int crashId = nextCrashId();
                // -1 comes only from a failed listing of the base directory.
                if (crashId == -1) {
                    return;
                }

                collect(thread, throwable, crashId);
            }

        };
        this.mHandler.addListener(mListener);
        mDataCollector = new CopyOnWriteArrayList<>();
        for (DataCollector dc : collectors) {
            register(dc);
        }
    }

    /**
     * Can be called to simulate a (managed) crash
     *
     * @param thread    the thread which crashed (or use Thread.currentThread())
     * @param throwable the throwable passed (or new Exception(...))
     */
    public void notifyCrash(Thread thread, Throwable throwable) {
        // Takes the same path as a real crash, on the caller's thread, so every collector has run
        // when this returns.
        LoggerFactory.getLogger(getClass()).error("notify managed crash: {}", throwable);
        mListener.onUncaughtCrash(thread, throwable);
    }

    public void register(DataCollector dataCollector) {
        mDataCollector.add(dataCollector);
    }

    public boolean unregister(DataCollector dataCollector) {
        return mDataCollector.remove(dataCollector);
    }

    /**
     * Walks base/category/id/namespace/file and builds a snapshot of incidents. Folder order
     * follows listFiles, which is unspecified. An id folder with a non-numeric name is logged and
     * skipped, and an entry that is not a directory yields no CrashData. With no arguments the
     * list is empty.
     */
    public List<CrashIncident> getCrashIncidents(CrashDataCategory... categoryToLoad) {
        synchronized (mLock) {
            List<CrashIncident> res = new ArrayList<>();
            for (CrashDataCategory cat : categoryToLoad) {
                File catDir = new File(mBase, cat.name());
                File[] lst = catDir.listFiles();
                if (lst == null) {
                    continue;
                }
                for (File f : lst) {
                    try {
                        List<CrashData> cl = new ArrayList<>();
                        // The name is parsed first, so a non-numeric entry is skipped before its
                        // contents are read.
                        int inc = Integer.parseInt(f.getName());
                        File[] lst2 = f.listFiles();
                        if (lst2 == null) {
                            continue;
                        }
                        for (File f2 : lst2) {
                            List<File> data = new ArrayList<>();
                            File[] lst3 = f2.listFiles();
                            if (lst3 == null) {
                                continue;
                            }
                            for (File f3 : lst3) {
                                data.add(f3);
                            }
                            cl.add(new CrashData(f2.getName(), data));
                        }
                        res.add(new CrashIncident(inc, cat, cl));

                    } catch (NumberFormatException e) {
                        Lang.println("cannot parse {}", f);
                    }
                }
            }
            return res;
        }
    }

    public boolean attach(CrashIncident crashIncident, DataCollector dataCollector) {
        return attach(crashIncident.getId(), dataCollector);
    }

    /**
     * Runs a single collector on an incident that already exists, in any category. The context
     * gets the calling thread and a placeholder exception, not the original throwable. Files
     * written under an existing name are overwritten, because FileOutputStream truncates them.
     */
    public boolean attach(int id, DataCollector dataCollector) {
        synchronized (mLock) {
            File dir = getDir(id);
            if (dir == null) {
                return false;
            }
            try {
                CollectorContext ctx = new CollectorContext(Thread.currentThread(), new RuntimeException("dummy"), dir, dataCollector);
                dataCollector.collect(ctx);
                Lang.println("collection complete {}", ctx.mDir);
                return true;
            } catch (Throwable t) {
                Lang.println("failed to collect data from {}: ", dataCollector);
                t.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Returns false when no folder has this id or when Files.delete raises AccessDeniedException.
     */
    public boolean deleteCrash(int id) {
        synchronized (mLock) {
            File dir = getDir(id);
            if (dir == null) {
                return false;
            }
            try {
                Files.delete(dir);
                return true;
            } catch (Files.AccessDeniedException e) {
                return false;
            }
        }
    }


    /**
     * A null category means all three, in enum order. The iterator returns false to stop early. A
     * missing category folder is skipped, but a category whose listing fails ends the whole walk.
     * Interruption is checked before each callback, and isInterrupted leaves the flag set for the
     * caller.
     */
    public void iterateCrashes(@Nullable CrashDataCategory category, Function<Boolean, File> iterator) throws InterruptedException {
        CrashDataCategory[] catsToIterate;
        if (category == null) {
            catsToIterate = CrashDataCategory.values();
        } else {
            catsToIterate = new CrashDataCategory[]{category};
        }
        synchronized (mLock) {
            for (CrashDataCategory cat : catsToIterate) {
                File catFolder = new File(mBase, cat.name());
                if (catFolder.exists()) {
                    File[] files = catFolder.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException();
                            }
                            if (!iterator.apply(file)) {
                                return;
                            }
                        }

                    } else {
                        return;
                    }

                }

            }
        }
    }


    /**
     * Moves the incident folder from wherever getDir finds it to base/name/id. On failure renameTo
     * leaves it where it was, and false is returned.
     */
    public boolean changeCategory(int id, CrashDataCategory name) {
        synchronized (mLock) {
            File catFolderOld = getDir(id);
            if (catFolderOld == null) {
                return false;
            }
            File catFolderNew = new File(mBase, name.name() + "/" + id);
            boolean success = catFolderOld.renameTo(catFolderNew);
            if (!success) {
                Lang.println("not able to move dir {} -> {}", catFolderOld, catFolderNew);
            }
            return success;
        }
    }



    /**
     * The result of mkdirs is ignored and existence is checked again, so a folder that another
     * caller created in the meantime still counts as success.
     */
    private boolean ensureFolder() {
        if (!mActive.exists()) {
            mActive.mkdirs();
        }
        if (!mActive.exists()) {
            Lang.println("folder not accessible {}", mActive);
            return false;
        }
        if (!mIgnored.exists()) {
            mIgnored.mkdirs();
        }
        if (!mIgnored.exists()) {
            Lang.println("folder not accessible {}", mIgnored);
            return false;
        }
        if (!mSent.exists()) {
            mSent.mkdirs();
        }
        if (!mSent.exists()) {
            Lang.println("folder not accessible {}", mSent);
            return false;
        }
        return true;
    }

    /**
     * Scans every entry of the base directory, not only the three category folders. The first
     * child whose numeric name equals id wins. A plain file in base logs "not accessible", and
     * each non-numeric child is logged on every lookup.
     */
    private File getDir(int id) {
        File[] lst = mBase.listFiles();
        if (lst == null) {
            Lang.println("folder not accessible {}", mBase);
            return null;
        }
        for (File f : lst) {

            File[] list = f.listFiles();
            if (list == null) {
                Lang.println("folder not accessible {}", f);
                continue;
            }
            for (File child : list) {
                try {
                    int name = Integer.parseInt(child.getName());
                    if (name == id) {
                        return child;
                    }
                } catch (NumberFormatException e) {
                    Lang.println("cannot parse {}", child);
                }
            }

        }
        return null;
    }

    /**
     * Takes the highest numeric name across all categories and adds one, so moving an incident
     * never frees its id. Example: Active holds 3 and Sent holds 7, giving 8; with no incidents
     * last stays -1 and the first id is 0. Deleting the highest incident lets its id be handed out
     * again.
     */
    private int nextCrashId() {
        File[] lst = mBase.listFiles();
        int last = -1;
        if (lst == null) {
            Lang.println("folder not accessible {}", mBase);
            return -1;
        }
        File lastFile = null;
        for (File f : lst) {

            File[] list = f.listFiles();
            if (list == null) {
                Lang.println("folder not accessible {}", f);
                continue;
            }
            for (File child : list) {
                String name = child.getName();
                try {
                    int inc = Integer.parseInt(name);
                    // The first parsed name seeds last even if it is below -1, so a lone folder
                    // named "-5" gives -4.
                    if (lastFile == null) {
                        lastFile = child;
                        last = inc;
                    } else {
                        if (inc > last) {
                            last = inc;
                            lastFile = child;
                        }
                    }
                } catch (NumberFormatException e) {
                    Lang.println("cannot parse {}", name);
                }
            }

        }
        return last + 1;
    }


    /**
     * Callers reach this while already holding mLock. mkdirs returns false when the folder already
     * exists, so an id whose folder is present is not collected into again. Collectors run in
     * registration order, and a failure in one is logged and does not stop the rest.
     */
    private void collect(Thread thread, Throwable t, int inc) {
        synchronized (mLock) {
            File crashDir = new File(mActive, Integer.toString(inc));
            boolean mkdirs = crashDir.mkdirs();
            if (!mkdirs) {
                Lang.println("failed to create {}", crashDir);
                return;
            }
            Lang.println("collecting into {}", crashDir);
            for (DataCollector dataCollector : mDataCollector) {
                try {
                    // The constructor creates the collector's subfolder and throws if it cannot,
                    // which the catch below absorbs.
                    CollectorContext ctx = new CollectorContext(thread, t, crashDir, dataCollector);

                    dataCollector.collect(ctx);
                    Lang.println("collection complete {}", ctx.mDir);
                } catch (Throwable t0) {
                    Lang.println("failed to collect data from {}: ", dataCollector);
                    t0.printStackTrace();
                }
            }
        }
    }

    @Override
    public void destroy() {
        // Only detaches from the crash handler; folders already collected stay on disk.
        mHandler.removeListener(mListener);
    }

    /**
     * Called under mLock, on the crashing thread or on the thread that calls attach; output
     * belongs in the folder the context provides.
     */
    public interface DataCollector {
        void collect(CollectorContext collectorContext);
    }

    /**
     * Holds one collector's subfolder: the namespace is the folder name, and the data is the
     * entries directly inside it, not recursive.
     */
    public static class CrashData {
        private final String mNamespace;
        private final List<File> mData;

        CrashData(String namespace, List<File> data) {
            this.mNamespace = namespace;
            this.mData = data;
        }

        public List<File> getData() {
            return mData;
        }

        public String getNamespace() {
            return mNamespace;
        }

        @Override
        public String toString() {
            return "CrashData{ mNamespace='" + mNamespace + "', mData=" + mData + '}';
        }
    }

    /**
     * A snapshot built by getCrashIncidents; it does not follow later moves or deletions on disk.
     */
    public static class CrashIncident {
        private final CrashDataCategory mCategory;
        private final int mId;
        private final List<CrashData> mCrashData;

        public CrashIncident(int id, CrashDataCategory category, List<CrashData> crashData) {
            this.mCategory = category;
            this.mId = id;
            this.mCrashData = crashData;
        }

        public CrashDataCategory getCategory() {
            return mCategory;
        }

        public List<CrashData> getCrashData() {
            return mCrashData;
        }

        public int getId() {
            return mId;
        }

        @Override
        public String toString() {
            return "CrashIncident{" +
                    "mCategory=" + mCategory +
                    ", mId=" + mId +
                    ", mCrashData=" + mCrashData +
                    '}';
        }
    }

    /**
     * Output goes to <incident>/<collector class name>, so two collectors of the same class share
     * a folder. The private constructor means only the enclosing class creates contexts.
     */
    public static class CollectorContext {

        private final File mDir;
        private final Thread mThread;
        private final Throwable mThrowable;

        private CollectorContext(Thread thread, Throwable throwable, File crashFolder, DataCollector dataCollector) {
            this.mDir = new File(crashFolder, dataCollector.getClass().getName());
            this.mThread = thread;
            this.mThrowable = throwable;

            // The result of mkdirs is ignored and isDirectory is checked instead, so a subfolder
            // left by an earlier run, as with attach, is accepted.
            mDir.mkdirs();
            if (!mDir.isDirectory()) {
                throw new RuntimeException("not able to create subdir " + mDir);
            }
        }

        public Thread getThread() {
            return mThread;
        }

        public Throwable getThrowable() {
            return mThrowable;
        }


        /**
         * Creates or truncates the file and closes it even if writing fails. Errors are logged and
         * not thrown, so the collector cannot tell whether the write succeeded.
         */
        public void write(String name, JSONObject json) {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(new File(mDir, name));
                try {
                    json.write(fileOutputStream);
                } finally {
                    fileOutputStream.close();
                }

            } catch (Throwable t) {
                Lang.println("failed to write json");
                t.printStackTrace();
            }
        }

        /**
         * The closure gets the raw file stream, which is closed afterwards even if the closure
         * throws.
         */
        public void write(String name, Procedure<OutputStream> closure) {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(new File(mDir, name));
                try {
                    closure.apply(fileOutputStream);
                } finally {
                    fileOutputStream.close();
                }

            } catch (Throwable t) {
                Lang.println("failed to write json");
                t.printStackTrace();
            }
        }

        /**
         * With deleteSource, a rename is tried first as a cheap move. If it fails, this falls back
         * to a copy followed by deleting the source. Without deleteSource the file is always
         * copied.
         */
        public void importFile(String name, File source, boolean deleteSource) {
            File out = new File(mDir, name);
            if (deleteSource) {
                boolean move = source.renameTo(out);
                if (move) {
                    Lang.println("importFile success {}->{}", source, out);
                    return;
                }
            }

            try {
                FileInputStream in = new FileInputStream(source);
                try {
                    FileOutputStream out2 = new FileOutputStream(out);
                    try {
                        byte[] buf = new byte[1024];
                        while (true) {
                            // Copies in chunks of up to 1024 bytes until read signals end of
                            // stream with -1.
                            int len = in.read(buf);
                            if (-1 == len) {
                                break;
                            }
                            out2.write(buf, 0, len);
                        }
                    } finally {
                        out2.close();
                    }

                } finally {
                    in.close();
                }
                if (deleteSource) {
                    // Reached only after a complete copy, so the source is kept when the copy
                    // fails; the delete result is not checked.
                    source.delete();
                }
            } catch (Throwable t) {
                Lang.println("failed to write json");
                t.printStackTrace();
            }
        }
    }
}
