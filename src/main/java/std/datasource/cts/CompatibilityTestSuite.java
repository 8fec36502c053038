/*
 * Checks a data source against every profile from CTSProfiles and reports the result. For each
 * profile, validate first tests whether the data source's capabilities contain all the profile's
 * required ones; only covered profiles run their own validate, and a crash becomes a failed
 * report. printValidationStatus runs validate with Debug on and LogPrintCallOrigin off, prints
 * passing and failing profiles, throws AssertionError when any report fails or none passes, and
 * restores both flags. CTSReport gathers errors and notes tagged with the caller's location, plus
 * visit and byte counters.
 */
package std.datasource.cts;

import io.IOErr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import std.Err;
import std.Features;
import std.FeaturesLang;
import std.Lang;
import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.cts.profiles.CTSProfiles;

public class CompatibilityTestSuite {

  private CompatibilityTestSuite() {
  }

  /*
   * Checks if the constraint type is a sub-type of the implementation.
   * This means the implementation is valid to work with the constraints given.
   */
  public static boolean subsetOf(Capabilities constraint, Capabilities implementation) {
    // Passes a null profile and report, so nothing is logged; only the boolean result is returned.
    return subsetOf(null, constraint, implementation, null);
  }

  /**
   * True only if every constraint equals some implemented cap; Cap.equals compares availability
   * and value but not the comment, so a Guaranteed constraint is not met by an Optional cap of the
   * same value. Empty constraints give true, and the loop stops at the first missing one, so at
   * most one failure is reported.
   */
  private static boolean subsetOf(String type, String profile, Set<Capabilities.Cap> constraints,
      Set<Capabilities.Cap> implemented, CTSReport report) {
    boolean masterFound;

    for (Capabilities.Cap constraint : constraints) {
      masterFound = false;
      for (Capabilities.Cap candidate : implemented) {
        if (constraint.equals(candidate)) {
          masterFound = true;
          break;
        }
      }
      if (!masterFound) {
        if (report != null) {
          // Yields for example "SomeProfile: missing Guaranteed projection: " followed by the
          // value's toString.
          report.fail(profile + ": missing " + constraint.getAvailability() + " " + type + ": " + constraint.get());
        }
        return false;
      }
    }

    return true;
  }

  /**
   * Compares projections, then abstractions, then queries, stopping at the first category that
   * falls short; isolation levels are not compared. The raw Set casts let one untyped helper serve
   * all three generic sets.
   */
  private static boolean subsetOf(String profile, Capabilities constraint, Capabilities implementation, CTSReport
      report) {
    if (!subsetOf("projection",
        profile,
        (Set) constraint.getProjections(),
        (Set) implementation.getProjections(),
        report)) {
      return false;
    }

    if (!subsetOf("abstraction",
        profile,
        (Set) constraint.getDataSourceAbstractions(),
        (Set) implementation.getDataSourceAbstractions(),
        report)) {
      return false;
    }

    if (!subsetOf("queries",
        profile,
        (Set) constraint.getQueries(),
        (Set) implementation.getQueries(),
        report)) {
      return false;
    }

    return true;
  }

  public static List<CTSReport> validate(DataSource ds) {
    List<CTSReport> reports = new ArrayList<CTSReport>();
    // Each profile gets its own report in CTSProfiles order, so the list holds exactly one report
    // per profile.
    for (Profile p : CTSProfiles.getProfiles()) {
      CTSReport p_report = new CTSReport(p);

      if (subsetOf(p.getClass().getSimpleName(),
          p.getCapabilities(),
          DS.getCapabilities(ds).get(),
          p_report)) {

        try {
          // On success the profile's own report is kept and p_report is discarded; p_report is
          // used only if this call throws.
          CTSReport result = p.validate(ds);
          reports.add(result);
        } catch (Throwable t) {
          t.printStackTrace();
          p_report.fail("profile crashed", new Err(IOErr.IOErrType.Other, t));
          reports.add(p_report);
        }
      } else {
        /*
        the capabilities of the data source do not cover this profile,
        so the profile is not run; its report carries only the missing capability.
         */
        reports.add(p_report);
      }

    }
    return reports;
  }

