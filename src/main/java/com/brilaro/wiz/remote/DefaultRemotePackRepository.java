/*
 * Stores a repository's packs, its wiz.meta descriptor and per-branch commit lists as resources of
 * a PathResourceAdapter. Pack files live under the "packs" prefix. pullPacks and pushPacks each
 * list the remote resources, compare them with the context's local packs by id, and copy only what
 * the other side lacks, reporting progress as bytes copied over total bytes. Metadata and commit
 * lists are written as gzip-compressed DataOutput streams, buffered in memory first so their size
 * is known before the write. Locking is passed to the adapter only when it also implements
 * Lockable.
 */
package com.brilaro.wiz.remote;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.exception.ResourceNotFoundException;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeWizMeta;

import io.Streams;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import std.ExceptionalFunction;
import std.RefLong;
import std.Result;

public final class DefaultRemotePackRepository implements RemotePackRepository {

    /**
     * First path component of every pack resource; a pack with id X is stored at "packs/X".
     */
    private static final String PACK_PREFIX = "packs";
    /**
     * Backend that lists, reads and writes resources; all remote state of this repository goes
     * through it.
     */
    private final PathResourceAdapter adapter;


    private DefaultRemotePackRepository(PathResourceAdapter adapter) {
        this.adapter = adapter;
    }


    /**
     * Only way to build an instance; the adapter decides where resources live, for example a
     * directory through PathResourcesNIO.
     */
    public static RemotePackRepository createWithPathResources(PathResourceAdapter adapter) {
        return new DefaultRemotePackRepository(adapter);
    }


