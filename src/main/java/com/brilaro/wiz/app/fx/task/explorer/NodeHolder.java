/*
 * Pairs an index entry with the node it refers to, so views can pass both around as one value; it
 * only stores and returns them.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Node;
import com.brilaro.wiz.node.NodeIndex;

public class NodeHolder {
    private NodeIndex.IndexEntry entry;
    private Node node;

    public NodeHolder(NodeIndex.IndexEntry entry, Node node) {
        this.entry = entry;
        this.node = node;
    }

    public NodeIndex.IndexEntry getEntry() {
        return entry;
    }

    public Node getNode() {
        return node;
    }
}
