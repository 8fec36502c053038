/*
 * Imports every archive that the workspace reports as importable. After each import it loads the
 * resulting projects only to log whether they hold a model. An archive is deleted once it has
 * produced at least one project id and is kept for a later run otherwise. toJson returns null, and
 * parse never builds this job.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DSErr;

public class ProjectJobImportAll extends ProjectJob {
    /**
     * The job works on no real project, so a random id is generated once when the class is
     * initialized and used as its project id; progress broadcasts go to the bus for that id.
     */
    public static final String DUMMY_PROJECT_ID = "import_all " + UUID.randomUUID().toString();

    ProjectJobImportAll(ServiceProjects parent) {
        super(parent, DUMMY_PROJECT_ID);
    }

    @Override
    public void process() throws ProcessingException {
        List<File> archives = getWorkspace().getImportableArchives();
        LoggerFactory.getLogger(getClass()).info("importable archives: {}", archives.size());

        for (File src : archives) {
            LoggerFactory.getLogger(getClass()).info("trying to import: {}", src);
            List<String> projectIDs = getWorkspace().importArchive(src);
            LoggerFactory.getLogger(getClass()).info("importer is done, checking if model succeeded...");
            for (String id : projectIDs) {
                LoggerFactory.getLogger(getClass()).info("...imported as {}", id);
                // The load result only affects logging. A project that cannot be loaded or has no
                // model does not stop the archive from being deleted.
                var rp = getWorkspace().load(id);
                if (rp.isOk()) {
                    if (rp.get().getModel().isPresent()) {
                        LoggerFactory.getLogger(getClass()).info("...project can be loaded and model looks fine");
                    } else {
                        LoggerFactory.getLogger(getClass()).info("...project can be loaded but does not contain a model!");
                    }
                } else {
                    LoggerFactory.getLogger(getClass()).info("...unable to load project, perhaps of unsupported type");
                }
            }

            // For example, an archive yielding two ids is deleted even if neither loads, while one
            // yielding an empty list stays on disk.
            if (projectIDs.size() > 0) {
                src.delete();
                LoggerFactory.getLogger(getClass()).info("...deleted import archive -> {}", src);
            } else {
                LoggerFactory.getLogger(getClass()).info("...was not able to import, keeping for next time -> {}", src);
            }
        }

    }

    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.IMPORT_ALL;
    }

    @Override
    @Nullable
    JSONObject toJson() {
        return null;
    }
}
