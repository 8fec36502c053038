/*
 * Unit type with the single shared instance NIL; the private constructor prevents any other
 * instance.
 */
package std;

/**
 * The unit type: a value that carries no information. {@link #NIL} is its only instance.
 */
public final class None {
  public static final None NIL = new None();

  private None() {
  }

  @Override
  public String toString() {
    return "None";
  }
}
