/*
 * Builds git objects in a temporary storage and checks them: a one-entry tree that is hashed, made
 * master's head and then browsed through GitVFS, and a blob whose stored file must hash to git's
 * object id. Ids are computed the git way, as SHA-1 over a "type size\0" header followed by the
 * content.
 */
package de.brilaro.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.vfs.VirtualDataObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * D2: a git storage browsed as a file system, from the tree of its master head.
 */
public class GitVFSTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rootListsTheFilesOfMaster() throws Exception {
        String blob = "0123456789abcdef0123456789abcdef01234567";
        ByteArrayOutputStream tree = new ByteArrayOutputStream();
        // A tree entry is the mode, a space, the name and a zero byte, followed by the 20 raw
        // bytes of the entry's id parsed from its 40 hex characters, so the tree is 13 + 20 = 33
        // bytes and its header reads "tree 33\0".
        tree.write("100644 a.txt\0".getBytes(StandardCharsets.UTF_8));
        tree.write(GitUtil.parseHexBinary(blob));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(("tree " + tree.size() + "\0").getBytes(StandardCharsets.UTF_8));
        GitStorage storage = GitStorage.getInstance(tmp.getRoot());
        try {
            storage.hashObject(ObjectType.TREE, tree.size(), new ByteArrayInputStream(tree.toByteArray()), false);
            // digest(content) adds the tree bytes after the header already fed in, giving the id
            // that master must point to.
            storage.writeHead("master", GitUtil.getHex(sha1.digest(tree.toByteArray())));
            List<VirtualDataObject> children = new GitVFS(storage).getRoot().getChildren();
            assertEquals(1, children.size());
            assertEquals(blob, children.get(0).getId());
        } finally {
            storage.destroy();
        }
    }

    @Test
    public void aStoredObjectIsHashedAtItsFinalPlace() throws Exception {
        byte[] content = "hello".getBytes(StandardCharsets.UTF_8);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // "hello" is 5 bytes, hence the header "blob 5\0".
        sha1.update("blob 5\0".getBytes(StandardCharsets.UTF_8));
        GitStorage storage = GitStorage.getInstance(tmp.getRoot());
        try {
            GitObject stored = storage.hashObject(ObjectType.BLOB, content.length, new ByteArrayInputStream(content), false);
            assertTrue(stored.getFile().isFile());
            assertEquals(GitUtil.getHex(sha1.digest(content)), stored.calculateSha1());
        } finally {
            storage.destroy();
        }
    }
}