  /*
  dir/hallo/blub1.bin
  dir/welt/trash0.bin .. trash9.bin
   */
  public static void createTestSet(File dir) throws IOException {
    File d1 = new File(dir, "hallo");
    d1.mkdirs();
    writeTrash(new File(d1, "blub1.bin"));

    File d2 = new File(dir, "welt");
    d2.mkdirs();
    for (int i = 0; i < 10; i++) {
      File f3 = new File(d2, "trash" + i + ".bin");
      writeTrash(f3);
    }
  }

  private static void writeTrash(File f) throws IOException {
    // Each file is 128 KiB, 131072 bytes, from an unseeded Random, so contents differ on every
    // run.
    final int BUFFER_SIZE = 128 * 1024;
    byte[] a = new byte[BUFFER_SIZE];
    Random r = new Random();
    r.nextBytes(a);
    FileOutputStream fos = new FileOutputStream(f);
    try {
      fos.write(a);
    } finally {
      fos.close();
    }
  }

  public static void printValidationStatus(DataSource ds) {
    // Both flags are saved here and written back in the finally block, whichever way the method
    // leaves.
    boolean debugFlagActive = Features.isActive(FeaturesLang.Debug);
    boolean logPrintCallerFlagActive = Features.isActive(FeaturesLang.LogPrintCallOrigin);

    try {
      Features.setActive(FeaturesLang.Debug, true);
      Features.setActive(FeaturesLang.LogPrintCallOrigin, false);

      List<CTSReport> rs;
      try {
        rs = validate(ds);
      } catch (Throwable t) {
        Lang.println(
            "   * " + "the ds cannot be validated due to an internal exception. This usually indicates a massive " +
                "implementation failure in {}",
            ds.getClass());
        Lang.println("reason: ");
        t.printStackTrace();
        // Returns without printing a summary; the finally block still restores the flags.
        return;
      }
      /*
      anyInfo - indicates that at least one profile returns information

      passes - the amount of passed profiles. This has to be at least 1.

      fails - the amount of failed profiles. This should be 0.
       This indicates an VFS that fails to be used with an assignable profile.
      */
      boolean anyInfo = false;
      int passes = 0;
      int fails = 0;

      // reset , because logs may has been printed during the filtering
      Features.setActive(FeaturesLang.Debug, true);
      Features.setActive(FeaturesLang.LogPrintCallOrigin, false);

      Lang.println("\n\n----------------------------");
      Lang.println("the virtual file system '{}'[{}] conforms to the following profiles:", ds, ds.getId());

      for (CTSReport r : rs) {
        if (r.mNotes.size() > 0) {
          anyInfo = true;
        }
        // A report validates when its error list is empty; a profile whose capabilities the data
        // source lacks carries a failure and so counts as a fail here.
        if (r.validates()) {
          Lang.println("   * {}", r.getProfile().getClass().getSimpleName());
          ++passes;
        } else {
          ++fails;
        }
      }
      Lang.println("----------------------------");

      if (fails > 0) {
        Lang.println("============================");
        Lang.println("however, it fails to validate against the following assignable profiles:");
        boolean anyErrors = false;
        for (CTSReport r : rs) {
          if (!r.validates()) {
            anyErrors = true;
            // Prints the profile through its toString, unlike the pass list, which uses the simple
            // class name.
            Lang.println("{} - reasons:", r.getProfile());
            int i = 1;
            for (ReportLog<Err<?>> error : r.mErrors) {
              // The payload is null for entries made by fail(String), so only the message is
              // printed.
              if (error.payload != null) {
                Lang.println("   {}) {}: {}", i, error.message, error.payload);
              } else {
                Lang.println("   {}) {}", i, error.message);
              }
              ++i;
            }
          }
        }
        // Every failing report has at least one error, so whenever fails is above zero this throws
        // before the pass count is checked.
        if (anyErrors) {
          throw new AssertionError("at least one CTS does not validate. Please check log");
        }
      }

      // Reached only when nothing failed; with no reports at all, passes stays 0 and this throws.
      if (passes == 0) {
        throw new AssertionError("dude, your VFS is barely usable because it does not conform to any profile");
      } else {
        Lang.println("good joob, your VFS validates successful against {} profiles. Not bad.", passes);
      }

      if (anyInfo) {
        Lang.println("----------------------------");
        Lang.println("the following log may be helpful as well:");
        for (CTSReport r : rs) {
          if (r.mNotes.size() > 0) {
            Lang.println("\n" + r.getProfile().getClass().getSimpleName());
            for (ReportLog<Err<?>> note : r.mNotes) {
              Lang.println("\t{}", note.message);
            }
          }
        }
      }

    } finally {
      // restore the previous feature flags
      Features.setActive(FeaturesLang.Debug, debugFlagActive);
      Features.setActive(FeaturesLang.LogPrintCallOrigin, logPrintCallerFlagActive);
    }
  }

