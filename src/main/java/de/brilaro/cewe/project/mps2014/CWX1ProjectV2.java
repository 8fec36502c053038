/*
 * Project layout whose backup revisions live under current/extra/backups: listed from that
 * directory when it exists, otherwise read through getRevisionsFromZip with the same path
 * segments. The revision "latest" opens the current state via CWX1ImporterLatest and any other
 * name opens a V2 backup importer; construction failures are logged and returned as an empty
 * Optional.
 */
package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace;

import java.io.File;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Optional;

class CWX1ProjectV2 extends AbsCWX1Project {

    public CWX1ProjectV2(File file) {
        super(file);
    }

    @Override
    public List<String> getRevisions() {
        File backups = new File(getProjectDir(), "current/extra/backups");
        if (backups.isDirectory()) {
            return list(backups);
        }
        return getRevisionsFromZip("current", "extra", "backups");
    }

    @Override
    public Optional<CWWorkspace.CWDetachedProjectRevision> getRevision(String revision) {
        try {
            if (revision.equals("latest")) {
                return Optional.some(new CWX1ImporterLatest(this));
            }
            return Optional.some(new CWX1ImportFromBackupV2(this, revision));
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).warn("failed to open revision " + revision + ": ", e);
        }

        return Optional.none();
    }
}
