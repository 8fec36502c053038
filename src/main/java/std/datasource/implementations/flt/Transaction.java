/*
 * Represents one file operation (kind, source path, optional target path and time) as it is stored
 * in the transaction log. Instances come from the factory methods, which stamp the current time,
 * or from deserialize, which rebuilds one from the fields TransactionManager writes. Each
 * FileOperation id is a single bit that maps back to its constant through byteToTypeMap.
 * getReverseTransaction derives the inverse operation of a recorded one.
 */
package std.datasource.implementations.flt;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import std.datasource.implementations.flt.exception.TransactionNotSupported;

public class Transaction {

    /**
     * Size of the fixed fields in a packet as TransactionManager writes them: 1 operation byte + 8
     * timestamp bytes + 2 + 2 bytes for the two path lengths + 1 newline byte = 14. The path bytes
     * come on top, and the trailing length int is not counted.
     */
    public static final int PACKET_LENGTH_FIX = 14;

    /**
     * Reverse lookup from a stored id byte to its FileOperation, filled by the static block.
     */
    private static final Map<Byte, FileOperation> byteToTypeMap = new HashMap<>();

    public static final Transaction NONE = none();
    public static final Charset CHARSET = Charset.forName("UTF-8");

    private FileOperation fileOperation;
    private File pathFrom;
    private File pathTo;
    private Date date;

    /**
     * Bytes with no match, such as a damaged operation field, decode to NONE instead of failing.
     * For example, byte 4 gives MOVE, while byte 3 gives NONE because no single operation has both
     * bits set.
     */
    public static FileOperation fileOperationFromByte(byte b) {
        FileOperation type = byteToTypeMap.get(b);
        return (type == null) ? FileOperation.NONE : type;
    }

    static {
        for (FileOperation type : FileOperation.values())
            byteToTypeMap.put(type.getId(), type);
    }

    /**
     * Each id is a distinct bit (NONE 0, DELETE 1, CREATE 2, MOVE 4, READ 8, WRITE 16) and is the
     * byte written at the start of each log packet, so changing an id makes existing log files
     * decode differently.
     */
    public enum FileOperation {
        NONE((byte)(0 << 0)),
        DELETE((byte)(1 << 0)),
        CREATE((byte)(1 << 1)),
        MOVE((byte)(1 << 2)),
        READ((byte)(1 << 3)),
        WRITE((byte)(1 << 4));

        private String operationName;

        public String getOperationName() {
            return operationName;
        }

        private byte id;

        public byte getId() {
            return id;
        }

        FileOperation(byte id) {
            // The bracketed name, such as "[MOVE]", is used by toString and in error messages.
            this.operationName = "[" + this.name() + "]";
            this.id = id;
        }

        @Override
        public String toString() {
            return operationName;
        }
    }

    /**
     * Rejects MOVE because a move needs a target path. Every other factory method comes through
     * here, while move uses the two-path constructor.
     */
    private Transaction(FileOperation fileOperation, File path) throws TransactionNotSupported {

        if (FileOperation.MOVE.equals(fileOperation)) {
            throw new TransactionNotSupported("Cannot create a " + fileOperation.getOperationName() + " Transaction with just one path!");
        }

        initTransaction(fileOperation, path, null);
    }

    private Transaction(FileOperation fileOperation, File pathFrom, File pathTo) {
        initTransaction(fileOperation, pathFrom, pathTo);
    }



    private void initTransaction(FileOperation fileOperation, File pathFrom, File pathTo) {
        this.fileOperation = fileOperation;
        this.pathFrom = pathFrom;
        this.pathTo = pathTo;
        // Every newly built instance gets the current time, clones included.
        this.date = new Date();
    }

