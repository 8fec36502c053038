/*
 * Migration hook for an older app generation that reports nothing to import from workspaces,
 * archives or paths. It also offers static helpers that classify and unpack project archive files.
 * isCWX2 first checks the zip signature and then rules out the pack format with isAWIZ, so no file
 * is classed as both. unzip streams each zip entry into a destination folder after checking that
 * the entry's canonical path stays inside it.
 */
package de.brilaro.cewe.project.mps2016;

import com.brilaro.wiz.Archive;
import com.brilaro.wiz.Options;

import de.brilaro.cewe.project.CWWorkspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import std.None;
import std.Result;

/**
 * The 2016 app generation. Its projects are wiz repositories like the current ones, so a
 * workspace of it needs no import; its project archives, CWX2 (a zip of the project's wiz folder)
 * and AWIZ (a wiz pack archive), are imported by {@link CWWorkspace#importArchive(File)}.
 */
public final class MPS_2016 implements CWWorkspace.CWWorkspaceMigration {
    public MPS_2016() {
    }

    @Override
    public boolean isWorkspaceImportNeeded(List<File> paths) {
        // Always false, so workspaces of this generation are used as they are.
        return false;
    }

    @Override
    public List<CWWorkspace.CWDetachedProject> scanArchive(File archive) {
        // An empty mutable list: this hook offers no detached projects.
        return new ArrayList<>(0);
    }

    @Override
    public List<CWWorkspace.CWDetachedProject> scanPaths(List<File> paths) {
        return new ArrayList<>(0);
    }

    /**
     * True for an AWIZ archive (a wiz pack with wiz metadata).
     */
    public static boolean isAWIZ(File archive) {
        // The check uses the default V1 options.
        return Archive.isArchive(Options.OptionsBuilder.createDefaultV1().create(), archive);
    }

    /**
     * True for a zip file that is no AWIZ archive.
     */
    public static boolean isCWX2(File archive) {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(archive)) {
            // A file shorter than four bytes cannot carry the signature; read errors also answer
            // false instead of throwing.
            if (in.read(head) != 4) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        // The bytes 'P', 'K', 3, 4 are the zip local file header signature; the AWIZ test runs
        // only once this cheap byte test has passed.
        return head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4 && !isAWIZ(archive);
    }

    /**
     * Extracts the zip into dst; entries that would land outside dst are refused.
     */
    public static Result<None, IOException> unzip(File archive, File dst) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            // The trailing separator stops a sibling such as /out/dir2 from passing a prefix test
            // meant for /out/dir.
            String root = dst.getCanonicalPath() + File.separator;
            ZipEntry entry;
            byte[] buf = new byte[64 * 1024];
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(dst, entry.getName());
                // Canonical paths resolve segments such as .., so an entry named ../x is refused
                // before anything is written for it.
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("zip entry outside of the target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // An existing directory is accepted; a failing mkdirs aborts the whole
                    // extraction.
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("cannot create " + target);
                    }
                    continue;
                }
                File parent = target.getParentFile();
                // Entries can arrive without their own directory entry, so missing parents are
                // created here.
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    // The zip stream reads only the current entry and stops at its end, so each
                    // file gets exactly its own bytes.
                    while ((n = zip.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
            return Result.none();
        } catch (IOException e) {
            // Any I/O failure, including a refused entry, ends extraction, and files already
            // written stay in dst.
            return Result.err(e);
        }
    }
}
