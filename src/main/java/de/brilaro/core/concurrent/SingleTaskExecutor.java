/*
 * Pool of exactly one thread with an unbounded queue, so tasks run strictly in submission order.
 * Because core timeout is allowed, the thread ends after 30 idle seconds and is recreated on
 * demand.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the submitted tasks one after another on a single thread, which ends when idle.
 */
public class SingleTaskExecutor extends ThreadPoolExecutor {

    public SingleTaskExecutor(ThreadFactory factory) {
        super(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), factory);
        allowCoreThreadTimeOut(true);
    }
}
