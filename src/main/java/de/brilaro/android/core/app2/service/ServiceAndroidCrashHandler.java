/*
 * Logs an uncaught exception together with its thread name, then hands it to the inherited crash
 * handling.
 */
package de.brilaro.android.core.app2.service;

import org.slf4j.LoggerFactory;

import std.services.services.ServiceCrashHandler;

/**
 * The crash handler of the app: logs an uncaught exception before the listeners (e.g. the crash data collector)
 * get it and the platform's handler ends the process.
 */
public class ServiceAndroidCrashHandler extends ServiceCrashHandler {
    public ServiceAndroidCrashHandler() {
        super();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LoggerFactory.getLogger(ServiceAndroidCrashHandler.class).error("uncaught exception in thread " + thread.getName(), throwable);
        // Logging comes first, so the error is recorded even if the inherited handling never
        // returns.
        super.uncaughtException(thread, throwable);
    }
}
