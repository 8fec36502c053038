/*
 * Crash-data collector that writes one text report through the context. The report holds the
 * crashing thread and its stack trace, all system properties sorted by key, the runtime's memory
 * figures, and then every live thread with its state and stack. All of it goes through a
 * PrintStream wrapped around the stream the context hands to the lambda.
 */
package std.services.collectors;

import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import std.services.services.ServiceCrashDataCollector;

/**
 * Collects facts about the virtual machine into "system.txt": the crash, the system properties,
 * the memory and the stack traces of all threads.
 */
public class CollectorSystem implements ServiceCrashDataCollector.DataCollector {

    @Override
    public void collect(ServiceCrashDataCollector.CollectorContext ctx) {
        ctx.write("system.txt", out -> {
            // Autoflush, plus the final flush, leaves nothing buffered in the PrintStream when the
            // lambda returns; the stream is not closed here.
            PrintStream ps = new PrintStream(out, true);
            // A null thread prints "-", so the header line is always present.
            ps.println("crashed thread: " + (ctx.getThread() == null ? "-" : ctx.getThread().getName()));
            if (ctx.getThrowable() != null) {
                ctx.getThrowable().printStackTrace(ps);
            }
            ps.println();
            ps.println("-- properties");
            // Copying into a TreeMap sorts the properties by key, which gives stable output; this
            // needs keys that compare with each other, as String keys do.
            for (Map.Entry<Object, Object> e : new TreeMap<>(System.getProperties()).entrySet()) {
                ps.println(e.getKey() + "=" + e.getValue());
            }
            ps.println();
            Runtime rt = Runtime.getRuntime();
            ps.println("-- memory");
            ps.println("processors=" + rt.availableProcessors());
            // free is the unused part of total; max is the most the heap may grow to. All values
            // are in bytes.
            ps.println("free=" + rt.freeMemory());
            ps.println("total=" + rt.totalMemory());
            ps.println("max=" + rt.maxMemory());
            ps.println();
            ps.println("-- threads");
            // A snapshot of all live threads at this moment, in the map's own order, not sorted.
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                Thread t = e.getKey();
                ps.println(t.getName() + " (" + t.getState() + (t.isDaemon() ? ", daemon" : "") + ")");
                for (StackTraceElement s : e.getValue()) {
                    ps.println("\tat " + s);
                }
            }
            ps.flush();
        });
    }
}
