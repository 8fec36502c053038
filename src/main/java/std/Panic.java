/*
 * An unchecked Error raised for states the code treats as impossible, such as reading the wrong
 * branch of a Result; each constructor only forwards to Error.
 */
package std;

/**
 * Thrown when a program state is reached that must never happen (a logic error, not a recoverable
 * failure).
 */
public class Panic extends Error {
  public Panic() {
    super();
  }

  public Panic(String message) {
    super(message);
  }

  public Panic(Throwable cause) {
    super(cause);
  }

  public Panic(String message, Throwable cause) {
    super(message, cause);
  }
}
