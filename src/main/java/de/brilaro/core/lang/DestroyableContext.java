/*
 * A destroyable that also takes on other destroyables to release along with it.
 */
package de.brilaro.core.lang;

/**
 * A {@link Destroyable} which also destroys the objects it tracks.
 */
public interface DestroyableContext extends Destroyable {

    boolean isDestroyed();

    void track(Destroyable destroyable);
}
