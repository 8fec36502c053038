package com.brilaro.wiz;

import com.brilaro.wiz.fsck.NodeWalker;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.pack.OpenPackFileCache;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.PackFileWriter;
import com.brilaro.wiz.remote.WizPackFile;

import io.Base16;
import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nullable;

import std.RefObject;
import std.concurrent.Progress;

/**
 * Strategies to reorganize the pack files of a pack directory.
 */
public abstract class Repack {
    /**
     * Creates a new strategy which tries to create multiple pack files of sufficient size. A delta can be explicitly specified.
     *
     * @param packSize            the absolute size in bytes.
     * @param deviationPercentage a ratio between 0.0 and 1.0 which defines the deviation from the absolute count of packSize.
     * @return a strategy
     */
    public static Repack toTargetSize(long packSize, float deviationPercentage) {
        // The factor is applied both ways, so packSize 100 MB with 0.2 keeps existing packs
        // between 80 MB and 120 MB untouched and repacks everything else.
        return new SimpleSize(packSize, true, deviationPercentage);
    }

    /**
     * Repacks strategy into a single file. If there are less than two files to do anything, nothing happens.
     */
    public static Repack toSingleFile() {
        return new SingleFile(true, null);
    }

    /**
     * Repacks strategy into a single file. If there are less than two files to do anything, nothing happens.
     * Files in the ignored list are ignored and treated as they do not exists at all.
     */
    public static Repack toSingleFile(List<WizPackFile> ignoredFiles) {
        return new SingleFile(true, ignoredFiles);
    }

    /**
     * Repacks all incoming packs into the largest one.
     */
    public static Repack toSingleFileAppend() {
        return new SingleFileAppendToLargest(true);
    }

    /**
     * Copies all pack files to the given destination but does not delete anything. Result files will be empty.
     * You may either create a new file or append to an existing one.
     *
     * @param dest   the file to write to.
     * @param append if true, dest is kept and if dest doesn't exists, will stil be created. If false, dest will be overwritten.
     * @return a repackaging strategy.
     */
    public static Repack toExternalFile(File dest, boolean append) {
        return new SingleFileExternal(append, dest);
    }

    /**
     * Collects all pack files in the given store path and deletes all pack files which are not reachable from the roots.
     * Therefore no pack files will be created and only deleted files are returned in the result list.
     */
    public static Repack gcPacks() {
        return new GCPackFiles();
    }

    /**
     * Writes all nodes reachable from the roots into a new pack file and deletes all previous pack files.
     * The result list contains the deleted files followed by the new pack file.
     */
    public static Repack gcPackReachable() {
        return new GCPackReachable();
    }

    /**
     * Returns the files created and/or deleted; what the list holds depends on the strategy.
     * Progress may be null.
     */
    public abstract List<File> apply(Options opts, File packDir,
                                     @Nullable Progress<Float> progress) throws IOException;

    /**
     * Repacks all pack files because they are either too small or too large.
     * The thresholds in percent are best efforts and there is no guarantee that any resulting pack file will match the given size exactly.
     */
    static final class SimpleSize extends Repack {

        private final boolean removeOld;
        private final long packSize;
        private final float maxThreshold;
        private final float minThreshold;

        SimpleSize(long packSize, boolean removeOld, float deviationPercentage) {
            this.removeOld = removeOld;
            this.packSize = packSize;
            // With packSize 1000 and deviation 0.1 the accepted band is 900..1100 bytes; a
            // deviation above 1.0 makes minThreshold negative, so no file is ever too small.
            this.maxThreshold = 1 + deviationPercentage;
            this.minThreshold = 1 - deviationPercentage;


        }

