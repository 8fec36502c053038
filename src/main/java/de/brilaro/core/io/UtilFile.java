package de.brilaro.core.io;

import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefLong;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Allgemeine Hilfsfunktionen für Datei-Operationen
 */
public class UtilFile {

    public static boolean mkDirs(File f) {
        return Filesystem.getInstance().mkDirs(f);
    }

    public static boolean delete(File f) {
        return Filesystem.getInstance().delete(f);
    }

    public static boolean deleteRecursive(File f) {
        return Filesystem.getInstance().deleteRecursive(f);
    }

    /**
     * Delete the given file, creates exception if failed.
     *
     * @param f
     * @throws IOException
     */
    public static void verifiedDelete(File f) throws IOException {
        if (!delete(f)) {
            throw new IOException("not able to delete " + f);
        }
    }

    public static void verifiedRename(File srcFile, File dstFile) throws IOException {
        if (!Filesystem.getInstance().rename(srcFile, dstFile)) {
            throw new IOException("not able to rename " + srcFile + " into " + dstFile);
        }
    }

    /**
     * CopyData the given file.
     *
     * @param srcFile
     * @param dstFile
     * @throws IOException
     */
    public static void copyFile(File srcFile, File dstFile) throws IOException {
        Filesystem.getInstance().copyFile(srcFile, dstFile);
    }

    /**
     * Extracts the dot and all characters to the right of fileName. So
     * <code>file.mp3</code> would result into <code>.mp3</code>.
     *
     * @param fileName
     * @return
     */
    public static String getExt(String fileName) {
        if (fileName == null) {
            return "";
        }

        // The last dot wins, so "archive.tar.gz" yields ".gz"; a dot inside a directory part
        // counts too, since the whole string is searched.
        int k = fileName.lastIndexOf('.');
        if (k == -1) {
            return "";
        } else {
            return fileName.substring(k);
        }
    }

    /**
     * Extracts all characters to the left of fileName without the dot. So <code>
     * file.mp3</code> would result into <code>file</code>.
     *
     * @param fileName
     * @return
     */
    public static String getName(String fileName) {
        if (fileName == null) {
            return "";
        }

        // Mirrors getExt: "archive.tar.gz" yields "archive.tar", and a name without a dot comes
        // back unchanged.
        int k = fileName.lastIndexOf('.');
        if (k == -1) {
            return fileName;
        } else {
            return fileName.substring(0, k);
        }
    }

    /**
     * Prueft, ob das uebergebene Dateiverzeichnis beschreibbar ist.
     *
     * @param path
     * @return
     */
    public static boolean isWritable(String path) {
        return isWritable(new File(path));
    }

    /**
     * Prueft, ob das uebergebene Dateiverzeichnis beschreibbar ist.
     *
     * @param dir
     * @return
     */
    public static boolean isWritable(File dir) {
        // Any failure on the way, including a directory that cannot be created, leaves the result
        // false instead of throwing.
        boolean result = false;
        try {
            if (!dir.exists()) {
                mkDirs(dir);
            }
            if (dir.exists() && dir.canRead() && dir.canWrite()) {
                long ts = System.currentTimeMillis();
                // The millisecond timestamp makes the probe name unlikely to collide with an
                // existing file, so a real file is never deleted by the check.
                String testFileName = dir.getPath() + File.separator + "WriteCheck"
                        + ts;
                File testFile = new File(testFileName);
                try {
                    // A failed create is ignored on purpose; the exists() test below decides the
                    // outcome.
                    testFile.createNewFile();
                } catch (Exception e) {
                }
                if (testFile.exists()) {
                    result = true;
                    testFile.delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Writes the given stream into the given file.
     *
     * @param in
     * @param dstFile
     * @throws IOException
     */
    public static void transfer(InputStream in, File dstFile) throws IOException {
        Filesystem.getInstance().writeToFile(in, dstFile);
    }

    /**
     * Returns a list of all file in the given directory.
     *
     * @param dir
     * @param ignoreList
     * @param extFilter
     * @return
     */
    public static List<File> createFileList(final File dir,
                                            final List<File> ignoreList,
                                            final List<String> extFilter) {
        List<File> ret = new ArrayList<>();
        internalFileList(dir, ignoreList, ret, extFilter);
        return ret;
    }

    private static void internalFileList(final File dir, final List<File> ignoreList,
                                         final List<File> result, final List<String> extFilter) {
        // listFiles() returns null for a non-directory or an unreadable directory, which is
        // treated as an empty listing.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The ignore list is compared by File equality, so a relative and an absolute path to
            // the same file do not match.
            if (!ignoreList.contains(file)) {
                if (!file.isDirectory()) {
                    boolean add = true;
                    for (String fe : extFilter) {
                        // Any file whose absolute path ends with one of the filter strings is
                        // excluded; an empty filter list keeps every file.
                        if (file.getAbsolutePath().endsWith(fe)) {
                            add = false;
                            break;
                        }
                    }
                    if (add) {
                        result.add(file);
                    }
                } else {
                    // Directories themselves are never added, so the result holds only regular
                    // files from every depth.
                    internalFileList(file, ignoreList, result, extFilter);
                }
            }
        }
    }

    /**
     * Create a zip-file containing all files from the given directory. The file
     * is stored in native Zip file style. The passed callback gives Information
     * about the progress, based on the size of the involved files. No entries
     * are excluded. Progress can also be interrupted by the callback. This will
     * remove the incomplete zip file.
     *
     * @param dir:
     *            Directory containing all files which should be compressed.
     * @param zip:
     *            Target zip file. May not exist.
     * @param cb:
     *            Progress callback.
     * @throws IOException
     */
    public static void zipDirectory(final File dir, final File zip,
                                    final ProgressCallback<Float> cb) throws IOException {
        // The list contains only files, so the isDirectory branch below is reached only if an
        // entry turned into a directory after listing.
        List<File> list = createFileList(dir, new ArrayList<File>(0),
                new ArrayList<String>());
        long[] totalSize = new long[1];
        totalSize[0] = 0;
        for (File f : list) {
            if (f.isDirectory()) {
                addFileSize(f, totalSize);
            } else {
                totalSize[0] += f.length();
            }
        }
        RefLong currentSize = new RefLong();
        // The stream is opened before the try, so an existing target file is truncated even if
        // zipping later fails.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            // using store method (no compression)
            out.setMethod(ZipOutputStream.STORED);
            zip(dir, dir, out, cb, currentSize, totalSize[0]);
        } catch (InterruptedException ex) {
            // On interruption the stream is closed before deleting so the file handle is released;
            // the finally block then closes it a second time.
            out.close();
            zip.delete();
        } finally {
            out.close();
        }
    }

    private static void addFileSize(File f, long[] totalSize) {
        File[] files = f.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addFileSize(file, totalSize);
            } else {
                totalSize[0] += file.length();
            }
        }
    }

