/*
 * Defines a profile that needs read, write, mkdir and delete by path, read by id, three query
 * kinds and five projections, together with a check that runs a full create, read, list and delete
 * cycle on a live data source. getCapabilities hands out the one Capabilities object built when
 * the profile is constructed. validateCRUDPath writes each failure or success into the CTSReport
 * and returns whether the cycle passed.
 */
package std.datasource.cts.profiles;

import java.util.List;
import java.util.UUID;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;
import std.datasource.cts.CompatibilityTestSuite.CTSReport;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * A data source whose entries can be created, read, listed and deleted by path.
 */
class ProfileCRUDPath extends ProfileBase {
    /**
     * Built once per instance, so repeated getCapabilities calls return the same object.
     */
    private final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder.declare()
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathWrite.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathMkDir.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathDelete.class))
            .addProjection(Capabilities.Cap.guaranteed(DTId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
            .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
            .create();

    @Override
    public Capabilities getCapabilities() {
        return mCapabilities;
    }

    /**
     * Creates a folder with a file below the data source's root, reads and lists it, then deletes
     * the folder again; false (with the failure in the report) at the first step that fails.
     */
    protected boolean validateCRUDPath(CTSReport report, DataSource ds) {
        // A random folder name keeps runs apart from each other and from entries that already
        // exist.
        Path dir = Path.create("cts-" + UUID.randomUUID());
        Path file = Path.createChild(dir, "file.txt");
        // The content contains the folder name, so reading back text left by another run cannot
        // pass.
        String content = "cts " + dir.getName();
        Result<None, DSErr> mk = DS.mkdirs(ds, dir);
        // Returns before the try block, so no delete is attempted when the folder could not be
        // made.
        if (mk.hasErr()) {
            report.fail("mkdirs failed for " + dir, mk.getErr());
            return false;
        }
        // The finally block removes the folder after every outcome below, including early returns
        // and exceptions.
        try {
            Result<None, DSErr> w = DS.writeUTF8(ds, file, content);
            if (w.hasErr()) {
                report.fail("write failed for " + file, w.getErr());
                return false;
            }
            Result<String, DSErr> r = DS.readUTF8(ds, file);
            // Fails on a read error and on text that differs from what was written.
            if (r.hasErr() || !content.equals(r.get())) {
                report.fail("read back of " + file + " failed: " + r);
                return false;
            }
            Result<List<DTO>, DSErr> l = DS.list(ds, dir);
            // The listing must hold exactly one entry, and its DTPath must be the file; the null
            // default makes an entry without a path fail the comparison.
            if (l.hasErr() || l.get().size() != 1 || !file.equals(l.get().get(0).get(DTPath.class, null))) {
                report.fail("listing of " + dir + " does not show exactly " + file + ": " + l);
                return false;
            }
            report.note("CRUD by path ok in " + dir);
            return true;
        } finally {
            // Deletes the whole folder with the file in it. A failure is added to the report, but
            // the value already chosen is still returned.
            Result<None, DSErr> d = DS.delete(ds, dir);
            if (d.hasErr()) {
                report.fail("delete failed for " + dir, d.getErr());
            }
        }
    }
}
