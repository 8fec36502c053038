/*
 * Coordinates moving projects from Picasa image references to Google Photos ones. A
 * PicasaToGooglePhotosMapper kept in a gpMigration folder under the project folder gathers both
 * kinds of paths, a MigrationStateMarker holds flags, and a usedIds file holds the sorted set of
 * image ids the projects need. Per-project work goes to a ProjectMigrator looked up by project
 * class in MigratorRegistry; the static initializer registers one for CWProjectPPM. Path gathering
 * is serialized across instances by a static monitor, and access to usedIds by a static
 * ReentrantLock whose public lock and unlock pair callers can also hold.
 */
package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTPicasaUrisMigrated;
import de.brilaro.googlephotosmigration.PicasaPath;
import de.brilaro.googlephotosmigration.PicasaToGooglePhotosMapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import std.annotations.NotInMain;
import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

@NotInMain
public class GooglePhotosMigration {
    /**
     * Serializes path gathering in preparePicasa and prepareGooglePhotos across all instances of
     * this class.
     */
    private static Object MigrationPathLock = new Object();
    /**
     * Held while the folder is created and the mapper, marker and usedIds file are set up, so
     * concurrent constructors don't interleave these steps.
     */
    private static Object MigrationPathCreationLock = new Object();
    /**
     * Guards the usedIds file. It is reentrant, so a thread that already holds it through
     * lockRequiredPicasaIds can still call the save and load methods.
     */
    private static ReentrantLock requiredPicasaIdsLock = new ReentrantLock();

    protected PicasaToGooglePhotosMapper mapper;
    protected MigrationStateMarker       marker;
    protected File                       usedIdsFile;
    protected boolean                    needGooglePhotos;
    protected Context                    context;
    protected DataSourcePool             pool;

    static {
        // Runs when the class is initialized, so the PPM migrator is in place before the static
        // lookup methods below are used.
        MigratorRegistry.migratorRegistry().addMigrator(CWProjectPPM.class, new PPMMigrator());
    }

    public GooglePhotosMigration(Context context, DataSourcePool pool, boolean needGooglePhotos)
            throws InterruptedException {
        this.context = context;
        this.pool = pool;
        this.needGooglePhotos = needGooglePhotos;
        synchronized (MigrationPathCreationLock) {
            File projectDir = getMigrationDir(context);
            projectDir.mkdirs();
            this.mapper = new PicasaToGooglePhotosMapper(projectDir, pool);
            marker = new MigrationStateMarker(new File(projectDir, "migrationState"));
            usedIdsFile = new File(projectDir, "usedIds");
        }
        // Mapper initialization runs after the creation lock is released, so it is not serialized
        // with other constructors.
        this.mapper.init();
    }

    public Context getContext() {
        return context;
    }

    protected static File getMigrationDir(Context context) throws InterruptedException {
        File projectDir = AbsApplicationCewe.getMConfiguration(context).getPhotoworldConfiguration()
                                            .getProjectFolder();
        projectDir = new File(projectDir, "gpMigration");
        return projectDir;
    }

    public boolean needsGooglePhotosStuff() {
        // True only when Google Photos data is wanted, Picasa paths exist, and Google Photos paths
        // have not been gathered yet. With no Picasa paths there is nothing to map.
        return needGooglePhotos && (mapper.hasPicasaPaths() && !mapper.hasGooglePhotosPaths());
    }

    public boolean needsPicasaStuff() {
        // Always false, so allDataPresent depends only on the Google Photos check.
        return false;
    }

    /**
     * Must be paired with unlockRequiredPicasaIds on the same thread. An interrupt while waiting
     * throws without taking the lock.
     */
    public static void lockRequiredPicasaIds() throws InterruptedException {
        requiredPicasaIdsLock.lockInterruptibly();
    }

    public static void unlockRequiredPicasaIds() {
        requiredPicasaIdsLock.unlock();
    }

    public void saveRequiredPicasaFiles(List<Id> ids) throws IOException, InterruptedException {
        lockRequiredPicasaIds();

        try {
            // Sorting into a TreeSet drops duplicates and fixes the order; for example, ids [b, a,
            // b] are written as count 2, then a, b.
            TreeSet<Id> tmpIds = new TreeSet<>(ids);

            // File layout is an int count followed by each id's toString in modified UTF-8. Each
            // save overwrites the whole file.
            try (DataOutputStream fout = new DataOutputStream(new FileOutputStream(usedIdsFile))) {
                fout.writeInt(tmpIds.size());
                for (Id id : tmpIds) {
                    fout.writeUTF(id.toString());
                }
            }
        } finally {
            unlockRequiredPicasaIds();
        }
    }

    public Set<Id> loadRequiredPicasaFiles() throws IOException, InterruptedException {
        lockRequiredPicasaIds();

        // The lock is taken before the try, so the finally block unlocks only a lock that is
        // actually held.
        try (DataInputStream fin = new DataInputStream(new FileInputStream(usedIdsFile))) {
            TreeSet<Id> ids = new TreeSet<>();
            int size = fin.readInt();
            for (int i = 0; i < size; ++i) {
                // Any failure while reading or parsing, such as a truncated file, is rethrown as
                // an IOException below.
                ids.add(Id.parse(fin.readUTF()).get());
            }
            return ids;
        } catch (FileNotFoundException e) {
            // A missing file means nothing was saved yet. Callers get null, which
            // getMissingMetadataCount turns into 0.
            return null;
        } catch (Throwable e) {
            throw new IOException(e);
        } finally {
            unlockRequiredPicasaIds();
        }
    }

