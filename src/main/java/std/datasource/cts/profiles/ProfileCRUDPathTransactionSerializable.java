/*
 * Runs a compatibility profile that checks a data source's path operations under Serializable
 * isolation, after the inherited CRUD path checks pass. validateCRUDPathTransaction drives a fixed
 * sequence: it builds a small tree under a new root, writes and reads back a random blob serially,
 * then runs read, write and mkdir checks concurrently, and finally deletes in parallel the
 * directories the mkdir step made. The setup step stores the root in rootPath, and every later
 * step builds its paths from it, so setup must run first. Each concurrent task records its notes
 * and failures in the one shared CTSReport, and every step returns false as soon as any of its
 * operations reports an error.
 */
package std.datasource.cts.profiles;

import static std.Lang.formatDebug;
import static std.datasource.cts.Capabilities.AvailabilityCategory.Guaranteed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSource.IsolationLevel;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathTransactionRoot;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.cts.Capabilities;
import std.datasource.cts.CompatibilityTestSuite.CTSReport;

class ProfileCRUDPathTransactionSerializable extends ProfileCRUDPath {
    /**
     * Extends the superclass's capabilities with the path abstractions and projections used below,
     * each marked guaranteed; the field initializer reads super.getCapabilities() when the
     * instance is built.
     */
    private final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder.from(super.getCapabilities())
        .addAbstraction(Capabilities.Cap.guaranteed(DSPathMkDir.class))
        .addAbstraction(Capabilities.Cap.guaranteed(DSPathWrite.class))
        .addAbstraction(Capabilities.Cap.guaranteed(DSPathDelete.class))
        .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
        .addAbstraction(Capabilities.Cap.guaranteed(DSPathTransactionRoot.class))
        .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
        .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
        .create();
    
    /**
     * Set by createSerializableTestFolderStructure to the halloWelt root; the serial, read, mkdir
     * and delete steps all derive their paths from it.
     */
    private Path rootPath;
    
    @Override
    public Capabilities getCapabilities() {
        return mCapabilities;
    }
    
    @Override
    public CTSReport validate(DataSource tested) {
        // Inherited checks run first, and any recorded error ends validation before the
        // transactional tests run.
        final CTSReport report = super.validate(tested);
        if (report.hasErrors()) {
            return report;
        }

        if (!validateCRUDPath(report, tested)) {
            return report;
        }

        // A true result returns the report as it stands; a false result, which also covers a data
        // source lacking the DTPath projection or transaction root support, falls through to the
        // failure below.
        if (validateCRUDPathTransaction(report, tested)) {
            return report;
        }

        report.fail("TODO @Jordan implement more/better :P");
        return report;
    }

    protected boolean validateCRUDPathTransaction(CTSReport report, DataSource tested) {
        Capabilities testedCapabilities = DS.getCapabilities(tested).assertOk().get();
        // Both capabilities must be guaranteed, or the whole transactional sequence is skipped by
        // returning false.
        if ( !testedCapabilities.hasProjection(Guaranteed, DTPath.class)
                || ! DS.getCapabilities(tested)
                            .assertOk().get()
                            .hasDataSourceAbstraction(Guaranteed, DSPathTransactionRoot.class) ) {
            return false;
        }

        IsolationLevel isolationLevel = IsolationLevel.Serializable;

        // Each phase writes a heading note so the report shows which phase the following entries
        // belong to.
        report.note("\n\t### Start createSerializableTestFolderStructure ###");
        if (!createSerializableTestFolderStructure(report, tested, isolationLevel)) {
            return false;
        }

        report.note("\n\t### Start testAllCRUDOperationsSerially ###");
        // Needs rootPath from the setup above, and leaves blob.bin in place for the parallel read
        // test.
        if (!testAllCRUDOperationsSerially(testedCapabilities, report, tested, isolationLevel)) {
            return false;
        }
        
        // These locals are captured by the three lambdas below, which run on pool threads and
        // share the same report.
        Capabilities finalTestedCapabilities = testedCapabilities;
        DataSource finalTested = tested;
        IsolationLevel finalIsolationLevel = isolationLevel;
        Callable<Boolean> readTest = () -> {
            if(!testReadOperationsParallel(finalTestedCapabilities, report, finalTested, finalIsolationLevel))
                return false;
            return true;
        };
        Callable<Boolean> writeTest = () -> {
            if(!testWriteOperationsParallel(finalTestedCapabilities, report, finalTested, finalIsolationLevel))
                return false;
            return true;
        };
        Callable<Boolean> mkdirTest = () -> {
            if(!testMkdirsOperationsParallel(finalTestedCapabilities, report, finalTested, finalIsolationLevel))
                return false;
            return true;
        };

        report.note("\n\t### Start parallel (testReadOperationsParallel | testWriteOperationsParallel | testMkdirsOperationsParallel) ###");
        // The three composite tasks overlap: each one in turn starts three concurrent tasks, so up
        // to nine data source calls can be in flight at once.
        if(!runBooleanCallableFuture(readTest, writeTest, mkdirTest))
            return false;

        report.note("\n\t### Start testDeleteOperationsParallel ###");
        // Runs only after the mkdir tasks have finished, because it deletes the same three
        // subtestroot directories they create.
        if(!testDeleteOperationsParallel(testedCapabilities, report, tested, isolationLevel))
            return false;

        return true;
    }

