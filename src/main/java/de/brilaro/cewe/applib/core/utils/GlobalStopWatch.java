/*
 * Keeps one static start time shared by every caller: startAndLog sets it and stopAndLog logs the
 * time elapsed since, so overlapping measurements overwrite each other.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.core.log.Log;

public class GlobalStopWatch {

  private static long mTime;

  public static void startAndLog(Class<?> clazz, String message) {
    mTime = System.currentTimeMillis();
    Log.d(clazz, "GlobalStopWatch started: " + message);
  }

  public static void stopAndLog(Class<?> clazz, String message) {
    long duration = System.currentTimeMillis() - mTime;
    // Above one second the duration is shown in seconds without the message, e.g. 1500 ms as
    // 1.50s, formatted in the default locale.
    if (duration > 1000) {
      final String formatString = String.format("%.2f", (double) (duration/1000.f));
      Log.d(clazz, "GlobalStopWatch: " + formatString + "s");
    } else {
      Log.d(clazz, "GlobalStopWatch stopped: \"" + message + "\" duration: " + duration + " ms");
    }
  }
}