  /**
   * One report per profile: errors decide validates and hasErrors, notes are only printed, and the
   * counters only grow through visited and readBytes.
   */
  public static class CTSReport {
    private final Profile mProfile;
    private final List<ReportLog<Err<?>>> mErrors;
    private final List<ReportLog<Err<?>>> mNotes;
    private long mVisitedDirectories;
    private long mVisitedFiles;
    private long mVisitedOthers;
    private long mReadBytes;

    public CTSReport(Profile p) {
      this.mProfile = p;
      this.mErrors = new ArrayList<ReportLog<Err<?>>>();
      this.mNotes = new ArrayList<ReportLog<Err<?>>>();
    }

    public Profile getProfile() {
      return this.mProfile;
    }

    public void fail(String message, Err<?> detail) {
      // The message gets a suffix " -> Class.method(File.java:line)" naming the code that called
      // fail.
      this.mErrors.add(new ReportLog<Err<?>>(message + " -> " + logCallMethod(), detail));
    }

    public void fail(String message) {
      this.mErrors.add(new ReportLog<Err<?>>(message + " -> " + logCallMethod(), null));
    }

    // describes the caller of fail/note; Dalvik adds one more frame to the stack trace
    private String logCallMethod() {
      // Index 3 is the caller of fail or note: [0] getStackTrace, [1] logCallMethod, [2] fail or
      // note. It must be called straight from those methods, or the wrong frame is named.
      int caller = 3;
      if (Thread.currentThread().getStackTrace()[0].getClassName().startsWith("dalvik")) {
        caller = 4;
      }

      StackTraceElement sc = Thread.currentThread().getStackTrace()[caller];
      String cls_name = sc.getClassName();
      String cls_m = sc.getMethodName();
      String f = sc.getFileName();
      int f_line = sc.getLineNumber();
      return cls_name + "." + cls_m + "(" + f + ":" + f_line + ")";
    }

    public void note(String message) {
      this.mNotes.add(new ReportLog<Err<?>>(message + " -> " + logCallMethod(), null));
    }

    public boolean validates() {
      return this.mErrors.size() == 0;
    }

    /**
     * Regular counts as a file, Directory as a directory, and every other entry type as other.
     */
    public void visited(DTEntryType.EntryType ep) {
      switch (ep) {
        case Regular: {
          ++mVisitedFiles;
          break;
        }
        case Directory: {
          ++mVisitedDirectories;
          break;
        }
        default: {
          ++mVisitedOthers;
        }
      }
    }

    public void readBytes(long amount) {
      mReadBytes += amount;
    }

    public long getReadBytes() {
      return mReadBytes;
    }

    public long getVisitedDirectories() {
      return mVisitedDirectories;
    }

    public long getVisitedFiles() {
      return mVisitedFiles;
    }

    public long getVisitedOthers() {
      return mVisitedOthers;
    }

    public boolean hasErrors() {
      return this.mErrors.size() > 0;
    }
  }

  /**
   * message already holds the caller suffix; payload is null for plain failures and notes.
   */
  private static class ReportLog<T> {
    private final T payload;
    private final String message;

    ReportLog(String log, T payload) {
      this.message = log;
      this.payload = payload;
    }
  }
}
