package com.brilaro.wiz.profiler;

import com.brilaro.wiz.Profiler;

/**
 * Returns a Profiler instance.
 */
public class ProfilerFactory {

    /**
     * One profiler per thread, created lazily on first request.
     */
    private static final ThreadLocal<Profiler> THREAD_LOCAL = new ThreadLocal<>();
    private static final NoProfiler NONE = new NoProfiler();

    private ProfilerFactory() {
    }

    /**
     * Every call does nothing, so one shared instance can be used from any thread.
     */
    private static final class NoProfiler implements Profiler {

        @Override
        public void start(Class<?> clazz, String tag) {

        }

        @Override
        public void stop() {

        }

        @Override
        public void reset() {

        }

        @Override
        public String toString() {
            return "no profiler set";
        }
    }

    /**
     * Returns an empty dummy profiler which introduces no overhead.
     */
    public static Profiler getEmptyProfiler() {
        return NONE;
    }

    /**
     * Returns a Profiler whose tree structure is bound to the call frame. This means, any start, stop pair
     * must be aligned. Otherwise the profiled results are going nuts. So avoid multi-threading and everything
     * which breaks out of any loop (like error handling, continue, break).
     */
    public static Profiler createSingleThreadProfiler() {
        // Each call returns a new, independent profiler.
        return new SingleThreadProfiler();
    }

    /**
     * Returns a thread local Singleton instance per thread.
     *
     * @see #createSingleThreadProfiler()
     */
    public static Profiler getThreadLocalProfiler() {
        // The thread-local instance is never removed, so it lives and keeps accumulating until
        // reset or thread end.
        Profiler profiler = THREAD_LOCAL.get();
        if (profiler == null) {
            // The profiler is not thread safe, so each thread gets its own.
            profiler = createSingleThreadProfiler();
            THREAD_LOCAL.set(profiler);
        }

        return profiler;
    }
}
