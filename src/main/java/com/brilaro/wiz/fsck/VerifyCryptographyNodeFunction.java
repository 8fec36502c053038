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
  private final Map first;
  private final PackFileReader second;
  private final FactoryNodes third;
  private final Verifier.PrintOut fourth;
  private final File file;
  private final RefLong count1;
  private final RefLong count2;
  private final RefLong count3;
  private final RefLong count4;
  private final RefLong count5;

  public VerifyCryptographyNodeFunction(Map map, PackFileReader packFileReader, FactoryNodes factoryNodes, Verifier.PrintOut printOut, File file, RefLong count1, RefLong count2, RefLong count3, RefLong count4, RefLong count5) {
    this.first = map;
    this.second = packFileReader;
    this.third = factoryNodes;
    this.fourth = printOut;
    this.file = file;
    this.count1 = count1;
    this.count2 = count2;
    this.count3 = count3;
    this.count4 = count4;
    this.count5 = count5;

  }

  @Override
  public final Object apply(Object object) {
    try {
      // The argument must be a NodeIndex.IndexEntry; any other type throws a ClassCastException.
      return VerifyCryptography.verifyEntry(this.first, this.second, this.third, this.fourth, this.file, this.count1, this.count2, this.count3, this.count4, this.count5, (NodeIndex.IndexEntry)((NodeIndex.IndexEntry)object));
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
