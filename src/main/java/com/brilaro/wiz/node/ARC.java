/*
 * Node cache keyed by hash; getNode may read through the given loader, offer adds nodes.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeReader;

import java.io.IOException;

import javax.annotation.Nullable;

public interface ARC {
    @Nullable
    Node getNode(Hash hash, NodeReader loader) throws IOException;

    void offer(Node node);

}