    /**
     * Create a zip-file containing all files from the given directory. The file
     * is stored in native Zip file style. The passed callback gives Information
     * about the progress, based on the size of the involved files. The list of
     * file suffixes will be excluded from each subfolder containing your
     * file-suffix in the path. Progress can also be interrupted by the
     * callback. This will remove the incomplete zip file.
     *
     * @param dir:
     *            Directory containing all files which should be compressed.
     * @param zip:
     *            Target zip file. May not exist.
     * @param cb:
     *            Progress callback.
     * @param notContainedSuffixes:
     *            Suffix list. No files are zipped containing the suffix
     *            positions in the full path.
     * @throws IOException
     */
    public static void zipDirectory(final File dir, final File zip,
                                    final ProgressCallback<Float> cb, List<String> notContainedSuffixes)
            throws IOException {
        List<File> list = createFileList(dir, new ArrayList<File>(0),
                notContainedSuffixes);
        long[] totalSize = new long[1];
        totalSize[0] = 0;
        for (File f : list) {
            if (f.isDirectory()) {
                addFileSize(f, totalSize);
            } else {
                totalSize[0] += f.length();
            }
        }
        RefLong currentSize = new RefLong();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            // using deflate method (uses compression)
            out.setMethod(ZipOutputStream.DEFLATED);
            zip(dir, dir, out, cb, currentSize, totalSize[0],
                    notContainedSuffixes);
        } catch (InterruptedException ex) {
            out.close();
            zip.delete();
        } finally {
            out.close();
        }
    }

    /**
     * Shared zip routine. Make sure before starting to set valid values of
     * null.
     *
     * @param dir
     * @param root
     * @param out
     * @param cb
     * @param currentSize
     * @param totalSize
     * @throws IOException,
     *             InterruptedException
     */
    private static final void zip(File dir, File root, ZipOutputStream out,
                                  ProgressCallback<Float> cb, RefLong currentSize, long totalSize)
            throws IOException, InterruptedException {
        // A raw empty list means no suffix excludes any file.
        zip(dir, root, out, cb, currentSize, totalSize, new ArrayList(0));
    }

    /**
     * Shared zip routine. Make sure before starting to set valid values of
     * null.
     *
     * @param dir
     *            The directory containing all files to be packed.
     * @param root
     *            The filepath that should be removed.
     * @param out
     *            The ZipOutputStream containing the outpout file.
     * @param cb
     *            The progress callback.
     * @param currentSize
     *            The currently written bytes.
     * @param totalSize
     *            The total size of all files to be packed.
     * @param notContained
     * @throws IOException
     * @throws InterruptedException
     */
    private static final void zip(File dir, File root, ZipOutputStream out,
                                  ProgressCallback<Float> cb, RefLong currentSize, long totalSize,
                                  List<String> notContained) throws IOException, InterruptedException {
        // createFileList already descends into subdirectories and returns only files, so the
        // directory branch below does not recurse in practice.
        List<File> list = createFileList(dir, new ArrayList<File>(0),
                notContained);

        if (list == null) {
            return;
        }

        // One buffer is shared by every file in this call to avoid an allocation per entry.
        byte[] buffer = new byte[32768];
        for (File currhrc : list) {
            if (currhrc.isDirectory()) {
                zip(currhrc, root, out, cb, currentSize, totalSize, notContained);
            } else {
                FileInputStream is = new FileInputStream(currhrc);
                try {
                    int bytesRead;
                    // The entry name is the path relative to root, without the leading separator;
                    // dir must lie at or below root or the substring is wrong.
                    ZipEntry elt = new ZipEntry(currhrc.getPath().substring(
                            root.getPath().length() + 1));
                    elt.setSize(currhrc.length());
                    elt.setCrc(getCRC32(currhrc));
                    out.putNextEntry(elt);
                    while (-1 != (bytesRead = is.read(buffer))) {
                        out.write(buffer, 0, bytesRead);
                    }
                    currentSize.set(currentSize.get() + currhrc.length());
                    // If totalSize is zero the division yields NaN or infinity; cb must not be
                    // null here, unlike in unzip.
                    cb.notifyProgress((float) currentSize.get() / totalSize);
                } finally {
                    is.close();
                }
                // Interruption is checked only after a whole file has been written, so a large
                // file is always completed first.
                if (cb.isInterrupted()) {
                    throw new InterruptedException();
                }
            }
        }
    }

    public static long getCRC32(File f) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(f));
        CRC32 crcsum = new CRC32();
        int read;
        byte[] buffer = new byte[1024 * 64];
        // The loop ends on a read of zero or -1; a BufferedInputStream over a file only returns
        // zero for a zero-length buffer.
        while ((read = is.read(buffer)) > 0) {
            crcsum.update(buffer, 0, read);
        }
        is.close();
        return crcsum.getValue();
    }

    /**
     * Returns the uncompressed size of the given zipfile. This can be used to
     * prepare the file for streamed upload purposes.
     *
     * @param zipFile:
     *            Compressed zip file
     * @return Size of all uncompressed file entries.
     * @throws IOException,
     *             NullPointerException, if zipFile is null.
     */
    public static final long getZipTotalUncompressedSize(File zipFile)
            throws IOException {
        ZipFile file = new ZipFile(zipFile);
        try {
            long ret = 0;
            for (Enumeration<? extends ZipEntry> e = file.entries(); e
                    .hasMoreElements(); ) {
                ZipEntry elt = e.nextElement();
                // getSize() returns -1 for entries whose size is unknown, which would reduce the
                // total.
                ret += elt.getSize();
            }
            return ret;
        } finally {
            file.close();
        }
    }

    /**
     * Extracts all files from the given zip file and stores them
     * (including folder). The passed callback gives Information about the
     * progress, based on the size of the involved files. Progress can also be
     * interrupted by the callback. This will throw an InterruptedException.
     *
     * @param zipFile  :This file should be properly zipped. Accepted format is
     *                 generated by using the other methods of this class.
     * @param todir    :Output directory. This furthermore should be an existing
     *                 empty directory.
     * @param callback :Progress callback. Call full size of uncompressed files.
     * @throws InterruptedException
     */
    public static final void unzip(File zipFile, File todir, long totalSize,
                                   ProgressCallback<Float> callback) throws java.io.IOException,
            InterruptedException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            // Canonical paths resolve "..", symbolic links and redundant separators, so the prefix
            // check below compares real locations.
            String rootPath = todir.getCanonicalPath();
            long current = 0L;
            for (Enumeration<?> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry elt = (ZipEntry) e.nextElement();
                File eltFile = new File(todir, elt.getName());
                // reject entries that would end up outside of the target directory
                String eltPath = eltFile.getCanonicalPath();
                // Adding the separator stops a sibling such as "/out2" from matching the root
                // "/out".
                if (!eltPath.equals(rootPath) && !eltPath.startsWith(rootPath + File.separator)) {
                    throw new IOException("illegal zip entry " + elt.getName());
                }
                // A directory entry only creates its folder; mkdirs does nothing if the folder
                // already exists.
                if (elt.isDirectory()) {
                    eltFile.mkdirs();
                } else {
                    if (!eltFile.getParentFile().exists()) {
                        eltFile.getParentFile().mkdirs();
                    }
                    InputStream is = zip.getInputStream(elt);
                    try {
                        OutputStream os = new FileOutputStream(eltFile);
                        try {
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            // Read until end of file
                            while (-1 != (bytesRead = is.read(buffer))) {
                                os.write(buffer, 0, bytesRead);
                                current += bytesRead;
                                if (callback != null) {
                                    // Progress is relative to the caller-supplied totalSize, for
                                    // example the value of getZipTotalUncompressedSize; a zero
                                    // total gives NaN or infinity.
                                    callback.notifyProgress((float) current
                                            / (float) totalSize);
                                }
                            }
                        } finally {
                            os.close();
                        }
                    } finally {
                        is.close();
                    }
                    if (callback != null) {
                        if (callback.isInterrupted()) {
                            throw new InterruptedException();
                        }
                    }
                }
            }
        } finally {
            zip.close();
        }
    }
}
