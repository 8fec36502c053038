package com.brilaro.wiz;

import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.pack.PackFileReader;

import std.ExceptionalFunction;

/**
 * Binds the scanned pack, its reader and the node factory so each index entry can be handed to the
 * ScannedPackFile.keepIndexedNode.
 */
final class RepairKeepIndexedNode implements ExceptionalFunction {
  private final Repair.ScannedPackFile scanned;
  
  private final PackFileReader reader;
  
  private final FactoryNodes nodes;
  
  private RepairKeepIndexedNode(Repair.ScannedPackFile scanned, PackFileReader reader,
      FactoryNodes nodes) {
    this.scanned = scanned;
    this.reader = reader;
    this.nodes = nodes;
  }
  
  public static ExceptionalFunction create(Repair.ScannedPackFile scanned, PackFileReader reader,
      FactoryNodes nodes) {
    return new RepairKeepIndexedNode(scanned, reader, nodes);
  }
  
  public Object apply(Object o) {
    return Repair.ScannedPackFile.keepIndexedNode(this.scanned, this.reader, this.nodes, (NodeIndex.IndexEntry) o);
  }
}
