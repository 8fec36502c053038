// Stand-in for the native (Go, gomobile-bound) vfs library: a local folder as a vfs file system (java.nio).
// Thumbnail paths "<file>:sm|m|xl" are served with the file itself.
package de.brilaro.cewe.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import de.brilaro.cewe.std.Box;
import de.brilaro.cewe.std.Context;
import de.brilaro.cewe.std.StrMap;

/**
 * Maps vfs paths onto a local folder through java.nio. resolve() joins the path's segments below
 * root, and Vfs.segments drops any ".." that would climb above the first segment, so a path cannot
 * leave root that way. Each nio IOException is turned by wrap() into a VfsException whose code
 * depends on the exception type. The closed flag is set by disconnect and close and cleared by
 * connect, and resolve() rejects every call while it is set; a new instance starts open and works
 * without connect.
 */
final class LocalFileSystem implements FileSystem {
    private final Path root;
    private volatile boolean closed;

    LocalFileSystem(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    private Path resolve(String path) throws VfsException {
        if (closed) {
            throw new VfsException(Vfs.ERR_NOT_CONNECTED, "file system is closed");
        }
        Path p = root;
        for (String s : Vfs.segments(path)) {
            p = p.resolve(s);
        }
        return p;
    }

    private static VfsException wrap(String path, IOException e) {
        if (e instanceof NoSuchFileException) {
            return new VfsException(Vfs.ERR_NOT_FOUND, "not found: " + path, e);
        }
        if (e instanceof FileAlreadyExistsException) {
            return new VfsException(Vfs.ERR_EXISTS, "exists: " + path, e);
        }
        return new VfsException(Vfs.ERR_IO, "i/o error: " + path, e);
    }

    @Override
    public void connect(Context ctx, String path, @Nullable Box options) throws Exception {
        if (!Files.isDirectory(root)) {
            throw new VfsException(Vfs.ERR_NOT_FOUND, "no such folder: " + root);
        }
        closed = false;
    }

    @Override
    public void disconnect(Context ctx, String path) {
        closed = true;
    }

    @Override
    public void close() {
        closed = true;
    }

    private static Entry entry(Path p) throws IOException {
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
        StrMap m = new StrMap();
        m.put("size", new Box().setInt(a.isDirectory() ? 0 : a.size()));
        m.put("time", new Box().setInt(a.lastModifiedTime().toMillis()));
        Path name = p.getFileName();
        return new Entry(name == null ? "" : name.toString(), a.isDirectory(), new Box().setStrMap(m));
    }

    @Override
    public Entry readAttrs(Context ctx, String path, @Nullable Box options) throws Exception {
        try {
            return entry(resolve(path));
        } catch (IOException e) {
            throw wrap(path, e);
        }
    }

    @Override
    public ResultSet readBucket(Context ctx, String path, @Nullable Box options) throws Exception {
        Path dir = resolve(path);
        List<Entry> entries = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                entries.add(entry(p));
            }
        } catch (IOException e) {
            throw wrap(path, e);
        }
        entries.sort(Comparator.comparing(Entry::name));
        return new ResultSet(entries);
    }

    @Override
    public void mkBucket(Context ctx, String path, @Nullable Box options) throws Exception {
        try {
            Files.createDirectories(resolve(path));
        } catch (IOException e) {
            throw wrap(path, e);
        }
    }

    @Override
    public void delete(Context ctx, String path) throws Exception {
        Path p = resolve(path);
        if (p.equals(root)) {
            throw new VfsException(Vfs.ERR_UNSUPPORTED, "cannot delete the root");
        }
        try {
            if (Files.isDirectory(p)) {
                List<Path> all = new ArrayList<>();
                try (java.util.stream.Stream<Path> s = Files.walk(p)) {
                    s.forEach(all::add);
                }
                all.sort(Comparator.reverseOrder());
                for (Path x : all) {
                    Files.delete(x);
                }
            } else {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw wrap(path, e);
        }
    }

    @Override
    public void rename(Context ctx, String oldPath, String newPath) throws Exception {
        try {
            Path target = resolve(newPath);
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.move(resolve(oldPath), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw wrap(oldPath, e);
        }
    }

    @Override
    public Blob open(Context ctx, String path, long offset, @Nullable Box options) throws Exception {
        Path p = resolve(path);
        if (!Files.exists(p)) {
            String name = p.getFileName() == null ? "" : p.getFileName().toString();
            int colon = name.lastIndexOf(':');
            if (colon > 0 && name.substring(colon + 1).matches("sm|m|xl")) {
                p = p.resolveSibling(name.substring(0, colon));
            }
        }
        try {
            InputStream in = Files.newInputStream(p);
            long skipped = 0;
            while (skipped < offset) {
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            return new Blob(in);
        } catch (IOException e) {
            throw wrap(path, e);
        }
    }
}
