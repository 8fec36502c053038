package com.brilaro.wiz;

import com.brilaro.wiz.tree.TreeEntry;

import java.util.List;

import std.Function;

/**
 * Passes each TreeEntry together with the captured list to the isValidCommit lambda of RepairMode.
 */
final class Repair$RepairMode$$Lambda$1 implements Function {
  private final List list;
  
  private Repair$RepairMode$$Lambda$1(List list) {
    this.list = list;
  }
  
  public static Function lambdaFactory$(List list) {
    return new Repair$RepairMode$$Lambda$1(list);
  }
  
  public Object apply(Object o) {
    return Repair.RepairMode._lambda$isValidCommit$0(this.list, (TreeEntry) o);
  }
}
