package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.scrollstuff;

/**
 * Helper class for tracking a simple (approximated) velocity used for scrolling physics.
 * If the velocity can be undefined (e.g. before start or after one track) the value is NaN.
 *
 */
public class VTracker {
    float velocity;
    long lastTime;
    float lastValue;
    long deltaTime;

    public VTracker() {
        reset();
    }

    public void reset() {
        lastValue = Float.NaN;
        velocity = Float.NaN;
    }

    /**
     * The first value only sets the baseline, so the velocity stays NaN until a second distinct
     * value comes.
     */
    public void track(float v) {
        if (Float.isNaN(lastValue)) {
            // init
            lastValue = v;
            lastTime = System.currentTimeMillis();
            velocity = Float.NaN;
        } else {
            long currentTime = System.currentTimeMillis();
            deltaTime = currentTime - lastTime;
            // The time is not reset for repeated values, so the next change is averaged over the
            // whole pause.
            if (lastValue == v) {
                return; // ignore same updates
            }
            // Two changes within the same millisecond leave the velocity undefined rather than
            // dividing by zero.
            if (deltaTime == 0) {
                velocity = Float.NaN;
            } else {
                // Pixels per second, e.g. a 30 px move in 15 ms gives 2000.
                velocity = 1000f * (v - lastValue) / (currentTime - lastTime);
            }
            lastValue = v;
            lastTime = currentTime;
        }
    }

    public float getVelocity() {
        return velocity;
    }


    public long getDeltaTime() {
        return deltaTime;
    }
}
