/*
 * Backs resource operations with files under a root directory through java.nio. getResources walks
 * the tree and reports each non-empty regular file as a Resource whose components are its path
 * relative to root. read and write resolve a '/'-separated name against the same root, hand a
 * stream to the caller's callback, and close it when the callback returns. A failed write deletes
 * the target file.
 */
package com.brilaro.wiz.remote;

import com.brilaro.wiz.exception.ResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import std.ExceptionalFunction;

public final class PathResourcesNIO implements PathResourceAdapter {
    private final Path root;


    private PathResourcesNIO(Path root) {
        this.root = root;
    }


    public static PathResourcesNIO createIn(Path root) {
        return new PathResourcesNIO(root);
    }


    @Override
    public List<Resource> getResources() throws IOException {
        final List<Resource> resources = new ArrayList<>();

        Files.walkFileTree(root, new FileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes basicFileAttributes) throws IOException {
                return FileVisitResult.CONTINUE;
            }


            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes basicFileAttributes) throws IOException {

                // Only non-empty regular files are listed; for the root-relative path packs/abc
                // the components become ["packs", "abc"].
                if (basicFileAttributes.isRegularFile()) {
                    Path relativePath = root.relativize(path);
                    long size = basicFileAttributes.size();
                    if (size > 0) {
                        String[] names = new String[relativePath.getNameCount()];
                        for (int i = 0; i < names.length; i++) {
                            names[i] = relativePath.getName(i).toString();
                        }

                        resources.add(Resource.create(size, names));
                    }
                }
                return FileVisitResult.CONTINUE;
            }


            @Override
            public FileVisitResult visitFileFailed(Path path, IOException e) throws IOException {
                // An entry that is gone (or a root that does not exist yet) is not listed; any other
                // unreadable entry stops the walk, and its error is passed to the caller.
                if (e instanceof NoSuchFileException) {
                    return FileVisitResult.CONTINUE;
                }
                throw e;
            }


            @Override
            public FileVisitResult postVisitDirectory(Path path, IOException e) throws IOException {
                // An error while listing a directory aborts the whole walk and reaches the caller
                // of getResources.
                if (e != null) {
                    throw e;
                } else {
                    return FileVisitResult.CONTINUE;
                }
            }
        });

        return resources;
    }


    private Path resolve(String relativePath) {
        return root.resolve(relativePath);
    }


    /**
     * The stream is valid only while readFn runs; a missing file, whether at open or inside the
     * callback, becomes a ResourceNotFoundException.
     */
    @Override
    public <R> R read(String name, ExceptionalFunction<R, InputStream, IOException> readFn) throws IOException {
        try {
            InputStream in = Files.newInputStream(resolve(name));
            try {
                return readFn.apply(in);
            } finally {
                in.close();
            }
        } catch (NoSuchFileException e) {
            throw new ResourceNotFoundException("failed to read " + name, e);
        }
    }


    @Override
    public <R> R write(String name, long size, ExceptionalFunction<R, OutputStream, IOException> fn) throws IOException {
        Path p = resolve(name);
        try {
            // Parent directories are created first, so a name such as "packs/abc" works on a fresh
            // root.
            Files.createDirectories(p.getParent());
            // With the default options, the file is created or an existing one is truncated.
            OutputStream out = Files.newOutputStream(p);
            try {
                return fn.apply(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Any failure removes the file, even one that existed before, so no partial content
            // remains; a failed delete is ignored so that the original exception still propagates.
            try {
                Files.delete(p);
            } catch (IOException e2) {
                // best effort here
            }
            throw e;
        }

    }
}
