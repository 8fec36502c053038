/*
 * Loads a dex file shipped in the app's assets and makes its classes usable, either through a
 * chain of DexClassLoaders or by splicing it into the application's own class loader. loadDex
 * copies the asset to the files directory when needed and creates a DexClassLoader whose parent is
 * the last loader handed out. It then either keeps that loader as the new end of the chain or
 * passes it to the first registered hack, which rewrites the app loader's dex element list through
 * reflection. Calls are synchronized on the instance, so chained loads happen one after another.
 */
package de.brilaro.cewe.applib.core;

import android.content.Context;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import de.brilaro.android.core.api.API;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.lang.NotYetImplementedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DynamicDexLoader_Depr {
    /**
     * When true, the constructor prints the dex contents of the app loader, and loadDex also
     * writes a zipped copy of each loaded dex and prints its class names.
     */
    private static boolean DEBUG; // set me to true to see whats going on

    /**
     * Hacks to inject a loaded dex into the applications classloader; the first one is applied.
     */
    private static Class<?>[] sHacks = {ICSHack.class, GingerHack.class};

    private Context mContext;
    /**
     * The end of the loader chain. It starts as this class's own loader and is replaced by each
     * new DexClassLoader only when the application loader is not hacked, becoming the parent of
     * the next one.
     */
    private ClassLoader mLastClassLoader;
    /**
     * Fixed at construction and applied to every loadDex call: true splices each dex into the app
     * loader, false chains separate loaders.
     */
    private boolean mHackApplicationClassloader;

    public DynamicDexLoader_Depr(Context context, boolean hackApplicationClassloader) {
        mContext = context;
        mLastClassLoader = getClass().getClassLoader();
        mHackApplicationClassloader = hackApplicationClassloader;
        if (DEBUG) {
            debugPrintAPKClasses();
        }
    }

    /**
     * Debug method to check where which part comes from
     */
    private void debugPrintAPKClasses() {

        try {
            // Lists the dex elements of the loader that loaded this class. Each is opened with an
            // .odex output in the files directory only to enumerate and print its class names.
            String[] paths = new ICSHack().getPaths(ICSHack.class.getClassLoader());
            for (String p : paths) {
                System.out.println("starting to load from dex: " + p);
                File f = new File(p);
                DexFile df = DexFile.loadDex(p, new File(getContext().getFilesDir(), f.getName() + ".odex").getAbsolutePath(), 0);

                for (Enumeration<String> iter = df.entries(); iter.hasMoreElements(); ) {
                    String cls = iter.nextElement();
                    System.out.println("   declared: " + cls);
                }
            }
            System.out.println("bug-test:");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Debug method to check classes visibility
     */
    private void checkClass(String cls) {
        try {
            Class<?> cl = Class.forName(cls);
            System.out.println("exists: " + cl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The local copy is named after the part of the asset path following the last slash; for
     * example, "modules/a.dex" becomes "a.dex", and a path without a slash is used whole. Returns
     * the newest chained loader, or in hack mode the unchanged original loader. Any failure,
     * including a missing asset or an unusable hack, is rethrown as a RuntimeException naming the
     * dex.
     */
    public synchronized ClassLoader loadDex(String dex) {
        try {
            // copy the dex locally to disk
            File dexFile = new File(getContext().getFilesDir(), dex.substring(dex.lastIndexOf("/") + 1));

            // first we must copy the dex from the assets to a writeable location
            if (!dexFile.exists() || dexFile.length() == 0 || dexFile.lastModified() < getContext()
                    .getPackageManager().getPackageInfo(getContext().getPackageName(), 0).lastUpdateTime) {
                // Copied when missing, empty or older than the last install or update of the app,
                // so a changed asset with the same name replaces the old copy.
                UtilFile.transfer(getContext().getAssets().open(dex), dexFile);
            }

            // to store the odex file (which is some kind of optimized dex)
            File odexDir = getContext().getDir("dex", 0);

            // Using the previous loader as parent means lookups try earlier loaders first. A class
            // present both in an earlier dex and in this one therefore resolves to the earlier
            // copy, while later dexes can see the classes of earlier ones.
            ClassLoader parent = mLastClassLoader;

            if (DEBUG) {
                File debug = new File(dexFile + "_debug.jar");
                // The debug DexFile is opened on a zip with a single classes.dex entry rather than
                // on the raw dex, with its .odex written next to that zip.
                zipIt(dexFile, debug);
                System.out.println("starting to load from dex: " + debug);
                DexFile df = DexFile.loadDex(debug.getAbsolutePath(), debug.getAbsolutePath() + ".odex", 0);

                for (Enumeration<String> iter = df.entries(); iter.hasMoreElements(); ) {
                    String cls = iter.nextElement();
                    System.out.println("   declared: " + cls);
                }
            }

            // No native library path is given. findClass is reached only for classes the parent
            // chain did not provide, so the print shows exactly the classes served from this dex.
            DexClassLoader classloader = new DexClassLoader(dexFile.getAbsolutePath(), odexDir.getAbsolutePath(), null,
                    parent) {
                // just for debugging
                @Override
                protected Class<?> findClass(String className) throws ClassNotFoundException {
                    Class<?> clazz = super.findClass(className);
                    System.out.println(this + ":========>" + className + "   : " + clazz);
                    return clazz;
                }
            };


            if (mHackApplicationClassloader) {
                if (sHacks.length > 0) {
                    // Exceptions from creating the hack reflectively reach the catch below and are
                    // wrapped with the dex name.
                    AbsClassloaderHack classloaderHack = (AbsClassloaderHack) sHacks[0].newInstance();
                    // A hack that reports itself unusable stops the load with an exception instead
                    // of falling back to chaining.
                    if (!classloaderHack.applyable(mContext)) {
                        throw new RuntimeException("not able to hack the applications classloader");
                    }
                    // In hack mode the new loader is not stored. mLastClassLoader stays unchanged,
                    // so the next loadDex again uses the original loader as parent.
                    classloaderHack.applyHack(mContext, classloader);
                }
            } else {
                mLastClassLoader = classloader;
            }


            System.out.println("loaded dex " + dex);

            return mLastClassLoader;
        } catch (Exception e) {
            // put information about which module to load in
            throw new RuntimeException("failed to classload dex " + dex, e);
        }

    }

    /**
     * Wraps a raw dex into a zip with a single classes.dex entry.
     */
    private void zipIt(File rawDex, File destFile) {
        try {
            FileOutputStream fout = new FileOutputStream(destFile);
            ZipOutputStream out = new ZipOutputStream(fout);

            out.putNextEntry(new ZipEntry("classes.dex"));
            UtilIO.transfer(new FileInputStream(rawDex), out);
            // The zip stream is closed before the file stream. Closing it finishes the archive and
            // writes its directory, which must reach the file before the file is closed.
            out.close();
            fout.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The last loader built by chaining, or this class's own loader if none has been chained or
     * the hack mode is in use.
     */
    public ClassLoader getClassloader() {
        return mLastClassLoader;
    }


    /**
     * This is a hack to modify the applications classloader to reference our new dex, by prepending
     * its dex elements to those of the applications classloader
     */
    public static class ICSHack extends AbsClassloaderHack {

        @Override
        public boolean applyable(Context context) {
            try {
                ClassLoader classLoader = ICSHack.class.getClassLoader();
                // Checks only the type of the loader; the Context argument is not consulted.
                return classLoader instanceof BaseDexClassLoader;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        public void injectCustomLoader() {
            BaseDexClassLoader classLoader = (BaseDexClassLoader) ICSHack.class.getClassLoader();
        }

        @Override
        public void applyHack(Context context, DexClassLoader other) throws Exception {
            ClassLoader classLoader = ICSHack.class.getClassLoader();
            String[] paths = getPaths(classLoader);
            // check the classLoader first
            if (!(classLoader instanceof BaseDexClassLoader)) {
                throw new UnsupportedOperationException("Class loader not supported: " + classLoader);
            }

            Object orig = getDexClassLoaderElements((BaseDexClassLoader) classLoader);

            // The new dex's elements come first in the joined array, so the app loader searches
            // them before its own. For example, 2 new and 5 old elements give 7, with the new ones
            // at positions 0 and 1.
            Object appended = joinArrays(
                    getDexClassLoaderElements(other), orig);

            // Replacing the array in the existing path list changes the live app loader in place,
            // so later class lookups through it can reach the new dex.
            setDexClassLoaderElements((BaseDexClassLoader) classLoader, appended);
        }

        /**
         * Returns the absolute paths of the dex elements of the given classloader.
         */
        public String[] getPaths(ClassLoader classLoader) throws Exception {
            // Reads each element's private "file" field and returns one absolute path per element,
            // in search order. The cast fails for loaders that are not a BaseDexClassLoader.
            Object elements = getDexClassLoaderElements((BaseDexClassLoader) classLoader);
            int len = Array.getLength(elements);
            String[] ret = new String[len];
            for (int i = 0; i < len; i++) {
                Object e = Array.get(elements, i);
                File dexFile = (File) getField(e.getClass(), "file").get(e);
                String string = dexFile.getAbsolutePath();
                ret[i] = string;
            }
            return ret;
        }


        /**
         * Reaches BaseDexClassLoader's private pathList and its dexElements array by field name,
         * so it depends on those internal names existing on the running platform.
         */
        private static void setDexClassLoaderElements(BaseDexClassLoader classLoader, Object elements) throws Exception {
            Field field = BaseDexClassLoader.class.getDeclaredField("pathList");
            field.setAccessible(true);
            Object list = field.get(classLoader);
            field = list.getClass().getDeclaredField("dexElements");
            field.setAccessible(true);
            field.set(list, elements);
        }

        /**
         * Uses the same field path as setDexClassLoaderElements and returns the live array, not a
         * copy.
         */
        private static Object getDexClassLoaderElements(BaseDexClassLoader classLoader) throws Exception {
            Field field = BaseDexClassLoader.class.getDeclaredField("pathList");
            field.setAccessible(true);
            Object list = field.get(classLoader);
            field = list.getClass().getDeclaredField("dexElements");
            field.setAccessible(true);
            return field.get(list);
        }
    }


    public static class GingerHack extends AbsClassloaderHack {
        @Override
        public boolean applyable(Context context) {
            return API.SDK_CURRENT <= 13; // only for android version below and equal 3.2
        }

        @Override
        public void applyHack(Context context, DexClassLoader other) throws Exception {
            PathClassLoader classLoader = (PathClassLoader) GingerHack.class.getClassLoader();
            throw new NotYetImplementedException();
        }
    }


    public static abstract class AbsClassloaderHack {

        public abstract boolean applyable(Context context);

        public abstract void applyHack(Context context, DexClassLoader other) throws Exception;

        /**
         * Concatenates two arrays of identical component type into a new array with A's items
         * first. Mismatched component types throw IllegalArgumentException; for example, a
         * String[] and an Object[] count as different.
         */
        protected static Object joinArrays(final Object A, final Object B) {
            Class<?> cl = A.getClass().getComponentType();

            if (cl != B.getClass().getComponentType()) {
                throw new IllegalArgumentException();
            }

            int m = Array.getLength(A);
            int n = Array.getLength(B);
            Object result = Array.newInstance(cl, m + n);

            for (int i = 0, j = 0; i < m; i++, j++) {
                Array.set(result, j, Array.get(A, i));
            }
            for (int i = 0, j = 0; i < n; i++, j++) {
                Array.set(result, m + j, Array.get(B, i));
            }

            return result;

        }

        /**
         * Scans only the fields clazz declares itself, not inherited ones, and makes each field it
         * visits accessible on the way. It returns null when no field has the name.
         */
        protected static Field getField(Class<?> clazz, String fieldName) {
            for (Field f : clazz.getDeclaredFields()) {
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                if (f.getName().equals(fieldName)) {
                    return f;
                }
            }
            return null;
        }

    }
}
