/*
 * Records one operation on a file: the file, the kind of operation and a timestamp taken at
 * construction. serialize and deserialize open a file-backed object stream and hand it to
 * writeExternal and readExternal. The stored layout is the path as a UTF string, then the
 * operation object, then the time in epoch milliseconds. readExternal must read the fields in that
 * same order. The String constructor fills the fields by loading a file; if the load fails, the
 * fields stay null.
 */
package std.datasource.implementations.flt.oldideas;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Date;

import std.datasource.implementations.flt.Transaction;

// Transaction data model for the flat file connector
public class TransactionExternalizable implements Externalizable {

    // The file being operated on
    private File path;

    // Describes the nature of the operation that was done on the file
    private Transaction.FileOperation fileOperation;

    /**
     * Stored as epoch milliseconds, so it round-trips with millisecond precision.
     */
    private Date date;

    // Required: default constructor
    public TransactionExternalizable() {
        // Records a NONE operation on an empty path, stamped with the current time.
        this(Transaction.FileOperation.NONE, new File(""));
    }

    public TransactionExternalizable(String loadPath) {
        // Any failure is only printed, leaving path, fileOperation and date null.
        deserialize(loadPath);
    }

    // Creates a new Transaction
    public TransactionExternalizable(Transaction.FileOperation fOp, File path) {
        this.path = path;
        this.fileOperation = fOp;
        // The timestamp is when the object was built, not when it is serialized.
        this.date = new Date();
    }

    @Override
    public String toString() {
        return "TransactionExternalized{" +
               "path=" + path +
               ", fileOperation=" + fileOperation +
               ", date=" + date +
               '}';
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order of these writes is the file format; readExternal mirrors it.
        out.writeUTF(this.path.toString());
        out.writeObject(this.fileOperation);
        out.writeLong(date.getTime());
    }

    public void serialize(String fileName) {
        try {
            FileOutputStream fileStream = new FileOutputStream(fileName);
            ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
            // Calling writeExternal directly writes a stream header and the raw fields with no
            // class descriptor, so only deserialize can read it back.
            this.writeExternal(objectStream);
            objectStream.close();
            fileStream.close();
        } catch (Exception e ) {
            // Errors are printed and the method returns normally, so the caller cannot tell
            // whether the file was written.
            e.printStackTrace();
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.path = new File(in.readUTF());
        this.fileOperation = (Transaction.FileOperation) in.readObject();
        date = new Date(in.readLong());
    }

    public void deserialize(String loadPath) {
        try {
            FileInputStream fileStream = new FileInputStream(loadPath);
            ObjectInputStream objectStream = new ObjectInputStream(fileStream);
            this.readExternal(objectStream);
            objectStream.close();
            fileStream.close();
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }
}
