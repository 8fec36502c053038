/*
 * Fire-and-forget callback that discards results and logs every failure at error level with its
 * stack trace.
 */
package de.brilaro.core.concurrent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A callback which ignores results and logs failures.
 */
public class ExceptionCallback implements FutureCallback<Object> {

    private static final Logger log = LoggerFactory.getLogger(ExceptionCallback.class);

    @Override
    public void onSuccess(Object result) {
    }

    @Override
    public void onFailure(Throwable t) {
        log.error("asynchronous task failed", t);
    }
}
