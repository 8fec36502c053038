/*
 * Serves reads of a RandomAccess from an array of fixed-size pages, each loaded on demand from the
 * delegate, while every write, truncate and seek past the end goes straight to the delegate. The
 * class keeps its own position and length. readFully and readByte turn the position into a page
 * slot through pageIn. Before each delegate write, prepareWrite drops all cached pages and moves
 * the delegate to the cached position. Afterwards afterWrite copies the delegate's position back
 * and, when the write reached the end, updateBounds re-reads the length and rebuilds the page
 * table.
 */
package io;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import std.Lang;
import std.Panic;

public class BufferedRandomAccess extends AbsRandomAccess implements RandomAccess {

    /**
     * Count of pages loaded by pageIn, compared with maxCachedPages to decide when pageOut must
     * free one before loading another.
     */
    private
    int pagedIn;

    private final
    RandomAccess delegate;

    /**
     * Logical position; pageIn moves the delegate's own position, so between writes this field,
     * not the delegate, says where the next read or write happens.
     */
    private
    long position;

    private final
    int pageSize;

    private final
    int maxCachedPages;

    /**
     * Cached size of the delegate's data; reads are checked against it by checkEOF, and it is
     * refreshed only by updateBounds.
     */
    private
    long length;

    /**
     * Page table indexed by pos / pageSize, where a null slot means not loaded; it has length /
     * pageSize + 1 slots, e.g. length 10000 with pageSize 4096 gives 3 slots for pages 0 to 2.
     */
    private
    Page[] pages;

    public BufferedRandomAccess(RandomAccess delegate, int pageSize, int maxCachedPages) throws IOException {
        this.delegate = delegate;
        this.position = delegate.getPosition();
        this.pageSize = pageSize;
        this.maxCachedPages = maxCachedPages;
        // Seeks the delegate to its end to learn the length; the position was taken beforehand,
        // and pageIn and prepareWrite set the delegate's position explicitly before using it.
        delegate.seek(0, Origin.SEEK_END);
        this.length = delegate.getPosition();
        pages = new Page[(int) (length / pageSize) + 1];
    }

    public BufferedRandomAccess(RandomAccess access) throws IOException {
        // Defaults to 4096-byte pages with at most 128 cached, i.e. up to 512 KiB of page buffers.
        this(access, 4096, 128);
    }

    private int getPageAdr(long pos) {
        return (int) (pos / pageSize);
    }

    private Page pageIn(long pos) throws IOException {

        int adr = getPageAdr(pos);
        Page result = pages[adr];

        if (result == null) {

            Page victim = null;

            // Once the cap is reached, a loaded page is evicted and its buffer is reused instead
            // of allocating a new one.
            if (pagedIn + 1 > maxCachedPages) {
                victim = pageOut();
            }

            // The last page may be partial: with length 10000 and pageSize 4096, page 2 gets 10000
            // - 8192 = 1808 bytes, so only that many are read.
            long rest = length - (long) adr * pageSize;
            long read = Math.min(rest, pageSize);
            if (victim == null) result = new Page(pageSize, (int) read);
            else {
                result = victim;
                victim.reset((int) read);
            }

            delegate.setPosition((long) pageSize * adr);
            delegate.readFully(result.data, 0, result.len);

            pages[adr] = result;
            pagedIn++;
        }

        return result;
    }

    @Nullable
    private Page pageOut() {

        int victim = -1;

        // Scans every slot and keeps the loaded page with the largest score, staying with the
        // lowest index on ties; returns null when no page is loaded.
        for (int i = 0; i < pages.length; i++) {
            Page page = pages[i];
            if (page == null) continue;
            if (victim == -1 || pages[victim].getScore() < page.getScore())
                victim = i;
        }

        if (victim > -1) {
            Page result = pages[victim];
            pages[victim] = null;
            return result;
        } else return null;
    }

    private void prepareWrite() throws IOException {
        // Discards every cached page so later reads reload whatever the write changes, then moves
        // the delegate to the logical position so the write lands there.
        Arrays.fill(pages, null);
        delegate.setPosition(position);
    }

    private void afterWrite() throws IOException {
        position = delegate.getPosition();
        // position > length - 1 means the write ended at or past the old end; e.g. length 100 and
        // four bytes written at 98 leave position 102, so the length and page table are
        // recomputed.
        if (position > length - 1) {
            updateBounds();
        }
    }

    @Override
    public void truncate(long size) throws IOException {
        prepareWrite();
        delegate.truncate(size);
        updateBounds();
    }

    private void updateBounds() throws IOException {
        this.position = delegate.getPosition();
        delegate.seek(0, Origin.SEEK_END);
        // The length is never below the current position, so a seek past the end counts as
        // extending the data even before anything is written there.
        this.length = Math.max(delegate.getPosition(), position);
        // Puts the delegate back at the logical position after measuring its end.
        delegate.seek(position, Origin.SEEK_SET);
        pages = new Page[(int) (length / pageSize) + 1];
    }

    @Override
    public long getPosition() throws IOException {
        return position;
    }

