/*
 * Checks that AsyncDTOIterator lists only the image files of a folder, and that requestLast on a
 * folder with fewer entries than a page leaves the estimated count before the first entry at zero.
 * Both tests go through listing. It registers the folder as a VFSUnix root, builds a
 * children-by-mime-type query, starts a refresh and pumps the main looper until an Appended or
 * Invalidated event carries entries. The observer and the polling loop share those entries through
 * an AtomicReference. Each test destroys the iterator once it has read what it needs.
 */
package de.brilaro.android.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.concurrent.Exec;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildrenMimeType;
import std.datasource.implementations.VFSUnix;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AsyncDTOIteratorTest {
    /**
     * A fresh folder for each test, deleted by JUnit afterwards, so roots from different tests
     * never share files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsTheImagesOfAFolder() throws Exception {
        File folder = tmp.newFolder("holiday");
        Files.write(new File(folder, "beach.jpg").toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        Files.write(new File(folder, "sunset.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // notes.txt is the entry the Image query must leave out, while the two other files must
        // both be listed.
        Files.write(new File(folder, "notes.txt").toPath(), "not a photo".getBytes(StandardCharsets.UTF_8));

        AtomicReference<List<DTO>> entries = new AtomicReference<>();
        AsyncDTOIterator iterator = listing(folder, entries);
        // The entries were already captured by the observer, so destroying the iterator first does
        // not affect the check below.
        iterator.destroy();

        List<String> names = new ArrayList<>();
        for (DTO dto : entries.get()) {
            names.add((String) dto.get(DTDisplayName.class, null));
        }
        // The listing order is not part of the contract checked here, so the names are sorted
        // before comparing.
        Collections.sort(names);
        assertEquals(List.of("beach.jpg", "sunset.png"), names);
    }

    @Test
    public void requestLastOnAFolderSmallerThanOnePageStaysAtTheStart() throws Exception {
        File folder = tmp.newFolder("small");
        Files.write(new File(folder, "beach.jpg").toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});

        AtomicReference<List<DTO>> entries = new AtomicReference<>();
        AsyncDTOIterator iterator = listing(folder, entries);

        // one photo, less than the window of 19 entries that requestLast aims at
        iterator.requestLast();
        // The estimate is read before destroy, while the iterator still holds its window position.
        long tillFirst = iterator.getEstimatedSizeTillFirst();
        iterator.destroy();

        assertEquals(0, tillFirst);
    }

    /** Lists the folder's images through an AsyncDTOIterator and waits for its first entries. */
    private static AsyncDTOIterator listing(File folder, AtomicReference<List<DTO>> entries) throws Exception {
        VFSUnix vfs = new VFSUnix();
        Path root = Path.fromFile(folder);
        // assertOk fails the test at once if the root cannot be added, instead of letting the
        // query fail later.
        DS.addRoot(vfs, DataSource.IsolationLevel.None, root).assertOk();

        // Queries the children of the root id with every column projected, filtered to the Image
        // mime type.
        DSQuery.Query query = Queries.getMaster(QueryByFilterIdChildrenMimeType.class)
                .create(DSQuery.ProjectionBuilder.all(), root.toId(vfs.getId()), DTMimeType.MimeType.Image);
        AsyncDTOIterator iterator = new AsyncDTOIterator(Exec.inBackground(), vfs, query);
        // Only Appended and Invalidated carry the listing wanted here, and each one replaces the
        // stored entries with the latest list.
        iterator.registerDataSetObserver(event -> {
            if (event.getType() == IAsyncDTOIterator.DataSetChangedSignal.Appended
                    || event.getType() == IAsyncDTOIterator.DataSetChangedSignal.Invalidated) {
                entries.set(event.getEntries().get());
            }
        });
        // VFSUnix has no native mime-type query, so AsyncIterator emulates it: an emulated query
        // ignores provideIndex (requestFirst) and loads on update, as DTOAdapter does it.
        iterator.requestRefresh();

        // Ten second deadline; each round idles the main looper so posted callbacks run, then
        // sleeps so the background executor can progress.
        long until = System.currentTimeMillis() + 10_000;
        while (entries.get() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no listing arrived", entries.get() != null);
        return iterator;
    }
}
