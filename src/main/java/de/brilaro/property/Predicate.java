package de.brilaro.property;

/**
 * A predicate evaluates a property of a container.
 */
public interface Predicate<Container, Property> {

    /**
     * Evaluates the predicate for the given container and property.
     *
     * @return true if the predicate holds
     */
    public boolean apply(PropertiesContext context, Container container, Property target);
}