        @Override
        public List<File> apply(Options opts, File packDir, @Nullable Progress<Float> progress) throws IOException {
            List<File> packFiles = Files.listRecursive(packDir);
            // we repack only pack files whose size is out of range

            List<File> candidates = new ArrayList<>(); // here we keep pack files of sizes which do not match our range
            for (File f : packFiles) {
                if (f.isFile()) {
                    // Only the size decides; every regular file below packDir is treated as a pack
                    // file.
                    if (f.length() < packSize * minThreshold || f.length() > packSize * maxThreshold) {
                        candidates.add(f);
                    }


                }
            }

            // make a recording so that we can safely delete the old pack files lately
            List<File> originals = new ArrayList<>(candidates);

            List<File> resultFiles = new ArrayList<>();
            // write to temporary file. If done, move. If not, discard
            while (candidates.size() > 0) {

                // Held in RefObject because the lambda below replaces both the temp file and the
                // writer when a pack is rolled over.
                RefObject<File> tempFile = new RefObject<>(new File(packDir, UUID.randomUUID().toString()));
                RefObject<PackFileWriter> w = new RefObject<>(null);
                try {
                    w.set(PackFileWriter.create(opts, tempFile.get()));

                    try {
                        do {
                            // A new source pack is only opened while the writer is still below the
                            // lower bound; once it reaches it the outer loop starts a fresh
                            // writer.
                            if (candidates.size() > 0 && w.get().getSize() < packSize * minThreshold) {
                                PackFileReader reader = PackFileReader.open(opts, candidates.remove(0));
                                try {
                                    reader.forEach(e -> applyEntry(tempFile, resultFiles, opts, packDir, w, reader, e));
                                } finally {
                                    reader.close();
                                }
                            } else {
                                break; // no more files to consider
                            }
                        } while (true);
                    } finally {
                        // write out what has been collected so far
                        w.get().close();
                        // An empty writer is discarded rather than published as an empty pack.
                        if (w.get().getCount() > 0) {
                            resultFiles.add(finish(opts, packDir, tempFile.get(), w.get()));
                        }
                    }
                } finally {
                    // Runs even on success; by then the file has been moved away, or it is an
                    // empty leftover.
                    Files.delete(tempFile.get());
                }

            }

            // Old packs are deleted only after all new packs are finished, so a failure midway
            // leaves the original data in place.
            if (removeOld) {
                for (File file : originals) {
                    if (resultFiles.contains(file)) {
                        continue; // an identical pack was written to the same path
                    }
                    deletePackFile(opts, file);
                    resultFiles.add(file);
                }
            }


            return resultFiles;
        }

        /**
         * Copies one index entry of the reader into the current writer and rolls the writer over to
         * a new temp file once it is within tolerance.
         */
        VisitResult applyEntry(RefObject<File> tempFile, List<File> resultFiles, Options opts, File packDir, RefObject<PackFileWriter> w, PackFileReader reader, NodeIndex.IndexEntry e) throws IOException {
            if (e.isDeleted()) {
                return VisitResult.Continue;
            }

            // skip duplicates
            if (w.get().getType(e.getHash()) != null) {
                // Duplicates are only detected within the current
                // writer, so a node can still appear in two different
                // result packs after a rollover.
                return VisitResult.Continue; // never write anything more than once, should not do any harm as well
            }

            // if the current size exceeds the in-tolerance interval, write out and create a new one
            if ( w.get().getSize() > packSize * minThreshold) {
                w.get().close();


                // finish renames the temp file to its fanout path, so
                // the delete in the outer finally only hits a file
                // that was never finished.
                resultFiles.add(finish(opts, packDir, tempFile.get(), w.get()));
                tempFile.set(new File(packDir, UUID.randomUUID().toString()));
                w.set( PackFileWriter.create(opts, tempFile.get()));
            }

            w.get().write(reader.readNode(e.getHash()));

            return VisitResult.Continue;
        }

    }

    static void deletePackFile(Options opts, File file) throws Files.AccessDeniedException {
        Files.delete(file);
        // Pack files whose name starts with a dot are deleted but never reported to the pack
        // logger.
        if (!file.getName().startsWith(".")) { // dot files are not tracked by the pack logger
            opts.getPackLogger().removePack(getHash(opts, file));
        }
    }

