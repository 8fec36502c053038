/*
 * Builds a small folder and two zip files in a JUnit temporary folder and walks them through the
 * virtual file system. VFS_Filesystem.wrap turns a folder URI into a container object, and
 * VFS_ZipFileReadOnly exposes a zip's entries as a tree under getRoot. Two helpers collect the ids
 * of a node's children and read a node's content as UTF-8 through its OperationStreamRead
 * abstraction. Each zip file system is destroyed in finally after use.
 */
package de.brilaro.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.vfs.filesystem.VFS_Filesystem;
import de.brilaro.vfs.filesystem.VFS_ZipFileReadOnly;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * D7: the legacy VFS lists a folder of the file system and reads a file inside a zip.
 */
public class LegacyVFSTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The ids keep getChildren's order, so assertions on exact lists also check ordering.
     */
    private static List<String> ids(VirtualDataObject vdo) throws Exception {
        List<String> ids = new ArrayList<>();
        for (VirtualDataObject child : vdo.getChildren()) {
            ids.add(child.getId());
        }
        return ids;
    }

    private static String read(VirtualDataObject vdo) throws Exception {
        // getAbstraction looks the read operation up by its class; try-with-resources closes the
        // stream it opens.
        try (InputStream in = vdo.getAbstraction(OperationStreamRead.class).readStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void listsAFolderAndReadsAFileInAZip() throws Exception {
        File folder = tmp.newFolder("photos");
        // b.jpg is written before a.txt, so the expected listing a.txt, b.jpg does not follow
        // creation order.
        Files.write(new File(folder, "b.jpg").toPath(), new byte[]{1});
        Files.write(new File(folder, "a.txt").toPath(), "A".getBytes(StandardCharsets.UTF_8));
        VFS_Filesystem fs = VFS_Filesystem.getInstance();
        VirtualDataObject dir = fs.wrap(fs.toURI(folder));
        assertTrue(dir.isContainer());
        assertEquals(List.of("a.txt", "b.jpg"), ids(dir));
        assertEquals("A", read(dir.getChild("a.txt")));

        File zipFile = tmp.newFile("p.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zip.putNextEntry(new ZipEntry("top.txt"));
            zip.write("T".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("dir/x.txt"));
            zip.write("X".getBytes(StandardCharsets.UTF_8));
        }
        // The name "zip" is the first part of the URIs that address this system's entries, as
        // VFSURI.create shows below.
        VFS_ZipFileReadOnly vfs = new VFS_ZipFileReadOnly("zip", zipFile);
        try {
            List<String> top = ids(vfs.getRoot());
            // The two children are top.txt and dir; the zip has no entry of its own for dir, only
            // the prefix of dir/x.txt. containsAll is used because the order here is not asserted.
            assertEquals(2, top.size());
            assertTrue(top.containsAll(List.of("top.txt", "dir")));
            VirtualDataObject x = vfs.getRoot().getChild("dir").getChild("x.txt");
            assertEquals("X", read(x));
            // A URI built from the system name and path parts wraps to an object equal to the one
            // reached by walking the tree.
            assertEquals(x, vfs.wrap(VFSURI.create("zip", "dir", "x.txt")));
            assertEquals("dir", x.getParent().getId());
        } finally {
            vfs.destroy();
        }

        // a one-letter folder first reached through its subfolder, and a name also found higher up
        File zipFile2 = tmp.newFile("q.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile2))) {
            // The entries carry no data. d has no entry of its own and first appears through
            // d/e/a.txt, so e is listed before d/a.txt, while a.txt also exists at the root.
            for (String name : List.of("a.txt", "d/e/a.txt", "d/a.txt")) {
                zip.putNextEntry(new ZipEntry(name));
            }
        }
        VFS_ZipFileReadOnly vfs2 = new VFS_ZipFileReadOnly("zip", zipFile2);
        try {
            assertEquals(List.of("e", "a.txt"), ids(vfs2.getRoot().getChild("d")));
        } finally {
            vfs2.destroy();
        }
    }
}
