package com.brilaro.wiz;

import com.brilaro.wiz.tree.TreeEntry;

import java.util.List;

import std.Function;

/**
 * Passes each TreeEntry together with the captured list to RepairMode.collectEntry.
 */
final class RepairCollectTreeEntry implements Function {
  private final List list;
  
  private RepairCollectTreeEntry(List list) {
    this.list = list;
  }
  
  public static Function create(List list) {
    return new RepairCollectTreeEntry(list);
  }
  
  public Object apply(Object o) {
    return Repair.RepairMode.collectEntry(this.list, (TreeEntry) o);
  }
}
