package de.brilaro.projectmanager;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

import std.None;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DataSource;

/**
 * Represents a collection of multiple projects and has an opaque underlying data source to painlessly store data.
 */
public interface Workspace {

    /**
     * How the workspace balances extra disk and memory use against recomputing specs.
     */
    enum TradeOff {
        MoreSpeed,//uses additional disk and memory (recommended)
        LessProjectSize //slower, recomputes all specs
    }

    /**
     * Selects which cache tier Indices.clear removes.
     */
    enum CacheLevel {
        MEMORY, // use an memory cache, which is kind of buggy
        ONDISK // create a folder in the temp directory. The workspace should be destroyed.
    }

    /**
     * Access to the data sources built from index definitions declared with WorkspaceIndexBuilder.
     */
    interface Indices {
        Result<DataSource, DSErr> get(WorkspaceIndexBuilder.WorkspaceIndexDefinition def);

        Result<DataSource, DSErr> get(WorkspaceIndexBuilder.WorkspaceIndexDefinition def, Progress<Float> progress);

        /**
         * Clears all caches, however if there are still "clients" open in a read operation, an exception will
         * be thrown.
         */
        void clear(CacheLevel level);
    }

    /**
     * The implementation defaults to {@link TradeOff#MoreSpeed}, which is poor bound to the crafted test scenarios.
     * Use a slower one (recomputes all spec) if your project size to scrape exceeds 2MB.
     */
    Projects getProjects();

    /**
     * Returns the index access of this workspace.
     */
    Indices getIndices();

    /**
     * Immutable snapshot of a project's entity count and total size, plus an optional folder for
     * debugging only.
     */
    class ProjectStats {
        private final int entities;
        private final long totalSize;

        @Nullable
        private final File folder;

        public ProjectStats(int entities, long totalSize, @Nullable File folder) {
            this.folder = folder;
            this.totalSize = totalSize;
            this.entities = entities;
        }

        public int getEntities() {
            return entities;
        }

        public long getTotalSize() {
            return totalSize;
        }

        /**
         * Returns the actual folder to the project (debug) or null.
         * Do not use this folder for assumptions, this can be changed or removed in any time.
         */
        @Nullable
        public File getFolder() {
            return folder;
        }
    }

    interface Projects {

        /**
         * Does not allow to create versioned projects. The returned project will be valid for this name, or the
         * call fails with an error. This prevents implicit any illegal projects.
         * The project id represents an unique, encoded key to the project, so no chosen names this project.
         * Migrations will never be executed.
         *
         * @param project Replace the given project with the given new one. Returns an error, if the soruce project
         *                is illegal.
         */
        Result<Project, DSErr> create(Project project);

        /**
         * The project id represents an unique, encoded key to the project, so no chosen names this project.
         * Migrations will never be executed.
         *
         * @param project  Replace the given project with the given new one. Returns an error, if the soruce project
         *                 is illegal.
         * @param progress Reports the progress from 0 to 1.
         */
        Result<Project, DSErr>  create(Project project, Progress<Float> progress);

        /**
         * The project id represents an unique, encoded key to the project, so no chosen names this project.
         * Migrations will never be executed.
         */
        Result<Project, DSErr> create();

        /**
         * Returns the project identified by the given Id, if an error occurred, e.g. IOException, a Err is returned.
         * For missing projects an Ok is returned, however with a null value.
         */
        Result<Project, DSErr> get(String id);

        /**
         * If 'check' is true, create the project and scrape it respectively to avoid subsequent synchronization
         * and upgrade lags.
         */
        Result<Project, DSErr> get(String id, boolean check);

        /**
         * Uses the given not necessarily canonical migrations as explicit seed (will be made unique and sorted)
         * and does NOT use the implicit register. Distribution recipients may not have your migrations, so you
         * must provide them, if you decipher e.g. projects.
         */
        Result<Project, DSErr> get(String id, List<Migration> migrations);

        /**
         * Returns true if there is a project stored with the given id, otherwise false. IO exceptions are fired as usual.
         */
        Result<java.lang.Boolean, DSErr> has(String id);

        /**
         * Deletes permanently all project related stuff in an undo-able manner. This will not free used disk space
         * completely or immediately. If there is no such project, a benign ok is fired. For more operations on
         * this, use the createTmpProjectClone and copyTo.
         */
        Result<None, DSErr> remove(String id);

        /**
         * Recomputes all resource specs for all assets in the project.
         * <p>
         * Creates a TAG with current date and description 'before reindex all'
         * If something changes, a TAG with 'before update to version X' is created.
         * Afterwards, a TAG 'after update to version X' is created and the latest COMMIT is removed, as if it has been never existed.
         * <p>
         * Note, that this may take some time and CPU and RAM and disk. If there is no change, nothing will change.
         */
        Result<None, DSErr> updateIndex(String id);

        /**
         * Returns the entity count and total size of the project with the given id.
         */
        Result<ProjectStats, DSErr> getStats(String id);

        /**
         * Default is TradeOff.MoreSpeed
         */
        void setTradeOff(@Nullable TradeOff tradeOff);

        /**
         * Clears all caches, however if there are still "clients" open in a read operation, an exception will
         * be thrown.
         */
        Result<None, DSErr> clear();
    }

}
