package de.brilaro.http;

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

/**
 * Simple building class for inline body payload. It differs between json, url encoded forms and multipart
 * file uploads. The json and url encoded data is cached, the multipart upload is performed by using streams.
 * <p/>
 * Multipart uploads use a fixed boundary.
 */
@Deprecated
public class HTTPBody {
    private HTTPMultipartBuilder mMultipart;
    private String mContentType;
    private byte[] mData;
    /**
     * Instances come only from the factory methods, which set either mData or mMultipart.
     */
    private HTTPBody() {

    }

    public static HTTPBody createFromJSON(final String jsonString) {
        final HTTPBody body = new HTTPBody();
        body.mContentType = "application/json; charset=UTF-8";
        try {
            body.mData = jsonString.getBytes("UTF-8"); // json is always utf-8
            return body;
        } catch (final UnsupportedEncodingException e) {
            // should never happen
            throw new HTTPBuilderException(e);
        }
    }

    /**
     * @deprecated use explicit methods createFormURLEncoded or createFormMultiPart
     */
    @Deprecated
    public static HTTPMultipartBuilder createForm() {
        return new HTTPMultipartBuilder(new HTTPBody());
    }

    public static HTTPMultipartBuilder createFormMultiPart() {
        return new HTTPMultipartBuilder(new HTTPBody());
    }