    public void preparePicasa(List<Id> ids) throws Exception {
        synchronized (MigrationPathLock) {
            // Gathering is skipped once the mapper has paths, so a later call with other ids does
            // not gather again.
            if (!mapper.hasPicasaPaths()) {
                mapper.gatherPicasaPaths(ids);
            }
        }
    }

    public void prepareGooglePhotos() throws Exception {
        synchronized (MigrationPathLock) {
            if (!mapper.hasGooglePhotosPaths()) {
                mapper.gatherGooglePhotosPaths();
            }
        }
    }

    public int getMissingMetadataCount() throws IOException, InterruptedException {
        // Uses the ids last saved by saveRequiredPicasaFiles.
        return getMissingMetadataCount(loadRequiredPicasaFiles());
    }

    public int getMissingMetadataCount(Collection<Id> ids) throws IOException, InterruptedException {
        if (ids == null) {
            return 0;
        }
        int missing = 0;
        for (Id id : ids) {
            // An id counts as missing when the mapper has no Picasa path for it.
            if (mapper.getPicasaPath(id) == null) {
                ++missing;
            }
        }
        return missing;
    }

    public Set<Id> getMissingMetadata(Collection<Id> ids) throws IOException, InterruptedException {
        TreeSet<Id> idsWithoutMetadata = new TreeSet<>();
        if (ids == null) {
            return idsWithoutMetadata;
        }
        for (Id id : ids) {
            if (mapper.getPicasaPath(id) == null) {
                idsWithoutMetadata.add(id);
            }
        }
        return idsWithoutMetadata;
    }

    public Set<Id> getNonMappableImages(Collection<Id> ids) throws IOException, InterruptedException {
        TreeSet<Id> nonMappableIds = new TreeSet<>();
        if (ids == null) {
            return nonMappableIds;
        }
        for (Id id : ids) {
            PicasaPath picasaPath = mapper.getPicasaPath(id);
            // Broader than missing metadata: this also includes ids whose Picasa path has no
            // Google Photos id.
            if (picasaPath == null || picasaPath.getGooglePhotosId() == null) {
                nonMappableIds.add(id);
            }
        }
        return nonMappableIds;
    }

    public PicasaToGooglePhotosMapper getMapper() {
        return mapper;
    }

    public boolean canMigrate() {
        return mapper.canMap();
    }

    public boolean migrationNotNeeded() {
        return marker.migrationNotNeeded();
    }

    public void setMigrationNotNeeded(boolean notNeeded) {
        marker.setMigrationNotNeeded(notNeeded);
    }

    public DataSourcePool getPool() {
        return pool;
    }

    /**
     * Strategy for one project type. needsMigration decides from the project and the optional
     * Google Photos ids, and migrateProject rewrites the project through the mapper.
     */
    public interface ProjectMigrator {
        boolean needsMigration(CWProject project, @Nullable List<Id> gPhotoIds);

        void migrateProject(PicasaToGooglePhotosMapper mapper, CWProject project) throws Exception;
    }

    public static boolean canMigrateProjectType(Class<? extends CWProject> projectClass) {
        return MigratorRegistry.migratorRegistry().getMigrator(projectClass) != null;
    }

    public static boolean projectNeedsMigration(CWProject project, List<Id> gPhotoIds) {
        ProjectMigrator migrator = MigratorRegistry.migratorRegistry().getMigrator(project.getClass());
        if (migrator != null) {
            return migrator.needsMigration(project, gPhotoIds);
        }
        // Project types without a registered migrator are treated as needing migration.
        return true;
    }

    public void migrateProject(CWProject project) throws Exception {
        ProjectMigrator migrator = MigratorRegistry.migratorRegistry().getMigrator(project.getClass());
        // Projects without a registered migrator are left untouched and get no marker record.
        if (migrator != null) {
            migrator.migrateProject(mapper, project);

            // The DTPicasaUrisMigrated record is written in a transaction only after
            // migrateProject returns; if it throws, no record is written.
            DS.executeTransaction(project.getData(), DataSource.IsolationLevel.Best,
                    dst -> DTPicasaUrisMigrated.write(dst, new DTPicasaUrisMigrated()));
        }
    }

    public static boolean allDataPresent(Context context) throws InterruptedException {
        // Builds a new instance, which creates the folder and initializes the mapper, just to
        // answer this check.
        GooglePhotosMigration migration = new GooglePhotosMigration(context,
                AbsApplicationCewe.getDatasourcePool(context), true);
        return !migration.needsGooglePhotosStuff() && !migration.needsPicasaStuff();
    }

    /**
     * The cart and migration-needed flags are read from and written to the MigrationStateMarker.
     */
    public boolean getCartWasCleared() {
        return marker.getCartWasCleared();
    }

    public void setCartWasCleared(boolean cleared) {
        marker.setCartWasCleared(cleared);
    }
}
