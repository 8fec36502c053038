/*
 * Chains several NodeReaders so that each lookup asks them in array order and returns the first
 * non-null answer, or null when none has the node. The private volume wrapper puts that chain in
 * front of an existing VolumeLocal. Reads try the chain first and fall back to the volume, while
 * blobs, commits, pack listing and lifecycle calls go straight to the volume. Node writes whose
 * hash the chain already knows are not passed on, so only nodes new to the chain reach the volume.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.exception.ChecksumMismatchException;
import com.brilaro.wiz.exception.NodeNotFoundException;
import com.brilaro.wiz.exception.WrongNodeTypeException;
import com.brilaro.wiz.node.BufferedNode;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;
import com.brilaro.wiz.pack.NullPackFileWriter;
import com.brilaro.wiz.pack.VolumeLocal;
import com.brilaro.wiz.tree.Tree;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.annotation.Nullable;

import std.ExceptionalFunction;

public final class NodeReaderDelegate implements NodeReader {
    /**
     * Searched in the order given; with no delegates, every lookup returns null.
     */
    private final NodeReader[] delegates;

    private NodeReaderDelegate(NodeReader[] delegates) {
        this.delegates = delegates;
    }

    public static NodeReader create(NodeReader... delegates) {
        return new NodeReaderDelegate(delegates);
    }

    /**
     * Builds the chain from delegates and wraps other with it, so callers see a single
     * VolumeLocal.
     */
    public static VolumeLocal create(Options options, VolumeLocal other, NodeReader... delegates) {
        NodeReader reader = NodeReaderDelegate.create(delegates);
        return new MyVolumeLocal(options, other, reader);
    }

    @Nullable
    @Override
    public NodeType getType(Hash hash) throws IOException {
        // An IOException from any delegate propagates at once, and later delegates are not asked.
        for (NodeReader n : delegates) {
            NodeType type = n.getType(hash);
            if (type != null) {
                return type;
            }
        }

        return null;
    }

    @Override
    @Nullable
    public Node readNode(Hash hash) throws IOException {
        for (NodeReader n : delegates) {
            Node node = n.readNode(hash);
            if (node != null) {
                return node;
            }
        }

        return null;
    }

    @Override
    @Nullable
    public StatNode readStat(Hash hash, @Nullable StatNode reuse) throws IOException {
        for (NodeReader n : delegates) {
            // The same reuse object is offered to each delegate in turn.
            StatNode node = n.readStat(hash, reuse);
            if (node != null) {
                return node;
            }
        }

        return null;
    }

    @Override
    @Nullable
    public RawNode readRaw(Hash hash, @Nullable RawNode reuse) throws IOException {
        for (NodeReader n : delegates) {
            RawNode node = n.readRaw(hash, reuse);
            if (node != null) {
                return node;
            }
        }

        return null;
    }

    private static class MyVolumeLocal implements VolumeLocal {

        private final VolumeLocal delegate;
        private final NodeReader reader;
        /**
         * Writer created from options; in this class writeTree uses it only to buffer a tree into
         * a node before writeNode.
         */
        private final NullPackFileWriter tmp;


        private MyVolumeLocal(Options options, VolumeLocal delegate, NodeReader reader) {
            this.delegate = delegate;
            this.reader = reader;
            tmp = NullPackFileWriter.create(options);
        }

        @Override
        public File getFolder() {
            return delegate.getFolder();
        }

        @Override
        public List<File> getPacks() {
            return delegate.getPacks();
        }

        @Override
        public void notifyChanges(List<File> changed) {
            delegate.notifyChanges(changed);
        }

        @Override
        public boolean deleteBlob(Hash hash) throws IOException {
            return delegate.deleteBlob(hash);
        }

        @Override
        public <R> BlobWriter.StreamInfo<R> putBlob(ExceptionalFunction<R, OutputStream, IOException> f) throws IOException {
            return delegate.putBlob(f);
        }

        @Override
        public NodeCommit writeCommit(NodeCommit.Commit commit) throws IOException {
            // Commits bypass the known-hash check and always go to the volume.
            return delegate.writeCommit(commit);
        }

        @Override
        public NodeTree writeTree(Tree tree) throws IOException {
            // Buffering first yields the tree node and its hash, which lets writeNode skip trees
            // the chain already holds.
            return writeNode(tmp.bufferTree(tree));
        }

        @Override
        public <N extends Node> N writeNode(BufferedNode<N> buffered) throws IOException {
            // skip nodes already known to the reader
            if (reader.getType(buffered.getNode().getHash()) != null) {
                // Returns the buffered node itself, so the caller gets the same result as a real
                // write without the volume storing a copy.
                return buffered.getNode();
            }

            return delegate.writeNode(buffered);
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        /**
         * Blobs come only from the volume; the chain is not consulted.
         */
        @Nullable
        @Override
        public <R> BlobWriter.StreamInfo<R> getBlob(Hash hash, ExceptionalFunction<R, InputStream, IOException> f) throws IOException, NodeNotFoundException, ChecksumMismatchException, WrongNodeTypeException {
            return delegate.getBlob(hash, f);
        }

        @Nullable
        @Override
        public NodeType getType(Hash hash) throws IOException {
            // The chain takes priority; the volume is asked only when the chain returns null.
            NodeType ret = reader.getType(hash);
            if (ret == null) {
                return delegate.getType(hash);
            }
            return ret;
        }

        @Nullable
        @Override
        public Node readNode(Hash hash) throws IOException {
            Node ret = reader.readNode(hash);
            if (ret == null) {
                return delegate.readNode(hash);
            }
            return ret;
        }

        @Nullable
        @Override
        public StatNode readStat(Hash hash, @Nullable StatNode reuse) throws IOException {
            // reuse is passed on to the volume as well when the chain has no stat node.
            StatNode ret = reader.readStat(hash, reuse);
            if (ret == null) {
                return delegate.readStat(hash, reuse);
            }
            return ret;
        }

        @Nullable
        @Override
        public RawNode readRaw(Hash hash, @Nullable RawNode reuse) throws IOException {
            RawNode ret = reader.readRaw(hash, reuse);
            if (ret == null) {
                return delegate.readRaw(hash, reuse);
            }
            return ret;
        }
    }
}