    public static HTTPFormURLEncodeBuilder createFormURLEncoded() {
        return new HTTPFormURLEncodeBuilder(new HTTPBody());
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * The multipart size is computed from the declared part sizes, not from the bytes the streams
     * actually deliver.
     */
    public long getLength() {
        if (mData != null) {
            return mData.length;
        } else {
            return mMultipart.calculateSize();
        }
    }

    void write(final OutputStream os) throws IOException {
        // Form and JSON bodies store data and leave mMultipart null; multipart bodies leave mData
        // null.
        if (mMultipart == null) {
            // it is just the cached data
            InternalUtil.transfer(new ByteArrayInputStream(mData), os);
        } else {
            // it is a multi part
            mMultipart.write(os);
        }
    }

    private static class MPartFile {
        private String mField;
        private String mFname;
        private String mMimeType;
        private InputStream mIs;
        private long mSize;

        public String getContentDisposition() {
            final StringBuilder sb = new StringBuilder();
            sb.append("form-data; name=\"");
            sb.append(mField);
            sb.append("\"; filename=\"");
            sb.append(mFname);
            sb.append("\";");
            return sb.toString();
        }
    }

    /**
     * Streams each part from its InputStream; the streams are drained on write, so a body can be
     * written only once.
     */
    public static class HTTPMultipartBuilder {
        private static final byte[] token__ = "--".getBytes();
        private static final byte[] crlf = "\r\n".getBytes();
        /**
         * This fixed boundary must not occur inside any uploaded part, or the receiver will split
         * the content wrongly.
         */
        private static final String BOUNDARY = "gc0p4Jq0M2Yt08jU534c0p";
        private static final byte[] boundary = BOUNDARY.getBytes();
        private static final byte[] contentDisposition = "Content-Disposition: ".getBytes();
        private static final byte[] contentType = "Content-Type: ".getBytes();
        private HTTPBody mBody;
        private List<MPartFile> mFiles = new ArrayList<>();

        private HTTPMultipartBuilder(final HTTPBody hbody) {
            mBody = hbody;
        }

        /**
         * Add a file to the form.
         *
         * @param fieldName
         *            the name of the form field
         * @param mimeType
         *            e.g. "application/pdf"
         * @param fileName
         *            e.g. "myofile.pdf"
         * @param is
         *            the input data stream
         * @param bytes
         *            must be known a priory, because of length property
         */
        public HTTPMultipartBuilder addPart(final String fieldName, final InputStream is, final long bytes, final String mimeType,
                final String fileName) {
            // A negative size is rejected because calculateSize depends on the declared size being
            // exact.
            if (fieldName == null || is == null || bytes < 0 || mimeType == null || fileName == null) {
                throw new IllegalArgumentException();
            }
            final MPartFile mpf = new MPartFile();
            mpf.mField = fieldName;
            mpf.mFname = fileName;
            mpf.mIs = is;
            mpf.mSize = bytes;
            mpf.mMimeType = mimeType;
            mFiles.add(mpf);
            return this;
        }

        public HTTPMultipartBuilder addPart(final String fieldName, final InputStream is, final long bytes) {
            // Uses the field name as the file name and sends the part as a generic binary type.
            return addPart(fieldName, is, bytes, "application/octet-stream", fieldName);

        }

        public HTTPMultipartBuilder addPart(final String fieldname, final File file) throws FileNotFoundException {
            return addPart(fieldname, new FileInputStream(file), file.length());
        }

        /**
         * Content-Type declares the same boundary that write puts between the parts.
         */
        public HTTPBody finish() {
            mBody.mContentType = "multipart/form-data; boundary=" + BOUNDARY;
            mBody.mMultipart = this;

            return mBody;
        }

        /**
         * Every write here must have a matching term in calculateSize, or the declared length will
         * not match what is sent.
         */
        void write(final OutputStream os) throws IOException {
            // write all files
            for (final MPartFile fi : mFiles) {
                os.write(token__);
                os.write(boundary); // line 2
                os.write(crlf); // line 1 --------------
                os.write(contentDisposition); // line 3
                os.write(fi.getContentDisposition().getBytes()); // line 3
                os.write(crlf); // line3
                os.write(contentType); // line 4
                os.write(fi.mMimeType.getBytes());
                os.write(crlf);
                os.write(crlf); // line 5
                InternalUtil.transfer(fi.mIs, os);
                os.write(crlf); // line 6, extra newline??
            }

            // end token
            os.write(token__);
            os.write(boundary);
            os.write(token__);
            os.write(crlf);
        }

        /**
         * Must add up exactly the bytes write sends. For example, with no parts the result is
         * 2+22+2+2 = 28.
         */
        long calculateSize() {
            long total = 0;

            // all files
            for (final MPartFile fi : mFiles) {
                total += token__.length;
                total += boundary.length; // line 2
                total += crlf.length; // line 1 --------------
                total += contentDisposition.length; // line 3
                // Uses the platform default charset, the same one write uses, so the two counts
                // agree.
                total += fi.getContentDisposition().getBytes().length; // line 3
                total += crlf.length; // line3
                total += contentType.length; // line 4
                total += fi.mMimeType.getBytes().length;
                total += crlf.length;
                total += crlf.length; // line 5
                total += fi.mSize; // the file size;
                total += crlf.length; // line 6, extra newline??
            }

            // end token
            total += token__.length;
            total += boundary.length;
            total += token__.length;
            total += crlf.length;
            return total;
        }
    }

    /** Simple k,v encoding. */
    public static class HTTPFormURLEncodeBuilder {
        private StringBuilder mBuffer;
        private HTTPBody mBody;

        private HTTPFormURLEncodeBuilder(final HTTPBody hbody) {
            mBody = hbody;
            mBuffer = new StringBuilder();
        }

        /**
         * Adds a url encoded parameter.
         *
         * @param name
         * @param value
         */
        public HTTPFormURLEncodeBuilder addParam(final String name, final String value) {
            // Every pair ends with '&', so the body finishes with a trailing '&'. A null name or
            // value is not handled here and goes straight to URLEncoder.
            try {
                mBuffer.append(URLEncoder.encode(name, "UTF-8"));
                mBuffer.append('=');
                mBuffer.append(URLEncoder.encode(value, "UTF-8"));
                mBuffer.append('&');
                return this;
            } catch (final UnsupportedEncodingException e) {
                throw new InternalError(e);
            }
        }

        public HTTPBody finish() {
            mBody.mContentType = "application/x-www-form-urlencoded";
            try {
                // Encoded output is ASCII only, so its byte length equals its character count.
                mBody.mData = mBuffer.toString().getBytes("UTF-8");// form url is always utf-8
            } catch (final UnsupportedEncodingException e) {
                throw new InternalError(e);
            }
            return mBody;
        }
    }

}
