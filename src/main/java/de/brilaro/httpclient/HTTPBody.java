package de.brilaro.httpclient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import std.Panic;

public class HTTPBody {


    private String mContentType;
    private byte[] mData;
    private HTTPMultipartBuilder mMultipart;

    private HTTPBody() {
    }

    @Override
    public String toString() {
        // Only JSON bodies are printed as text, and only when the type carries parameters after
        // "application/json;", as createFromJSON sets it; other bodies show just their length.
        if (mContentType != null && mContentType.startsWith("application/json;")) {
            String s = null;
            try {
                // Assumes mData is set; a JSON content type on a body with null data would fail
                // here.
                s = new String(mData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new Panic(e);
            }

            return "HTTPBody{" +
                    "contentType='" + mContentType + '\'' +
                    ", data=" + s +
                    ", multipart=" + mMultipart +
                    '}';
        }

        return "HTTPBody{" +
                "contentType='" + mContentType + '\'' +
                ", data=" + (mData != null ? mData.length : "null") +
                ", multipart=" + mMultipart +
                '}';
    }

    /**
     * The array is stored as given, so later changes by the caller alter what is sent.
     */
    public static HTTPBody createRaw(String contentType, byte[] data) {
        final HTTPBody body = new HTTPBody();
        body.mData = data;
        body.mContentType = contentType;
        return body;
    }

    public static HTTPBody createFromJSON(String str) {
        final HTTPBody body = new HTTPBody();
        body.mContentType = "application/json; charset=UTF-8";
        try {

            body.mData = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Panic(e);
        }
        return body;
    }

    /**
     * creates a multipart form builder.
     *
     * @return the multipart builder
     */
    public static HTTPMultipartBuilder createFormMultiPart() {
        return new HTTPMultipartBuilder(new HTTPBody());
    }

    /**
     * Encoding parameters with UTF-8 in "application/x-www-form-urlencoded".
     *
     * @return the builder instance
     */
    public static HTTPFormURLEncodeBuilder createFormURLEncoded() {
        return new HTTPFormURLEncodeBuilder(new HTTPBody());
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * A body without data is treated as multipart; a multipart body returns -1 if any part has an
     * unknown size.
     */
    public long getLength() {
        if (mData != null) {
            return mData.length;
        } else {
            return mMultipart.calculateSize();
        }
    }

    /**
     * Raw and URL-encoded bodies write mData; multipart bodies stream each part, which consumes
     * the part streams, so a multipart body can be written only once.
     */
    void write(OutputStream out) throws IOException {
        if (mMultipart == null) {
            InternalUtil.transfer(new ByteArrayInputStream(mData), out);
        } else {
            mMultipart.write(out);
        }
    }

    public interface MultipartStreamProducer<R> {
        void onWrite(OutputStream os) throws IOException;

    }


    /**
     * One multipart part: content comes either from mIs or, when mIs is null, from
     * mStreamProducer. mSize must match the bytes actually written, or the computed length is
     * wrong.
     */
    private static class MPartFile {
        private String mField;
        private String mFname;
        private InputStream mIs;
        private long mSize;
        private String mMimeType;
        private MultipartStreamProducer mStreamProducer;

        /**
         * Field and file names are inserted unescaped, so quotes or line breaks in them end up in
         * the header as given.
         */
        public String getContentDisposition() {
            if (mFname == null) {
                return "form-data; name=\"" + mField + "\";";
            } else {
                return "form-data; name=\"" + mField + "\"; filename=\"" + mFname + "\";";
            }
        }
    }

    public static class HTTPMultipartBuilder {
        /**
         * The boundary is fixed, so content that contains this byte sequence would split the body
         * at the wrong place.
         */
        private static final String BOUNDARY = "----BrilaroFormBoundaryfoBXGrlqRDrYMtwV";
        /**
         * Uses the platform default charset; the header constants are ASCII, so the byte counts
         * are the same as in calculateSize.
         */
        private final static byte[] token__ = "--".getBytes();
        private final static byte[] crlf = "\r\n".getBytes();
        private final static byte[] boundary = BOUNDARY.getBytes();
        private final static byte[] contentDisposition = "Content-Disposition: ".getBytes();
        private final static byte[] contentType = "Content-Type: ".getBytes();
        private HTTPBody mBody;
        private List<MPartFile> mFiles;


        {
            mFiles = new ArrayList<>();
        }

        private HTTPMultipartBuilder(HTTPBody body) {
            mBody = body;
        }

        /**
         * Adds a new one part to the multipart body.
         *
         * @param field       the name of the field as it is sent to the server
         * @param inputStream the stream from which the content is obtained
         * @param size        number of bytes to read
         * @param mimeType    type of content to describe
         * @param fileName    the filename, may be null
         * @return this instance
         */
        public HTTPMultipartBuilder addPart(String field, InputStream inputStream, long size, String mimeType, String fileName) {
            // The size is not checked here; a negative size makes calculateSize return -1 instead
            // of failing.
            if (field == null || inputStream == null) {
                throw new IllegalArgumentException();
            }

            final MPartFile f = new MPartFile();
            f.mField = field;
            f.mFname = fileName;
            f.mIs = inputStream;
            f.mSize = size;
            f.mMimeType = mimeType;
            mFiles.add(f);
            return this;
        }

        /**
         * Adds a new one part to the multipart body.
         * <p>
         * The content is encoded as UTF-8.
         *
         * @param field    the name of the field as it is sent to the server
         * @param content  the content to post
         * @param mimeType type of content to describe
         * @return this instance
         */
        public HTTPMultipartBuilder addPart(String field, String content, String mimeType) {
            try {

                // The byte length, not the character count, is the part size; "ä" counts as 2
                // bytes.
                byte[] con = content.getBytes("UTF-8");
                return addPart(field, new ByteArrayInputStream(con), con.length, mimeType, null);
            } catch (UnsupportedEncodingException e) {
                throw new Panic(e);
            }

        }

        /**
         * Adds a new one part to the multipart body.
         * <p>
         * The filename inherits the field name, the mimetype is assumed as octet-stream.
         *
         * @param field       the name of the field as it is sent to the server
         * @param inputStream the stream from which the content is obtained
         * @param size        number of bytes to read
         * @return this instance
         */
        public HTTPMultipartBuilder addPart(String field, InputStream inputStream, long size) {
            return addPart(field, inputStream, size, "application/octet-stream", field);
        }

        /**
         * Adds a new one part to the multipart body with string content and no file name.
         * <p>
         * The content is assumed as from type text/plain and encoded UTF-8
         *
         * @param field   the name of the field as it is sent to the server
         * @param content the content string to post
         * @return this instance
         */
        public HTTPMultipartBuilder addText(String field, String content) {
            // A null mime type means no Content-Type line is written for this part.
            return addPart(field, content, null);
        }

        public HTTPMultipartBuilder addFile(String field, File f) throws FileNotFoundException {
            // The file is opened right away, and its length is read now; if the file changes
            // before sending, the declared size no longer matches.
            return addPart(field, new FileInputStream(f), f.length(), "application/octet-stream", f.getName());
        }


        /**
         * Adds an input stream part with the given filename and the octet-stream mimetype.
         *
         * @param field       the field name
         * @param inputStream the stream from which the content is obtained
         * @param size        number of bytes to consume
         * @param fileName    the filename
         * @return this instance
         */
        public HTTPMultipartBuilder addFileStream(String field, InputStream inputStream, long size, String fileName) {
            return addPart(field, inputStream, size, "application/octet-stream", fileName);
        }

        /**
         * Adds a part which is filled by the MultipartStreamProducer.
         *
         * @param field          Name of the form parameter
         * @param streamProducer The stream producer instance
         * @param size           The byte size of the content
         * @param fileName       The optional filename
         * @param mimeType       The optional Mime-Type
         * @param <E>            type parameter
         * @return this builder
         */
        public <E> HTTPMultipartBuilder addFileStreamProducer(String field, MultipartStreamProducer<E> streamProducer, long size, String fileName, String mimeType) {
            // Unlike addPart, this rejects negative sizes, so producer parts always have a known
            // length.
            if (field == null || streamProducer == null || size < 0) {
                throw new IllegalArgumentException();
            }

            final MPartFile f = new MPartFile();
            f.mField = field;
            f.mFname = fileName;
            f.mIs = null;
            f.mSize = size;
            f.mMimeType = mimeType;
            f.mStreamProducer = streamProducer;
            mFiles.add(f);
            return this;
        }


        /**
         * Finishes this builder and completes the Body instance.
         *
         * @return the body instance
         */
        public HTTPBody finish() {
            // Nothing stops more parts being added after finish; they are still sent, because the
            // body keeps this builder.
            mBody.mContentType = "multipart/form-data; boundary=" + BOUNDARY;
            mBody.mMultipart = this;
            return mBody;
        }

        /**
         * The layout must stay byte-for-byte in step with calculateSize, or the declared length
         * will not match the bytes written.
         */
        void write(OutputStream out) throws IOException {
            for (MPartFile f : mFiles) {
                out.write(token__);
                out.write(boundary);
                out.write(crlf);
                out.write(contentDisposition);
                out.write(f.getContentDisposition().getBytes());

                // Content-Type is placed on its own line after Content-Disposition, which itself
                // has no trailing CRLF yet.
                if (f.mMimeType != null) {
                    out.write(crlf);
                    out.write(contentType);
                    out.write(f.mMimeType.getBytes());
                }


                // The blank line (two CRLFs) ends the part headers.
                out.write(crlf);
                out.write(crlf);
                if (f.mIs != null) {

                    // The input streams are not closed here.
                    InternalUtil.transfer(f.mIs, out);

                } else {
                    f.mStreamProducer.onWrite(out);
                }
                // This CRLF belongs before the next boundary line, not to the part content.
                out.write(crlf);
            }
            // Closing delimiter: "--" + boundary + "--" + CRLF.
            out.write(token__);
            out.write(boundary);
            out.write(token__);
            out.write(crlf);
        }

        /**
         * Returns -1 if any part size is negative; an empty part list still counts the closing
         * delimiter, which is 2 + 42 + 2 + 2 = 48 bytes.
         */
        long calculateSize() {
            long acc = 0;
            for (MPartFile f : mFiles) {
                if (f.mSize < 0) {
                    return -1L;
                }
                acc += token__.length;
                acc += boundary.length;
                acc += crlf.length;
                acc += contentDisposition.length;
                // Uses the same default-charset encoding as write, so non-ASCII names are counted
                // the same way in both places.
                acc += f.getContentDisposition().getBytes().length;

                if (f.mMimeType != null) {
                    acc += crlf.length;
                    acc += contentType.length;
                    acc += f.mMimeType.getBytes().length;
                }


                acc += crlf.length;
                acc += crlf.length;
                acc += f.mSize;
                acc += crlf.length;
            }
            acc += token__.length;
            acc += boundary.length;
            acc += token__.length;
            acc += crlf.length;

            return acc;
        }

    }

    /**
     * Encodes the given parameters always as UTF-8 and each parameter separated.
     */
    public static class HTTPFormURLEncodeBuilder {


        private HTTPBody mBody;
        private StringBuilder mBuffer;

        private HTTPFormURLEncodeBuilder(HTTPBody body) {
            mBody = body;
            mBuffer = new StringBuilder();
        }

        /**
         * Add one form parameter to this request.
         *
         * @param name  name of the parameter
         * @param value text value of the parameter
         * @return this builder
         */
        public HTTPFormURLEncodeBuilder addParam(String name, String value) {
            // URLEncoder encodes a space as "+", following the form-urlencoded convention; a null
            // name or value throws.
            try {
                mBuffer.append(URLEncoder.encode(name, "UTF-8"));
                mBuffer.append('=');
                mBuffer.append(URLEncoder.encode(value, "UTF-8"));
                // Every pair ends with '&', so the finished body has a trailing '&' ("a=1&b=2&"),
                // and an empty builder gives an empty body.
                mBuffer.append('&');
            } catch (UnsupportedEncodingException e) {
                throw new Panic(e);
            }
            return this;
        }

        /**
         * Finishes this builder and returns the HTTP Body instance.
         *
         * @return the constructed http body
         */
        public HTTPBody finish() {
            mBody.mContentType = "application/x-www-form-urlencoded";
            try {
                mBody.mData = mBuffer.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new Panic(e);
            }
            return mBody;
        }
    }
}
