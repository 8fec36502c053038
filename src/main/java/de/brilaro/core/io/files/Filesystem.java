package de.brilaro.core.io.files;

import de.brilaro.core.concurrent.ReentrantReadWriteLockManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.UUID;

/**
 * As java.io.File only wraps a filename of an underlying filesystem, there is no possibility to check if a file is used or locked.
 * This class takes care of it and adds a read write lock mechanism per filename. This allows a lot of processes to read but only one to write at the same time.
 *
 * Attention: this is only a single VM lock solution and not a true filesystem wide distributed locking mechanism.
 *
 * Enhances java.io.File with locking capabilities and additional functionality but does not substitute java.io.File.
 */
public class Filesystem extends ReentrantReadWriteLockManager<File> {

    /**
     * All locking is per instance, so callers must go through getInstance for the locks to apply
     * across the VM.
     */
    private static Filesystem sInstance;

    private Filesystem()
    {
        //hide constructor
    }

    @Override
    protected File getParent(File node) {
        return node.getParentFile();
    }

    @Override
    protected boolean entityExists(File entity) {
        return entity.exists();
    }

    public static synchronized Filesystem getInstance()
    {
        // Lazy creation under the class lock, so all threads share one instance and its locks.
        if(sInstance== null)
        {
            sInstance = new Filesystem();
        }
        return sInstance;
    }

    /**
     * Delete a directory recursively.
     *
     * @param pRootItem the directory to be deleted
     * @return if the directory was deleted
     */
    public boolean deleteRecursive(File pRootItem) {

        if (pRootItem == null) {
            return false;
        }

        // Children are deleted before their parent because File.delete fails on a non-empty
        // directory; listFiles returns null for plain files and unreadable directories, which
        // skips the loop.
        File[] pChilds = Files.isSymbolicLink(pRootItem.toPath()) ? null : pRootItem.listFiles();

        if (pChilds != null) {
            for (File pChild : pChilds) {
                // Each child's result is ignored; a failed child only shows up as a false result
                // for its parent.
                deleteRecursive(pChild);
            }
        }

        // The write lock covers only this node, not the listing above, so entries created
        // concurrently can still make this delete fail.
        lockWrite(pRootItem);
        try {
            return pRootItem.delete();
        } finally {
            unlockWrite(pRootItem);
        }
    }

    /**
     * Delete with locking, this is for files and folders without recursion.
     * @param file the file or empty folder to delete
     * @return if the file was deleted
     */
    public boolean delete(File file) {
        lockWrite(file);
        try {
            return file.delete();
        } finally {
            unlockWrite(file);
        }
    }

    public void createNewFile(File file) throws IOException {
        lockWrite(file);
        try {
            file.createNewFile();

        } finally {
            unlockWrite(file);
        }
    }

    public boolean exists(File file) {
        lockRead(file);
        try {
            return file.exists();
        } finally {
            unlockRead(file);
        }
    }

    public boolean rename(File src, File dst) {
        // The two write locks are held together so no reader sees the moment where src is gone and
        // dst does not yet exist; if src and dst name the same file, the lock is taken twice,
        // which the reentrant lock allows.
        lockWrite(src);
        try {
            lockWrite(dst);
            try {
                return src.renameTo(dst);
            } finally {
                unlockWrite(dst);
            }
        } finally {
            unlockWrite(src);
        }
    }

    public boolean replace(File src, File dst) {
        lockWrite(src);
        try {
            lockWrite(dst);
            try {
                //first: remove destination, which may be an directory
                dst.delete(); //it doesn't matter, if this fails or not
                return src.renameTo(dst);
            } finally {
                unlockWrite(dst);
            }
        } finally {
            unlockWrite(src);
        }
    }

    public boolean mkDirs(File dir) {
        lockWrite(dir);
        try {
            // mkdirs returns false when the directory already exists, so exists() turns that case
            // into success; a plain file at that path also passes this check.
            return dir.mkdirs() || dir.exists();
        } finally {
            unlockWrite(dir);
        }
    }

