/*
 * Ties a listener's registration to a DestroyableContext, so destroying the context unregisters
 * the listener.
 */
package de.brilaro.core.beans.property;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;

/**
 * Adds listeners which are removed again when a context is destroyed.
 */
public final class AssignedListenerManaged {

    private AssignedListenerManaged() {
    }

    /**
     * Adds the listener to the property until the context is destroyed; with notifyCurrent the listener is told
     * the current value at once (old value null).
     */
    public static <T> void addListener(DestroyableContext context, final ObservableValue<T> property,
                                       boolean notifyCurrent, final AssignedListener<? super T> listener) {
        property.addListener(listener);
        // The tracked object only removes the listener; isDestroyed reports true once destroy has
        // run.
        context.track(new Destroyable() {
            private boolean destroyed;

            @Override
            public void destroy() {
                destroyed = true;
                property.removeListener(listener);
            }

            @Override
            public boolean isDestroyed() {
                return destroyed;
            }
        });
        // The listener is registered before this notification, so no assignment made in between is
        // missed. The listener may then see the current value twice.
        if (notifyCurrent) {
            listener.assigned(property, null, property.getValue());
        }
    }
}
