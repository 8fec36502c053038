/*
 * Reports whether the code runs on Android or Java SE, and where cached files go, by reading
 * system properties. The platform is detected once and kept in a volatile field.
 */
package std;

import java.io.File;

/**
 * Facts about the platform the code runs on.
 */
public final class Environment {
  private static volatile JavaPlatform sPlatform;

  private Environment() {
    throw new InternalError();
  }

  public enum JavaPlatform {
    Android,
    JavaSE
  }

  /**
   * Android is detected by its virtual machine, or by a running main android.os.Looper (as under
   * Robolectric); everything else is Java SE.
   */
  public static JavaPlatform getJavaPlatform() {
    // Threads racing here may each run detect, but all of them store the same value.
    JavaPlatform p = sPlatform;
    if (p == null) {
      p = detect();
      sPlatform = p;
    }
    return p;
  }

  private static JavaPlatform detect() {
    String vm = System.getProperty("java.vm.name", "");
    String vendor = System.getProperty("java.vendor", "");
    if (vm.contains("Dalvik") || vendor.contains("Android")) {
      return JavaPlatform.Android;
    }
    try {
      // Loads and initializes the class reflectively; any throwable, such as a missing class,
      // means Java SE.
      Class<?> looper = Class.forName("android.os.Looper", true, Environment.class.getClassLoader());
      if (looper.getMethod("getMainLooper").invoke(null) != null) {
        return JavaPlatform.Android;
      }
    } catch (Throwable e) {
      // no android classes
    }
    return JavaPlatform.JavaSE;
  }

  /**
   * @return the folder for cached files, the system's temporary folder
   */
  public static File getCacheDir() {
    // Reads java.io.tmpdir anew on every call.
    return new File(System.getProperty("java.io.tmpdir"));
  }
}
