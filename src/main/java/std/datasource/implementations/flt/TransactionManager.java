/*
 * Keeps a stack of Transactions in an append-only ".wdylog" file inside the chosen transaction
 * root; the file is opened once in the constructor and positioned at its end. pushTransaction
 * appends one packet whose last four bytes hold its body length, so the readers walk the file
 * backwards from its end. getNextOffset turns an end position into the start of the packet before
 * it; peekTransaction and peekAllTransactions decode without changing the file, while
 * popTransaction and deleteLastTransaction truncate it. I/O errors are printed rather than thrown,
 * and the methods then return what they have so far or their defaults. commit forces the file to
 * disk and closes it, after which the handle no longer works.
 */
package std.datasource.implementations.flt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Path;

public class TransactionManager extends FLTManager {

    /**
     * Size of the big-endian int that trails each packet and holds its body length.
     */
    private static final int PACKET_VAR_TYPE_LENGTH = 4;
    protected final static String WDY_LOG_FILE = ".wdylog";

    /**
     * Encoded with the platform charset; with ASCII-compatible charsets it is the single newline
     * byte counted in PACKET_LENGTH_FIX.
     */
    private static final byte[] NEW_LINE_BYTES = "\n".getBytes();

    /**
     * One handle shared by all the synchronized methods. Each method seeks before it reads or
     * writes, because the file position is left wherever the previous call stopped.
     */
    RandomAccessFile fileHandler = null;

