/*
 * Reads and writes whole text entries in a data source, addressed either by Id or by Path, inside
 * a caller's transaction or inside one opened here. The readText overloads decode the stream line
 * by line with the given charset and join the lines with '\n'. The writeText overloads encode a
 * string into the output stream, or delete the entry when the content is null. The UTF-8 overloads
 * only fix the charset name and, for the DataSource forms, wrap the call in DS.executeTransaction.
 */
package std.datasource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import std.None;
import std.Result;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathWrite;

class DSStatic11Text extends DSStatic10Bytes {


    /**
     * The Id form ends the text with a newline, because readText(…, Id, …) keeps the '\n' it adds
     * after the last line.
     */
    public static Result<String, DSErr> readUTF8(DataSourceTransaction transaction, Id id) {
        return readText(transaction, id, "UTF-8");
    }

    public static Result<String, DSErr> readUTF8(DataSourceTransaction transaction, Path path) {
        return readText(transaction, path, "UTF-8");
    }


    /**
     * Opens its own transaction with IsolationLevel.None, while the DataSource write overloads
     * below use IsolationLevel.Default.
     */
    public static Result<String, DSErr> readUTF8(DataSource ds, Path path) {
        return DS.executeTransaction(ds, DataSource.IsolationLevel.None, tx -> readText(tx, path, "UTF-8"));
    }


    public static Result<None, DSErr> writeUTF8(DataSourceTransaction transaction, Id id, String content) {
        return writeText(transaction, id, "UTF-8", content);
    }

    public static Result<None, DSErr> writeUTF8(DataSourceTransaction transaction, Path path, String content) {
        return writeText(transaction, path, "UTF-8", content);
    }


    /**
     * Null content deletes the entry rather than writing an empty one, because writeText treats
     * null as a delete.
     */
    public static Result<None, DSErr> writeUTF8(DataSource ds, Id id, String content) {
        return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, tx -> writeText(tx, id, "UTF-8", content));
    }

    public static Result<None, DSErr> writeUTF8(DataSource ds, Path path, String content) {
        return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, tx -> writeText(tx, path, "UTF-8", content));
    }


    /**
     * readLine strips any of "\n", "\r" or "\r\n", so line endings become '\n'. Every line,
     * including the last, gets a '\n' appended. For example, bytes "a\r\nb" give "a\nb\n", and an
     * empty stream gives "". An unknown encoding name makes the InputStreamReader constructor
     * throw UnsupportedEncodingException inside the callback.
     */
    public static Result<String, DSErr> readText(DataSourceTransaction transaction, Id id, String encoding) {
        return transaction.getAbstraction(DSIdRead.class).flatMap(read -> read.read(id, inputStream -> {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line).append("\n");
            }
            return Result.ok(builder.toString());
        }));
    }

    /**
     * Same loop as the Id form, but the final '\n' is removed afterwards. For example, "a\nb" and
     * "a\nb\n" both come back as "a\nb". Only one trailing newline is dropped, so "a\n\n" yields
     * "a\n".
     */
    public static Result<String, DSErr> readText(DataSourceTransaction transaction, Path path, String encoding) {
        return transaction.getAbstraction(DSPathRead.class).flatMap(read -> read.read(path, inputStream -> {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line).append('\n');
            }
            // drop the newline appended after the last line
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
                builder.setLength(builder.length() - 1);
            }
            return Result.ok(builder.toString());
        }));
    }

    /**
     * A null content switches from the DSIdWrite abstraction to DSIdDelete, so callers can clear
     * an entry through the same method. Any other string, including "", is encoded and written.
     */
    public static Result<None, DSErr> writeText(DataSourceTransaction transaction, Id id, String encoding, String content) {
        if (content == null) {
            return transaction.getAbstraction(DSIdDelete.class).flatMap(delete -> delete.delete(id));
        } else {
            return transaction.getAbstraction(DSIdWrite.class).flatMap(write -> write.write(id, outputStream -> {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, encoding));
                writer.write(content);
                // Flushing pushes the characters still held by the BufferedWriter into the
                // underlying output stream before the callback returns. Without it, short content
                // could never reach the stream.
                writer.flush();
                return Result.none();
            }));
        }
    }

    public static Result<None, DSErr> writeText(DataSourceTransaction transaction, Path path, String encoding, String content) {
        if (content == null) {
            return transaction.getAbstraction(DSPathDelete.class).flatMap(delete -> delete.delete(path));
        } else {
            return transaction.getAbstraction(DSPathWrite.class).flatMap(write -> write.write(path, outputStream -> {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, encoding));
                writer.write(content);
                writer.flush();
                return Result.none();
            }));
        }
    }

}
