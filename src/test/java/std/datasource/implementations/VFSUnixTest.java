/*
 * Tests VFSUnix as a data source over a temporary folder registered as a root, which holds a.txt
 * with "A" and b.txt with "B" before each test. Transactions at Serializable isolation must commit
 * or roll back a write, a move and a delete together, give way with ResourceLocked rather than
 * hang when two of them take roots in opposite order, and be refused outside any root. Queries by
 * path, by id and through a pool are checked too.
 */
package std.datasource.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Phaser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

public class VFSUnixTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fresh VFSUnix per test, so roots registered in one test do not reach another.
     */
    private VFSUnix vfs;
    private Path root;

    @Before
    public void setUp() {
        vfs = new VFSUnix();
        root = Path.fromFile(tmp.getRoot());
        // The root is registered with isolation None; a Serializable transaction outside any root
        // is refused, as a later test shows.
        DS.addRoot(vfs, DataSource.IsolationLevel.None, root).assertOk();
        DS.writeUTF8(vfs, Path.createChild(root, "a.txt"), "A").assertOk();
        DS.writeUTF8(vfs, Path.createChild(root, "b.txt"), "B").assertOk();
    }

    /**
     * writes c.txt, moves a.txt to sub/a2.txt and deletes b.txt, then ends with the given result
     */
    private Result<None, DSErr> changeAll(Result<None, DSErr> end) {
        // The result the callback returns decides the outcome: an ok result commits, an error
        // rolls every step back, and execute hands that result to the caller.
        return vfs.execute(DataSource.IsolationLevel.Serializable, tx -> {
            DS.writeUTF8(tx, Path.createChild(root, "c.txt"), "C").assertOk();
            // The move into sub creates that folder, which the committed test then finds in the
            // root.
            tx.getAbstraction(DSPathMove.class).get().move(Path.createChild(root, "a.txt"), Path.createChild(root, "sub", "a2.txt")).assertOk();
            tx.getAbstraction(DSPathDelete.class).get().delete(Path.createChild(root, "b.txt")).assertOk();
            return end;
        });
    }

    private List<String> names(DSQuery.Query query) {
        List<String> names = new ArrayList<>();
        for (DTO dto : DS.query(vfs, query).get()) {
            // Entries without a display name are added as null.
            names.add(dto.get(DTDisplayName.class, null));
        }
        return names;
    }

    private List<String> children(Path path) {
        return names(Queries.getMaster(QueryByFilterPathChildren.class).create(DSQuery.ProjectionBuilder.all(), path));
    }

    @Test
    public void committedTransactionWritesMovesAndDeletes() {
        assertTrue(changeAll(Result.none()).isOk());

        // With a.txt moved away and b.txt deleted, only the new file and the folder remain; the
        // expected lists are in name order.
        assertEquals(List.of("c.txt", "sub"), children(root));
        assertEquals("C", DS.readUTF8(vfs, Path.createChild(root, "c.txt")).get());
        assertEquals("A", DS.readUTF8(vfs, Path.createChild(root, "sub", "a2.txt")).get());
    }

    @Test
    public void rolledBackTransactionLeavesFolderUnchanged() {
        // c.txt already holds "old", so the rollback must restore overwritten content, not just
        // remove a new file.
        DS.writeUTF8(vfs, Path.createChild(root, "c.txt"), "old").assertOk();

        assertTrue(changeAll(Result.err(new DSErr(DSErr.DSErrType.NoData, "abort"))).hasErr());

        assertEquals(List.of("a.txt", "b.txt", "c.txt"), children(root));
        assertEquals("A", DS.readUTF8(vfs, Path.createChild(root, "a.txt")).get());
        assertEquals("B", DS.readUTF8(vfs, Path.createChild(root, "b.txt")).get());
        assertEquals("old", DS.readUTF8(vfs, Path.createChild(root, "c.txt")).get());
        // The folder that the move created is gone from disk as well.
        assertFalse(new File(tmp.getRoot(), "sub").exists());
    }

    @Test(timeout = 30000)
    public void transactionsTakingTwoRootsInOppositeOrderDoNotWaitForever() throws Exception {
        Path a = Path.createChild(root, "ra");
        Path b = Path.createChild(root, "rb");
        DS.addRoot(vfs, DataSource.IsolationLevel.None, a).assertOk();
        DS.addRoot(vfs, DataSource.IsolationLevel.None, b).assertOk();
        // Each transaction writes into its first root and then waits at the phaser until the other
        // has done the same, so both hold one root when they ask for the second.
        Phaser bothHoldOneRoot = new Phaser(2);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<Result<None, DSErr>>> results = new ArrayList<>();
        for (Path[] order : new Path[][] {{a, b}, {b, a}}) {
            results.add(pool.submit(() -> vfs.execute(DataSource.IsolationLevel.Serializable, tx -> {
                DS.writeUTF8(tx, Path.createChild(order[0], "x.txt"), "X").assertOk();
                bothHoldOneRoot.arriveAndAwaitAdvance();
                return DS.writeUTF8(tx, Path.createChild(order[1], "y.txt"), "Y");
            })));
        }
        Result<None, DSErr> first = results.get(0).get();
        Result<None, DSErr> second = results.get(1).get();
        pool.shutdown();

        // one of them gives way and rolls back, the other completes
        assertTrue(first.isOk() != second.isOk());
        assertEquals(DSErr.DSErrType.ResourceLocked, (first.isOk() ? second : first).getErr().getType());
        assertEquals(List.of("x.txt"), children(first.isOk() ? a : b));
        assertEquals(List.of("y.txt"), children(first.isOk() ? b : a));
    }

    @Test
    public void serializableOutsideOfRootsIsRefused() {
        // The temporary folder's parent lies outside every registered root.
        Path outside = Path.createChild(root.getParent().get(), "elsewhere.txt");
        Result<None, DSErr> res = vfs.execute(DataSource.IsolationLevel.Serializable, tx -> DS.writeUTF8(tx, outside, "x"));
        assertEquals(DSErr.DSErrType.UnsupportedIsolationLevel, res.getErr().getType());
    }

    @Test
    public void queriesByPathAndChildren() {
        // Writing d/e.txt creates the folder d on the way.
        DS.writeUTF8(vfs, Path.createChild(root, "d", "e.txt"), "E").assertOk();

        assertEquals(List.of("a.txt", "b.txt", "d"), children(root));
        // The same children come back when the parent is given as an id made from the path and the
        // source's id.
        assertEquals(List.of("a.txt", "b.txt", "d"),
                names(Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.all(), root.toId(vfs.getId()))));
        assertEquals(List.of("e.txt"), children(Path.createChild(root, "d")));

        List<DTO> d = DS.query(vfs, Queries.getMaster(QueryByFilterPath.class).create(DSQuery.ProjectionBuilder.all(), Path.createChild(root, "d"))).get();
        assertEquals(1, d.size());
        assertEquals(DTEntryType.EntryType.Directory, d.get(0).get(DTEntryType.class).get());
        // A path that does not exist yields an error, not an empty list.
        assertTrue(DS.query(vfs, Queries.getMaster(QueryByFilterPath.class).create(DSQuery.ProjectionBuilder.all(), Path.createChild(root, "missing"))).hasErr());
    }

    @Test
    public void callsByIdThroughAPool() {
        // Every call below goes through the pool and addresses its target by id.
        DSHandle pool = DataSourcePool.create(vfs);
        DS.mkdirs(pool, Path.createChild(root, "made").toId(vfs.getId())).assertOk();
        assertTrue(new File(tmp.getRoot(), "made").isDirectory());
        var file = Path.createChild(Path.createChild(root, "made"), "f.txt").toId(vfs.getId());
        DS.writeBytes(pool, file, "pooled".getBytes(StandardCharsets.UTF_8)).assertOk();
        assertEquals("pooled", new String(DS.readBytes(pool, file).get(), StandardCharsets.UTF_8));
        DS.delete(pool, file).assertOk();
        assertFalse(new File(tmp.getRoot(), "made/f.txt").exists());
    }
}
