/*
 * Calls DataSourceCache.putDTO with one DTO many times from a two-thread pool and requires every
 * write to report success. The cache is a VFS sub data source rooted in a JUnit temporary folder,
 * so each run starts empty.
 */
package std.datasource.implementations;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class DataSourceCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two project checks of one photo cache its DTO at once: every write succeeds (the file system's
     * copy-on-write replaces the file, which fails when two threads do it together).
     */
    @Test
    public void dtosOfOneIdAreCachedFromTwoThreadsAtOnce() throws Exception {
        DataSource cache = VFS.subDataSource("cache-test", tmp.getRoot()).get();
        Id id = Id.create("photos", "DCIM", "IMG_1.jpg");
        DTO dto = DTOBuilder.define("photos").put(DTId.class, new DTId(id)).create();
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            List<Future<Result<DTO, DSErr>>> writes = new ArrayList<>();
            // 400 submissions of the same DTO give the two threads many chances to write the one
            // cached entry at the same moment. A single failing overlap fails the test.
            for (int i = 0; i < 400; i++) {
                writes.add(pool.submit(() -> DataSourceCache.putDTO(cache, dto)));
            }
            for (Future<Result<DTO, DSErr>> write : writes) {
                // get() rethrows anything putDTO threw, so an exception fails the test too. The
                // message shows the DSErr when the result holds one.
                Result<DTO, DSErr> res = write.get();
                assertTrue("a write failed: " + (res.hasErr() ? res.getErr() : ""), res.isOk());
            }
        } finally {
            pool.shutdown();
        }
    }
}
