/*
 * Finds project folders directly inside a directory and opens each as a Project backed by a data
 * source that views that folder. scanProjects filters subdirectories by marker files and calls
 * fromDir on each; a folder that fails to open is logged and skipped rather than stopping the
 * scan. The class has only static methods, and its constructor throws Panic.
 */
package de.brilaro.cewe.ppm.importer;

import de.brilaro.projectmanager.Project;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathSubSet;

public class ProjectSourceLegacyFile {

    private ProjectSourceLegacyFile() {
        throw new Panic();
    }


    public static Project fromDir(File folder) throws IOException {

        // The subset view named "data" is created in a transaction without isolation; a failed
        // result becomes an IOException, so scanProjects can skip that folder.
        Result<DataSource, DSErr> subset = VFS.getDefault().execute(DataSource.IsolationLevel.None, txn -> txn.getAbstraction(DSPathSubSet.class).assertOk().get().subset("data", Path.fromFile(folder)));
        if (!subset.isOk()) {
            throw new IOException(subset.getErr().asException());
        }

        // The folder name becomes the project name.
        return Project.create(folder.getName(), subset.get(), VFS.getCache());
    }

    public static List<Project> scanProjects(File parent) {
        ArrayList<Project> res = new ArrayList<>();
        File[] files = parent.listFiles();
        // listFiles returns null when parent is not a readable directory, which yields an empty
        // list.
        if (files == null) {
            return res; //empty list
        }
        for (File file : files) {
            // A folder counts as a project if it directly holds a project.xml file or any file
            // ending in .mcf; subfolders are not searched.
            if (file.isDirectory() && (hasFile(file, "project.xml") || hasFileWithEnding(file, ".mcf"))) {
                //seems to be a valid legacy project
                try {
                    res.add(fromDir(file));
                } catch (IOException e) {
                    LoggerFactory.getLogger(ProjectSourceLegacyFile.class).warn("failed to load legacy project: ", e);
                }
            }
        }
        return res;
    }

    private static boolean hasFileWithEnding(File parent, String ending) {
        File[] files = parent.listFiles();
        if (files == null) {
            return false;
        }

        for (File file : files) {
            // The name is lower-cased but ending is not, so ending must be given in lower case:
            // "Book.MCF" matches ".mcf".
            if (file.isFile() && file.getName().toLowerCase().endsWith(ending)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasFile(File parent, String child) {
        File file = new File(parent, child);
        return file.isFile();
    }


}
