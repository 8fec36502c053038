/*
 * Static factory for containers; the class itself cannot be instantiated.
 */
package std.services;

/**
 * Creates {@link ServiceContainer}s.
 */
public final class ContainerFactory {
    private ContainerFactory() {
        // Throwing here also blocks instantiation through reflection.
        throw new InternalError();
    }

    /**
     * @return a new, empty container with its own dispatch thread
     */
    public static ServiceContainer create() {
        return new ImplServiceContainer();
    }
}
