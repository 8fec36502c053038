/*
 * Runs node writes through the same FactoryNodes encoding a real pack writer would use, but into a
 * throwaway in-memory buffer, so callers get real encoded node objects while nothing is stored.
 * Each write method passes a lambda to nullWrite and returns the node the factory builds.
 * writeNode instead serializes a buffered node and parses it back. The read methods return null
 * and writeRaw drops its input.
 */
package com.brilaro.wiz.pack;

import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeReader;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.NodeWriter;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.node.BufferedNode;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;
import com.brilaro.wiz.tree.Tree;

import io.Streams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import std.ExceptionalFunction;
import std.Panic;
import std.ThreadSafe;

/**
 * A dummy-like impl of a PackFileWriter which uses the current configuration to write and parse to the nodes for
 * validation purpose. However to be in compliance
 * with the used interface, everything behaves like writing to a null device, meaning nothing is really written, nothing
 * is read again.
 */
public class NullPackFileWriter implements NodeReader, ThreadSafe, NodeWriter {

    private final FactoryNodes nodes;

    private NullPackFileWriter(Options options) {
        this.nodes = new FactoryNodes(options);
    }

    public static NullPackFileWriter create(Options options) {
        return new NullPackFileWriter(options);
    }


    @Override
    public NodeHashList writeHashList(List<Hash> hashes) throws IOException {
        return nullWrite(output -> nodes.writeHashList(output, hashes));
    }

    @Override
    public NodeBlob writeBlob(Hash hash, long size, Hash hashList) throws IOException {
        throw new Panic("not implemented");
    }

    @Override
    public NodeBlob writeBlob(byte[] bytes, int offset, int length) throws IOException {
        throw new Panic("not implemented");
    }

    @Override
    public NodeCommit writeCommit(NodeCommit.Commit commit) throws IOException {
        return nullWrite(output -> nodes.writeCommit(output, commit));
    }

    @Override
    public NodeTree writeTree(Tree tree) throws IOException {
        return nullWrite(output -> nodes.writeTree(output, tree));
    }

    public BufferedNode<NodeTree> bufferTree(Tree tree) throws IOException {
        return nodes.bufferTree(tree);
    }

    @Override
    public NodeBlock writeBlock(Compression compressor, byte[] content) throws IOException {
        // The compressor argument is ignored: blocks are always encoded with Compression.None, and
        // ArrayOption.Reference is passed for the content array.
        return nullWrite(output -> nodes.writeBlock(output, Compression.None, content, FactoryNodes.ArrayOption.Reference));
    }


    @Override
    public NodeWizMeta writeWizMeta(NodeWizMeta.WizMeta wizMeta) throws IOException {
        return nullWrite(output -> nodes.writeWizMeta(output, wizMeta));
    }

    @Override
    public <N extends Node> N writeNode(BufferedNode<N> n) throws IOException {
        // Round-trips the buffered node: its bytes are written to memory and parsed back, so the
        // caller gets the node as the factory reads it rather than the buffered object.
        Streams.ByteArrayOutputStream out = new Streams.ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        n.writeTo(dos);
        // Flushed before size() and the backing array are read, so every byte written through dos
        // is in the buffer.
        dos.flush();
        // Only the first out.size() bytes are parsed, so any spare capacity at the end of the
        // backing array is not read.
        return (N) nodes.parse(new DataInputStream(new ByteArrayInputStream(out.getBackingArray(), 0, out.size())));
    }

    /**
     * Gives function a new DataOutputStream over an in-memory buffer and returns its result; the
     * buffer is never read and is dropped on return, which is what makes these writes go nowhere.
     */
    private <N> N nullWrite(ExceptionalFunction<N, DataOutput, IOException> function) throws IOException {
        Streams.ByteArrayOutputStream out = new Streams.ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        return function.apply(dos);
    }

    /**
     * No node is ever kept, so getType, readNode, readRaw and readStat report every hash as absent
     * by returning null.
     */
    @Nullable
    @Override
    public NodeType getType(Hash hash) throws IOException {
        return null;
    }

    @Nullable
    @Override
    public Node readNode(Hash hash) throws IOException {
        return null;
    }

    @Nullable
    @Override
    public RawNode readRaw(Hash hash, @Nullable RawNode raw) throws IOException {
        return null;
    }

    @Nullable
    @Override
    public StatNode readStat(Hash hash, @Nullable StatNode stat) throws IOException {
        return null;
    }

    /**
     * The raw node is discarded, so later reads still return null.
     */
    @Override
    public void writeRaw(RawNode rawNode) throws IOException {
    }
}
