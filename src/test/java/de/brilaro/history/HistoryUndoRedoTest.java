/*
 * Runs one undo/redo scenario against three histories: the factory's in-memory one, SimpleHistory
 * over on-disk slots, and SimpleHistory over a small in-memory store that trims itself. Versions
 * go through a serializer that writes each String with writeUTF into a slot's stream and reads it
 * back with readUTF. As a result, readVersion on a handle from getCurrent, undo or redo yields the
 * pushed string.
 */
package de.brilaro.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import de.brilaro.history.impl.InMemoryStore;
import de.brilaro.history.impl.OnDiskStore;
import de.brilaro.history.impl.SimpleHistory;

public class HistoryUndoRedoTest {

    /**
     * Try-with-resources closes each data stream, which also closes and flushes the slot's stream
     * before it is read again.
     */
    private static final HistoryObjectSerializer STRINGS = new HistoryObjectSerializer() {
        @Override
        public void serialize(HistorySlot slot, Object object) throws Exception {
            try (DataOutputStream out = new DataOutputStream(slot.write())) {
                out.writeUTF((String) object);
            }
        }

        @Override
        public Object deserialize(HistorySlot slot) throws Exception {
            try (DataInputStream in = new DataInputStream(slot.read())) {
                return in.readUTF();
            }
        }
    };

    /**
     * Traced: push one, two, three; two undos land on one with nothing older; redo reaches two;
     * pushing four then leaves one, two, four. So undo from four gives two and redo gives four
     * again.
     */
    private static void undoRedo(History h) throws Exception {
        h.pushVersion("one", "1");
        h.pushVersion("two", "2");
        h.pushVersion("three", "3");
        assertEquals("three", h.readVersion(h.getCurrent()));

        assertEquals("two", h.readVersion(h.undo()));
        assertEquals("one", h.readVersion(h.undo()));
        assertFalse(h.canUndo());
        assertEquals("two", h.readVersion(h.redo()));

        // a new version drops the redo branch
        h.pushVersion("four", "4");
        assertFalse(h.canRedo());
        assertTrue(h.canUndo());
        assertEquals("two", h.readVersion(h.undo()));
        assertEquals("four", h.readVersion(h.redo()));
        // a redo at the newest version changes nothing
        assertNull(h.redo());
        assertEquals("four", h.readVersion(h.getCurrent()));
    }

    @Test
    public void inMemoryHistory() throws Exception {
        undoRedo(HistoryFactory.createInMemory(STRINGS, 1024 * 1024));
    }

    @Test
    public void simpleHistoryOnDiskSlots() throws Exception {
        // A fresh temporary directory per run keeps slots from earlier runs out of this history.
        File dir = Files.createTempDirectory("history").toFile();
        undoRedo(new SimpleHistory(STRINGS, new OnDiskStore(1024 * 1024, dir)));
    }

    /** A store that trims itself on every push past its limit keeps the newest versions. */
    @Test
    public void simpleHistoryInMemorySlotsKeepTheNewest() throws Exception {
        InMemoryStore store = new InMemoryStore(60); // two slots of about 24 bytes fit, three don't
        SimpleHistory h = new SimpleHistory(STRINGS, store);
        // The history listens to the store's feedback; the assertion below relies on this pairing
        // so that undo still reaches a version the store kept after trimming.
        store.addFeedbackListener(h);
        for (String v : new String[]{"v1", "v2", "v3", "v4"}) {
            h.pushVersion(v, v);
        }
        // After v1 to v4 the current version is v4, and one undo reaches v3, the newest older
        // version, although the limit cannot hold all four.
        assertEquals("v3", h.readVersion(h.undo()));
    }
}
