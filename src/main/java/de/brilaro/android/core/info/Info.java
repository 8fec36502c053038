/*
 * Gathers a group of information once and remembers that it is done. Callers use
 * gatherInfoIfNeeded, which runs the subclass's gathering until one run has finished and
 * afterwards answers with done at once.
 */
package de.brilaro.android.core.info;

/**
 * A group of device or app information that is gathered once on request.
 */
public abstract class Info {
    private final int mId;
    /**
     * Volatile so that a completion recorded on the gathering thread is seen by callers on other
     * threads.
     */
    private volatile boolean mGathered;

    /**
     * @param id identifies the kind of information
     */
    protected Info(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public boolean isGathered() {
        return mGathered;
    }

    /**
     * Gathers the information unless that has been done; the listener is told when it is done.
     */
    public void gatherInfoIfNeeded(final StatusListener listener) {
        if (mGathered) {
            // Already gathered: no progress is reported, only done.
            listener.onDone();
            return;
        }
        gatherInformation(new StatusListener() {
            @Override
            public void onStatus(float progress) {
                listener.onStatus(progress);
            }

            @Override
            public void onDone() {
                // Set before the caller hears of completion, so a call from inside onDone returns
                // done at once.
                mGathered = true;
                listener.onDone();
            }
        });
    }

    protected abstract void gatherInformation(StatusListener listener);

    /**
     * @return the value that tells the item is fine (e.g. a version or a level)
     */
    public abstract Object getSuccesValue(Item item);

    public interface StatusListener {
        void onStatus(float progress);

        void onDone();
    }

    /**
     * The items an information group can check.
     */
    public enum Item {
        CPU_ARMv5,
        CPU_ARMv6,
        CPU_ARMv7,
        Storage_FREE_SPACE_INTERN,
        Storage_FREE_SPACE_EXTERN,
        Storage_FREE_SPACE_ALL
    }
}
