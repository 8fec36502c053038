/*
 * Measures elapsed time with System.nanoTime from creation or the last reset, logging it in
 * seconds; each method returns this so calls chain.
 */
package com.brilaro.wiz.profiler;

import org.slf4j.LoggerFactory;

public final class Chrono {
    private long start;

    private Chrono() {
        this.start = System.nanoTime();
    }

    public static Chrono start() {
        return new Chrono();
    }

    public Chrono print(Class<?> clazz, String msg) {
        long t = System.nanoTime() - start;
        // The first two divisions are integer, so time is truncated to whole milliseconds before
        // the float division: 1,500,400,000 ns logs 1.5sec.
        LoggerFactory.getLogger(clazz).info(msg + " [" + (t / 1000 / 1000 / 1000f) + "sec]");
        return this;
    }

    public Chrono reset() {
        start = System.nanoTime();
        return this;
    }

}
