/*
 * Wraps a Tree as a node: writing delegates to Tree.write, and reading to Tree.read with this
 * node's options. The payload length from the node layer is not passed on, so Tree.read alone
 * decides how many bytes it consumes.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.tree.Tree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A node holding one directory level, see {@link Tree#write(DataOutput)} for the payload.
 */
public class NodeTree extends AbsNode {
    private Tree tree;

    void initTree(Tree tree) {
        this.tree = tree;
    }

    @Override
    protected void onWrite(DataOutput output) throws IOException {
        tree.write(output);
    }

    @Override
    protected void onRead(DataInput input, int len) throws IOException {
        tree = Tree.read(getOptions(), input);
    }

    public Tree getTree() {
        return tree;
    }
}
