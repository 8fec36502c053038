// Stand-in for the transport of the support ticket service (no server of it can be reached): keeps
// sessions in memory and stores tickets and their attachments in a local folder (system property
// "supportiety.dir", default <tmp>/supportiety), one folder per ticket.
package de.brilaro.supportiety.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import de.brilaro.core.io.UtilIO;
import de.brilaro.core.json.JSONObject;
import de.brilaro.supportiety.client.model.Ticket;
import de.brilaro.supportiety.client.model.TicketFile;

public class Supportiety {

    private static final Set<String> sSessions = ConcurrentHashMap.newKeySet();
    private static final AtomicLong sTicketIds = new AtomicLong(System.currentTimeMillis());

    private static File root() {
        File dir = new File(System.getProperty("supportiety.dir", new File(System.getProperty("java.io.tmpdir"), "supportiety").getPath()));
        dir.mkdirs();
        return dir;
    }

    private static void checkSession(String session) throws IOException {
        if (session == null || !sSessions.contains(session)) {
            throw new IOException("not connected");
        }
    }

    private static File ticketDir(long ticketId) {
        return new File(root(), Long.toString(ticketId));
    }

    /**
     * Opens a session; an empty key is refused.
     */
    public String connect(Server server, String key) throws IOException {
        if (key == null || key.isEmpty()) {
            throw new IOException("no api key");
        }
        String session = UUID.randomUUID().toString();
        sSessions.add(session);
        return session;
    }

    public void disconnect(Server server, String session) {
        if (session != null) {
            sSessions.remove(session);
        }
    }

    public Ticket createTicket(Server server, String session, String appId, int versionCode, String prefix,
                               Map<String, String> values) throws IOException {
        checkSession(session);
        long id = sTicketIds.incrementAndGet();
        File dir = ticketDir(id);
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        JSONObject json = new JSONObject(new TreeMap<>(values));
        json.put("appId", appId);
        json.put("versionCode", versionCode);
        try (OutputStream out = new FileOutputStream(new File(dir, "ticket.json"))) {
            json.write(out);
        }
        Ticket t = new Ticket();
        t.setId(id);
        t.setVarKey((prefix == null ? "" : prefix) + id);
        return t;
    }

    private static File attachment(long ticketId, String name) {
        String safe = name.replace('/', '_').replace('\\', '_');
        return new File(new File(ticketDir(ticketId), "files"), safe);
    }

    public TicketFile attachFile(Server server, String session, long ticketId, String name, InputStream data) throws IOException {
        checkSession(session);
        File f = attachment(ticketId, name);
        f.getParentFile().mkdirs();
        UtilIO.transfer(data, f);
        return describe(name, f);
    }

    private static TicketFile describe(String name, File f) {
        TicketFile tf = new TicketFile();
        tf.setName(name);
        tf.setPath(name);
        tf.setFolder(false);
        tf.setSize(f.length());
        tf.setLastMod(f.lastModified());
        return tf;
    }

    /**
     * The attachments of the ticket (none for an unknown ticket or session).
     */
    public List<TicketFile> getTicketFiles(Server server, String session, long ticketId) {
        List<TicketFile> list = new ArrayList<>();
        if (session == null || !sSessions.contains(session)) {
            return list;
        }
        File[] files = new File(ticketDir(ticketId), "files").listFiles();
        if (files != null) {
            for (File f : files) {
                list.add(describe(f.getName(), f));
            }
        }
        return list;
    }

    public InputStream downloadAttachment(Server server, String session, long ticketId, String path) throws IOException {
        checkSession(session);
        return new FileInputStream(attachment(ticketId, path));
    }
}