    /**
     * Injects all incoming pack files into the largest one. On equal sizes, the first
     * largest pack file in listing order is selected.
     */
    static private final class SingleFileAppendToLargest extends Repack {

        private final boolean removeOld;

        SingleFileAppendToLargest(boolean removeOld) {
            this.removeOld = removeOld;
        }

        @Override
        public List<File> apply(Options opts, File packDir, @Nullable Progress<Float> progress) throws IOException {
            List<File> packFiles = Files.listRecursive(packDir);

            List<File> packs = new ArrayList<>();
            List<File> resultFiles = new ArrayList<>();
            File largest = null;
            // filter only pack files and find the largest one
            for (File candidate : packFiles) {
                if (candidate.isFile()) {
                    packs.add(candidate);
                    // Strictly greater, so on equal sizes the earlier file in listing order stays
                    // selected.
                    if (largest == null || candidate.length() > largest.length()) {
                        largest = candidate;
                    }
                }
            }
            if (packs.size() <= 1) {
                // With zero or one pack file there is nothing to merge.
                return Collections.emptyList(); // no or nothing to do
            }

            packs.remove(largest);
            // make a real copy so that we can later just iterate over it
            List<File> originals = new ArrayList<>(packs);
            // Appending to the existing largest file avoids rewriting its content.
            PackFileWriter w = PackFileWriter.append(opts, largest);
            try {
                while (packs.size() > 0) {
                    PackFileReader reader = PackFileReader.open(opts, packs.remove(0));
                    try {
                        reader.forEach(e -> {
                            if (e.isDeleted()) {
                                return VisitResult.Continue;
                            }

                            // skip duplicates
                            if (w.getType(e.getHash()) != null) {
                                return VisitResult.Continue; // never write anything more than once, should not do any harm as well
                            }

                            w.write(reader.readNode(e.getHash()));
                            return VisitResult.Continue;
                        });
                    } finally {
                        reader.close();
                    }
                }

            } finally {
                w.close();
                // Runs even after a failure, so the partly extended largest file is still moved to
                // the fanout path of its new entries hash and logged.
                resultFiles.add(finish(opts, packDir, largest, w));
            }

            // Sources are deleted only after the merged pack has been finished.
            if (removeOld) {
                for (File file : originals) {
                    if (resultFiles.contains(file)) {
                        continue; // an identical pack was written to the same path
                    }
                    deletePackFile(opts, file);
                    resultFiles.add(file);
                }

            }


            return resultFiles;
        }

    }

    /**
     * Repacks all pack files, except Files mentioned by the ignore list, into a single pack file.
     */
    static private final class SingleFile extends Repack {

        private final boolean removeOld;
        private final List<WizPackFile> ignored;

        SingleFile(boolean removeOld, @Nullable List<WizPackFile> ignoredList) {
            this.removeOld = removeOld;
            if (ignoredList == null) {
                ignored = Collections.emptyList();
            } else {
                // Copied so later changes to the caller's list do not affect this strategy.
                ignored = new ArrayList<>(ignoredList);
            }
        }

