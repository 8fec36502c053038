/*
 * An interface for work that can be asked to stop and queried about that request.
 */
package de.brilaro.core.lang;

/**
 * Work which can be asked to stop.
 */
public interface Interruptable {

    void interrupt();

    boolean isInterrupted();
}
