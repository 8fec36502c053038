/*
 * Finds the one transaction root that contains a path, then locates or creates a bookkeeping file
 * inside that root. getWdyFile uses wdyFileStr as the file name, while createAndOrCheckWdyFile
 * takes the name as an argument.
 */
package std.datasource.implementations.flt;

import java.io.File;
import java.io.IOException;
import java.util.List;

import std.datasource.abstractions.dao.Path;

/**
 * Common base of the file lock and transaction log managers: both keep one bookkeeping file
 * (named by wdyFileStr) in the transaction root that contains rootPath.
 */
public abstract class FLTManager {

    protected String wdyFileStr;
    protected Path rootPath;
    protected List<Path> mTransactionsRoots;

    /**
     * The transaction root that contains path, or null if none does.
     *
     * @throws RootNotUniqueException if more than one root contains path
     */
    protected Path getNextTransactionRoot(Path path, List<Path> transactionRoots) throws RootNotUniqueException {
        Path found = null;
        for (Path root : transactionRoots) {
            // Nested roots count as ambiguous: roots /a and /a/b both contain /a/b/c, so this
            // throws.
            if (path.startsWith(root)) {
                if (found != null) {
                    throw new RootNotUniqueException("transaction roots " + found + " and " + root + " both contain " + path);
                }
                found = root;
            }
        }
        return found;
    }

    /**
     * The bookkeeping file in the given root, or null if the root is null or the file does not
     * exist.
     */
    protected File getWdyFile(Path root) {
        if (root == null) {
            return null;
        }
        File f = new File(root.toString(), wdyFileStr);
        // A folder with that name counts as absent.
        return f.isFile() ? f : null;
    }

    /**
     * Creates the named bookkeeping file in the root if it is missing; false if that fails.
     */
    protected boolean createAndOrCheckWdyFile(Path root, String name) {
        File f = new File(root.toString(), name);
        if (f.isFile()) {
            return true;
        }
        try {
            File dir = f.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // createNewFile returns false when the file already exists, for instance if another
            // process has just created it, so isFile decides the result in that case.
            return f.createNewFile() || f.isFile();
        } catch (IOException e) {
            // An I/O failure is reported as false rather than thrown.
            return false;
        }
    }
}
