/*
 * Runs one put, get, merge and remove sequence against the disk LRU, in-memory and JDBC-on-H2
 * session providers, each registered with SessionManager under its own name and then opened by
 * that name. The disk and H2 tests close the session and their provider in finally, so a failed
 * assertion still releases them.
 */
package de.brilaro.jkvc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import de.brilaro.core.io.UtilIO;
import de.brilaro.jkvc.disklru2.DiskSessionProviderBuilder;
import de.brilaro.jkvc.jdbc.JDBCSessionProviderBuilder;

public class SessionRoundTripTest {

    private static void roundTrip(Session s) throws Exception {
        // 100 000 bytes from a Random seeded with 7 give the same blob on every run, and the
        // streamed value must come back byte for byte.
        byte[] blob = new byte[100_000];
        new java.util.Random(7).nextBytes(blob);
        Entry e = new Entry();
        e.setBinaryStream("data", new ByteArrayInputStream(blob));
        e.setLong("stamp", 42L);
        e.setString("name", "blob");
        s.put("key1", e);

        Result r = s.get("key1");
        assertArrayEquals(blob, UtilIO.read(r.getBinaryStream("data")));
        assertEquals(42L, r.getLong("stamp"));
        assertEquals("blob", r.getString("name"));

        Entry more = new Entry();
        more.setObject("list", new java.util.ArrayList<>(Arrays.asList("a", "b")));
        // The merge adds the list field to the stored entry; the reads that follow check both the
        // new field and that the earlier name survives.
        s.merge("key1", more);
        assertEquals(Arrays.asList("a", "b"), s.get("key1").getObject("list"));
        assertEquals("blob", s.get("key1").getString("name"));

        s.remove("key1");
        // After removal, get answers null instead of throwing.
        assertNull(s.get("key1"));
    }

    @Test
    public void diskLruPutGet() throws Exception {
        File dir = Files.createTempDirectory("jkvc-lru").toFile();
        // The provider stores its data under a fresh temporary directory; registering it is what
        // lets createSession find it by name.
        new DiskSessionProviderBuilder().setDirectory(dir).setCapacity(10_000_000).register("test-lru");
        Session s = SessionManager.createSession("test-lru");
        try {
            roundTrip(s);
        } finally {
            s.close();
            SessionManager.getSessionProvider("test-lru").close();
        }
    }

    @Test
    public void memoryPutGet() throws Exception {
        new de.brilaro.jkvc.mem.MemSessionProviderBuilder().register("test-mem");
        roundTrip(SessionManager.createSession("test-mem"));
    }

    @Test
    public void memoryAbsentFloatIsZero() throws Exception {
        new de.brilaro.jkvc.mem.MemSessionProviderBuilder().register("test-mem-float");
        Session s = SessionManager.createSession("test-mem-float");
        Entry e = new Entry();
        e.setString("name", "blob");
        s.put("key1", e);
        // The entry has no "ratio" field and getFloat answers 0 for it; the delta of 0 demands
        // exactly zero.
        assertEquals(0f, s.get("key1").getFloat("ratio"), 0f);
    }

    @Test
    public void jdbcOnH2PutGet() throws Exception {
        File db = new File(Files.createTempDirectory("jkvc-h2").toFile(), "kv");
        // H2 keeps the data in a file database named kv inside a fresh temporary directory, with
        // its rows in the table blobs.
        new JDBCSessionProviderBuilder().configureH2(db).setTable("blobs").setCapacity(10_000_000).register("test-h2");
        Session s = SessionManager.createSession("test-h2");
        try {
            roundTrip(s);

            // a merge of plain fields keeps the row's stored blob in its size
            Entry e = new Entry();
            e.setBinaryStream("data", new ByteArrayInputStream(new byte[1000]));
            s.put("key2", e);
            Entry stamp = new Entry();
            stamp.setLong("stamp", 43L);
            s.merge("key2", stamp);
            assertEquals(1000L, s.get("key2").getSize());
        } finally {
            s.close();
            SessionManager.getSessionProvider("test-h2").close();
        }
    }
}
