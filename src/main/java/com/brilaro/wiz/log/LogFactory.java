/*
 * Provides the two logger factories: one that hands out a single shared logger that ignores every
 * call and replays nothing, and one that opens a file-backed binary log for each index file it is
 * given. Callers choose which factory to use, and the logger each factory creates receives all
 * add, remove and head events.
 */
package com.brilaro.wiz.log;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;

import io.Streams;

import java.io.File;
import java.io.IOException;

import std.Function;

public class LogFactory {
    /**
     * One shared instance, because the empty factory holds no state.
     */
    private static final MyEmptyFactory NONE = new MyEmptyFactory();

    private LogFactory() {
    }

    public static PackLoggerFactory getEmptyPackLogger() {
        return NONE;
    }

    public static PackLoggerFactory createDefault() {
        return new MyDefaultFactory();
    }

    private static final class NoOpLogger implements PackLogger {
        @Override
        public void addPack(Hash packHash, long size) {
        }

        @Override
        public void removePack(Hash packHash) {
        }

        @Override
        public void setHead(String name, Hash commitHash) {
        }

        @Override
        public void forEach(Options options, Function<Boolean, LogEntry> visitor) throws IOException {
        }

        @Override
        public void close() {
        }
    }

    private static final class MyEmptyFactory implements PackLoggerFactory {
        /**
         * Shared by every createLogger call regardless of the index file passed in.
         */
        private static final NoOpLogger NONE = new NoOpLogger();

        @Override
        public PackLogger createLogger(File indexFile) throws IOException {
            return NONE;
        }
    }

    private static final class MyDefaultFactory implements PackLoggerFactory {
        @Override
        public PackLogger createLogger(File indexFile) throws IOException {
            // Each call opens a new file handle; the caller owns the returned logger and must
            // close it.
            return new DefaultFilePackLogger(indexFile, Streams.OpenMode.RWU);
        }
    }
}
