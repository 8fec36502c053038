package de.brilaro.slf4jandroidlogback;

import android.content.Context;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import std.Environment;
import std.Lang;
import std.Panic;
import std.services.services.ServiceCrashDataCollector;

/**
 * This class helps to initialize Logback within Android: a rotated log file and logcat output,
 * both behind asynchronous appenders.
 */
public class Logback {
    private final int mRotateLogs;
    private final File mFolder;
    private final String mName;
    private final CollectorLogback mCollector;

    /**
     * Use the static factory methods instead
     */
    private Logback(File folder, String baseName, int rotate) {
        mFolder = folder;
        // Counts the current log as well: rotate 2 gives 3, so at most the current file plus ".1"
        // and ".2" are kept.
        mRotateLogs = rotate + 1;
        mName = baseName;
        mCollector = new CollectorLogback(this);

    }

    /**
     * Sets up a Logback instance inside the "log" folder of the app's files directory and starts logging.
     *
     * @param context a valid context, e.g. the application which is also allowed
     * @param name    the base name of the log file, e.g. &quot;android.log&quot;
     * @param rotate  the maximum amount of historical logs, which will always be created, e.g. 2 logs and the current will result in at most 3 log files
     * @return a new Logback instance, or throws a {@link Panic} if the folder is inaccessible.
     */
    public static Logback setup(Context context, String name, int rotate) {
        return setup(new File(context.getFilesDir(), "log"), name, rotate);
    }

    /**
     * Sets up a Logback instance and starts logging. Historical logs are named
     * <code>{folder}/{name}.{number}</code>.
     *
     * @param folder the folder where the log files will be created. Will be created if not yet existing.
     * @param name   the base name of the log file, e.g. &quot;android.log&quot;
     * @param rotate the maximum amount of historical logs, which will always be created, e.g. 2 logs and the current will result in at most 3 log files
     * @return a new Logback instance, or throws a {@link Panic} if the folder is inaccessible.
     */
    public static Logback setup(File folder, String name, int rotate) {
        // Negative values are treated as 0, which keeps only the current log.
        rotate = Math.max(0, rotate);

        folder.mkdirs();

        // mkdirs may fail silently or the path may already exist as a plain file; only an actual
        // directory is accepted.
        if (!folder.isDirectory()) {
            throw new Panic("failed to access log folder: " + folder);
        }

        Logback l = new Logback(folder, name, rotate);
        l.restart();
        return l;
    }

    /**
     * Forwards the print/println output of {@link Lang} to SLF4J.
     */
    public Logback forwardPrintln() {
        Lang.setPrintFacade(new SLF4jPrintFacade());
        return this;
    }

    /**
     * Reconfigure and restart Logback so that a new log file is written. A rotation is done.
     */
    public void restart() {
        // The context must be stopped first, so the current file is closed before rotate renames
        // or deletes it.
        stop();
        rotate();
        start(getCurrentLog());
    }

    /**
     * Returns a DataCollector which will stop logback, report all files and restart it again.
     */
    public ServiceCrashDataCollector.DataCollector getDataCollector() {
        return mCollector;
    }

    /**
     * Stops and resets the logback logger context.
     */
    void stop() {
        // Assumes SLF4J is bound to Logback; otherwise this cast throws ClassCastException.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.stop();
        // Removes all appenders, so nothing is logged until start or startConsoleOnly adds new
        // ones.
        context.reset();
    }

    /**
     * Completely discards all logs and restarts.
     */
    public void clear() {
        stop();

        // Runs after stop so no appender holds the current file open while it is deleted.
        for (File file : getLogs()) {
            file.delete();
        }

        restart();
    }

    private File getCurrentLog() {
        return new File(mFolder, mName);
    }

