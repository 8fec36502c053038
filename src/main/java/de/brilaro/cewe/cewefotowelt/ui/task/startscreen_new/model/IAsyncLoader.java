/*
 * Declares one method, isLoaded, which returns nothing and may throw InterruptedException.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

public interface IAsyncLoader {
    void isLoaded() throws InterruptedException;
}
