/*
 * Reads and writes zlib-compressed objects whose payload is preceded by a header made of the type
 * text, a space, the decimal length and a NUL byte. create deflates that header and the caller's
 * stream into a file and can reopen it. open inflates an existing file and consumes the header, so
 * the content stream then starts at the payload. The content stream and close() share the closed
 * flag and the internal callback, so closing either way marks the object closed and notifies the
 * owner. calculateSha1 reads the file on its own, hashing the inflated header and payload
 * together.
 */
package de.brilaro.git;

import de.brilaro.core.io.DelegatedInputStream;
import de.brilaro.core.io.UtilHash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Implements a loose object. Can be easily accessed by the {@link de.brilaro.git.GitStorage}
 */
public class GitObject {

    private ObjectType mType;
    private long mContentLength;
    private File mFile;
    /**
     * Inflated stream created by open(); it stays null for objects created with openOnFinish
     * false.
     */
    private InputStream mData;
    /**
     * Set by either close path, and by create when it skips opening; close() returns early once it
     * is set.
     */
    private boolean mClosed;
    /**
     * 32768-byte copy buffer used by create.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192 * 4;


    /**
     * The internal callback is fired in case that the stream may be closed (cache invalidation)
     */
    public static interface ObjectCallback {
        public void onClose(GitObject object);
    }

    private ObjectCallback mInternalCallback;

    private GitObject(File file) {
        mFile = file;
    }

    /**
     * open() must run before readHeader(), because the header is read from the inflating stream
     * that open() builds; afterwards getContentStream yields only the payload.
     */
    public static GitObject open(File file) throws GitException {
        try {
            GitObject obj = new GitObject(file);
            obj.open();
            obj.readHeader();
            return obj;
        } catch (IOException e) {
            throw new GitException(e);
        }
    }


    /**
     * Writes the header with the caller's length, then copies the stream until read returns -1;
     * the number of bytes copied comes from the stream, not from length.
     */
    public static GitObject create(File file, ObjectType type, long length, InputStream stream, boolean openOnFinish) throws GitException {
        try {
            Deflater deflater = new Deflater();
            // BEST_SPEED favours write speed over a smaller file.
            deflater.setLevel(Deflater.BEST_SPEED);
            DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(file), deflater);
            out.write(type.getTypeBytes());
            out.write(' ');
            out.write(Long.toString(length).getBytes());
            out.write('\0');

            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            // Closing finishes the deflater and flushes the file before it is reopened or hashed.
            out.close();

            GitObject obj = new GitObject(file);
            if (openOnFinish) {
                obj.open();
                obj.readHeader();
            } else {
                // mData stays null here, so marking the object closed makes close() return before
                // touching it.
                obj.mClosed = true;
            }
            return obj;
        } catch (IOException e) {
            throw new GitException(e);
        }
    }

    public ObjectType getType() {
        return mType;
    }

    public File getFile() {
        return mFile;
    }

    void setInternalCallback(ObjectCallback cb) {
        mInternalCallback = cb;
    }

    void setFile(File file) {
        mFile = file;
    }

    /**
     * Reopens the file instead of using mData, so it works on closed objects and does not move the
     * content stream. GitStorage names object files after this hash.
     */
    public String calculateSha1() throws GitException {
        try {
            InflaterInputStream in = new InflaterInputStream(new FileInputStream(mFile));

            try {
                return UtilHash.getSHA1(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new GitException(e);
        }
    }

    public InputStream getContentStream() {
        return mData;
    }

    public long getContentLength() {
        return mContentLength;
    }

    /**
     * If not yet closed, closing mData runs the delegated close, which already sets the flag and
     * calls the callback; this method then sets the flag and calls the callback itself as well.
     */
    public void close() throws GitException {
        try {
            if (mClosed) {
                return;
            }

            mData.close();
            mClosed = true;

            if (mInternalCallback != null) {
                mInternalCallback.onClose(this);
            }
        } catch (IOException e) {
            throw new GitException(e);
        }
    }

    public boolean isClosed() {
        return mClosed;
    }

    private void open() throws IOException {
        /**
         * The problem is, that the parser may not perform read till eof. Therefore the (closeable)
         * inputstream is nested inside a delegated stream appending a callback.
         */
        InflaterInputStream in = new InflaterInputStream(new FileInputStream(mFile));
        // Closing through this stream, as a parser may do, marks the object closed and notifies
        // the owner even if close() on the object is never called.
        mData = new DelegatedInputStream(in) {
            @Override
            public void close() throws IOException {
                super.close();
                mClosed = true;
                if (mInternalCallback != null) {
                    mInternalCallback.onClose(GitObject.this);
                }
            }
        };
    }

    /**
     * Reads one byte at a time, so only the header is consumed from the stream. For example, the
     * header "blob 12" followed by NUL gives the type text "blob" and a length of 12.
     */
    private void readHeader() throws IOException {

        StringBuilder buf = new StringBuilder();
        //we are in the header section, will consume the type part
        while ((true)) {
            // A truncated header returns -1 here, which is neither the space nor the NUL, so it is
            // rejected.
            int k = mData.read();
            if (k == -1) {
                throw new IOException("Unexpected end of stream in object header");
            }
            if (k == ' ') {
                break;
            }
            buf.append((char) k);
        }
        mType = ObjectType.fromString(buf);

        buf.setLength(0);
        //the size
        while ((true)) {
            int k = mData.read();
            if (k == -1) {
                throw new IOException("Unexpected end of stream in object header");
            }
            if (k == 0) {
                break;
            }
            buf.append((char) k);
        }
        // An empty or non-numeric size makes parseLong throw NumberFormatException, which is not
        // an IOException and so is not wrapped by open().
        mContentLength = Long.parseLong(buf.toString());
    }


    /**
     * Manual round trip: opens an object, writes its content into a second file as a tree object
     * without reopening it, and prints both hashes.
     */
    public static void main(String[] args) throws Exception {

        GitObject obj = GitObject.open(new File("/Users/jdoe/tmp/08a75b350df3b7c5cccf25f6e7518765a8ac8c.gz"));
        String sha1 = obj.calculateSha1();
        System.out.println(obj.toString());
        GitObject create = GitObject.create(new File("/Users/jdoe/tmp/08a75b350df3b7c5cccf25f6e7518765a8ac8c.gz2"), ObjectType.TREE, obj.getContentLength(), obj.getContentStream(), false);
        String copySha1 = create.calculateSha1();
        System.out.println(sha1 + " vs " + copySha1);


    }

    @Override
    public String toString() {
        return "GitFile{" +
                "mType=" + mType +
                ", mContentLength=" + mContentLength +
                '}';
    }

}
