package io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File system helpers on {@link File}.
 */
public final class Files {
    private Files() {
        throw new InternalError();
    }

    /**
     * Thrown when the file system refuses an operation on a file or folder.
     */
    public static class AccessDeniedException extends IOException {
        public AccessDeniedException(String message) {
            super(message);
        }
    }

    /**
     * What {@link #move(File, File, MoveOption)} does if the destination exists.
     */
    public enum MoveOption {
        /** the destination is replaced */
        MoveOrReplace,
        /** the destination is kept and the source deleted */
        MoveOrDiscard,
        /** the destination is kept and the source left where it is */
        MoveOrIgnore
    }

    /**
     * Creates the folder and its missing parents.
     *
     * @throws AccessDeniedException if the folder does not exist afterwards
     */
    public static void mkdirs(File dir) throws AccessDeniedException {
        if (dir.isDirectory()) {
            return;
        }
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new AccessDeniedException("cannot create folder " + dir);
        }
    }

    /**
     * Deletes a file, or a folder with all its content. A missing file is no error.
     *
     * @throws IOException if something could not be deleted
     */
    public static void delete(File file) throws AccessDeniedException {
        if (!file.exists() && !isSymlink(file)) {
            return;
        }
        if (file.isDirectory() && !isSymlink(file)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File c : children) {
                    delete(c);
                }
            }
        }
        if (!file.delete() && file.exists()) {
            throw new AccessDeniedException("cannot delete " + file);
        }
    }

    private static boolean isSymlink(File f) {
        return java.nio.file.Files.isSymbolicLink(f.toPath());
    }

    /**
     * @return the files and folders directly in the folder, sorted by name; empty if it is no
     * folder
     */
    public static List<File> listChildren(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return new ArrayList<>();
        }
        Arrays.sort(children);
        return new ArrayList<>(Arrays.asList(children));
    }

    /**
     * @return all files and folders below the folder (not the folder itself), each folder before
     * its content, sorted by name
     */
    public static List<File> listRecursive(File dir) {
        List<File> res = new ArrayList<>();
        listRecursive(dir, res);
        return res;
    }

    private static void listRecursive(File dir, List<File> res) {
        for (File f : listChildren(dir)) {
            res.add(f);
            if (f.isDirectory() && !isSymlink(f)) {
                listRecursive(f, res);
            }
        }
    }

    /**
     * Moves (renames) a file or folder; missing parent folders of the destination are created.
     */
    public static void move(File src, File dst, MoveOption option) throws IOException {
        if (dst.exists()) {
            switch (option) {
                case MoveOrIgnore:
                    return;
                case MoveOrDiscard:
                    delete(src);
                    return;
                case MoveOrReplace:
                    if (dst.isDirectory()) {
                        delete(dst);
                    }
                    break;
                default:
                    throw new IllegalArgumentException(String.valueOf(option));
            }
        }
        if (dst.getParentFile() != null) {
            mkdirs(dst.getParentFile());
        }
        try {
            try {
                java.nio.file.Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                java.nio.file.Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (FileAlreadyExistsException e) {
            if (option == MoveOption.MoveOrReplace) {
                throw e;
            } else if (option == MoveOption.MoveOrDiscard) {
                delete(src);
            }
        } catch (java.nio.file.AccessDeniedException e) {
            AccessDeniedException ade = new AccessDeniedException("cannot move " + src + " to " + dst);
            ade.initCause(e);
            throw ade;
        }
    }

    /**
     * Copies the content of a file; the destination is replaced.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            Streams.transfer(in, out);
        }
    }

    /**
     * Flushes a file, or the entry list of a folder, to the storage device. Folders that can't be
     * opened for syncing (on some platforms) are skipped.
     */
    public static void fsync(File file) throws IOException {
        if (file.isDirectory()) {
            try (FileChannel ch = FileChannel.open(file.toPath(), java.nio.file.StandardOpenOption.READ)) {
                ch.force(true);
            } catch (IOException e) {
                // not supported for folders on this platform
            }
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.getFD().sync();
        }
    }
}