    private void start(File file) {
        LoggerContext loggingContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Drops earlier appenders so repeated restarts do not add duplicate file or logcat
        // outputs.
        loggingContext.reset();

        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

        FileAppender<ILoggingEvent> fileAppender = createAppenderFile(loggingContext, file);
        AsyncAppender asyncAppenderFile = asyncAppender(loggingContext, fileAppender);
        root.addAppender(asyncAppenderFile);

        LogcatAppender logcatAppender = createAppenderLogcat(loggingContext);
        AsyncAppender asyncAppenderLC = asyncAppender(loggingContext, logcatAppender);
        root.addAppender(asyncAppenderLC);

        // Starts the context only after both appenders are attached, so the header lines below
        // reach both outputs.
        loggingContext.start();


        {
            org.slf4j.Logger log = LoggerFactory.getLogger(getClass());
            log.info("Now: {}", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()));
            log.info("Destination: {}", file);

            int i = 0;
            for (File e : getLogs()) {
                log.info("Log-{}: {}", i, e);
                i++;
            }

            // Free space on the partition that holds the log folder, logged for diagnosis.
            log.info("Free: {} bytes", file.getFreeSpace());
            log.info("-------------");
        }
    }

    /**
     * Same as start without the file appender; used while the log files are being read.
     */
    void startConsoleOnly() {
        LoggerContext loggingContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggingContext.reset();

        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

        LogcatAppender logcatAppender = createAppenderLogcat(loggingContext);
        AsyncAppender asyncAppenderLC = asyncAppender(loggingContext, logcatAppender);
        root.addAppender(asyncAppenderLC);

        loggingContext.start();
        {
            org.slf4j.Logger log = LoggerFactory.getLogger(getClass());
            log.info("Now: {}", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()));
            log.info("Destination: logcat only");

            int i = 0;
            for (File file : getLogs()) {
                log.info("Log-{}: {}", i, file);
                i++;
            }

            log.info("-------------");
        }
    }

    private LogcatAppender createAppenderLogcat(LoggerContext loggingContext) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggingContext);
        encoder.setPattern("[%thread] %msg%n");
        encoder.start();

        LogcatAppender appender = new LogcatAppender();
        appender.setEncoder(encoder);
        appender.setContext(loggingContext);
        appender.setName("logcat");
        appender.start();
        return appender;
    }

    private FileAppender<ILoggingEvent> createAppenderFile(LoggerContext loggingContext, File file) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggingContext);
        // %logger{36} abbreviates logger names to about 36 characters; the logcat pattern leaves
        // out time and level.
        encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.start();

        // setup FileAppender
        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setContext(loggingContext);
        appender.setName("FILE");
        appender.setFile(file.getAbsolutePath());
        appender.setEncoder(encoder);

        appender.start();
        return appender;
    }

    private AsyncAppender asyncAppender(LoggerContext loggingContext, Appender appender) {
        AsyncAppender asyncAppender = new AsyncAppender(); // non-blocking
        asyncAppender.setContext(loggingContext);
        // The name is derived from the wrapped appender, e.g. "FILE_async" and "logcat_async".
        asyncAppender.setName(appender.getName() + "_async");
        asyncAppender.addAppender(appender);
        asyncAppender.start();
        return asyncAppender;
    }

    /**
     * Must run while no appender holds the files; a file that cannot be deleted causes a Panic.
     */
    private void rotate() {
        List<File> logs = getLogs(); //this may also include the current log
        //remove history too much:
        while (logs.size() >= mRotateLogs && logs.size() > 0) {
            File toBeRemoved = logs.remove(logs.size() - 1);
            toBeRemoved.delete();
            // delete() reports failure only through its return value, so the file is checked
            // afterwards.
            if (toBeRemoved.isFile()) {
                throw new Panic("cannot remove " + toBeRemoved + ". Is is still open?");
            }
            Lang.println("removed oldest old: {}", toBeRemoved);
        }

        //rename the highest numbers first, so no historical log is overwritten
        Collections.reverse(logs);

        //rotate the remaining logs as well, however preserve the well known filename as long as possible to open the current one :-)
        File tmp = null;
        for (File e : logs) {
            String fname = e.getName();
            if (fname.equals(mName)) {
                tmp = e;
                continue;
            }
            int idx = fname.lastIndexOf('.');
            // Skips names whose last dot is at index 0 or at the end; those have no usable numeric
            // suffix.
            if (idx > 0 && idx + 1 < fname.length()) {
                String num = fname.substring(idx + 1);
                File dst = null;
                try {
                    int i = Integer.parseInt(num);
                    i++;

                    dst = new File(e.getParentFile(), fname.substring(0, idx + 1) + i);
                } catch (NumberFormatException ex) {
                    // A non-numeric suffix, e.g. "log" in "android.log", marks the current log,
                    // not a historical one.
                    tmp = e;
                    //seems to be the current one, so rotate this last, to leave its original name intact as long as possible
                }

                if (dst != null) {
                    if (!e.renameTo(dst)){
                        Lang.println("failed to rotate log: {} -> {}", e, dst);
                    }else{
                        Lang.println("moved current log: {} -> {}", e, dst);
                    }
                }
            }
        }

        if (tmp != null){
            // The current log becomes ".1" after all others have moved up, so ".1" is already
            // free.
            File dst = new File(tmp.getAbsolutePath() + ".1");
            if (!tmp.renameTo(dst)){
                Lang.println("failed to rotate log: {} -> {}", tmp, dst);
            }else{
                Lang.println("moved current log: {} -> {}", tmp, dst);
            }
        }

    }

    /**
     * Returns a sorted list of active logs. Element 0 is the current active log. The other are the historicals.
     */
    public List<File> getLogs() {
        List<File> result = new ArrayList<>();
        File curr = new File(mFolder, mName);
        if (curr.isFile()) {
            result.add(curr);
        }

        // Probes only suffixes 1 to mRotateLogs; any file with a higher number is never listed and
        // never deleted.
        for (int i = 1; i <= mRotateLogs; i++) {
            File file = new File(mFolder, mName + "." + i);
            if (file.isFile()) {
                result.add(file);
            }
        }

        return result;
    }

    private static class SLF4jPrintFacade implements Lang.PrintFacade {
        private org.slf4j.Logger mLogger = LoggerFactory.getLogger("std");

        @Override
        public void print(String pattern, Object... args) {
            println(pattern, args);
        }

        @Override
        public void println(String pattern, Object... args) {
            // On Android, patterns over 4000 characters with no arguments are split at newlines
            // into separate debug calls; otherwise the call is forwarded unchanged.
            if (Environment.getJavaPlatform() == Environment.JavaPlatform.Android && pattern != null && args != null) {
                //on Android, very long messages without arguments are logged line by line
                if (pattern.length() > 4000 && args.length == 0) {
                    for (String substr : pattern.split(Pattern.quote("\n"))) {
                        mLogger.debug(substr, args);
                    }
                } else {
                    mLogger.debug(pattern, args);
                }
            } else {
                mLogger.debug(pattern, args);
            }
        }
    }
}
