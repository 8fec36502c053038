/*
 * Drives the wiz command line in-process and checks what it prints for usage, version, status,
 * show-ref, ls-tree and fsck. Most cases call Main.main through run. It swaps System.out and
 * user.dir for the call and puts both back afterwards, so commands act on the given folder and
 * their output is captured as UTF-8 text. Repositories come from WizExample, written into the .wiz
 * folder of a fresh temporary folder.
 */
package com.brilaro.wiz.app.console;

import com.brilaro.wiz.WizExample;
import com.brilaro.wiz.node.NodeCommit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs the command line in the given folder and returns what it printed.
     */
    private static String run(File dir, String... args) throws IOException {
        // Both values are saved first so the finally block can restore them even if the command
        // throws. Otherwise later tests would print into the buffer or run in the wrong folder.
        PrintStream out = System.out;
        String userDir = System.getProperty("user.dir");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        System.setProperty("user.dir", dir.getAbsolutePath());
        try {
            Main.main(args);
        } finally {
            System.setOut(out);
            System.setProperty("user.dir", userDir);
        }
        return buf.toString("UTF-8");
    }

    private File example() throws IOException {
        File dir = tmp.newFolder();
        WizExample.create(new File(dir, ".wiz"));
        return dir;
    }

    @Test
    public void usageAndVersion() throws IOException {
        File dir = tmp.getRoot();
        for (String[] args : new String[][]{{}, {"help"}, {"--help"}}) {
            assertTrue(run(dir, args).startsWith("usage: wiz [--version] <command> [<args>]"));
        }
        assertTrue(run(dir, "version").startsWith("wiz version 0.1.0 Alpha ("));
        assertTrue(run(dir, "--version").startsWith("wiz version 0.1.0 Alpha ("));
    }

    @Test
    public void outsideARepositoryFailsWithExitCode1() throws Exception {
        // An exit status can only be read from another JVM, so the command runs as a child process
        // with this JVM's java binary and class path. Its stderr is merged into the output that is
        // read.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "status")
                .directory(tmp.getRoot()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, p.waitFor());
        assertTrue(out, out.contains("fatal: Not a wiz repository (or any of the parent directories): .wiz"));
    }

    @Test
    public void statusGivesAnEmptyWizItsLayout() throws IOException {
        File dir = tmp.newFolder();
        File wiz = new File(dir, ".wiz");
        assertTrue(wiz.mkdir());
        File sub = new File(dir, "sub");
        assertTrue(sub.mkdir());
        // Running status in sub finds .wiz in the parent folder, prints nothing and creates the
        // missing layout inside it.
        assertEquals("", run(sub, "status"));
        for (String f : new String[]{"packs", "refs/heads", "refs/tags", "refs/lists", "wiz.idx"}) {
            assertTrue(f, new File(wiz, f).exists());
        }
    }

    @Test
    public void showRefListsHeadsAndTags() throws IOException {
        File dir = example();
        String out = run(dir, "show-ref");
        // Heads are listed before tags, each line a 64 hex digit hash followed by the ref name.
        assertTrue(out, out.matches("(?s)[0-9a-f]{64} refs/heads/master\n[0-9a-f]{64} refs/tags/v1\n"));
    }

    @Test
    public void lsTreeListsACommitsRootTree() throws IOException {
        File dir = example();
        String master = run(dir, "show-ref").substring(0, 64);
        String out = run(dir, "ls-tree", master);
        String[] lines = out.split("\n");
        assertEquals(2, lines.length);
        assertTrue(out, lines[0].matches("Tree [0-9a-f]{64}\tdocs"));
        assertTrue(out, lines[1].matches("Blob [0-9a-f]{64}\tnotes.txt"));
        // Each line starts with a 5 character kind such as "Blob ", so the 64 hex digit hash runs
        // from index 5 to 69.
        String blob = lines[1].substring(5, 69);
        assertEquals("fatal: not a tree object\n", run(dir, "ls-tree", blob));
        String docs = lines[0].substring(5, 69);
        assertTrue(run(dir, "ls-tree", docs).matches("Blob [0-9a-f]{64}\treadme.txt\n"));
    }

    @Test
    public void fsckChecksEveryPackAndReportsADamagedOne() throws IOException {
        File dir = example();
        String out = run(dir, "fsck");
        assertTrue(out, out.contains("Checking pack files: 2\n"));
        // Splitting on "\rOk: /" gives one more piece than there are matches, so subtracting one
        // counts the packs reported as fine, here 2.
        assertEquals(out, 2, out.split("\rOk: /").length - 1);
        assertTrue(out, out.contains("\nmaster -> "));

        // flip a byte of the stream hash of the first node (an embedded blob) of one pack
        List<File> packs;
        // Sorting the walked paths makes packs.get(0) the same pack on every run.
        try (Stream<java.nio.file.Path> s = Files.walk(new File(dir, ".wiz/packs").toPath())) {
            packs = s.filter(Files::isRegularFile).map(java.nio.file.Path::toFile).sorted().collect(Collectors.toList());
        }
        try (RandomAccessFile raf = new RandomAccessFile(packs.get(0), "rw")) {
            // The offset adds up to 49. XOR with 0xff changes every bit of that byte, so the pack
            // no longer matches its checksum.
            raf.seek(8 + 1 + 32 + 4 + 1 + 3);
            int b = raf.read();
            raf.seek(8 + 1 + 32 + 4 + 1 + 3);
            raf.write(b ^ 0xff);
        }
        out = run(dir, "fsck");
        assertTrue(out, out.contains("Failed: " + packs.get(0)));
        assertTrue(out, out.contains("failsChkSums=1"));
        // Only the other pack is still reported as fine.
        assertEquals(out, 1, out.split("\rOk: /").length - 1);
        assertFalse(out.contains("Ok: " + packs.get(0)));
    }
}
