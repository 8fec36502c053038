/*
 * Tests Repair in FULL_HISTORY_REBUILD mode on repositories built by WizExample and then damaged
 * on disk. The first test deletes the master index and overwrites the tail of one pack. It then
 * checks that the rebuilt copy still has both master commits, the v1 tag and the content of
 * docs/readme.txt. The second test adds a blob of several megabytes in a commit that a later
 * commit removes, points a dev head at that later commit and corrupts the middle of the blob's
 * pack. It then checks that WizCheck finds the rebuilt repository OK.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.fsck.WizCheck;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.tree.MergeTree;

import io.Streams;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

import std.None;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class RepairTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fullHistoryRebuildOfARepositoryWithoutIndexes() throws IOException {
        File src = tmp.newFolder("src");
        WizExample.create(src);
        // the master index is gone and the index node of one pack is damaged
        assertTrue(new File(src, "wiz.idx").delete());
        // Takes the first regular file found under packs; which pack that is depends on the
        // listing order.
        File pack = io.Files.listRecursive(new File(src, "packs")).stream().filter(File::isFile).findFirst().get();
        try (RandomAccessFile raf = new RandomAccessFile(pack, "rw")) {
            // Writes a long over the last 8 bytes, so what the pack keeps at its end no longer
            // matches its content.
            raf.seek(raf.length() - 8);
            raf.writeLong(3);
        }

        File dst = new File(tmp.getRoot(), "dst");
        // Repair reads src and writes a new repository into dst, which does not exist beforehand,
        // so src stays as damaged as it is.
        new Repair(src, dst).repair(Options.OptionsBuilder.createDefaultV1().create(), Repair.RepairMode.FULL_HISTORY_REBUILD);

        Wiz wiz = Wiz.createOrOpen(dst);
        try {
            List<NodeCommit> commits = wiz.getCommits("master");
            // Index 0 is the newest commit; master is listed from its head backwards.
            assertEquals(2, commits.size());
            assertEquals("second", commits.get(0).getCommit().getMessage());
            assertEquals("first", commits.get(1).getCommit().getMessage());
            assertNotNull(wiz.getTag("v1"));
            MergeTree tree = MergeTree.load(wiz.getReader(), commits.get(0).getCommit());
            // The cast holds because readme.txt is a file, so its tree entry is a blob leaf.
            MergeTree.TreeNodeBlob readme = (MergeTree.TreeNodeBlob) tree.getRoot().getFromTree(NamePath.wrap(Name.create("docs"), Name.create("readme.txt")));
            // readFully turns the blob stream into one byte array, and getValue unwraps the
            // result.
            byte[] data = wiz.getReader().readStream(readme.getBlob(), Streams::readFully).getValue();
            assertEquals("hello wiz", new String(data, StandardCharsets.UTF_8));
        } finally {
            wiz.close();
        }
    }

    @Test
    public void aRepositoryRebuiltFromADamagedOneChecksOk() throws IOException {
        File src = tmp.newFolder("damaged");
        NodeCommit first = WizExample.create(src);
        Wiz wiz = Wiz.createOrOpen(src);
        // a large file in a pack of its own, removed again by the next commit, to which a second head points
        byte[] big = new byte[3_000_000];
        // A fixed seed gives the same random content, and so the same pack layout, on every run.
        new Random(1).nextBytes(big);
        Stage stage = wiz.getStages().create();
        stage.putBlob(NamePath.wrap(Name.create("big.bin")), out -> {
            out.write(big);
            return None.NIL;
        });
        MergeTree tree = MergeTree.load(wiz.getReader(), first.getCommit());
        tree.getRoot().mergeTree(stage.getTree().getRoot());
        // The time is the parent's plus one, so the commit is strictly later; the tree is the
        // first commit's tree with big.bin merged in.
        NodeCommit withBig = stage.commit(first.getCommit().getTime() + 1, List.of(first.getHash()), "big", tree, Stage.OnCommitOption.DiscardOnSuccess);
        // Picks the largest pack file, expected to be the one holding big.bin, since 3,000,000
        // random bytes outweigh the example's other content.
        File bigPack = io.Files.listRecursive(new File(src, "packs")).stream().filter(File::isFile).max((a, b) -> Long.compare(a.length(), b.length())).get();
        stage = wiz.getStages().create();
        stage.remove(NamePath.wrap(Name.create("big.bin")));
        tree = MergeTree.load(wiz.getReader(), withBig.getCommit());
        tree.getRoot().mergeTree(stage.getTree().getRoot());
        NodeCommit without = stage.commit(withBig.getCommit().getTime() + 1, List.of(withBig.getHash()), "without big", tree, Stage.OnCommitOption.DiscardOnSuccess);
        // The dev head keeps the commit without big.bin reachable, and through its parent also the
        // damaged blob, so the repair must deal with it.
        wiz.setHead("dev", without.getHash());
        // The repository is closed before the raw write, so no open handle works on stale bytes.
        wiz.close();
        // one block of the large file is damaged
        try (RandomAccessFile raf = new RandomAccessFile(bigPack, "rw")) {
            // Writes into the middle of the pack, away from both its start and its end.
            raf.seek(raf.length() / 2);
            raf.writeLong(0x5555555555555555L);
        }

        File dst = new File(tmp.getRoot(), "rebuilt");
        new Repair(src, dst).repair(Options.OptionsBuilder.createDefaultV1().create(), Repair.RepairMode.FULL_HISTORY_REBUILD);
        // The check runs only on the rebuilt copy; OK means the checker finds no inconsistency
        // there, although one block of the source was damaged.
        assertEquals(WizCheck.VerifierResult.OK, new WizCheck(Options.OptionsBuilder.createDefaultV1().create(), dst).check());
    }
}
