/*
 * Checks that three transactions written by separate calls to one log file all come back from a
 * single read.
 */
package std.datasource.implementations.flt.oldideas;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransactionManagerSerializedTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appendedTransactionsAreAllReadBack() throws Exception {
        // TemporaryFolder gives each run a fresh, absent file, which JUnit deletes afterwards.
        String log = new File(tmp.getRoot(), "transactions.ser").getPath();

        TransactionManagerSerialized.serializeTransaction(new TransactionSerialized("write", "a.txt", null, 1), log);
        TransactionManagerSerialized.serializeTransaction(new TransactionSerialized("move", "a.txt", "b.txt", 2), log);
        TransactionManagerSerialized.serializeTransaction(new TransactionSerialized("delete", "b.txt", null, 3), log);

        // Fewer than three would mean a later write replaced earlier records.
        assertEquals(3, TransactionManagerSerialized.deserializeTransactions(log).size());
    }
}
