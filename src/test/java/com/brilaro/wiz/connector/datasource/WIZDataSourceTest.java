package com.brilaro.wiz.connector.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.dao.Path;

/**
 * L6: a transaction commits a file into the repository's head; a second transaction, on the
 * repository opened again, reads it back.
 */
public class WIZDataSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void committedFileIsReadBackByTheNextTransaction() throws Exception {
        Path path = Path.create("project", "page1.xml");
        WIZDataSource wds = WIZDataSource.createOrOpen("ws", tmp.getRoot()).get();
        Result<None, DSErr> written = wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.writeUTF8(tx, path, "<page/>"));
        assertFalse(String.valueOf(written), written.hasErr());
        assertNotNull(wds.getWiz().getHead("master"));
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
            Result<None, DSErr> moved = wds.execute(DataSource.IsolationLevel.Serializable,
                    tx -> tx.getAbstraction(DSPathMove.class).get().move(src, dst));
            assertFalse(String.valueOf(moved), moved.hasErr());
            assertEquals("<page/>", wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.readUTF8(tx, dst)).get());
            assertTrue(wds.execute(DataSource.IsolationLevel.Serializable, tx -> DS.readUTF8(tx, src)).hasErr());
        } finally {
            wds.destroy();
        }
    }
}