    private boolean testDeleteOperationsParallel(Capabilities testedCapabilities, CTSReport report, DataSource tested, IsolationLevel isolationLevel) {
        // Paths are rootPath/subtestroot0 to subtestroot2, matching the ones built in
        // testMkdirsOperationsParallel.
        DeleteRunnableTest subTestroot[] = new DeleteRunnableTest[3];
        for (int i = 0; i < subTestroot.length; i++) {
            subTestroot[i] = new DeleteRunnableTest(report, tested, isolationLevel, Path.createChild(this.rootPath, "subtestroot"+i));
        }
        return runBooleanCallableFuture(subTestroot);
    }

    private boolean testMkdirsOperationsParallel(Capabilities testedCapabilities, CTSReport report, DataSource tested, IsolationLevel isolationLevel) {
        MkdirsRunnableTest mkdirtest[] = new MkdirsRunnableTest[3];
        // Three tasks each create a separate directory, e.g. i = 1 gives halloWelt/subtestroot1.
        for (int i = 0; i < mkdirtest.length; i++) {
            mkdirtest[i] = new MkdirsRunnableTest(report, tested, isolationLevel, Path.createChild(this.rootPath, "subtestroot"+i));
        }
        return runBooleanCallableFuture(mkdirtest);
    }

    // Test with multiple threads
    private boolean testReadOperationsParallel(Capabilities testedCapabilities, CTSReport report, DataSource tested, IsolationLevel isolationLevel) {
        // All three tasks read the same blob that testAllCRUDOperationsSerially wrote; only the
        // absence of an error is checked, not the bytes.
        Path blobPath = Path.createChild(rootPath, "blob.bin");
        ReadRunnableTest readtest[] = new ReadRunnableTest[3];
        for (int i = 0; i < readtest.length; i++) {
            readtest[i] = new ReadRunnableTest(report, tested, isolationLevel, blobPath);
        }
        return runBooleanCallableFuture(readtest);
    }

    // Test with multiple threads
    private boolean testWriteOperationsParallel(Capabilities testedCapabilities, CTSReport report, DataSource tested, IsolationLevel isolationLevel) {
        // All three tasks write the same file1.txt made during setup, each with content carrying
        // its own thread name, so the writes contend for a single path.
        Path path = Path.create(tested.getId(), "halloWelt", "New1", "New2", "file1.txt");
        WriteRunnableTest writeTest[] = new WriteRunnableTest[3];
        for (int i = 0; i < writeTest.length; i++) {
            writeTest[i] = new WriteRunnableTest(report, tested, isolationLevel, path);
        }
        return runBooleanCallableFuture(writeTest);
    }

    //Run with executors & callables
    private boolean runBooleanCallableFuture(Callable<Boolean> ...task){
        // Eight threads always cover the three tasks each caller submits, so every task can start
        // at once and really overlap. The pool is shut down once all tasks are submitted.
        ExecutorService executor = Executors.newFixedThreadPool(8);
        // A HashSet keeps no submission order, so the futures are awaited in an unspecified order.
        Set<Future<Boolean>> set = new HashSet<Future<Boolean>>();
        for (int i = 0; i < task.length; i++) {
            Future<Boolean> future = executor.submit(task[i]);
            set.add(future);
        }
        // shutdown lets already submitted tasks run to completion while refusing new ones.
        executor.shutdown();
        for (Future<Boolean> future : set) {
            try {
                // The first false result returns at once without waiting on the remaining futures,
                // which keep running in the background.
                if(!future.get()){ //blocking operation
                    return false;
                }
            } catch (InterruptedException | ExecutionException e) { return false;} //Exception when executing task
        }
        return true;
    }