    @Override
    public void seek(long offset, Origin origin) throws IOException {

        int i = Lang.castInt(offset);

        long newPos;

        switch (origin) {
            case SEEK_SET:
                newPos = i;
                break;
            case SEEK_CUR:
                newPos = position + i;
                break;
            case SEEK_END:
                newPos = length + i;
                break;
            default:
                throw new Panic();

        }

        if (newPos < 0) throw new IOException(
                "offset is invalid " + offset + "->" + newPos
        );


        // Past the end, the delegate performs the seek itself with the same offset and origin,
        // after prepareWrite has placed it at the logical position so SEEK_CUR resolves the same
        // way; within bounds only the field changes and no I/O happens.
        if (newPos > length) {
            // seek beyond length
            prepareWrite();
            delegate.seek(offset, origin);
            updateBounds();
        } else this.position = newPos;

    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public void sync() throws IOException {
        delegate.sync();
    }

    private void checkEOF(int wantedLen) throws EOFException {
        // Rejects a read that would pass length; e.g. position 95, length 100 and wanted 10 fails
        // with 95/100->105/100. readFully relies on this so its loop always finds data to copy.
        if (position + wantedLen > length)
            throw new EOFException(
                    position + "/" + length + "->" +
                            (position + wantedLen) + "/" + length
            );
    }

    @Override
    public void readFully(@NotNull byte[] b, int off, int len) throws IOException {

        checkEOF(len);

        int n = 0;
        long pos = position;

        // Copies page by page: from position 4000 with len 200 and pageSize 4096, 96 bytes come
        // from page 0 at offset 4000, then 104 from page 1 at offset 0.
        while (n < len) {

            Page page = pageIn(pos);

            int pageOffset = (int) (pos % pageSize);
            int copied = Math.min(len, Math.min(
                    page.len - pageOffset,
                    len - n
            ));
            System.arraycopy(page.data, pageOffset, b, off, copied);

            pos += copied;
            n += copied;
            off += copied;
        }

        // The position advances only after the whole copy, so an exception while paging leaves it
        // unchanged.
        this.position += len;
    }

    @Override
    public int skipBytes(int n) throws IOException {
        // Clamps to the bytes left before length; e.g. length 100, position 90 and n 20 skip and
        // return 10.
        long m = Math.min(n, length - position);
        position += m;
        return (int) m;
    }

    @Override
    public byte readByte() throws IOException {
        checkEOF(1);

        int offset = (int) (position % pageSize);
        Page page = pageIn(position);

        byte result = page.data[offset];
        position += 1;
        return result;
    }

    @Override
    public void write(int b) throws IOException {
        // Each write method uses the same bracket: prepareWrite, then the delegate call, then
        // afterWrite to pick up the new position and length.
        prepareWrite();
        delegate.write(b);
        afterWrite();
    }

    @Override
    public void write(@NotNull byte[] b) throws IOException {
        prepareWrite();
        delegate.write(b);
        afterWrite();
    }

    @Override
    public void write(@NotNull byte[] b, int off, int len) throws IOException {
        prepareWrite();
        delegate.write(b, off, len);
        afterWrite();
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        prepareWrite();
        delegate.writeBoolean(v);
        afterWrite();
    }

    @Override
    public void writeByte(int v) throws IOException {
        prepareWrite();
        delegate.writeByte(v);
        afterWrite();
    }

    @Override
    public void writeShort(int v) throws IOException {
        prepareWrite();
        delegate.writeShort(v);
        afterWrite();
    }

    @Override
    public void writeChar(int v) throws IOException {
        prepareWrite();
        delegate.writeChar(v);
        afterWrite();
    }

    @Override
    public void writeInt(int v) throws IOException {
        prepareWrite();
        delegate.writeInt(v);
        afterWrite();
    }

    @Override
    public void writeLong(long v) throws IOException {
        prepareWrite();
        delegate.writeLong(v);
        afterWrite();
    }

    @Override
    public void writeFloat(float v) throws IOException {
        prepareWrite();
        delegate.writeFloat(v);
        afterWrite();
    }

    @Override
    public void writeDouble(double v) throws IOException {
        prepareWrite();
        delegate.writeDouble(v);
        afterWrite();
    }

    @Override
    public void writeBytes(@NotNull String s) throws IOException {
        prepareWrite();
        delegate.writeBytes(s);
        afterWrite();
    }

    @Override
    public void writeChars(@NotNull String s) throws IOException {
        prepareWrite();
        delegate.writeChars(s);
        afterWrite();
    }

    @Override
    public void writeUTF(@NotNull String s) throws IOException {
        prepareWrite();
        delegate.writeUTF(s);
        afterWrite();
    }

    /**
     * Cached block of the delegate: data always has pageSize bytes, while len counts the valid
     * bytes read into it, which is fewer on the last page.
     */
    private static class Page {

        int touchCount;
        final byte[] data;
        int len;

        Page(int size, int len) {
            this.data = new byte[size];
            this.len = len;
            touch();
        }

        void touch() {
            touchCount++;
        }

        /**
         * The score is the touch count, which starts at 1 from the constructor or from reset.
         */
        float getScore() {
            return touchCount;
        }

        /**
         * Prepares an evicted page for reuse at another address; pageIn then overwrites the first
         * len bytes of data from the delegate.
         */
        void reset(int len) {
            this.touchCount = 1;
            this.len = len;
        }

    }

}
