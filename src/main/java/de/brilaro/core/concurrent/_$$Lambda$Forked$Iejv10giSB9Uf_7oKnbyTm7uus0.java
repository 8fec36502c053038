package de.brilaro.core.concurrent;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runnable that forwards its six captured values, in the same order, to Forked._lambda$forked$0.
 */
public final class _$$Lambda$Forked$Iejv10giSB9Uf_7oKnbyTm7uus0 implements Runnable {
    private final AtomicBoolean flag;
    private final AtomicInteger counter;
    private final List list;
    private final Forked.ForkedConfig config;
    private final AtomicReference reference;
    private final AtomicInteger secondCounter;

    public _$$Lambda$Forked$Iejv10giSB9Uf_7oKnbyTm7uus0(AtomicBoolean atomicBoolean, AtomicInteger atomicInteger, List list, Forked.ForkedConfig forkedConfig, AtomicReference atomicReference, AtomicInteger atomicInteger2) {
        this.flag = atomicBoolean;
        this.counter = atomicInteger;
        this.list = list;
        this.config = forkedConfig;
        this.reference = atomicReference;
        this.secondCounter = atomicInteger2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The fields are passed in the same order they were captured in; changing that order would
        // break the target method.
        Forked._lambda$forked$0(this.flag, this.counter, this.list, this.config, this.reference, this.secondCounter);
    }
}
