/*
 * Stores TransactionSerialized objects in one file as a Java object stream and reads them back.
 * serializeTransaction appends a single object per call. serializeTransactions replaces the file
 * with a whole list. deserializeTransactions reads objects until the end of the file. All three
 * print their errors instead of throwing, so a failed write or read gives a partial file or a
 * shorter list with no signal to the caller.
 */
package std.datasource.implementations.flt.oldideas;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class TransactionManagerSerialized {
    public static void serializeTransaction(TransactionSerialized transactionSerialized, String fileName) {
        FileOutputStream fileStream = null;
        ObjectOutputStream objectStream = null;
        try{
            // Appending to a file that already holds a stream writes a reset in place of a fresh
            // stream header, so the file is still read as one stream.
            fileStream = new FileOutputStream(fileName, true);
            // Size 0 means a new or empty file, which needs the normal header so ObjectInputStream
            // can open it later.
            objectStream = fileStream.getChannel().size() == 0 ? new ObjectOutputStream(fileStream) : new ObjectOutputStream(fileStream) {
                @Override
                protected void writeStreamHeader() throws IOException {
                    reset();
                }
            };
            objectStream.writeObject(transactionSerialized);
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            try {
                // The object stream is closed first because its close flushes buffered data into
                // the file stream.
                if (objectStream != null) objectStream.close();
                if (fileStream != null) fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void serializeTransactions(ArrayList<TransactionSerialized> transactionSerializeds, String fileName) {
        ObjectOutputStream objectStream = null;
        FileOutputStream fileStream = null;
        try {
            // Without the append flag the file is truncated, dropping anything
            // serializeTransaction appended before.
            fileStream = new FileOutputStream(fileName);
            objectStream = new ObjectOutputStream(fileStream);

            // An empty list writes only the header, which later reads back as an empty list.
            for (TransactionSerialized transaction : transactionSerializeds) {
                objectStream.writeObject(transaction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (objectStream != null) objectStream.close();
                if (fileStream != null) fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList<TransactionSerialized> deserializeTransactions(String fileName) {
        ArrayList<TransactionSerialized> transactions = new ArrayList<>();

        ObjectInputStream objectStream = null;
        FileInputStream fileStream = null;

        try {
            TransactionSerialized transaction;
            // A missing file throws FileNotFoundException, an IOException, so it is printed and an
            // empty list is returned.
            fileStream = new FileInputStream(fileName);
            objectStream = new ObjectInputStream(fileStream);
            // A null element written by serializeTransactions reads back as null and ends this
            // loop, so any objects after it are not returned.
            do {
                transaction = (TransactionSerialized) objectStream.readObject();
                if (transaction != null) {
                    transactions.add(transaction);
                }
            } while (transaction != null);

        } catch ( EOFException e) {
            // Reached end of file
        } catch ( IOException | ClassNotFoundException e) {
            // The objects read before the error are still returned.
            e.printStackTrace();
        } finally {
            try {
                if (objectStream != null) objectStream.close();
                if (fileStream != null) fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return transactions;
    }
}
