/*
 * Finds old-format projects to migrate: under each base path it looks for the workspace folder,
 * and every entry inside that folder is tested by walking up to three levels of its contents for
 * characteristic file suffixes. Entries that contain .mcf or .cewedata files but no .ppm or
 * prints.xml file become MCFProject instances. isWorkspaceImportNeeded runs the same scan but
 * stops at the first candidate, and scanArchive accepts any zip that can be opened as one project.
 */
package de.brilaro.cewe.project.mps2x;

import de.brilaro.cewe.project.CWWorkspace;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipFile;

import org.slf4j.LoggerFactory;

/**
 * Handle import of the MPS2.x mcf format.
 */
public final class MPS_2x implements CWWorkspace.CWWorkspaceMigration {
    /**
     * The serialization type is constant 0 for the MCF importer
     */
    private static final int SERIALIZATION_TYPE_MCF = 0;


    // both spellings of the workspace folder are checked
    private static List<File> getWorkspacePaths(List<File> basePaths) {
        // The set plus the isSameFile check keeps a folder from being added twice, for example
        // when both names resolve to one folder on a case-insensitive file system.
        Set<File> ret = new HashSet<>();
        final String[] sub = new String[]{"My Cewe Projects", "My CEWE Projects"};
        for (File basePath : basePaths) {
            for (String pathName : sub) {
                File p = new File(basePath, pathName);
                if (p.isDirectory() && !containsSameFile(ret, p)) {
                    ret.add(p);
                }
            }
        }
        return new ArrayList<>(ret);
    }

    private static boolean containsSameFile(Set<File> files, File p) {
        for (File f : files) {
            try {
                if (Files.isSameFile(f.toPath(), p.toPath())) {
                    return true;
                }
            } catch (IOException e) {
                // folders that cannot be compared are treated as distinct
            }
        }
        return false;
    }

    @Override
    public List<CWWorkspace.CWDetachedProject> scanPaths(List<File> paths) {
        return scanPaths(paths, false);
    }

    private List<CWWorkspace.CWDetachedProject> scanPaths(List<File> paths, boolean abortAfterOne) {
        List<File> workspacePaths = getWorkspacePaths(paths);
        ArrayList<CWWorkspace.CWDetachedProject> res = new ArrayList<>();

        for (File workspacePath : workspacePaths) {
            // listFiles returns null for an unreadable folder or an I/O error, and such a folder
            // is skipped.
            File[] fprojects = workspacePath.listFiles();
            if (fprojects == null) {
                continue;
            }
            for (File file : fprojects) {
                // Each of these checks walks the entry's contents separately, up to three levels
                // deep, so a candidate may be walked four times.
                if (!hasPPM(file) && !hasPrintXML(file) && (hasMCF(file) || hasCEWEDATA(file))) {
                    res.add(new MCFProject(file));
                    // In single-candidate mode the first match ends the whole scan, including the
                    // remaining workspace folders.
                    if (abortAfterOne) {
                        return res;
                    } else {
                        LoggerFactory.getLogger(getClass()).info("project to import: {}", file);
                    }
                } else {
                    LoggerFactory.getLogger(getClass()).info("project cannot be imported: {}", file);
                }
            }

            // Logged once per workspace folder, with the count accumulated over all folders
            // scanned so far.
            LoggerFactory.getLogger(getClass()).info("found {} migration candidates", res.size());
        }
        return res;
    }

    static boolean hasPrintXML(File file) {
        return endsWith(file, "prints.xml");
    }

    @Override
    public boolean isWorkspaceImportNeeded(List<File> paths) {
        return !scanPaths(paths, true).isEmpty();
    }


    @Override
    public List<CWWorkspace.CWDetachedProject> scanArchive(File archive) {
        try {
            // The zip is opened only to prove that it is readable, then closed at once.
            ZipFile zipFile = new ZipFile(archive);
            zipFile.close();
        } catch (IOException e) {
            return new ArrayList<>(0);
        }
        // a readable zip is taken as a single project, its content is not checked here
        MCFProject proj = new MCFProject(archive);
        ArrayList<CWWorkspace.CWDetachedProject> ret = new ArrayList<>();
        ret.add(proj);
        return ret;
    }

    static List<File> list(File f) {
        // listFiles returns null for a plain file or an unreadable folder, which becomes an empty
        // list, so the walk in endsWith stops there.
        File[] fs = f.listFiles();
        if (fs == null) {
            return new ArrayList<>(0);
        }

        List<File> res = new ArrayList<>(fs.length);
        for (File f1 : fs) {
            res.add(f1);
        }
        return res;
    }

    /**
     * Tests the names one, two and three levels below file, not file itself; names are lower-cased
     * with the US locale, so suffix must be lower case. Example: project/a/b.MCF matches ".mcf".
     */
    static boolean endsWith(File file, String suffix) {
        for (File f1 : list(file)) {
            for (File f2 : list(f1)) {
                for (File f3 : list(f2)) {
                    if (f3.getName().toLowerCase(Locale.US).endsWith(suffix)) {
                        return true;
                    }
                }
                if (f2.getName().toLowerCase(Locale.US).endsWith(suffix)) {
                    return true;
                }
            }
            if (f1.getName().toLowerCase(Locale.US).endsWith(suffix)) {
                return true;
            }

        }
        return false;
    }

    /**
     * 3 levels deep
     */
    static boolean hasMCF(File file) {
        return endsWith(file, ".mcf");
    }

    static boolean hasPPM(File file) {
        return endsWith(file, ".ppm");
    }

    static boolean hasCEWEDATA(File file) {
        return endsWith(file, ".cewedata");
    }
}
