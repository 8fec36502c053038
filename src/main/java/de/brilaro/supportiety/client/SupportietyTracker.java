/*
 * Offers static calls that report events and errors as tracking tickets through one process-wide
 * instance held in sInstance. onStartSession creates that instance with the server, key and app
 * info. logEvent and onError build a map of ticket values and hand it to submit, which queues the
 * upload on a one-thread executor and returns at once. Calls made before onStartSession only log a
 * warning and are dropped. onEndSession shuts the executor down, either waiting for queued uploads
 * or interrupting them.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.lang.Objects;
import de.brilaro.supportiety.client.model.Ticket;

import java.io.ByteArrayInputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class SupportietyTracker {

    private static SupportietyTracker sInstance;
    private Server server;
    private ApiKey key;
    private AppInfo info;
    private ExecutorService executor;

    private SupportietyTracker(Server server, ApiKey key, AppInfo info) {
        this.server = server;
        this.key = key;
        this.info = info;
        // One worker thread means tickets are uploaded one at a time, in the order they were
        // logged.
        this.executor = Executors.newFixedThreadPool(1, new NamedThreadFactory("supportiety_tracker", 1, true));
    }

    public static void onStartSession(Server server, ApiKey key, AppInfo info) {
        //this is a static tracker for now
        sInstance = new SupportietyTracker(server, key, info);
    }

    public static void onEndSession(boolean graceful) {
        // Reads the static field once, so the null check and the destroy call use the same
        // instance.
        SupportietyTracker instance = sInstance;
        if (instance != null) {
            instance.destroy(graceful);
        }
    }

    public static void logEvent(String key) {
        logEvent(key, null);
    }

    public static void logEvent(String key, Map<String, String> attribs) {
        if (sInstance == null) {

            LoggerFactory.getLogger(SupportietyTracker.class).warn("not yet started");
            return;
        }

        Map<String, String> request = new HashMap<String, String>();
        if (attribs != null) {
            request.putAll(attribs);
        }

        // Type and event id are put after the caller's attributes, so they override entries with
        // the same keys; e.g. an attribute under the event id key is replaced by the key argument.
        request.put(Type.getName(), Type.EVENT.name());
        request.put(Field.EVENT_ID.toString(), key);
        sInstance.submit(request, null);
    }

    public static void logEvent(String key, Map<String, String> attribs, Map<String, String> details) {
        if (sInstance == null) {

            LoggerFactory.getLogger(SupportietyTracker.class).warn("not yet started");
            return;
        }

        Map<String, String> request = new HashMap<String, String>();
        if (attribs != null) {
            request.putAll(attribs);
        }

        request.put(Type.getName(), Type.EVENT.name());
        request.put(Field.EVENT_ID.toString(), key);
        // Details are passed as attachments, so each entry becomes a text file named by its key
        // plus .txt.
        sInstance.submit(request, details);
    }

    public static void onError(String key, String message, Throwable throwable) {
        String stacktrace = Objects.getStackTrace(throwable);
        Map<String, String> request = new HashMap<>();
        Map<String, String> attachments=new HashMap<>();
        request.put(Type.getName(), Type.ERROR.name());
        request.put(Field.ERROR_ID.toString(), key);
        request.put(Field.MESSAGE.toString(), message);

        // The stack trace is uploaded as an attachment named stacktrace.txt rather than as a
        // ticket field.
        attachments.put("stacktrace",stacktrace);
        if (sInstance == null) {
            LoggerFactory.getLogger(SupportietyTracker.class).warn("not yet started");
            return;
        }
        sInstance.submit(request, attachments);
    }


    /**
     * Asynchronously creates a tracking ticket with the given values and attaches each attachment as a text file.
     *
     * @param attribs     values for the ticket
     * @param attachments optional texts to attach, keyed by file name without extension
     */
    private void submit(final Map<String, String> attribs, final Map<String,String> attachments) {
        try {
            // The returned future is not kept, so callers never see its result, nor any exception
            // thrown by connect before the inner try.
            executor.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    Supportiety s = new Supportiety();

                    String session = s.connect(server, key.getKey());
                    try {
                        Map<String, String> request = new HashMap<String, String>();
                        if (attribs != null) {
                            request.putAll(attribs);
                        }

                        // Category is set last, so every ticket sent through here is marked as
                        // tracking, whatever the attributes held.
                        request.put(Field.CATEGORY.toString(), Category.TRACKING.name());
                        Ticket ticket = s.createTicket(server, session, info.getAppId(), info.getVersionCode(), info.getPrefix(), request);
                        if (attachments!=null){
                            for (Map.Entry<String,String> e : attachments.entrySet()) {
                                ByteArrayOutputStream bos=new ByteArrayOutputStream();
                                // Each text is encoded as UTF-8 into memory and then uploaded from
                                // a byte stream.
                                OutputStreamWriter out=new OutputStreamWriter(bos,"UTF-8");
                                out.write(e.getValue());
                                out.flush();
                                out.close();
                                s.attachFile(server,session,ticket.getId(),e.getKey()+".txt",new ByteArrayInputStream(bos.toByteArray()));
                            }
                        }

                        String varKey = ticket.getVarKey();
                        LoggerFactory.getLogger(getClass()).info("created tracker ticket ");
                        return varKey;
                    }catch (Exception e){
                        LoggerFactory.getLogger(getClass()).warn("failed to submit",e);
                        return null;
                    }finally {
                        s.disconnect(server, session);
                    }

                }
            });
        }catch (Exception e){
            // Reached when the executor refuses the task, for example after destroy has shut it
            // down.
            e.printStackTrace();
        }
    }

    void destroy(boolean graceful) {
        try {
            if (graceful) {
                executor.shutdown();
                // A graceful shutdown lets queued uploads finish but blocks the caller for at most
                // 30 seconds; the result of awaitTermination is ignored.
                executor.awaitTermination(30, TimeUnit.SECONDS);
            } else {
                // Tries to interrupt the running upload and discards the queued ones.
                executor.shutdownNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
