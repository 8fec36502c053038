/*
 * Interface for objects whose resources are released by calling destroy.
 */
package std;

/**
 * An object holding resources that are released by {@link #destroy()}.
 */
public interface Destroyable {
  void destroy();
}
