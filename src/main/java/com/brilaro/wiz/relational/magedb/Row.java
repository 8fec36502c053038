package com.brilaro.wiz.relational.magedb;

import com.brilaro.wiz.Name;
import com.brilaro.wiz.relational.Entry;
import com.brilaro.wiz.ser.Arr;
import com.brilaro.wiz.ser.Struct;

import io.RandomAccessArray;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Function;
import std.Lang;
import std.Panic;
import std.RefObject;

/**
 * A Row manages a single row and provides access to its values. A row is an entry + key, tightly integrated
 * with a column index.
 * FIELDCOUNT<offset to f1><offset to f2>......<offset to fn> followed by the field id and value of each field
 *
 */
class Row {
    /**
     * Decodes string values in getString and getStrings.
     */
    private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");
    private byte[] buffer; // some read only buffer of longer lifetime
    private int offset; // points to the row start
    private int fieldCount; // number of available fields
    /**
     * Starts with 8 slots and only grows, so a row with few fields needs no allocation; entries
     * beyond fieldCount may hold offsets from an earlier row and must not be read.
     */
    private int[] fieldOffsetTable = new int[8]; // start address of each field, can be larger than fieldCount
    private ColumnIndex columnIndex;
    private Name primaryKey;
    private RandomAccessArray reader = new RandomAccessArray(); // a reader to parse the struct
    /**
     * Every value of the row is read into this one 64 KiB buffer, so a value is only valid until
     * the next read.
     */
    private Arr tmpValue = new Arr(new byte[64 * 1024]);
    private EntryContract entry = new EntryContract(); // a reader wrapper

    /**
     * Reuses this instance with a new buffer. We reuse the buffer of the RandomAccessArray
     * @param buffer the buffer to read from, will be retained
     * @throws IOException if the header cannot be read
     */
    public void reconfigure(ColumnIndex columnIndex, Name primaryKey, byte[] buffer, int offset) throws IOException {
        this.buffer = buffer;
        this.offset = offset;
        this.columnIndex = columnIndex;
        this.primaryKey = primaryKey;
        reader.reconfigure(buffer, buffer.length, offset);

        // Header layout is a 2-byte field count followed by one 2-byte offset per field value.
        fieldCount = Struct.readUnsignedShort(reader);

        // The table is never shrunk, so reusing this Row for a smaller row keeps the larger array.
        if (fieldOffsetTable.length < fieldCount) {
            fieldOffsetTable = new int[fieldCount]; // only when dealing with larger entries, so allocation is okay here
        }

        for (int i = 0; i < fieldCount; i++) {
            // Stored offsets already include the header size, so they are relative to the row
            // start.
            fieldOffsetTable[i] = offset + Struct.readUnsignedShort(reader);
        }
    }

    /**
     * Serializes the given fields into the row format.
     * @param columnIndex provides mapping
     * @param fields map of field name and field content
     * @param writer the output to write the row to
     * @throws IOException if something goes wrong
     */
    static void write(ColumnIndex columnIndex,Map<String, List<Object>> fields,DataOutput writer) throws IOException {
        // create offset table and follow up repeat for each column the entry value
        RandomAccessArray buf = new RandomAccessArray(); // values are collected here before the header is written
        // One entry per value, not per column: a key with three values adds three offsets.
        List<Integer> offsetTable = new ArrayList<>();
        for (Map.Entry<String, List<Object>> field : fields.entrySet()) {
            int fid = columnIndex.get(field.getKey());
            // Keys that the column index does not know are logged and dropped, so they never reach
            // the row.
            if (fid < 0) {
                LoggerFactory.getLogger(Row.class).warn("ignoring unkown field {}, please specify at table creation time", field.getKey());
            } else {
                for (Object value : field.getValue()) { // multiple values for this key
                    // Offsets here count from the start of the value area; the header size is
                    // added once the number of values is known.
                    offsetTable.add(Lang.castInt(buf.getPosition())); // our addressing mode relative to the buf
                    // Each value starts with its column id as a varint, which is what memcmp and
                    // grabValueBytes match against.
                    Struct.writeUnsignedVarInt(fid, buf);
                    if (value instanceof String) {
                        Struct.writeUTF((String) value, buf);
                    } else if (value instanceof Long) {
                        Struct.writeArray(Struct.bytesOf((long) value), buf);
                    } else if (value instanceof Double) {
                        Struct.writeArray(Struct.bytesOf((double) value), buf);
                    } else { // TODO support references to other tables and more builtin types? Or do even derivates work? Arr support?
                        // Any value other than String, Long or Double stops the whole write, and
                        // nothing has been written to the writer yet.
                        throw new Panic("unsupported type " + value);
                    }

                }
            }
        }

        // The count is cast to short, so it is only read back correctly for up to 65535 values.
        Struct.writeUnsignedShort((short) offsetTable.size(),writer); // 2bytes
        // Two bytes for the count plus two per offset; with 3 values the header is 8 bytes and a
        // value at buffer position 5 is stored as offset 13.
        int headerSize = offsetTable.size() * 2 + 2;
        for (int i = 0; i < offsetTable.size(); i++) { // write offset 2bytes each
            Struct.writeUnsignedShort((short) (offsetTable.get(i) + headerSize),writer);
        }

        writer.write(buf.getBuffer(),0,buf.getBufferSize());
    }

