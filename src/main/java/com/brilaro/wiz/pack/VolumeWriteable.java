/*
 * Extends Volume with write operations for blobs, trees, commits and buffered nodes; MergeTree
 * uses writeTree for each changed directory and writeCommit for the commit.
 */
package com.brilaro.wiz.pack;

import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.node.BufferedNode;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.tree.Tree;

import java.io.IOException;
import java.io.OutputStream;

import std.ExceptionalFunction;

/**
 * A volume which can also store blobs, trees, commits and buffered nodes.
 */
public interface VolumeWriteable extends Volume {

    /**
     * Marks the blob as deleted; returns false if the volume does not know it.
     */
    boolean deleteBlob(Hash hash) throws IOException;

    <R> BlobWriter.StreamInfo<R> putBlob(ExceptionalFunction<R, OutputStream, IOException> f) throws IOException;

    /**
     * Stores the commit and returns its node; MergeTree.commit calls it only after writeTree, so
     * the tree hashes it names are already written.
     */
    NodeCommit writeCommit(NodeCommit.Commit commit) throws IOException;

    NodeTree writeTree(Tree tree) throws IOException;

    <N extends Node> N writeNode(BufferedNode<N> buffered) throws IOException;
}
