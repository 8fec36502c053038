package com.brilaro.wiz.node;

import com.brilaro.wiz.Node;

/**
 * Marker interface for anchor nodes.
 */
public interface InvariantAnchor extends Node {

}