        @Override
        public List<File> apply(Options opts, File packDir, @Nullable Progress<Float> progress) throws IOException {
            Set<File> ignorePacks = new TreeSet<>();
            for (WizPackFile packFile : ignored) {
                // Ignored packs are matched by their fanout path built from the id, so only packs
                // stored at exactly that path are skipped.
                ignorePacks.add(getFanoutFile(packDir, packFile.getId()) );
            }

            List<File> packFiles = Files.listRecursive(packDir);

            List<File> packs = new ArrayList<>();
            List<File> resultFiles = new ArrayList<>();

            // filter only pack files which are not ignored
            for (File candidate : packFiles) {
                if (candidate.isFile()) {
                    if ( ignorePacks.contains(candidate) ){
                        continue;
                    }
                    packs.add(candidate);

                }
            }
            // With zero or one remaining pack there is nothing to merge.
            if (packs.size() <= 1) {
                return Collections.emptyList(); // no or nothing to do
            }


            // make a real copy so that we can later just iterate over it
            List<File> originals = new ArrayList<>(packs);
            File targetFile = new File(packDir, UUID.randomUUID().toString());
            PackFileWriter w = PackFileWriter.create(opts, targetFile);
            try {
                while (packs.size() > 0) {
                    PackFileReader reader = PackFileReader.open(opts, packs.remove(0));
                    try {
                        reader.forEach(e -> {
                            if (e.isDeleted()) {
                                return VisitResult.Continue;
                            }

                            // skip duplicates
                            if (w.getType(e.getHash()) != null) {
                                return VisitResult.Continue; // never write anything more than once, should not do any harm as well
                            }

                            w.write(reader.readNode(e.getHash()));
                            return VisitResult.Continue;
                        });
                    } finally {
                        reader.close();
                    }
                }

            } finally {
                try {
                    w.close();
                    if (w.getCount() > 0) {
                        // The writer is passed so the new pack is reported to the pack logger,
                        // as in the other strategies.
                        resultFiles.add(finish(opts, packDir, targetFile, w));
                    }
                } finally {
                    // Deletes the temp file if finish did not move it away, for example when the
                    // writer stayed empty.
                    Files.delete(targetFile);
                }
            }

            if (removeOld) {
                for (File file : originals) {
                    if (resultFiles.contains(file)) {
                        continue; // an identical pack was written to the same path
                    }
                    deletePackFile(opts, file);
                    resultFiles.add(file);
                }

            }

            return resultFiles;
        }
    }

    /**
     * Injects all incoming pack files into an external pack file. Obviously external result files will not be listed in the result list.
     */
    static private final class SingleFileExternal extends Repack {
        private final boolean append;
        private final File dest;

        SingleFileExternal(boolean append, File dest) {
            this.append = append;
            this.dest = dest;
        }

        @Override
        public List<File> apply(Options opts, File packDir, @Nullable Progress<Float> progress) throws IOException {
            List<File> packFiles = Files.listRecursive(packDir);

            List<File> packs = new ArrayList<>();

            // filter only pack files
            for (File candidate : packFiles) {
                if (candidate.isFile()) {
                    packs.add(candidate);
                }
            }

            PackFileWriter w;
            // Appending requires an existing regular file; otherwise dest is created, and
            // overwritten if it already exists.
            if (append && dest.isFile() ) {
                w = PackFileWriter.append(opts, dest);
            } else {
                w = PackFileWriter.create(opts, dest);
            }

            try {
                while (packs.size() > 0) {
                    PackFileReader reader = PackFileReader.open(opts, packs.remove(0));
                    try {
                        reader.forEach(e -> {
                            if (e.isDeleted()) {
                                return VisitResult.Continue;
                            }

                            // skip duplicates
                            if (w.getType(e.getHash()) != null) {
                                return VisitResult.Continue; // never write anything more than once, should not do any harm as well
                            }

                            w.write(reader.readNode(e.getHash()));
                            return VisitResult.Continue;
                        });
                    } finally {
                        reader.close();
                    }
                }

            } finally {
               w.close();
            }


            // Source packs are left untouched and dest lies outside the pack directory, so nothing
            // is reported.
            return Collections.emptyList();
        }
    }

    /**
     * Collects all pack files in the given store path and deletes them if they are not reachable from the roots.
     * Therefore no pack files will be created and only old files are returned in the result list.
     */
    static private final class GCPackFiles extends Repack {

        @Override
        public List<File> apply(Options opts, File packDir, @Nullable Progress<Float> progress) throws IOException {
            // start the walk at the parent store
            NodeWalker walker = new NodeWalker(opts, packDir.getParentFile());

            Set<File> reachablePackFiles = new TreeSet<>();
            walker.trace(walker.getRoots(), n -> {
                // A pack is kept when at least one reachable node lives in it.
                reachablePackFiles.add(n.getPackFile());
                return true;
            }, progress);

            // delete everything else
            List<File> deletedFiles = new ArrayList<>();
            // Only packs known to the walker are candidates; files it does not list are never
            // deleted here.
            for (File packFile : walker.getPackFiles()) {
                if (!reachablePackFiles.contains(packFile)) {
                    deletedFiles.add(packFile);
                }
            }

            // Deletion is done after the full trace so that the walk never reads a pack that was
            // already removed.
            for (File deletedFile : deletedFiles) {
                deletePackFile(opts, deletedFile);
            }
            return deletedFiles;
        }
    }

