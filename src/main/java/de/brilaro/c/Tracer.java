/*
 * Wraps native crash tracing: setup loads two native libraries, then passes the crash folder's
 * absolute path and signal list to native installation.
 */
package de.brilaro.c;

import java.io.File;

public class Tracer {

  static void load() {
    System.loadLibrary("backtrace");
    System.loadLibrary("backtrace-lib");
  }

  public static boolean setup(File crashFolder, int... signalFilterList) {
    load();

    return installTracer(crashFolder.getAbsolutePath(), signalFilterList);
  }

  static native boolean installTracer(String outFolder, int[] signalFilterList);

  public static native void crashNow();

  public static native void setLogTag(String tag);

}
