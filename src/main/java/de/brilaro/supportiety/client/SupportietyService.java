/*
 * Wraps a Supportiety client in a one-thread executor, so connect and disconnect run off the
 * caller's thread in submission order and share the session string that connect stores. Call
 * connect before disconnect. Call destroy when done: it stops the worker, interrupting a running
 * call and dropping queued ones. The static createTicket does not use any instance. It opens its
 * own session, creates an error report ticket, uploads the given files and disconnects.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.supportiety.client.model.Ticket;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class SupportietyService {
    private Supportiety supportiety = new Supportiety();
    private ListeningExecutorService exec;
    private String session;
    private Server server;

    public SupportietyService() {
        // A single worker thread runs calls in queue order, so a disconnect submitted after
        // connect sees the session that connect set.
        this.exec = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));
    }

    public ListenableFuture<Void> connect(final Server server, final ApiKey key) {
        // The server is stored at once on the caller's thread, but the session is only set when
        // the queued call runs.
        this.server = server;
        return exec.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                session = supportiety.connect(server, key.getKey());
                return null;
            }
        });
    }


    public ListenableFuture<Void> disconnect() {
        return exec.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                supportiety.disconnect(server, session);
                session = null;
                return null;
            }
        });
    }

    public void destroy(){
        exec.shutdownNow();
    }


    /**
     * Creates a ticket, registers and submits the given report
     *
     * @param server     URL prefix to a Supportiety instance
     * @param key        a valid ApiKey to connect to Supportiety
     * @param info       given AppInfo to identify the system
     * @param attributes values for the ticket
     * @param attachedFileList list of files to attach to the ticket
     * @return key of the registered ticket
     */
    public static ListenableFuture<String> createTicket(final Server server, final ApiKey key, final AppInfo
            info, final Map<String, String> attributes, final List<AttachedFile> attachedFileList) {
        return GCD.submit("submit supportiety ticket", new Callable<String>() {
            @Override
            public String call() throws Exception {
                Supportiety s = new Supportiety();

                // Copies the caller's map so it is left unchanged; category and type are put
                // afterwards, so they replace any values the caller gave for those keys.
                Map<String, String> values = new HashMap<>(attributes);
                values.put(Field.CATEGORY.toString(), Category.REPORTING.name());
                values.put(Field.TYPE.toString(), Type.ERROR.name());


                String session = s.connect(server, key.getKey());
                Ticket ticket = s.createTicket(server, session, info.getAppId(), info.getVersionCode(), info.getPrefix(), values);
                for (AttachedFile f : attachedFileList) {
                    // Each stream is closed in finally, even when its upload throws.
                    FileInputStream fis = new FileInputStream(f.getFile());
                    try {
                        s.attachFile(server, session, ticket.getId(), f.getName(),fis);
                    } finally {
                        fis.close();
                    }
                }
                s.disconnect(server, session);

                // Completes the future with getVarKey of the created ticket, not with the id used
                // for the uploads.
                return ticket.getVarKey();
            }
        });
    }
}