    /**
     * Linear search of the local packs for an exact id match; an empty list yields false, so every
     * remote pack is then transferred.
     */
    private boolean contains(List<WizPackFile> files, String id) {
        for (WizPackFile file : files) {
            if (file.getId().equals(id)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Downloads each remote pack under "packs" whose file name is not a local pack id, hands it to
     * context.addPack, then returns the freshly read remote meta. Returns null without
     * transferring anything when no resource named wiz.meta exists.
     */
    @Nullable
    @Override
    public NodeWizMeta.WizMeta pullPacks(final WizPackContext context) throws PullException {
        try {
            List<PathResourceAdapter.Resource> resources = adapter.getResources();
            final List<WizPackFile> localPackFiles = context.getPacks();

            final List<PathResourceAdapter.Resource> resToTransfer = new ArrayList<>();
            final RefLong totalBytesToTransfer = new RefLong();

            PathResourceAdapter.Resource wizMeta = null;
            // filter the resources from which we want to have the packs
            for (PathResourceAdapter.Resource resource : resources) {
                // Packs are matched by their last path component, so the remote "packs/abc" counts
                // as present when a local pack has id "abc".
                if (resource.getName(0).equals(PACK_PREFIX) && !contains(localPackFiles, resource.getName())) {
                    resToTransfer.add(resource);
                    totalBytesToTransfer.add(resource.getSize());

                }
                // Matches on the last path component only; the meta content itself is read later
                // through readMeta at the fixed path "wiz.meta".
                if (resource.getName().equals("wiz.meta")) {
                    wizMeta = resource;
                }
            }

            if (wizMeta == null) {
                // nothing to pull
                return null;
            }

            // Progress starts at 0 and is set to 1 after the meta is read; the values in between
            // come from the counting stream below.
            context.publishProgress(0);
            // Running total shared by all packs, so progress covers the whole transfer rather than
            // each pack on its own.
            final RefLong bytesTransmitted = new RefLong();

            // write the packs
            for (final PathResourceAdapter.Resource resToSync : resToTransfer) {

                adapter.read(resToSync.getPath(), new ExceptionalFunction<Result, InputStream, IOException>() {
                    @Override
                    public Result apply(InputStream inputStream) throws IOException {
                        // Wraps the adapter's stream so every chunk consumed by addPack adds to
                        // bytesTransmitted; with packs of 300 and 700 bytes the total is 1000, and
                        // progress reads 0.5 after 500 bytes. End of stream (-1) is not counted.
                        InputStream steamGuard = new Streams.DelegatedInputStream(inputStream) {
                            @Override
                            public int read(byte[] bytes, int ptr, int lenToRead) throws IOException {
                                int numBytesRead = super.read(bytes, ptr, lenToRead);
                                if (numBytesRead >= 0) {
                                    bytesTransmitted.add(numBytesRead);
                                    context.publishProgress(bytesTransmitted.longValue() / totalBytesToTransfer.floatValue());
                                }

                                return numBytesRead;
                            }


                            // Routed through the three-argument read so that whole-array reads are
                            // counted exactly once.
                            @Override
                            public int read(byte[] bytes) throws IOException {
                                return read(bytes, 0, bytes.length);
                            }
                        };

                        // addPack must consume the stream during this call; PathResourcesNIO, for
                        // one, closes it as soon as the callback returns.
                        context.addPack(resToSync.getName(), steamGuard);
                        return Result.none();
                    }
                });
            }


            // The meta is read only after all packs are stored; an IO failure here arrives as the
            // PullException thrown by getWizMeta.
            NodeWizMeta.WizMeta meta = getWizMeta(context);
            context.publishProgress(1);
            return meta;
        } catch (IOException e) {
            throw new PullException(e);
        }
    }


    /**
     * Uploads each local pack whose path "packs/<id>" is absent remotely, then returns the remote
     * meta as it currently stands. This method does not update wiz.meta; setWizMeta does.
     */
    @Nullable
    @Override
    public NodeWizMeta.WizMeta pushPacks(final WizPackContext context) throws PushException {
        try {
            List<PathResourceAdapter.Resource> resources = adapter.getResources();
            final List<WizPackFile> localPackFiles = context.getPacks();

            final List<WizPackFile> packsToTransfer = new ArrayList<>();

            final RefLong totalBytesToTransfer = new RefLong();
            // find the local packs which are not present remotely
            for (WizPackFile localPackFile : localPackFiles) {
                boolean found = false;
                for (PathResourceAdapter.Resource resource : resources) {
                    // Unlike pullPacks, matching here uses the full joined path, so only packs
                    // directly under "packs" count as present.
                    if (resource.getPath().equals("packs/" + localPackFile.getId())) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // local pack file is missing remotely, do some transfer
                    packsToTransfer.add(localPackFile);
                    totalBytesToTransfer.add(localPackFile.getSize());
                }
            }


            final RefLong bytesTransmitted = new RefLong();
            // write the packs
            for (final WizPackFile packFile : packsToTransfer) {
                // The callback's exception type is PushException, so IO errors from wrapping and
                // writing are converted inside it.
                context.getPack(packFile.getId(), new ExceptionalFunction<Result, InputStream, PushException>() {
                    @Override
                    public Result apply(InputStream inputStream) throws PushException {
                        try {
                            final InputStream steamGuard = new Streams.DelegatedInputStream(inputStream) {
                                @Override
                                public int read(byte[] bytes, int ptr, int lenToRead) throws IOException {
                                    int numBytesRead = super.read(bytes, ptr, lenToRead);
                                    if (numBytesRead >= 0) {
                                        bytesTransmitted.add(numBytesRead);
                                        context.publishProgress(bytesTransmitted.longValue() / totalBytesToTransfer.floatValue());
                                    }

                                    return numBytesRead;
                                }


                                @Override
                                public int read(byte[] bytes) throws IOException {
                                    return read(bytes, 0, bytes.length);
                                }
                            };


                            // Passes the local size to the adapter and streams the pack through
                            // the counting wrapper, so progress advances as bytes are written
                            // remotely.
                            adapter.write(PACK_PREFIX + '/' + packFile.getId(), packFile.getSize(),
                                    new ExceptionalFunction<Long, OutputStream, IOException>() {
                                        @Override
                                        public Long apply(OutputStream outputStream) throws IOException {
                                            return Streams.transfer(steamGuard, outputStream);
                                        }
                                    });

                        } catch (IOException e) {
                            throw new PushException(e);
                        }
                        return Result.none();
                    }
                });
            }

            // Returns the remote meta as read after the upload, which is null if none exists yet.
            return getWizMeta(context);

        } catch (IOException e) {
            throw new PushException("failed to put pack file", e);
        }
    }


    /**
     * Serializes meta into an in-memory gzip buffer and writes it to "wiz.meta" through the
     * adapter.
     */
    @Override
    public void setWizMeta(WizPackContext context, NodeWizMeta.WizMeta meta) throws PushException {
        try {
            final Streams.ByteArrayOutputStream out = new Streams.ByteArrayOutputStream();
            GZIPOutputStream gzipOut = new GZIPOutputStream(out);
            DataOutputStream dos = new DataOutputStream(gzipOut);
            meta.write(dos);
            // Closing the chain writes the gzip trailer; out.size() is final only after that, and
            // it is passed as the write size.
            dos.close();
            gzipOut.close();
            adapter.write("wiz.meta", out.size(), new ExceptionalFunction<Result, OutputStream, IOException>() {
                @Override
                public Result apply(OutputStream outputStream) throws IOException {
                    // Only the first out.size() bytes of the backing array are valid data.
                    outputStream.write(out.getBackingArray(), 0, out.size());
                    return Result.none();
                }
            });
        } catch (IOException e) {
            throw new PushException(e);
        }
    }


    /**
     * Returns null when "wiz.meta" is missing (see readMeta); other IO errors become a
     * PullException.
     */
    @Nullable
    @Override
    public NodeWizMeta.WizMeta getWizMeta(final WizPackContext context) throws PullException {
        try {
            return readMeta(context.getOptions());
        } catch (IOException e) {
            throw new PullException(e);
        }
    }


    /**
     * File format of "commits.<branch>.meta": a gzip stream holding an int count followed by each
     * commit as written by FactoryNodes. getCommits reads exactly this layout.
     */
    @Override
    public void setCommits(WizPackContext context, String branch, List<NodeCommit> commits) throws PushException {
        try {
            FactoryNodes nodes = new FactoryNodes(context.getOptions());
            final Streams.ByteArrayOutputStream out = new Streams.ByteArrayOutputStream();
            GZIPOutputStream gzipOut = new GZIPOutputStream(out);
            DataOutputStream dos = new DataOutputStream(gzipOut);
            dos.writeInt(commits.size());
            for (NodeCommit commit : commits) {
                nodes.writeNode(dos, commit);
            }

            dos.flush();
            // Closing the gzip stream writes its trailer, so the buffer holds complete gzip data
            // before its size is taken.
            gzipOut.close();

            adapter.write("commits." + branch + ".meta", out.size(), new ExceptionalFunction<Result, OutputStream, IOException>() {
                @Override
                public Result apply(OutputStream outputStream) throws IOException {
                    outputStream.write(out.getBackingArray(), 0, out.size());
                    return Result.none();
                }
            });

        } catch (IOException e) {
            throw new PushException(e);
        }
    }


    /**
     * Reads the layout produced by setCommits; a stored count of 0 yields an empty list.
     */
    @Override
    public List<NodeCommit> getCommits(final WizPackContext context, String branch) throws PullException {
        try {
            return adapter.read("commits." + branch + ".meta", new ExceptionalFunction<List<NodeCommit>, InputStream, IOException>() {
                @Override
                public List<NodeCommit> apply(InputStream inputStream) throws IOException {
                    GZIPInputStream gzipIn = new GZIPInputStream(inputStream);
                    DataInputStream dis = new DataInputStream(gzipIn);

                    int length = dis.readInt();
                    FactoryNodes nodes = new FactoryNodes(context.getOptions());
                    List<NodeCommit> res = new ArrayList<>(length);
                    for (int i = 0; i < length; i++) {
                        // Each parsed node is cast to NodeCommit, matching what setCommits wrote.
                        NodeCommit c = (NodeCommit) nodes.parse(dis);
                        res.add(c);
                    }
                    return res;
                }
            });

        } catch (IOException e) {
            throw new PullException(e);
        }
    }


    /**
     * Lists every resource under "packs" as a WizPackFile, using its last path component as the id
     * and the size reported by the adapter.
     */
    @Override
    public List<WizPackFile> getPacks() throws PullException {
        try {
            List<WizPackFile> res = new ArrayList<>();
            List<PathResourceAdapter.Resource> resources = adapter.getResources();
            for (PathResourceAdapter.Resource resource : resources) {
                if (resource.getName(0).equals(PACK_PREFIX)) {
                    res.add(new WizPackFile(resource.getName(), resource.getSize()));
                }
            }
            return res;
        } catch (IOException e) {
            throw new PullException(e);
        }
    }


    /**
     * A missing wiz.meta is the empty-remote case and maps to null; the content is gzip-compressed
     * and decoded by WizMeta.read with the caller's options.
     */
    @Nullable
    private NodeWizMeta.WizMeta readMeta(final Options options) throws IOException {
        try {
            return adapter.read("wiz.meta", new ExceptionalFunction<NodeWizMeta.WizMeta, InputStream, IOException>() {
                @Override
                public NodeWizMeta.WizMeta apply(InputStream inputStream) throws IOException {
                    GZIPInputStream gzipIn = new GZIPInputStream(inputStream);
                    return NodeWizMeta.WizMeta.read(options, new DataInputStream(gzipIn));
                }
            });
        } catch (ResourceNotFoundException e) {
            return null;
        }
    }


    /**
     * No-op when the adapter does not implement Lockable, so such backends run without any lock.
     */
    @Override
    public void lock(boolean recursive) throws LockException {
        if (adapter instanceof Lockable) {
            ((Lockable) adapter).lock(recursive);
        }
    }


    /**
     * Likewise a no-op for adapters that do not implement Lockable.
     */
    @Override
    public void unlock() throws LockException {
        if (adapter instanceof Lockable) {
            ((Lockable) adapter).unlock();
        }
    }
}