    /**
     * Compares the values of the field with the given bytes like {@link Lang#memcmp(byte[], byte[], int)}
     * (unsigned bytes, a shorter common prefix is smaller).
     * @param field specifies the field to check
     * @param bytes the bytes to compare with
     * @return 0 if a value is equal, otherwise the sign of the first value of the field compared to
     * the bytes, or -2 if the row has no value for the field
     * @throws IOException if a field cannot be read
     */
    public int memcmp(Field field, byte[] bytes) throws IOException {
        // Every field is scanned, because a column may appear several times and fields are not
        // sorted by id.
        int first = -2;
        for (int i = 0; i < fieldCount; i++) { // TODO how can we know quickly if there is no such column?
            reader.setPosition(fieldOffsetTable[i]);
            int id = Struct.readUnsignedVarInt(reader);
            if (field.getId() == id) {
                int len = Struct.readArray(tmpValue.getArray(), 0, reader);
                int cmp = Lang.memcmp(tmpValue.getArray(), bytes, Math.min(len, bytes.length));
                if (cmp == 0) {
                    cmp = len - bytes.length;
                }
                if (cmp == 0) {
                    return 0;
                }
                if (first == -2) {
                    first = cmp < 0 ? -1 : 1;
                }
            }
        }

        return first;
    }

    /**
     * Returns the internal and recycled EntryContract instance. Do not use it concurrently.
     * @return the read only entry view of this row
     */
    Entry asEntry(){
        // One instance per Row, and it reads from this Row's current buffer, so it changes
        // whenever reconfigure is called.
        return entry;
    }

    class EntryContract implements Entry {

        private EntryContract() {
        }

        @Override
        public String getPrimaryKey() {
            return primaryKey.toString();
        }

        private void unop() {
            throw new UnsupportedOperationException("only reading is supported");
        }

        @Override
        public void remove(String key) {
            unop();
        }

        @Override
        public void addString(String key, String value) {
            unop();
        }

        @Override
        public void addLong(String key, long value) {
            unop();
        }

        @Override
        public void addDouble(String key, double value) {
            unop();
        }

        @Nullable
        @Override
        public String getString(String key) {
            int id = columnIndex.get(key);
            // Stays empty, giving null, when the column is unknown or the row has no value for it.
            final RefObject<String> ret = new RefObject<>();
            try {
                grabValueBytes(id, arr -> {
                    ret.set(new String(arr.getArray(), arr.getOffset(), arr.getLength(), CHARSET_UTF8));
                    // Returning false stops after the first match, so only the first value in file
                    // order is returned.
                    return false;
                });
            } catch (IOException e) {
                throw new Panic(e);
            }

            return ret.get();
        }

        /**
         * @param key the key field to search for
         * @return all values with the given name, if any. The ordering corresponds to the file layout. Thus not sorted.
         */
        @Override
        public List<String> getStrings(String key) {
            int id = columnIndex.get(key);
            final List<String> ret = new ArrayList<>();
            try {
                grabValueBytes(id, arr -> {
                    ret.add(new String(arr.getArray(), arr.getOffset(), arr.getLength(), CHARSET_UTF8));
                    // Returning true continues the scan so that every value of the column is
                    // collected.
                    return true;
                });
            } catch (IOException e) {
                throw new Panic(e);
            }

            return ret;
        }

        @Override
        public Double getDouble(String key) {
            return null;
        }

        @Override
        public List<Double> getDoubles(String key) {
            return null;
        }


        /**
         * Calls block for each value whose column id equals id, in file order, until block returns
         * false; the Arr passed in is the shared tmpValue and is overwritten by the next match.
         */
        private void grabValueBytes(int id, Function<Boolean, Arr> block) throws IOException {
            for (int i = 0; i < fieldCount; i++) {
                reader.setPosition(fieldOffsetTable[i]);
                int fid = Struct.readUnsignedVarInt(reader);
                if (id == fid) {
                    int len = Struct.readArray(tmpValue.getArray(), 0, reader);
                    // The length is set so that callers read only this value and not leftover
                    // bytes from an earlier, longer one.
                    tmpValue.setLength(len);
                    if (!block.apply(tmpValue)) {
                        return;
                    }
                }
            }


        }

        @Nullable
        @Override
        public Long getLong(String key) {
            return null;
        }

        @Override
        public List<Long> getLongs(String key) {
            return null;
        }


        @Override
        public Entry getOwnership() {
            unop();
            return null;
        }
    }
}
