package de.brilaro.slf4jandroidlogback;

import java.io.File;

import std.Lang;
import std.services.services.ServiceCrashDataCollector;

/**
 * Stops any Logback I/O, copies all files and fires up again.
 */
class CollectorLogback implements ServiceCrashDataCollector.DataCollector {
    private final Logback logback;

    public CollectorLogback(Logback logback) {
        this.logback = logback;
    }

    @Override
    public void collect(ServiceCrashDataCollector.CollectorContext ctx) {
        Lang.println("---- end of log (reason: data collection)");
        //reset the entire logging from file writing (so we can read and zip it)
        logback.stop();
        try {
            // Keeps logcat output alive during the copy so messages logged meanwhile are not lost.
            logback.startConsoleOnly(); // to guarantee that no error log is missing (violating log rotate consistency)

            for (File file : logback.getLogs()) {
                ctx.importFile(file.getName(), file, true);
            }
            Lang.println("log file collection complete, resetting to file logger...");
        } finally {
            // Runs even if an import fails, so file logging always resumes; this rotates and
            // starts a fresh current log.
            logback.restart();
        }
    }
}
