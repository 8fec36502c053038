package std;

/**
 * Marker: implementations may be used from several threads at once.
 */
public interface ThreadSafe {
}
