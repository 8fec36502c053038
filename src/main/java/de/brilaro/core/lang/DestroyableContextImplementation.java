/*
 * A thread-shared holder that collects destroyables and releases them all when it is itself
 * destroyed. A lock guards the list and the flag, but the actual destroy calls run outside it.
 * Anything tracked after destruction is destroyed at once instead of being kept.
 */
package de.brilaro.core.lang;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks destroyables and destroys them (in reverse order) when destroyed; one tracked after that is
 * destroyed at once.
 */
public class DestroyableContextImplementation implements DestroyableContext {

    private static final Logger log = LoggerFactory.getLogger(DestroyableContextImplementation.class);

    private final List<Destroyable> mTracked = new ArrayList<>();
    private boolean mDestroyed;

    @Override
    public void destroy() throws Exception {
        List<Destroyable> list;
        // The list is copied and cleared under the lock, then the destroys run outside it. Other
        // threads calling track or isDestroyed are not held up by slow destroys.
        synchronized (this) {
            // A second destroy returns at once, so each tracked object is destroyed at most once
            // from here.
            if (mDestroyed) {
                return;
            }
            mDestroyed = true;
            list = new ArrayList<>(mTracked);
            mTracked.clear();
        }
        // The loop runs in reverse, so the last object tracked is destroyed first.
        for (int i = list.size() - 1; i >= 0; i--) {
            // Quiet mode means one failing destroy is logged and the remaining objects are still
            // destroyed.
            Objects.destroy(list.get(i), true);
        }
    }

    @Override
    public synchronized boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void track(Destroyable destroyable) {
        synchronized (this) {
            if (!mDestroyed) {
                mTracked.add(destroyable);
                return;
            }
        }
        // This runs outside the lock, when the context was already destroyed. The newcomer is
        // destroyed right away instead of being leaked.
        Objects.destroy(destroyable, true);
    }
}
