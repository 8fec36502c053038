package com.brilaro.wiz.fsck;

import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.pack.PackFileReader;

import java.io.File;
import java.util.Map;

import std.ExceptionalFunction;
import std.RefLong;

/**
 * Adapts a callback for a single index entry to ExceptionalFunction. It carries the map, reader,
 * node factory, output, file and five counters into VerifyCryptography.verifyEntry, which receives
 * them in the same order.
 */
public final class VerifyCryptographyNodeFunction implements ExceptionalFunction {
  private final Map nodeMap;
  private final PackFileReader reader;
  private final FactoryNodes fn;
  private final Verifier.PrintOut out;
  private final File file;
  private final RefLong cnt;
  private final RefLong treeCnt;
  private final RefLong listCnt;
  private final RefLong blobCnt;
  private final RefLong commitCnt;

  public VerifyCryptographyNodeFunction(Map nodeMap, PackFileReader reader, FactoryNodes fn, Verifier.PrintOut out, File file, RefLong cnt, RefLong treeCnt, RefLong listCnt, RefLong blobCnt, RefLong commitCnt) {
    this.nodeMap = nodeMap;
    this.reader = reader;
    this.fn = fn;
    this.out = out;
    this.file = file;
    this.cnt = cnt;
    this.treeCnt = treeCnt;
    this.listCnt = listCnt;
    this.blobCnt = blobCnt;
    this.commitCnt = commitCnt;

  }

  @Override
  public final Object apply(Object object) {
    try {
      // The argument must be a NodeIndex.IndexEntry; any other type throws a ClassCastException.
      return VerifyCryptography.verifyEntry(this.nodeMap, this.reader, this.fn, this.out, this.file, this.cnt, this.treeCnt, this.listCnt, this.blobCnt, this.commitCnt, (NodeIndex.IndexEntry)object);
    } catch (Throwable t) {
      // Every Throwable, checked or not, propagates unchanged, so callers see the original
      // exception type.
      throw rethrow(t);
    }
  }

  // rethrows checked exceptions without wrapping them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so no throws clause is needed. The RuntimeException
    // return type exists only so callers can write "throw rethrow(t)" and satisfy flow analysis;
    // nothing is ever returned.
    throw (T) thrown;
  }
}