    /**
     * This method copies a file. It assumes that the src file may not be deleted by another process at the time.
     * You may use {@link Filesystem#copyDir} for copying and validating directories.
     *
     * @param src the existing src file
     * @param dst the target file
     * @throws IOException if any i/o error with the filesystem occurred
     */
    public void copyFile(File src, File dst) throws IOException {
        lockRead(src);
        try {
            // Locks are always taken src before dst; any caller that nests locks on the same pair
            // in the opposite order can deadlock with this method.
            lockWrite(dst);
            try {
                //if we ever iterate or do anything recursive, carefully look for a deadlocking potential and adjust the locking order
                FileInputStream in = new FileInputStream(src);
                try {
                    FileOutputStream out = new FileOutputStream(dst);
                    try {
                        FileChannel inChannel = in.getChannel();
                        FileChannel outChannel = out.getChannel();
                        // transferTo may move fewer bytes than requested, so it is repeated
                        // until the whole length is copied; the length is read once, before
                        // copying starts.
                        long size = src.length();
                        long pos = 0;
                        while (pos < size) {
                            long n = inChannel.transferTo(pos, size - pos, outChannel);
                            if (n <= 0) {
                                break;
                            }
                            pos += n;
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } finally {
                unlockWrite(dst);
            }
        } finally {
            unlockRead(src);
        }
    }

    /**
     * Does not close pSource. Must be closed by the calling method.
     * @param pSource the source stream
     * @param pDestination the destination file
     * @throws IOException if reading the source or writing the destination fails
     */
    public void writeToFile(InputStream pSource, File pDestination) throws IOException  {
        if (pSource == null || pDestination == null) {
            throw new IllegalArgumentException();
        }
        lockWrite(pDestination);
        try {
            FileOutputStream fos = new FileOutputStream(pDestination);
            try {
                // Copies in 32 KiB chunks; an empty source produces an empty destination file,
                // truncating any existing content.
                byte[] buffer = new byte[32768];
                int readc;
                while ((readc = pSource.read(buffer)) != -1) {
                    fos.write(buffer, 0, readc);
                }
            } finally {
                {
                    fos.close();
                }
            }
        } finally {
            unlockWrite(pDestination);
        }

    }

    /**
     * Copies a directory recursively. It succeeds, if directories within the src directory are not deleted during the copy process.
     *
     * @param srcDir existing src dir
     * @param dstDir the target directory
     * @throws IOException if any filesystem error occurs
     */
    public void copyDir(File srcDir, File dstDir) throws IOException {
        //it does not require locks, because only copyFile requires a read lock and and write lock
        if (!srcDir.isDirectory()) {
            throw new IOException("srcDir not a directory " + srcDir);
        }

        if (!dstDir.isDirectory()) {
            throw new IOException("dstDir not a directory " + dstDir);
        }

        //not synchronized listFiles, thats is the reason for the unavoidable failing copy
        File[] list = srcDir.listFiles();

        if (list == null) {
            throw new IOException("folder not accessible " + srcDir);
        }

        for (File f : list) {
            // Only the last name part is reused, so the tree under dstDir mirrors srcDir's
            // relative layout.
            File target = new File(dstDir, f.getName());
            if (f.isDirectory()) {
                // The result of mkdir is ignored; if it fails, the recursive call throws because
                // target is not a directory.
                target.mkdir();
                copyDir(f, target);
            } else {
                copyFile(f, target);
            }
        }
    }


    private static String nextUID()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Creates a new file with a UUID filename.
     * @param folder the directory which will contain the file or directory
     * @param isFolder require to create a directory
     * @return the new unique file
     * @throws IOException if i/o exception occurs, this is also thrown if the directory cannot be created at all
     */
    public static File createUniqueFile(File folder, boolean isFolder) throws IOException {
        File f = new File(folder, nextUID());
        // Checking and creating are separate steps, so a name taken in between makes createNewFile
        // return false and this method throw instead of retrying.
        while (f.exists())
        {
            f = new File(folder, nextUID());
        }

        if (isFolder)
        {
            if (!Filesystem.getInstance().mkDirs(f)) {
                throw new IOException("not able to directory: " + f);
            }
        } else
        {
            // This call bypasses the lock manager, unlike the directory branch.
            if (!f.createNewFile()) {
                throw new IOException("not able to create file: " + f);
            }
        }

        return f;
    }
}
