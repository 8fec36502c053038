package de.brilaro.core.concurrent;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runnable that forwards its six captured values, in the same order, to Forked.runWorker.
 */
public final class ForkedWorker implements Runnable {
    private final AtomicBoolean interrupted;
    private final AtomicInteger nextJob;
    private final List jobs;
    private final Forked.ForkedConfig config;
    private final AtomicReference outOfBandException;
    private final AtomicInteger running;

    public ForkedWorker(AtomicBoolean atomicBoolean, AtomicInteger atomicInteger, List list, Forked.ForkedConfig forkedConfig, AtomicReference atomicReference, AtomicInteger atomicInteger2) {
        this.interrupted = atomicBoolean;
        this.nextJob = atomicInteger;
        this.jobs = list;
        this.config = forkedConfig;
        this.outOfBandException = atomicReference;
        this.running = atomicInteger2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The fields are passed in the same order they were captured in; changing that order would
        // break the target method.
        Forked.runWorker(this.interrupted, this.nextJob, this.jobs, this.config, this.outOfBandException, this.running);
    }
}
