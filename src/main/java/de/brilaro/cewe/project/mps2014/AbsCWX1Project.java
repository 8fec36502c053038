/*
 * Base for projects that live in a local directory or file: it reports that file, estimates its
 * size in bytes and lists the revisions an importer can choose from. Revisions come either from a
 * zip, through getRevisionsFromZip, or from directory entry names, through list. Both methods use
 * the LATEST marker to stand for the current state.
 */
package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DSZipFileRead;

abstract class AbsCWX1Project implements CWWorkspace.CWDetachedProject {
    /**
     * Quoted so that split matches the underscore literally.
     */
    private static final String SEP = Pattern.quote("_");
    static final String LATEST = "latest";
    private final File mProjectDir;

    public AbsCWX1Project(File projectDir) {
        mProjectDir = projectDir;
    }

    /**
     * Counts over the whole project directory through MPS_2014.countBytes, so the Optional is
     * always present.
     */
    @Override
    public Optional<Long> estimateBytes() {
        return Optional.some(MPS_2014.countBytes(mProjectDir));
    }

    /**
     * Adds LATEST first if the zip root lists at least one entry, then the last path segment of
     * each entry under subpathSegments. Entries whose id cannot be read are skipped. An
     * IOException is logged and the list collected so far is returned, possibly empty.
     */
    List<String> getRevisionsFromZip(String... subpathSegments) {
        List<String> res = new ArrayList<>();

        try {
            DSZipFileRead ds = new DSZipFileRead(getProjectDir().getName(), getProjectDir());
            try {
                Result<List<DTO>, DSErr> latest = DS.list(ds, Id.createEmpty(ds.getId()));
                if (latest.isOk() && latest.get().size() > 0) {
                    res.add(LATEST);
                }

                Result<List<DTO>, DSErr> others = DS.list(ds, Id.create(ds.getId(), subpathSegments));
                if (others.isOk()) {
                    for (DTO dto : others.get()) {
                        Result<Id, DSErr> id = dto.get(DTId.class);
                        if (id.isOk()) {
                            res.add(id.get().getLastSegment());
                        }
                    }
                }
            } finally {
                ds.destroy();
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error("Error getting revisions for project: " + getProjectDir().getName());
        }


        return res;
    }

    @Override
    public Optional<File> getLocalFile() {
        return Optional.some(mProjectDir);
    }

    public File getProjectDir() {
        return mProjectDir;
    }

    /**
     * A null listing, such as for a path that is not a readable directory, returns an empty list
     * without LATEST. Otherwise the result always ends with LATEST.
     */
    List<String> list(File prjDir) {
        List<String> list = new ArrayList<>();
        String[] names = prjDir.list();
        if (names == null) {
            return list;
        }
        for (String name : names) {
            // split drops trailing empty parts, so "12_" yields one part and is skipped, while
            // "12_a" is kept.
            String[] comp = name.split(SEP);
            if (comp.length < 2) {
                continue;
            }
            list.add(name);
        }
        // Sorts numerically by the part before the first underscore, so the first part of every
        // kept name must parse as a long. Example: "200_a", "15_b" and "readme" give 15_b, 200_a,
        // latest.
        Collections.sort(list, (left, right) -> {
            String[] lefts = left.split(SEP);
            String[] rights = right.split(SEP);
            return Lang.compare(Long.parseLong(lefts[0]), Long.parseLong(rights[0]));
        });

        // latest always comes last
        list.add(LATEST);
        return list;
    }

}
