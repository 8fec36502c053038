/*
 * Reads device facts from Linux /proc and /sys files: total memory, processor count and the
 * BogoMIPS value. The three public constants are filled once, in declaration order, when the class
 * is initialized, so reading them later does not touch the files again.
 */
package de.brilaro.android.core.utils;

import de.brilaro.core.log.Log;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

/**
 * collection of system utilities
 */
public class UtilsSystem
{
   public static final float BOGO_MIPS           = getBogoMIPS();
   public static final int   PROCESSORS          = getProcessors();
   public static final long  TOTAL_DEVICE_MEMORY = getTotalDeviceMemory();

   /**
    * @return returns the amount of memory the linux device has, but at least 512 MiB
    */
   public static long getTotalDeviceMemory()
   {
      // The floor for the result: 512 × 1024² = 536,870,912 bytes.
      long defaultMinimalMem = (long) (512 * Math.pow(1024, 2));
      String memInfoText = UtilsString.loadTextLinesFromFile(new File("/proc/meminfo")).get(0);
      String[] memInfoSplitter = memInfoText.split(Pattern.quote(" "));
      // Uses the second-to-last space-separated token of the first line as kibibytes; a line
      // ending in "2048 kB" gives 2,097,152 bytes, which the check below raises to the 512 MiB
      // floor.
      long memInfo = Long.parseLong(memInfoSplitter[memInfoSplitter.length - 2]) * 1024;
      if (memInfo < defaultMinimalMem)
      {
         return defaultMinimalMem;
      }
      else
      {
         return memInfo;
      }
   }

   private static int getProcessors()
   {
      int cores = Runtime.getRuntime().availableProcessors();
      // Probes cpu0 up to cpu15 and stops at the first missing directory; only an index above the
      // current count replaces it, so the result is never below availableProcessors().
      for (int i = 0; i < 16; i++)
         if (new File("/sys/devices/system/cpu/cpu" + i).exists())
         {
            if (i > cores)
            {
               Log.w(UtilsSystem.class, "found even more cpus, now ", i);
               cores = i;
            }
         }
         else
         {
            break;
         }
      return cores;
   }

   public static float getBogoMIPS()
   {
      List<String> lines = UtilsString.loadTextLinesFromFile(new File("/proc/cpuinfo"));
      for (String s : lines)
      {
         if (s.startsWith("Bogo"))
         {
            // Skips the first ten characters of the first line starting with "Bogo" and parses the
            // rest; a parse failure, or no such line, gives -1.
            String subStr = s.substring(10);
            try
            {
               float bogoMIPS = Float.parseFloat(subStr);
               Log.d(UtilsSystem.class, "bogoMIPS: " + bogoMIPS);
               return bogoMIPS;
            }
            catch (Exception e)
            {
               Log.d(UtilsSystem.class, "can't get bogoMIPS");
               return (float) -1;
            }
         }
      }
      return (float) -1;
   }
}
