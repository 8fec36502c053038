/*
 * Enumerates the std library's feature flags. Each constant answers isActive from the global
 * Features set, so all start off until Features.setActive switches them on.
 */
package std;

/**
 * Feature flags of the std library.
 */
public enum FeaturesLang implements Features.Feature {
  /** Additional checks and debug variants of some classes. */
  Debug,
  /** Println postfixes each line with the origin of the call. */
  LogPrintCallOrigin,
  /** Switches off the thread-local leak protection of pooled threads. */
  DisableThreadLocalLeakProtection,
  /** Checks the thread annotations (InMain/NotInMain). */
  SyncAnnotations,
  /** Asserts that the error of each result gets consumed. */
  AssertResultErrConsumption;

  @Override
  public boolean isActive() {
    return Features.isActive(this);
  }
}
