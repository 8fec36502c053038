/*
 * Holds the switched-on feature flags in a synchronized HashSet shared by all threads; a flag
 * counts as active only while it is in the set.
 */
package std;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Global registry of feature flags. A flag is inactive until it is switched on.
 */
public final class Features {
  private static final Set<Feature> sActive = Collections.synchronizedSet(new HashSet<>());

  private Features() {
    throw new InternalError();
  }

  /**
   * A feature flag, usually an enum constant whose isActive() asks {@link Features}.
   */
  public interface Feature {
    boolean isActive();
  }

  public static boolean isActive(Feature feature) {
    return sActive.contains(feature);
  }

  /**
   * Adding a flag already present, or removing an absent one, changes nothing.
   */
  public static void setActive(Feature feature, boolean active) {
    if (active) {
      sActive.add(feature);
    } else {
      sActive.remove(feature);
    }
  }
}
