package com.brilaro.wiz.remote;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PermissionException;
import com.brilaro.wiz.exception.ResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import std.ExceptionalFunction;
import std.Strings;

/**
 * Abstracts a file system w/ nio.Paths or native java files.
 */
public interface PathResourceAdapter {

    /**
     * An abstract resource path is a sequence of directory names followed by a file name.
     * The path separator character is implicitly '/'
     */
    public final static class Resource {
        /**
         * Holds at least one element; the constructor rejects an empty array.
         */
        private final String[] path;
        private final long size;
        private final String joinedPath;

        private Resource(String[] path, long size) {
            if (path.length == 0) {
                throw new IllegalArgumentException();
            }
            this.path = path;
            this.size = size;
            // Joined once here, so getPath always uses '/', whatever separator parse was given.
            joinedPath = Strings.join(path, '/');
        }



        public static Resource create(long size, String... path) throws IllegalArgumentException {
            // The array is copied so a later change to the caller's varargs array cannot alter
            // this resource.
            return new Resource(Arrays.copyOf(path, path.length), size);
        }

        /**
         * Parses the given path and assumes either the '/' or '\' is used. This depends on the current backend
         * Resource implementation.
         */
        public static Resource parse(String path, long size) throws IllegalArgumentException {
            // If the path has any '/', only '/' separates. Otherwise '\' is used, so "a\b" gives
            // two names and "a" gives one.
            if (path.contains("/")) {
                return create(size, Strings.split(path, '/'));
            } else {
                return create(size, Strings.split(path, '\\'));
            }
        }

        public long getSize() {
            return size;
        }

        public String getPath() {
            return joinedPath;
        }


        public String getName() {
            // The last element, which is the file name. Index 0 is the top-level directory, or the
            // file itself for a one-element path.
            return path[path.length-1];
        }

        public int getNameCount(){
            return path.length;
        }

        public String getName(int i) {
            return path[i];
        }


    }

    /**
     * Returns a list of all reachable Resources.
     */
    List<Resource> getResources() throws IOException, LockException, PermissionException;


    /**
     * Read a resource.
     */
    <R> R read(String name, ExceptionalFunction<R, InputStream, IOException> readFn) throws IOException,
            ResourceNotFoundException, LockException, PermissionException;


    /**
     * Write a resource.
     */
    <R> R write(String name, long size, ExceptionalFunction<R, OutputStream, IOException> fn) throws IOException, LockException, PermissionException;

}
