/*
 * FileSystemException raised when a data object is asked for an abstraction it lacks; the message
 * names the abstraction's class.
 */
package de.brilaro.vfs;

/**
 * A data object was asked for an abstraction it does not offer.
 */
public class UnkownAbstractionException extends FileSystemException {
    public UnkownAbstractionException(VirtualDataObject vdo, Class<?> abstraction) {
        super("abstraction " + abstraction.getName() + " not available for " + vdo);
    }

    /**
     * For use without an object at hand: the owning class is named instead.
     */
    public UnkownAbstractionException(Class<?> abstraction, Class<?> owner) {
        super("abstraction " + abstraction.getName() + " not available for " + owner.getName());
    }
}
