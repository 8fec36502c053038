/*
 * Declares the writes that turn payloads, blocks, hash lists, wiz metadata, trees, commits and
 * buffered or raw nodes into stored nodes; every typed method returns the node it wrote, and
 * writeRaw returns nothing.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.node.BufferedNode;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.tree.Tree;

import java.io.IOException;
import java.util.List;

public interface NodeWriter {

    /**
     * Write a payload.
     */
    NodeBlob writeBlob(byte[] payload, int offset, int len) throws IOException;


    /**
     * Builds a blob node from a known hash, byte size and hash list rather than from payload
     * bytes.
     */
    NodeBlob writeBlob(Hash hash, long byteSize, Hash list) throws IOException;

    NodeHashList writeHashList(List<Hash> hashes) throws IOException;


    /**
     * Write a raw block.
     */
    NodeBlock writeBlock(Compression compression, byte[] block) throws IOException;

    NodeWizMeta writeWizMeta(NodeWizMeta.WizMeta wizMeta) throws IOException;


    NodeTree writeTree(Tree root) throws IOException;


    NodeCommit writeCommit(NodeCommit.Commit commit) throws IOException;

    /**
     * Writes the given buffered node and returns it.
     */
    <N extends Node> N writeNode(BufferedNode<N> node) throws IOException;

    void writeRaw(RawNode rawNode) throws IOException;
}
