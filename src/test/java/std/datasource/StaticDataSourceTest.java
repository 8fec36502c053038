package std.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import std.None;
import std.Result;
import std.TypedList;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeType;

/**
 * A list of DTOs served as a data source (as shared contents are listed for the picker): a query
 * for the images of one folder lists only that folder's images.
 */
public class StaticDataSourceTest {

    private static DTO entry(Id parent, String name, DTMimeType.MimeType mime) {
        return DTO.define("s").put(DTParentId.class, new DTParentId(parent))
                .put(DTDisplayName.class, new DTDisplayName(name))
                .put(DTMimeType.class, new DTMimeType(mime)).create();
    }

    @Test
    public void imagesOfOneFolder() {
        Id a = Id.create("s", "a");
        Id b = Id.create("s", "b");
        DataSource ds = DS.asDataSource("s", List.of(
                entry(a, "beach.jpg", DTMimeType.MimeType.Image),
                entry(a, "notes.txt", DTMimeType.MimeType.Text),
                entry(b, "other.jpg", DTMimeType.MimeType.Image)));

        List<String> names = new ArrayList<>();
        for (DTO dto : DS.query(ds, Queries.getMaster(QueryByFilterIdChildrenMimeType.class)
                .create(DSQuery.ProjectionBuilder.all(), a, DTMimeType.MimeType.Image)).get()) {
            names.add(dto.get(DTDisplayName.class, null));
        }
        assertEquals(List.of("beach.jpg"), names);
    }

    /** A child listing that fails on errors reports a child without an asked field, not a shorter list. */
    @Test
    public void childListingFailsOnAChildWithoutTheField() {
        Path folder = Path.create("f");
        DataSource ds = DS.asDataSource("s", List.of(
                DTO.define("s").put(DTParentPath.class, new DTParentPath(folder)).put(DTDisplayName.class, new DTDisplayName("a.jpg")).create(),
                DTO.define("s").put(DTParentPath.class, new DTParentPath(folder)).create()));

        List<String> names = new ArrayList<>();
        Result<None, DSErr> listed = DS.getPathChildren(ds, folder, DTParentPath.class, DTDisplayName.class, rows -> {
            for (TypedList.TList2<DTParentPath, DTDisplayName> row : rows) {
                names.add(row.getItem1().getValue());
            }
            return Result.none();
        });
        assertEquals(String.valueOf(names), DSErr.DSErrType.AbstractionNotAvailable, listed.getErr().getType());
    }

    /** A cap is found in the declared capabilities by its value and availability, whatever its comment says. */
    @Test
    public void capFoundWhateverItsComment() {
        Capabilities caps = Capabilities.CapabilitiesBuilder.declare()
                .addIsolation(Capabilities.Cap.optional(DataSource.IsolationLevel.Serializable, "only within a root"))
                .create();
        assertTrue(caps.getIsolationLevels().contains(Capabilities.Cap.optional(DataSource.IsolationLevel.Serializable, "in a transaction root")));
    }
}
