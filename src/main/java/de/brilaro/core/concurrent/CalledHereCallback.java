/*
 * Logs a future's outcome under a given name, with success and failure logging each switched by a
 * flag. A failure is logged together with a throwable made in the constructor, so the log shows
 * the stack of the thread that built the callback.
 */
package de.brilaro.core.concurrent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remembers where it was created, so that a failure of the future it is added to can be reported with the
 * stack of the caller which started the work.
 */
public class CalledHereCallback implements FutureCallback<Object> {

    private static final Logger log = LoggerFactory.getLogger(CalledHereCallback.class);

    private final String mName;
    private final boolean mLogSuccess;
    private final boolean mLogFailure;
    private final Throwable mCalledHere;

    public CalledHereCallback(String name, boolean logSuccess, boolean logFailure) {
        mName = name;
        mLogSuccess = logSuccess;
        mLogFailure = logFailure;
        // Never thrown; it exists only to capture the stack at construction.
        mCalledHere = new Throwable("called here: " + name);
    }

    @Override
    public void onSuccess(Object result) {
        if (mLogSuccess) {
            log.debug("{} succeeded: {}", mName, result);
        }
    }

    @Override
    public void onFailure(Throwable t) {
        if (mLogFailure) {
            // t appears here only as text; its own stack trace is not logged.
            log.warn(mName + " failed: " + t, mCalledHere);
        }
    }
}