    private boolean testAllCRUDOperationsSerially(
            Capabilities testedCapabilities,
            CTSReport report,
            DataSource tested,
            IsolationLevel isolationLevel) {

        // 1024 * 24 gives 24576 random bytes, large enough that a partial transfer shows up in the
        // length checks.
        final byte[] data = gen(1024 * 24);
        Path blobDir = Path.createChild(rootPath, "blob.bin");

        {
            // write
            Result<Long, DSErr> res = DS.transfer(tested, isolationLevel, blobDir, new ByteArrayInputStream(data));
            report.note(formatDebug("Write data to: {} Status: {}", blobDir.toString(), res.isOk() ? "Correct" : "Error"));

            if (res.hasErr()) {
                report.fail("failed to write test file", res.getErr());
                return false;
            }

            // The transfer result is the number of bytes written, so a successful write must
            // report exactly 24576.
            if (res.get() != data.length) {
                report.fail("failed to write test file properly: " + res.get() + " vs " + data.length);
                return false;
            }
        }
        {
            // get dto blob.bin after it has been written
            Result<DTO, DSErr> dtopath = DS.get(tested, blobDir);
            report.note(formatDebug("Get dto from: {} Status: {}", blobDir.toString(), dtopath.isOk() ? "Correct" : "Error"));
            if (dtopath.hasErr()) {
                report.fail("failed to read blob dto after creation", dtopath.getErr());
                return false;
            }
            // Checks the returned DTO against the inherited contract for the tested capabilities
            // before the blob is read back.
            validateDTOContract(report, testedCapabilities, dtopath.get());
        }

        {
            // read and assert
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Reads the blob back into memory so the count and then the exact bytes can be
            // compared with what was written.
            Result<Long, DSErr> res = DS.transfer(tested, isolationLevel, blobDir, os);
            report.note(formatDebug("Read data from: {} \t\tStatus: {}", blobDir.toString(), !res.isOk() ? "Error" : "Correct"));

            if (res.hasErr()) {
                report.fail("failed to read test file", res.getErr());
                return false;
            }

            if (res.get() != data.length) {
                report.fail(formatDebug("failed to read test file properly: {} vs {}", res.get(), data.length));
                return false;
            }

            // A matching length alone could hide altered bytes, so the full arrays are compared.
            if (!Arrays.equals(os.toByteArray(), data)) {
                report.fail(formatDebug("the test data has been corrupted. Unable to read exact data"));
                return false;
            }
        }

        return true;
    }
    

    private boolean createSerializableTestFolderStructure(CTSReport report, DataSource tested, IsolationLevel isolationLevel) {
        // add root
        Path halloWeltDir = Path.create(tested.getId(), "halloWelt");
        // Assigned before the root is added, so rootPath holds the root path even if adding the
        // root fails.
        rootPath = halloWeltDir;
        Result<None, DSErr> rootresult = DS.addRoot(tested, isolationLevel, halloWeltDir);
        report.note(formatDebug("Add new root: {} Status: {}", halloWeltDir.toString(), rootresult.isOk() ? "Correct" : "Error"));
        if (rootresult.hasErr()) {
            report.fail("failed to add root", rootresult.getErr());
            return false;
        }

        // Mkdir New1/New2
        Path New1New2Dir = Path.create(tested.getId(), "halloWelt", "New1", "New2");
        // Creates both nested levels in one call and, unlike the writes, passes no isolation
        // level.
        Result<None, DSErr> mkdirsres = DS.mkdirs(tested, New1New2Dir);
        report.note(formatDebug("Mkdir: {} Status: {}", New1New2Dir.toString(), mkdirsres.isOk() ? "Correct" : "Error"));
        if (mkdirsres.hasErr()) {
            report.fail("failed to create dir", mkdirsres.getErr());
            return false;
        }
        
        Path file1Dir = Path.create(tested.getId(), "halloWelt", "New1", "New2", "file1.txt");
        Path file2Dir = Path.create(tested.getId(), "halloWelt", "New1", "file2.txt");
        // Both files get the same bytes, encoded with the platform default charset.
        byte[] bytes = "This is the text content".getBytes();
        Result<Long, DSErr> file1res = DS.transfer(tested, isolationLevel, file1Dir, new ByteArrayInputStream(bytes));
        report.note(formatDebug("Write content to: {} Status: {}", file1Dir.toString(), file1res.isOk() ? "Correct" : "Error"));
        if (file1res.hasErr()) {
            report.fail("failed to write content", file1res.getErr());
            return false;
        }
        Result<Long, DSErr> file2res = DS.transfer(tested, isolationLevel, file2Dir, new ByteArrayInputStream(bytes));
        report.note(formatDebug("Write content to: {} Status: {}", file2Dir.toString(), file2res.isOk() ? "Correct" : "Error"));
        if (file2res.hasErr()) {
            report.fail("failed to write content", file2res.getErr());
            return false;
        }

        return true;
    }

