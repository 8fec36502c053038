/*
 * Exercises the Wiz store end to end, mostly on repositories in JUnit temporary folders. It writes
 * blobs through a Stage and commits them, reads commit metadata and tree diffs from the two-commit
 * repository that WizExample builds, and round-trips that repository through an archive. It also
 * repacks it and runs reachability GC, then checks node hashing and pack writing at the node
 * level. Tests that open a Wiz close it in a finally block. allNodes records the hash of every
 * node that forEach visits, and the archive, repack and GC tests compare those sets before and
 * after to show no node is lost.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.exception.ChecksumMismatchException;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.pack.PackFileWriter;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.tree.MergeTree;
import com.brilaro.wiz.tree.TreeEntryStatus;

import io.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.None;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class WizEngineTest {
    /**
     * TemporaryFolder gives each test a fresh root that JUnit deletes afterwards, so repositories
     * never carry state from one test into another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void blobLargerThanABlockIsReadBackEqual() throws IOException {
        // The fixed seed gives the same 300,000 bytes on every run, so a failure repeats with the
        // same content.
        byte[] data = new byte[300_000];
        new Random(7).nextBytes(data);
        Wiz wiz = Wiz.createOrOpen(tmp.newFolder("big"));
        try {
            Stage stage = wiz.getStages().create();
            // The callback writes the whole content and returns None.NIL as its value; the
            // returned StreamInfo carries the blob node the stage produced.
            BlobWriter.StreamInfo<None> info = stage.putBlob(NamePath.wrap(Name.create("big.bin")), out -> {
                out.write(data);
                return None.NIL;
            });
            // The commit has time 1, no parents and the message "big", and it is made before
            // anything is read through wiz.getReader().
            stage.commit(1L, Collections.emptyList(), "big", stage.getTree(), Stage.OnCommitOption.DiscardOnSuccess);
            // A blob of this size is expected to be stored with the Reference encoding rather than
            // as embedded data.
            assertEquals(NodeBlob.DataEncoding.Reference, ((NodeBlob) info.getNode()).getEncoding());
            // readStream hands the blob's content stream to Streams::readFully, and getValue
            // returns the bytes it collected.
            byte[] back = wiz.getReader().readStream(info.getNode().getHash(), Streams::readFully).getValue();
            assertArrayEquals(data, back);
        } finally {
            wiz.close();
        }
    }

    @Test
    public void blobStagedMemoryMappedIsReadBackEqual() throws IOException {
        // This is the same write, commit and read flow as above, but the stage uses the MMAP
        // access mode instead of the mode that createDefaultV1 sets.
        Options options = Options.OptionsBuilder.createDefaultV1().setStageMode(Options.DataAccessMode.MMAP).create();
        Wiz wiz = Wiz.createOrOpen(options, tmp.newFolder("mmap"));
        try {
            Stage stage = wiz.getStages().create();
            BlobWriter.StreamInfo<None> info = stage.putBlob(NamePath.wrap(Name.create("a.txt")), out -> {
                out.write("mapped".getBytes("UTF-8"));
                return None.NIL;
            });
            stage.commit(1L, Collections.emptyList(), "mmap", stage.getTree(), Stage.OnCommitOption.DiscardOnSuccess);
            byte[] back = wiz.getReader().readStream(info.getNode().getHash(), Streams::readFully).getValue();
            assertEquals("mapped", new String(back, "UTF-8"));
        } finally {
            wiz.close();
        }
    }

    @Test
    public void commitWithParentAndMessageIsReadBack() throws IOException {
        File dir = tmp.newFolder("c");
        // The assertions below expect WizExample to leave two commits on master: the second has
        // the message "second" and time 2000, and its parent is the commit tagged v1.
        NodeCommit second = WizExample.create(dir);
        Wiz wiz = Wiz.createOrOpen(dir);
        try {
            NodeCommit.Commit c = wiz.getReader().getCommit(second.getHash());
            assertEquals("second", c.getMessage());
            assertEquals(2000L, c.getTime());
            // The first parent of the second commit must be the commit that the v1 tag points at.
            assertEquals(wiz.getTag("v1").getCommit(), c.getParents().get(0));
            assertEquals(2, wiz.getCommits("master").size());
        } finally {
            wiz.close();
        }
    }

    @Test
    public void mergeTreeDiffListsTheChanges() throws IOException {
        File dir = tmp.newFolder("d");
        NodeCommit second = WizExample.create(dir);
        Wiz wiz = Wiz.createOrOpen(dir);
        try {
            NodeCommit.Commit first = wiz.getReader().getCommit(second.getCommit().getParents().get(0));
            MergeTree newer = MergeTree.load(wiz.getReader(), second.getCommit());
            MergeTree older = MergeTree.load(wiz.getReader(), first);
            // diff lists what the newer tree has relative to the older one; the only expected
            // change is notes.txt, added by the second commit.
            List<MergeTree.FlatEntry> diff = newer.getRoot().diff(NamePath.getRoot(), older.getRoot());
            assertEquals(1, diff.size());
            assertEquals(TreeEntryStatus.Added, diff.get(0).getStatus());
            assertEquals(NamePath.wrap(Name.create("notes.txt")), diff.get(0).getPath());
            // Swapping the two sides must turn the same change into Removed.
            assertEquals(TreeEntryStatus.Removed, older.getRoot().diff(NamePath.getRoot(), newer.getRoot()).get(0).getStatus());
        } finally {
            wiz.close();
        }
    }

    @Test
    public void archiveAndBackKeepsEveryNode() throws IOException {
        File dir = tmp.newFolder("a");
        WizExample.create(dir);
        File archive = new File(tmp.getRoot(), "a.awiz");
        File back = new File(tmp.getRoot(), "back");
        Wiz wiz = Wiz.createOrOpen(dir);
        Set<Hash> nodes;
        try {
            // The node set is captured and the repository is closed before the archive is checked
            // or converted.
            nodes = allNodes(wiz);
            Archive.asArchive(wiz, archive);
        } finally {
            wiz.close();
        }
        Options options = Options.OptionsBuilder.createDefaultV1().create();
        assertTrue(Archive.isArchive(options, archive));
        // The archive is converted into a new repository at the back folder, which is then opened
        // like any other Wiz.
        Archive.asWiz(options, archive, back, Archive.ConvertOption.Copy);
        Wiz restored = Wiz.createOrOpen(back);
        try {
            // containsAll rather than equals: the restored repository may hold extra nodes, and
            // the test only requires that none of the original ones is missing.
            assertTrue(allNodes(restored).containsAll(nodes));
            assertEquals(2, restored.getCommits("master").size());
            assertNotNull(restored.getTag("v1"));
        } finally {
            restored.close();
        }
    }

    @Test
    public void repackKeepsEveryNodeReadable() throws IOException {
        File dir = tmp.newFolder("r");
        WizExample.create(dir);
        Wiz wiz = Wiz.createOrOpen(dir);
        try {
            Set<Hash> nodes = allNodes(wiz);
            // WizExample leaves two pack files; toSingleFile must merge them into one.
            assertEquals(2, wiz.getPackFiles().size());
            wiz.repack(Repack.toSingleFile());
            assertEquals(1, wiz.getPackFiles().size());
            // Each node is read on its own so that a missing one fails with its hash as the
            // message.
            for (Hash h : nodes) {
                assertNotNull(h.toString(), wiz.getReader().readNode(h));
            }
            assertEquals(nodes, allNodes(wiz));
        } finally {
            wiz.close();
        }
    }

    @Test
    public void reachableGcRunTwiceKeepsEveryNode() throws IOException {
        File dir = tmp.newFolder("g");
        WizExample.create(dir);
        Wiz wiz = Wiz.createOrOpen(dir);
        try {
            // The set taken after the first GC pass is the reachable set; the second pass must
            // keep exactly that set in a single pack file, so GC is idempotent.
            wiz.repack(Repack.gcPackReachable());
            Set<Hash> nodes = allNodes(wiz);
            wiz.repack(Repack.gcPackReachable());
            assertEquals(1, wiz.getPackFiles().size());
            assertEquals(nodes, allNodes(wiz));
        } finally {
            wiz.close();
        }
    }

    @Test
    public void referencedBlobIsFoundByItsContentHashAndLength() throws IOException {
        Options options = Options.OptionsBuilder.createDefaultV1().create();
        Hash content = NodeBlob.hashBinaryStream(options, new byte[]{1}, 0, 1);
        // The reference declares 3,000,000,000 bytes, more than Integer.MAX_VALUE (2,147,483,647),
        // so the length must survive as a long; the written bytes are discarded and only the
        // node's hash is checked.
        NodeBlob blob = new FactoryNodes(options).writeBlobReference(new DataOutputStream(new ByteArrayOutputStream()), content, 3_000_000_000L, content);
        assertEquals(blob.getHash(), NodeBlob.calculateHash(options, content, 3_000_000_000L));
    }

    @Test
    public void nodeWrittenAfterARejectedNodeIsReadBack() throws IOException {
        // With blob checksum validation on, the writer compares a blob's content against its
        // stored hash.
        Options options = Options.OptionsBuilder.createDefaultV1().setValidateBlobChecksums(true).create();
        FactoryNodes nodes = new FactoryNodes(options);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        nodes.writeBlobEmbedded(new DataOutputStream(buf), new byte[]{1}, 0, 1);
        byte[] bytes = buf.toByteArray();
        bytes[1] ^= 1; // the stored hash, right after the type, no longer fits the content
        // parse accepts the altered bytes; the mismatch is expected to show up only when the node
        // is written.
        Node bad = nodes.parse(new DataInputStream(new ByteArrayInputStream(bytes)));
        PackFileWriter writer = PackFileWriter.create(options, new File(tmp.getRoot(), "p.pack"));
        try {
            try {
                // write must throw ChecksumMismatchException; fail() catches the case where it
                // returns normally.
                writer.write(bad);
                fail();
            } catch (ChecksumMismatchException expected) {
            }
            // After the rejection the same writer must still store and read back a new blob, so a
            // failed write must not leave it unusable.
            NodeBlob good = writer.writeBlob(new byte[]{2}, 0, 1);
            assertEquals(good.getHash(), writer.readNode(good.getHash()).getHash());
        } finally {
            writer.close();
        }
    }

    /**
     * The HashSet drops repeated hashes, and returning Continue keeps forEach visiting until every
     * node has been seen.
     */
    static Set<Hash> allNodes(Wiz wiz) throws IOException {
        Set<Hash> res = new HashSet<>();
        wiz.forEach(n -> {
            res.add(n.getHash());
            return VisitResult.Continue;
        });
        return res;
    }
}