    public TransactionManager(Path rootPath, List<Path> mTransactionsRoots) {
        super();

        wdyFileStr = WDY_LOG_FILE;
        this.rootPath = rootPath;
        this.mTransactionsRoots = mTransactionsRoots;

        try {
            // The log lives in the root returned by getNextTransactionRoot. Opening it with "rw"
            // creates it if absent, and seeking to its old length keeps the existing packets, so a
            // new manager continues the same stack.
            File log = getWdyFile(getNextTransactionRoot(this.rootPath, mTransactionsRoots));
            long length = log.length();
            fileHandler = new RandomAccessFile(log, "rw");
            fileHandler.seek(length);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (RootNotUniqueException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // Packet layout: operation byte, timestamp, pathFrom length + bytes, pathTo length + bytes,
    // newline, followed by the packet length as a trailing int.
    public synchronized void pushTransaction (Transaction transaction) {

        try {
            // Seeks to the end on every call, since peeks and pops leave the position somewhere
            // else.
            fileHandler.seek(fileHandler.length());
            fileHandler.writeByte(transaction.getFileOperation().getId());
            fileHandler.writeLong(transaction.getDate().getTime());
            // pathFrom must be set; its File string form is what gets stored.
            byte[] pathFrom = transaction.getPathFrom().toString().getBytes(Transaction.CHARSET);
            // writeChar stores the length in two unsigned bytes, so the field holds 0 to 65535.
            fileHandler.writeChar(pathFrom.length);
            fileHandler.write(pathFrom);
            // A missing target is written as a zero length with no bytes, which deserialization
            // turns back into null.
            byte[] pathTo = "".getBytes();

            if (transaction.getPathTo() != null) {
                pathTo = transaction.getPathTo().toString().getBytes(Transaction.CHARSET);
            }

            fileHandler.writeChar(pathTo.length);
            fileHandler.write(pathTo);
            fileHandler.write(NEW_LINE_BYTES);

            // The body length excludes the trailing int itself. For example, a DELETE of a 5-byte
            // path gives 14 + 5 + 0 = 19, so the packet takes 23 bytes in the file.
            int totalLength = Transaction.PACKET_LENGTH_FIX + pathFrom.length + pathTo.length;
            fileHandler.writeInt(totalLength);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized Transaction peekTransaction () {

        Transaction transaction = Transaction.NONE;

        try {
            long length = fileHandler.length();
            long offset = getNextOffset(length);

            // getNextOffset returns -1 for an empty or too-short file, which leaves the result as
            // NONE.
            if (0 <= offset && offset <= length) {
                transaction = getTransactionFromFile(offset);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return transaction;
    }

    public synchronized Transaction[] peekAllTransactions() {
        ArrayList<Transaction> transactions = new ArrayList<>();

        try {
            long length = fileHandler.length();
            long offset = getNextOffset(length);

            // Walks from newest to oldest. The start of each packet is the end of the one before
            // it, so it becomes the next position given to getNextOffset, and the loop stops at
            // offset 0. For example, two 23-byte packets in a 46-byte file are read at 23 and then
            // at 0.
            while (0 <= offset && offset <= length) {
                transactions.add(getTransactionFromFile(offset));
                offset = getNextOffset(offset);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return transactions.toArray(new Transaction[transactions.size()]);
    }

    public synchronized Transaction popTransaction () {

        Transaction transaction = Transaction.NONE;

        try {
            long length = fileHandler.length();
            long offset = getNextOffset(length);

            if (0 <= offset && offset <= length) {
                // Truncates the file at the packet's start, which removes its body and trailer in
                // one step.
                transaction = getTransactionFromFile(offset, true);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return transaction;
    }

    public synchronized boolean deleteLastTransaction () {
        boolean success = false;

        try {
            long length = fileHandler.length();

            // Returns true once the trailer has been read, whether or not a truncation took place.
            if (length > PACKET_VAR_TYPE_LENGTH) {
                fileHandler.seek(fileHandler.length() - PACKET_VAR_TYPE_LENGTH);
                byte[] cLength = new byte[PACKET_VAR_TYPE_LENGTH];
                fileHandler.read(cLength, 0, PACKET_VAR_TYPE_LENGTH);
                // The start of the last packet is the length minus the body length minus four.
                // With a 46-byte file whose trailer holds 19, pLength = 46 - 23 = 23.
                long pLength = length - (ByteBuffer.wrap(cLength).getInt() + PACKET_VAR_TYPE_LENGTH);
                if (pLength < length && pLength >= 0) {
                    fileHandler.setLength(pLength);
                }
                success = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    private Transaction getTransactionFromFile(long offset) throws IOException {
        return getTransactionFromFile(offset, false);
    }

    /**
     * Reads the fields in the order pushTransaction wrote them and stops before the newline and
     * trailer, which serve only for navigation. When deleteTransaction is set, the file is cut at
     * offset after the fields are read but before they are decoded.
     */
    private Transaction getTransactionFromFile(long offset, boolean deleteTransaction) throws IOException {
        Transaction result;

        fileHandler.seek(offset);

        byte fileOperation = fileHandler.readByte();
        long timeEpoch = fileHandler.readLong();
        // readChar yields 0 to 65535, matching the two-byte length written by writeChar.
        byte[] pathFrom = new byte[fileHandler.readChar()];
        fileHandler.read(pathFrom);
        byte[] pathTo = new byte[fileHandler.readChar()];
        fileHandler.read(pathTo);

        if (deleteTransaction) {
            fileHandler.setLength(offset);
        }

        result = Transaction.deserialize(fileOperation, pathFrom, pathTo, timeEpoch);

        return result;
    }

    // Reads the trailing length int before the given offset and returns the start of that packet, or -1.
    private long getNextOffset(long offset) throws IOException {
        long reverseOffset = -1;
        long length = fileHandler.length();

        // At least four bytes must lie before offset to hold the trailer; otherwise -1 signals
        // that no packet precedes it. For example, offset 23 reads the int at 19, and with 19
        // stored there the packet starts at 0.
        if (PACKET_VAR_TYPE_LENGTH <= offset && offset <= length) {
            offset = offset - PACKET_VAR_TYPE_LENGTH;
            fileHandler.seek(offset);
            int offsetShift = fileHandler.readInt();
            reverseOffset = offset - offsetShift;
        }

        return reverseOffset;
    }

    public boolean commit() {
        boolean result = true;
        try {
            // sync pushes all written and truncated data to the storage device before the handle
            // is closed. The method returns false only when this throws IOException; other
            // Throwables are printed and it still returns true.
            fileHandler.getFD().sync();
            destroy();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return result;
    }

    /**
     * Close errors are swallowed. fileHandler keeps the closed handle, so later calls fail with an
     * IOException, which they print.
     */
    public void destroy() {
        if (fileHandler != null) {
            try {
                fileHandler.close();
            } catch (IOException e) { }
        }
    }

    /**
     * Closes the handle if the manager is collected without commit or destroy having been called.
     */
    @Override
    protected void finalize() throws Throwable {
        destroy();
    }
}