    /**
     * pathFrom always becomes a File, even from zero bytes. An empty pathTo decodes to null,
     * matching how pushTransaction writes a missing target as zero bytes.
     */
    private Transaction (byte actionByte, byte[] pathFrom, byte[] pathTo, long timeEpoch) {

        this.fileOperation = Transaction.fileOperationFromByte(actionByte);

        this.pathFrom = new File(new String(pathFrom, CHARSET));
        String sPathTo = new String(pathTo, CHARSET);
        if (!sPathTo.isEmpty() && sPathTo != "" && !"".equals(sPathTo)) {
            this.pathTo = new File(sPathTo);
        }

        // timeEpoch is in milliseconds since the epoch, the same unit that Date.getTime wrote.
        this.date = new Date(timeEpoch);
    }

    /**
     * NONE carries no paths; the log readers return it when nothing can be read.
     */
    public static Transaction none() {
        return new Transaction(FileOperation.NONE, null);
    }

    public static Transaction delete(File path) {
        return new Transaction(FileOperation.DELETE, path);
    }

    public static Transaction create(File path) {
        return new Transaction(FileOperation.CREATE, path);
    }

    public static Transaction move(File pathFrom, File pathTo) {
        return new Transaction(FileOperation.MOVE, pathFrom, pathTo);
    }

    public static Transaction read(File path) {
        return new Transaction(FileOperation.READ, path);
    }

    public static Transaction write(File path) {
        return new Transaction(FileOperation.WRITE, path);
    }

    public static Transaction deserialize(byte operationByte, byte[] pathFromBytes, byte[] pathToBytes, long timestamp) {
        return new Transaction(operationByte, pathFromBytes, pathToBytes, timestamp);
    }

    /**
     * Builds the inverse on a clone. CREATE and DELETE swap, and MOVE swaps its two paths, so
     * move(a, b) yields a move from b to a. READ becomes NONE, and WRITE and NONE are left
     * unchanged. The result carries the current time, not the original's.
     */
    public Transaction getReverseTransaction() {
        Transaction result = this.clone();

        switch (this.getFileOperation()) {
            case NONE: break;
            case CREATE: result.fileOperation = Transaction.FileOperation.DELETE; break;
            case DELETE: result.fileOperation = Transaction.FileOperation.CREATE; break;
            case MOVE: result.pathFrom = this.getPathTo(); result.pathTo = this.getPathFrom(); break;
            case READ: result.fileOperation = Transaction.FileOperation.NONE; break;
            case WRITE: break;
        }

        return result;
    }

    public FileOperation getFileOperation() {
        return fileOperation;
    }

    public Date getDate() {
        return date;
    }

    public File getPathFrom() {
        return pathFrom;
    }

    public File getPathTo() {
        return pathTo;
    }

    @Override
    public String toString() {
        return "Transaction{" +
                "fileOperation=" + fileOperation +
                ", pathFrom=" + pathFrom +
                ", pathTo=" + pathTo +
                ", date=" + date +
                '}';
    }

    /**
     * Copies the kind and paths through the two-path constructor, so even a one-path kind skips
     * the MOVE check. The copy gets a new timestamp and therefore is usually not equal to the
     * original.
     */
    @Override
    protected Transaction clone() {
        return new Transaction(getFileOperation(), getPathFrom(), getPathTo());
    }

    /**
     * Two transactions are equal only if the kind, both paths (compared null-aware) and the
     * timestamp all match; hashCode mixes the same four fields so that equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Transaction that = (Transaction) o;

        if (fileOperation != that.fileOperation) return false;
        if (pathFrom != null ? !pathFrom.equals(that.pathFrom) : that.pathFrom != null)
            return false;
        if (pathTo != null ? !pathTo.equals(that.pathTo) : that.pathTo != null) return false;
        return date.equals(that.date);
    }

    @Override
    public int hashCode() {
        int result = fileOperation.hashCode();
        result = 31 * result + (pathFrom != null ? pathFrom.hashCode() : 0);
        result = 31 * result + (pathTo != null ? pathTo.hashCode() : 0);
        result = 31 * result + date.hashCode();
        return result;
    }
}