    /**
     * Uses a fresh unseeded Random, so each run writes different data.
     */
    private byte[] gen(final int count) {
        byte[] data = new byte[count];
        Random rdn = new Random();
        rdn.nextBytes(data);
        return data;
    }

    /**
     * Holds the inputs shared by the four task types; each task acts on the single path stored in
     * file.
     */
    class VFSRunnableTest {
        CTSReport report;
        DataSource vfs;
        IsolationLevel isolationLevel;
        Path file;

        public VFSRunnableTest(CTSReport report,DataSource vfs, IsolationLevel isolationLevel, Path file){
            this.report = report;
            this.vfs = vfs;
            this.isolationLevel = isolationLevel;
            this.file = file;
        }
    }

    class WriteRunnableTest extends VFSRunnableTest implements Callable<Boolean>{

        public WriteRunnableTest(CTSReport report, DataSource vfs, IsolationLevel isolationLevel, Path file) {
            super(report, vfs, isolationLevel, file);
        }
            
        @Override
        public Boolean call() throws Exception {
            // The thread name makes each concurrent write's content differ, so the writers store
            // different payloads at the same path.
            byte[] bytes = ("This is the text content. " + Thread.currentThread().getName()).getBytes();
            ByteArrayInputStream is = new ByteArrayInputStream(bytes);
            
            Result<Long, DSErr> file1res = DS.transfer(vfs, isolationLevel, file, is);
            // The timestamp in the note shows how the concurrent writes interleaved.
            report.note(formatDebug("Write content to: {}, Status: {}, Date: {}",file.toString(), file1res.isOk() ? "Correct" : "Error",  new java.util.Date().toString()));
            // A failure is recorded in the shared report before returning false, so
            // runBooleanCallableFuture stops waiting on the rest.
            if (file1res.hasErr()) {
                report.fail("failed to write content", file1res.getErr());
                return false;
            }
    
            return true;         
        }        
    }

    class ReadRunnableTest extends VFSRunnableTest implements Callable<Boolean>{

        public ReadRunnableTest(CTSReport report, DataSource vfs, IsolationLevel isolationLevel, Path file) {
            super(report, vfs, isolationLevel, file);
        }

        @Override
        public Boolean call() throws Exception {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            Result<Long, DSErr> res = DS.transfer(vfs, isolationLevel, file, os);
            // Exceptions from the transfer are not caught here; they reach the Future as an
            // ExecutionException, which the runner treats as false.
            report.note(formatDebug("Read data from: {}, Status: {}, Date: {}",file.toString(), res.isOk() ? "Correct" : "Error",  new java.util.Date().toString()));

            if (res.hasErr()) {
                // The thread name in the failure message tells which of the concurrent readers
                // failed.
                report.fail("failed "+ Thread.currentThread().getName().toString(), res.getErr());
                return false;
            }
            return true;
        }
    }

    class MkdirsRunnableTest extends VFSRunnableTest implements Callable<Boolean>{

        public MkdirsRunnableTest(CTSReport report, DataSource vfs, IsolationLevel isolationLevel, Path file) {
            super(report, vfs, isolationLevel, file);
        }

        @Override
        public Boolean call() throws Exception {
            // Each task works on its own directory, so the three calls never target the same path.
            Result<None, DSErr> mkdirsres = DS.mkdirs(vfs, file);
            report.note(formatDebug("Mkdir: {} Status: {}", file.toString(), mkdirsres.isOk() ? "Correct" : "Error"));
            if (mkdirsres.hasErr()) {
                report.fail("failed to create dir", mkdirsres.getErr());
                return false;
            }
            return true;           
        }
        
    }

    class DeleteRunnableTest extends VFSRunnableTest implements Callable<Boolean>{

        public DeleteRunnableTest(CTSReport report, DataSource vfs, IsolationLevel isolationLevel, Path file) {
            super(report, vfs, isolationLevel, file);
        }

        @Override
        public Boolean call() throws Exception {
            // Expects the directory made by the matching mkdir task to exist; an error result
            // counts as a failed deletion.
            final Result<None, DSErr> deleteResult = DS.delete(vfs, file);
            report.note(formatDebug("Delete: {} Status: {}", file.toString(), deleteResult.isOk() ? "Correct" : "Error"));
            if (deleteResult.hasErr()) {
                report.fail("failed to delete test directory", deleteResult.getErr());
                return false;
            }
            return true;
        }
    }

}
