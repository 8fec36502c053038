/*
 * Tests WIZDataSource against a Wiz repository in a temporary folder, with every transaction run
 * through execute at Serializable isolation. Each execute call takes a lambda on the transaction
 * and returns that lambda's Result, so a write and the read that checks it happen in separate
 * calls. Moves use the DSPathMove abstraction, id-based creation uses DSIdCreate, and undo uses
 * DSTransactionReverseCommit together with hooks registered through DSTransactionCommitHook. Each
 * test ends by destroying the data sources it opened.
 */
package com.brilaro.wiz.connector.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSIdCreate;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.dao.Snapshot;
import std.datasource.abstractions.ds.DSTransactionCommitHook;
import std.datasource.abstractions.ds.DSTransactionReverseCommit;

/**
 * L6: a transaction commits a file into the repository's head; a second transaction, on the
 * repository opened again, reads it back. Undo (reverseCommit) tells the commit hooks once the
 * repository lock is let go.
 */
public class WIZDataSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void committedFileIsReadBackByTheNextTransaction() throws Exception {
        Path path = Path.create("project", "page1.xml");
        // createOrOpen returns a Result that get() unwraps; the name "ws" and the folder are the
        // same in both opens below.
        WIZDataSource wds = WIZDataSource.createOrOpen("ws", tmp.getRoot()).get();
        Result<None, DSErr> written = wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.writeUTF8(tx, path, "<page/>"));
        // Passing the Result as the assertion message prints the error if the write failed.
        assertFalse(String.valueOf(written), written.hasErr());
        // The committed write must have produced a head on master.
        assertNotNull(wds.getWiz().getHead("master"));
        // The first instance is destroyed before the folder is opened again, so the second can
        // only see the file through what was committed.
        wds.destroy();

        WIZDataSource again = WIZDataSource.createOrOpen("ws", tmp.getRoot()).get();
        try {
            Result<String, DSErr> read = again.execute(DataSource.IsolationLevel.Serializable, tx -> DS.readUTF8(tx, path));
            assertEquals("<page/>", read.get());
        } finally {
            again.destroy();
        }
    }

    @Test
    public void aMoveWithinOneFolderLeavesNoSource() throws Exception {
        Path src = Path.create("projekt", "seite1.xml");
        Path dst = Path.create("projekt", "seite2.xml");
        WIZDataSource wds = WIZDataSource.createOrOpen("ws", tmp.getRoot()).get();
        try {
            assertFalse(wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.writeUTF8(tx, src, "<page/>")).hasErr());
            // getAbstraction returns a Result; get() unwraps the move abstraction, and the move's
            // Result becomes the transaction's Result.
            Result<None, DSErr> moved = wds.execute(DataSource.IsolationLevel.Serializable,
                    tx -> tx.getAbstraction(DSPathMove.class).get().move(src, dst));
            assertFalse(String.valueOf(moved), moved.hasErr());
            assertEquals("<page/>", wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.readUTF8(tx, dst)).get());
            // Reading the source after the move must fail, because the move must not leave a copy
            // behind.
            assertTrue(wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.readUTF8(tx, src)).hasErr());
        } finally {
            wds.destroy();
        }
    }

    @Test
    public void aMoveOntoAnExistingFileWithoutReplaceKeepsBoth() throws Exception {
        Path src = Path.create("projekt", "seite1.xml");
        Path dst = Path.create("projekt", "seite2.xml");
        WIZDataSource wds = WIZDataSource.createOrOpen("ws", tmp.getRoot()).get();
        try {
            assertFalse(wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.writeUTF8(tx, src, "<page n=\"1\"/>")).hasErr());
            assertFalse(wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.writeUTF8(tx, dst, "<page n=\"2\"/>")).hasErr());
            Result<None, DSErr> moved = wds.execute(DataSource.IsolationLevel.Serializable,
                    tx -> tx.getAbstraction(DSPathMove.class).get().move(src, dst));
            // A move onto an existing destination must fail with NotUnique, and both files must
            // keep their own content afterwards.
            assertEquals(String.valueOf(moved), DSErr.DSErrType.NotUnique, moved.getErr().getType());
            assertEquals("<page n=\"2\"/>", wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.readUTF8(tx, dst)).get());
            assertEquals("<page n=\"1\"/>", wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.readUTF8(tx, src)).get());
        } finally {
            wds.destroy();
        }
    }

    @Test
    public void anEntryCreatedByIdIsReadBackByThatId() throws Exception {
        WIZDataSource wds = WIZDataSource.createOrOpen("ws", tmp.getRoot()).get();
        try {
            // ifOk runs create only when the abstraction is available; the callback writes the
            // content and returns Result.none() for success, and the new Id maps to a readable
            // path through toPath.
            Result<Id, DSErr> created = wds.execute(DataSource.IsolationLevel.Serializable,
                    tx -> tx.getAbstraction(DSIdCreate.class).ifOk(c -> c.create(out -> {
                        out.write("<page/>".getBytes(StandardCharsets.UTF_8));
                        return Result.none();
                    })));
            assertFalse(String.valueOf(created), created.hasErr());
            assertEquals("<page/>", wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.readUTF8(tx, created.get().toPath())).get());
        } finally {
            wds.destroy();
        }
    }

    @Test
    public void undoTellsTheCommitHooksOnceTheLockIsLetGo() throws Exception {
        Path path = Path.create("project", "page1.xml");
        WIZDataSource wds = WIZDataSource.createOrOpen("ws", tmp.getRoot()).get();
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.writeUTF8(tx, path, "<page n=\"1\"/>"));
            // getCurrent records the snapshot holding version 1, taken before version 2 is
            // written.
            Snapshot first = wds.execute(DataSource.IsolationLevel.Serializable,
                    tx -> tx.getAbstraction(DSTransactionReverseCommit.class).ifOk(rc -> rc.getCurrent())).get();
            wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.writeUTF8(tx, path, "<page n=\"2\"/>"));

            // the hook reads the project on another thread, as the app's project listeners do
            List<String> told = Collections.synchronizedList(new ArrayList<>());
            // The hook reads the path on the other thread and waits up to 10 seconds; a timeout or
            // error is recorded as the exception text instead of the content, which fails the
            // equality check below.
            DSTransactionCommitHook.CommitHook hook = snapshot -> {
                Future<Result<String, DSErr>> read = other.submit(() -> wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.readUTF8(tx, path)));
                try {
                    told.add(snapshot.getId() + " " + read.get(10, TimeUnit.SECONDS).get());
                } catch (Exception e) {
                    told.add(snapshot.getId() + " " + e);
                }
            };
            // The hook is registered in a transaction of its own, before the undo runs.
            wds.execute(DataSource.IsolationLevel.Serializable, tx -> tx.getAbstraction(DSTransactionCommitHook.class).ifOk(h -> h.add(hook)));

            // reverseCommit to the first snapshot restores version 1 of the page.
            Result<None, DSErr> undone = wds.execute(DataSource.IsolationLevel.Serializable,
                    tx -> tx.getAbstraction(DSTransactionReverseCommit.class).ifOk(rc -> rc.reverseCommit(first)));
            assertFalse(String.valueOf(undone), undone.hasErr());
            // Exactly one entry is expected: the hook runs once, with the restored snapshot, and
            // the other thread reads version 1.
            assertEquals(List.of(first.getId() + " <page n=\"1\"/>"), told);
        } finally {
            // shutdownNow interrupts the reader thread even if its read is still waiting.
            other.shutdownNow();
            wds.destroy();
        }
    }
}
