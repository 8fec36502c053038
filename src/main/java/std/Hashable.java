/*
 * Interface through which an object feeds its identifying content to a HashCalculator.
 */
package std;

/**
 * An object that feeds its identifying content into a {@link HashCalculator}.
 */
public interface Hashable {
  void hash(HashCalculator calculator);
}
