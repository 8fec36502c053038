/*
 * Represents one project file or folder found on disk as a detached project with the single
 * revision "latest". Opening that revision builds an MCFImporter, which reads the project metadata
 * right away. Size estimates are the file length, or for a folder the summed lengths of everything
 * listed beneath it.
 */
package de.brilaro.cewe.project.mps2x;

import de.brilaro.cewe.project.CWWorkspace;

import io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Optional;

/**
 * Our own easy handling version of detached importable projects.
 */
public class MCFProject implements CWWorkspace.CWDetachedProject {
    static final String LATEST = "latest";
    private final File mFile;

    /**
     * Sets the local File representation, either a zip file or a directory
     *
     * @param file points to a zip or directory
     */
    public MCFProject(File file) {

        mFile = file;
    }

    @Override
    public List<String> getRevisions() {
        List<String> ret = new ArrayList<>(1);
        ret.add(LATEST);
        return ret;
    }

    @Override
    public Optional<CWWorkspace.CWDetachedProjectRevision> getRevision(String revid) {
        if (revid.equals(LATEST)) {
            try {
                // MCFImporter parses the metadata in its constructor, so an unreadable project is
                // logged and reported as having no revision instead of throwing.
                return Optional.some(new MCFImporter(this));
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).warn("failed to open revision " + revid + ": ", e);
                return Optional.none();
            }
        }
        return Optional.none();
    }

    @Override
    public Optional<Long> estimateBytes() {
        return Optional.some(countBytes(mFile));
    }

    @Override
    public Optional<File> getLocalFile() {
        return Optional.some(mFile);
    }

    static long countBytes(File file) {
        // A zip archive is measured by its own length; anything else is walked recursively.
        if (file.isFile()) {
            return file.length();
        }
        long cnt = 0;
        for (File f : Files.listRecursive(file)) {
            cnt += f.length();
        }
        return cnt;
    }
}
