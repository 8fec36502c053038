/*
 * One accessor that returns the container a holder owns.
 */
package std.services;

/**
 * Something owning a {@link ServiceContainer}, e.g. the application.
 */
public interface ServiceContainerHolder {
    ServiceContainer getServiceContainer();
}