    /**
     * See gcPackReachable();
     */
    static private final class GCPackReachable extends Repack {

        @Override
        public List<File> apply(Options opts, File packDir, @Nullable Progress<Float> progress) throws IOException {
            List<File> packFiles = Files.listRecursive(packDir);

            List<File> serverPacks = new ArrayList<>();

            // filter only pack files
            for (File candidate : packFiles) {
                if (candidate.isFile()) {
                    serverPacks.add(candidate);
                }
            }

            File tempFile = new File(packDir, UUID.randomUUID().toString());
            // Source packs are read through a cache so each pack is opened once, not once per
            // node.
            OpenPackFileCache cache = new OpenPackFileCache(packDir.getParentFile(),opts);
            PackFileWriter w = PackFileWriter.create(opts, tempFile);
            try {
                RawNode rawNode = new RawNode();
                NodeWalker walker = new NodeWalker(opts, packDir.getParentFile());
                walker.trace(walker.getRoots(), n -> {
                    // The same node may be reached by several paths, but it is written only once.
                    if (w.getType(n.getHash()) != null) {
                       // skip duplicates
                    } else {
                        cache.readFromPackFile(n.getPackFile(),n.getHash(),rawNode);
                        w.writeRaw(rawNode);
                    }
                    return true;
                }, progress);
            } finally {
                w.close();
            }

            // Finished before any old pack is deleted, so a failure during the trace keeps all old
            // packs.
            File dst = finish(opts, packDir, tempFile,w);
            // An identical existing pack at the same path is the new pack and must be kept.
            serverPacks.remove(dst);

            // Every previous pack is deleted, including packs that still held reachable nodes,
            // because those nodes were copied into the new pack.
            for (File file : serverPacks) {
                deletePackFile(opts, file);
            }
            serverPacks.add(dst);
            return serverPacks;
        }

    }

    static File getFanoutFile(File packDir, String hash) {
        // The first two hash characters name the subdirectory; the rest is the file name. For
        // "ab12ef" this gives packDir/ab/12ef. The hash must have at least two characters.
        File fanout = new File(packDir, hash.substring(0, 2));

        return new File(fanout, hash.substring(2));
    }

    // reads the index of the pack file and moves it to its fanout destination path
    static File finish(Options opts, File packDir, File tempFile, @Nullable PackFileWriter w) throws IOException {
        NodeIndex reader = NodeIndex.read(opts, tempFile);
        // The target name comes from the hash of the index entries, so packs with identical
        // entries land on the same path.
        Hash hash = reader.getEntriesHash();

        File target = getFanoutFile(packDir, hash.toString());
        // MoveOrDiscard allows for the target already existing, which can happen with an identical
        // pack.
        if (!target.equals(tempFile)) { // an appended pack without new entries keeps its path
            Files.move(tempFile, target, Files.MoveOption.MoveOrDiscard);
        }

        if (opts.isFsync()) {
            // Syncing the directory makes the rename itself durable, not only the file contents.
            Files.fsync(target.getParentFile());
        }

        if ( w != null) {
            opts.getPackLogger().addPack(w.getCurrentHash(), w.getSize());
        }

        return target;
    }

    static Hash getHash(Options opts, File packFile) {
        String fanout = packFile.getParent();
        String filename = packFile.getName();
        // Reverses getFanoutFile: the last two characters of the parent directory plus the file
        // name give the full hex hash.
        return new Hash(Base16.decode(fanout.substring(fanout.length() - 2) + filename));

    }
}
