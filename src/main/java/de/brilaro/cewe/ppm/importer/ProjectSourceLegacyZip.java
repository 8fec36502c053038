/*
 * Opens a zip archive as a Project named after the file, reading its content through a zip data
 * source named "data" and the shared VFS cache.
 */
package de.brilaro.cewe.ppm.importer;

import de.brilaro.projectmanager.Project;

import java.io.File;
import java.io.IOException;

import std.Panic;
import std.datasource.VFS;
import std.datasource.implementations.DSZipFileRead;

public class ProjectSourceLegacyZip {

    private ProjectSourceLegacyZip() {
        throw new Panic();
    }

    public static Project load(File file) throws IOException {
        return Project.create(file.getName(), new DSZipFileRead("data", file), VFS.getCache());
    }
    

}
