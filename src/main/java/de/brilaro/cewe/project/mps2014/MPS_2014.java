/*
 * Finds old-format photo projects to migrate, both under workspace folders and in single archive
 * files. scanPaths looks in each given base folder for a "My Photo Projects" folder, classifies
 * every entry of its projects folder with Version.guess, keeps the entries that build into a
 * project object and logs the rest. isWorkspaceImportNeeded runs the same scan but stops at the
 * first hit. copyRecursiveWithoutBackups and countBytes are static helpers, and countBytes also
 * drives the layout guess.
 */
package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.CWWorkspace.MigrationException;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;

public final class MPS_2014 implements CWWorkspace.CWWorkspaceMigration {


    /**
     * Keeps only subdirectories that exist; the HashSet drops duplicates when two bases resolve to
     * the same path, so the order of the returned list is unspecified.
     */
    private static List<File> getWorkspacePaths(List<File> list) {

        Set<File> tmp = new HashSet<>();
        String[] dirs = new String[]{
                "My Photo Projects",
        };

        for (File base : list) {

            for (String dir : dirs) {
                File sub = new File(base, dir);
                if (sub.isDirectory()) {
                    tmp.add(sub);
                }
            }
        }

        return new ArrayList<>(tmp);
    }

    @Override
    public List<CWWorkspace.CWDetachedProject> scanPaths(List<File> list) {
        return scanPaths(list, false);
    }

    /**
     * With stopAfterFirst set, the first project that builds is returned at once, and the summary
     * log line is skipped.
     */
    private List<CWWorkspace.CWDetachedProject> scanPaths(List<File> list, boolean stopAfterFirst) {
        List<File> candidates = getWorkspacePaths(list);
        ArrayList<CWWorkspace.CWDetachedProject> res = new ArrayList<>();

        for (File ws : candidates) {
            File projects = new File(ws, "projects");
            File[] _projects = projects.listFiles();
            // listFiles returns null when the projects folder is missing or not a directory, or on
            // an I/O error; such workspaces are skipped.
            if (_projects == null) {
                continue;
            }

            for (File p : _projects) {
                // For Unsupported, get throws, so entries without current/data are logged and
                // skipped rather than returned.
                Version version = Version.guess(p);
                try {
                    AbsCWX1Project project = version.get(p);
                    res.add(project);
                    if (stopAfterFirst) {
                        return res;
                    }
                } catch (MigrationException e) {
                    //skip
                    LoggerFactory.getLogger(getClass()).warn("cannot migrate " + p + ": ", e);
                }
            }
        }

        LoggerFactory.getLogger(getClass()).info("found {} migration candidates", res.size());

        return res;
    }

    /** Quickly scans the given workspaces for any valid and non empty project(s) */
    @Override
    public boolean isWorkspaceImportNeeded(List<File> list) {
        List<CWWorkspace.CWDetachedProject> projects = scanPaths(list, true);
        return !projects.isEmpty();
    }


    /**
     * Treats any readable zip containing meta/summary.xml, with or without a leading slash, as
     * exactly one V2 project; unreadable files and zips without that entry give an empty list.
     */
    @Override
    public List<CWWorkspace.CWDetachedProject> scanArchive(File file) {
        boolean foundSummaryXml = false;
        try {
            ZipFile zipFile = new ZipFile(file);
            try {
                if (zipFile.getEntry("/meta/summary.xml") != null || zipFile.getEntry("meta/summary.xml") != null) {
                    foundSummaryXml = true;
                }
            } finally {
                // Closed in finally so the file handle is released even if getEntry throws.
                zipFile.close();
            }
        } catch (IOException ex) {
            return new ArrayList<>(0);
        }

        if (!foundSummaryXml) {
            return new ArrayList<>(0);
        }

        CWX1ProjectV2 p = new CWX1ProjectV2(file);
        ArrayList<CWWorkspace.CWDetachedProject> res = new ArrayList<>();
        res.add(p);
        return res;
    }

    /** Returns the number of copied bytes or DSErr if something goes wrong. */
    static Result<Long, DSErr> copyRecursiveWithoutBackups(DataSourceTransaction src, Path p, DataSourceTransaction out, Path newp) throws MigrationException {

        // Only the direct children of p are listed, and only a direct child named backups is
        // skipped; everything inside a copied directory is handed to copyDirectory.
        Result<List<DTO>, DSErr> list = DS.list(src, p);
        if (list.hasErr()) {
            return Result.castErr(list);
        }

        long bytes = 0;
        for (DTO dto : list.get()) {
            Path srcPath = dto.get(DTPath.class, null);
            if (srcPath == null) {
                throw new MigrationException("src dto does not have a path: " + dto);
            }

            // The child's path relative to p is appended to newp, so each entry keeps its name
            // under the new root.
            Path dstPath = Path.merge(newp, srcPath.relativeTo(p));
            if (srcPath.getName().equals("backups")) {
                continue;
            }

            DTEntryType.EntryType entryType = dto.get(DTEntryType.class, null);

            Result<Long, DSErr> res;
            switch (entryType) {
                case Regular:
                    res = DS.copyBlob(src, srcPath, out, dstPath);
                    break;
                case Directory:
                    res = DS.copyDirectory(src, srcPath, out, dstPath, null);
                    break;
                default:
                    throw new MigrationException("unsupported type: " + dto);
            }
            // The first copy failure aborts the loop and is returned as is; entries already
            // written to out are not undone here.
            if (res.hasErr()) {
                return Result.castErr(res);
            }
            // The total is the sum of the byte counts reported by each copy.
            bytes += res.get();
        }
        return Result.ok(bytes);
    }

    /** Returns the total bytes of that file or directory */
    static long countBytes(File dir) {
        // A plain file counts its own length; otherwise the lengths of everything listRecursive
        // returns are summed.
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        List<File> all = Files.listRecursive(dir);
        for (File f : all) {
            size += f.length();
        }
        return size;
    }

    /**
     * Layout variants: get builds the matching project class, and Unsupported always throws.
     */
    private enum Version {
        V1 {
            @Override
            AbsCWX1Project get(File project) throws MigrationException {
                return new CWX1ProjectV1(project);
            }
        },
        V2 {
            @Override
            AbsCWX1Project get(File project) throws MigrationException {
                return new CWX1ProjectV2(project);
            }
        },
        Unsupported {
            @Override
            AbsCWX1Project get(File project) throws MigrationException {
                throw new MigrationException("unsupported project, probably empty: " + project);
            }
        };

        /**
         * Example: bytes in current/data/backups with nothing under current/extra/backups give V1;
         * any bytes under extra/backups, or no backup bytes at all, give V2. Without a
         * current/data directory the result is Unsupported.
         */
        static Version guess(File f) {
            File data = new File(f, "current/data");
            if (!data.isDirectory()) {
                return Unsupported;
            }
            // These paths are resolved under the project directory, so they point to
            // current/data/... and current/extra/... inside the project.
            File db_backups = new File(f, "current/data/backups");
            File db_extra = new File(f, "current/extra/backups");

            long db_backups_size = countBytes(db_backups);
            long db_extra_size = countBytes(db_extra);
            if (db_extra_size == 0 && db_backups_size != 0) {
                return V1;
            }

            return V2;
        }

        abstract AbsCWX1Project get(File project) throws MigrationException;
    }
}
