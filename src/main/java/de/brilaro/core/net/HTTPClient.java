/*
 * Sends HTTP requests over HttpURLConnection: URL-encoded form posts, multipart posts built from
 * FormPart objects, and GET, DELETE and XML POST requests whose bodies are UTF-8 strings.
 * MultiPartEntity writes each part with boundary lines and part headers, and turns each part's own
 * progress into a total over all parts. postMultipart collects that output in memory and then
 * sends it with a fixed length. Request and response streams pass through prepareStream, which
 * lazily creates the thread pool that the timed stream wrappers use to enforce the read timeout.
 * The static addSSLCertificates builds a trust store and installs it as the default socket factory
 * for HttpsURLConnection instances created afterwards.
 */
package de.brilaro.core.net;

import de.brilaro.core.app.Environment;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.io.TimedInputStream;
import de.brilaro.core.io.TimedOutputStream;
import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.ProgressByteStream.ProgressBytes;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefLong;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple HTTP client on top of HttpURLConnection for form, multipart, XML, GET and DELETE requests.
 *
 * Request and response streams are wrapped into timed streams, so that read and write operations
 * are aborted by a separate timeout pool. If fetching the response fails with an SSLException ending in
 * "Connection reset by peer", the request is issued again.
 */
@Deprecated()
public class HTTPClient {

	/**
	 * A common interface for a form or multi part representation, following the MIME spec for
	 * content disposition.
	 */
	public interface FormPart {
		/**
		 * Number of body bytes this part writes, without boundaries or headers; MultiPartEntity
		 * adds these up only for progress totals, not for the Content-Length that is sent.
		 */
		long getContentLength();

		/**
		 * usually "form-data; name=\"formentryname\"" for simple parts or "form-data; name=\"attachment\"; filename=\"attachment.pdf\";" for file/stream parts
		 */
		String getContentDisposition();

		/**
		 * e.g. "text/plain" or "image/jpeg" or "application/octet-stream"
		 */
		String getContentType();

		/**
		 * returns the name of the part, which is not necessarily written anywhere
		 */
		String getName();

		/**
		 * Writes only the part body. When the callback is not null it receives the bytes
		 * transferred and the total of this part alone, and an implementation may stop early when
		 * the callback reports an interruption.
		 */
		void writeTo( OutputStream os, ProgressCallback<ProgressBytes> progressCallback ) throws Exception;
	}

	/**
	 * A multipart/form-data entity, writing all added parts separated by a boundary
	 */
	public static class MultiPartEntity implements FormPart {

		/**
		 * Parts in insertion order, which is also the order in which writeTo emits them; adding
		 * the same part twice writes it twice.
		 */
		private ArrayList<FormPart> mParts = new ArrayList<FormPart>( 2 );

		public MultiPartEntity() {
		}

		public void add( FormPart transfer ) {
			mParts.add( transfer );
		}

		@Override
		public long getContentLength() {
			// Counts body bytes only, so the result is smaller than what writeTo emits. For
			// example, a 5-byte text part and a 100-byte file give 105, although the headers and
			// boundaries add more bytes on the wire.
			long size = 0;
			for ( FormPart part : mParts ) {
				size += part.getContentLength();
			}
			return size;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public String getContentType() {
			return "multipart/form-data; boundary=" + getBoundary();
		}

		@Override
		public String getContentDisposition() {
			// writeTo asks every part for its disposition, so putting one MultiPartEntity inside
			// another makes the outer writeTo throw.
			throw new NotYetImplementedException();
		}

		@Override
		public void writeTo( OutputStream os, final ProgressCallback<ProgressBytes> progressCallback ) throws Exception {
			final byte[] dashes = "--".getBytes();
			final byte[] crlf = "\r\n".getBytes();
			final byte[] boundary = getBoundary().getBytes();
			final byte[] disposition = "Content-Disposition: ".getBytes();
			final byte[] type = "Content-Type: ".getBytes();
			// Sum of the declared lengths of the parts already written. The wrapping callback adds
			// it to the current part's count, so progress keeps growing across parts: with parts
			// of 100 and 50 bytes, 20 bytes into the second part it reports 120 of 150.
			final RefLong lastCompletedSize = new RefLong( 0 );
			final RefLong maxSize = new RefLong();
			ProgressCallback<ProgressBytes> innerCb = null;
			if ( progressCallback != null ) {
				// The total is computed only when someone listens, because getContentLength may
				// touch the file system for file parts.
				for ( FormPart part : mParts ) {
					maxSize.add( part.getContentLength() );
				}
				innerCb = new ProgressCallback<ProgressBytes>() {
					@Override
					public void interrupt() {
						progressCallback.interrupt();
					}

					@Override
					public boolean isInterrupted() {
						return progressCallback.isInterrupted();
					}

					@Override
					public void notifyProgress( ProgressBytes progress ) {
						progressCallback.notifyProgress(
							new ProgressBytes( lastCompletedSize.get() + progress.getTransferred(), maxSize.get() ) );
					}
				};
			}
			// Each part is framed as "--boundary" CRLF, a Content-Disposition line, a Content-Type
			// line, an empty line, the body and a closing CRLF.
			for ( FormPart part : mParts ) {
				long len = part.getContentLength();
				os.write( dashes );
				os.write( boundary );
				os.write( crlf );
				os.write( disposition );
				os.write( part.getContentDisposition().getBytes() );
				os.write( crlf );
				os.write( type );
				os.write( part.getContentType().getBytes() );
				os.write( crlf );
				os.write( crlf );
				part.writeTo( os, innerCb );
				// Advances by the declared length rather than by the bytes the part actually
				// wrote, so a PartStream created with size 0 adds nothing to the offset.
				lastCompletedSize.set( lastCompletedSize.get() + len );
				os.write( crlf );
			}
			// The closing delimiter "--boundary--" followed by CRLF ends the multipart body.
			os.write( dashes );
			os.write( boundary );
			os.write( dashes );
			os.write( crlf );
		}

		/**
		 * getContentType and writeTo both take the boundary from here, so the header and the
		 * delimiters in the body always match.
		 */
		public String getBoundary() {
			return "gc0p4Jq0M2Yt08jU534c0p";
		}
	}

	public static class PartText implements FormPart {
		private String mMimeType;
		private String mName;
		private byte[] mValue;

		public PartText( String name, String value ) {
			this( name, value, "text/plain" );
		}

		public PartText( String name, String value, String contentType ) {
			// Encoded with the platform default charset, so the length counts bytes and not
			// characters; a null value throws here.
			mValue = value.getBytes();
			mName = name;
			mMimeType = contentType;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public long getContentLength() {
			return mValue.length;
		}

		@Override
		public String getContentType() {
			return mMimeType;
		}

		@Override
		public String getContentDisposition() {
			return "form-data; name=\"" + mName + "\"";
		}

		@Override
		public void writeTo( OutputStream os, ProgressCallback<ProgressBytes> progressCallback ) throws Exception {
			os.write( mValue );
			if ( progressCallback != null ) {
				// The value goes out in a single write, so progress is reported once, already
				// complete.
				progressCallback.notifyProgress( new ProgressBytes( getContentLength(), getContentLength() ) );
			}
		}
	}

	public static class PartFile implements FormPart {
		private String mMimeType;
		private String mName;
		private File mFile;
		private String mFname;

		public PartFile( String name, File file ) {
			// Uses the file's own name as the transmitted filename and a generic binary content
			// type.
			this( name, file, file.getName(), "application/octet-stream" );
		}

		public PartFile( String name, File file, String fname, String contentType ) {
			mFile = file;
			mName = name;
			mMimeType = contentType;
			mFname = fname;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public long getContentLength() {
			// Read from the file system on each call; File.length() gives 0 for a file that does
			// not exist.
			return mFile.length();
		}

		@Override
		public String getContentType() {
			return mMimeType;
		}

		@Override
		public String getContentDisposition() {
			return "form-data; name=\"" + mName + "\"; filename=\"" + mFname + "\";";
		}

		@Override
		public void writeTo( OutputStream os, ProgressCallback<ProgressBytes> progressCallback ) throws Exception {
			// Copies in 32 KiB chunks. On interruption it returns without an error, leaving the
			// body shorter than getContentLength; the file stream is closed in finally in every
			// case.
			FileInputStream is = new FileInputStream( mFile );
			int r = 0;
			byte[] b = new byte[32768];
			long transferred = 0;
			long size = getContentLength();
			try {
				while ( ( r = is.read( b ) ) != -1 ) {
					os.write( b, 0, r );

					transferred += r;
					if ( progressCallback != null ) {
						if ( progressCallback.isInterrupted() ) {
							return;
						}
						progressCallback.notifyProgress( new ProgressBytes( transferred, size ) );
					}
				}
			} finally {
				is.close();
			}
		}
	}

	public static class PartStream implements FormPart {
		private String mMimeType;
		private String mName;
		private InputStream mFile;
		private String mFname;
		private long mSize;

		public PartStream( String name, InputStream is ) {
			// With size 0 the progress total is 0 and MultiPartEntity's offset does not advance
			// for this part.
			this( name, is, "unkown", "application/octet-stream", 0 );
		}

		public PartStream( String name, InputStream is, String fname, String contentType, long size ) {
			mFile = is;
			mName = name;
			mMimeType = contentType;
			mFname = fname;
			mSize = size;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public long getContentLength() {
			return mSize;
		}

		@Override
		public String getContentType() {
			return mMimeType;
		}

		@Override
		public String getContentDisposition() {
			return "form-data; name=\"" + mName + "\"; filename=\"" + mFname + "\";";
		}

		@Override
		public void writeTo( OutputStream os, ProgressCallback<ProgressBytes> progressCallback ) throws Exception {
			// Reads the caller's stream to its end and closes it in finally, so the stream is used
			// up after one write; the same early return on interruption as in PartFile applies.
			InputStream is = mFile;
			int r = 0;
			byte[] b = new byte[32768];
			long transferred = 0;
			long size = getContentLength();
			try {
				while ( ( r = is.read( b ) ) != -1 ) {
					os.write( b, 0, r );

					transferred += r;
					if ( progressCallback != null ) {
						if ( progressCallback.isInterrupted() ) {
							return;
						}
						progressCallback.notifyProgress( new ProgressBytes( transferred, size ) );
					}
				}
			} finally {
				is.close();
			}
		}
	}

	private static Logger logger;
	static {
		logger = LoggerFactory.getLogger( HTTPClient.class );
	}

	private static final boolean DEBUG_PRINT_POSTTEXT = false;
	private String mUserAgent = "wdy-httpclient";
	/**
	 * When true, request and response headers are logged through logD at debug level.
	 */
	private boolean mDebug = DEBUG_PRINT_DEFAULT;
	/**
	 * Created on first use by ensureTimeoutPool, shared by all timed streams of this client, and
	 * stopped by close.
	 */
	private ExecutorService timeoutExecutors;
	/**
	 * Defaults in milliseconds (two minutes). They are static and mutable, but the instance fields
	 * copy them at construction, so setDefaultTimeouts only affects clients created later.
	 */
	private static int DEFAULT_CONNECT_TIMEOUT = 2 * 60 * 1000;
	private static int DEFAULT_READ_TIMEOUT = 2 * 60 * 1000;
	private int mTimeoutConnectionMS = DEFAULT_CONNECT_TIMEOUT;
	private int mTimeoutReadMS = DEFAULT_READ_TIMEOUT;
	/**
	 * When false, commStringStream asks the server to close the connection after the response; the
	 * other request methods do not read this flag.
	 */
	private boolean mConnectionPooling = true;
	private boolean mProxy = false;
	private String mProxyIP = "192.168.178.45";
	private int mProxyPort = 8080;
	private boolean mChunkedRequest = false;

	/**
	 * When true, stream reads and writes are also bounded by the timed wrappers, in addition to
	 * the timeouts set on the connection.
	 */
	private boolean mForcedTimeoutBehavior = true;
	private boolean mBufferInputstreams = true;

	private boolean mBufferOutputstreams = false;

	private static final boolean DEBUG_PRINT_DEFAULT = false;

	private static final boolean DEBUG_PRINT_COMPRESSION_RATIO = false;

	/**
	 * Keeps the default user agent string.
	 */
	public HTTPClient() {

	}

	public HTTPClient( String useragent ) {
		mUserAgent = useragent;
	}

	/**
	 * shuts down the timeout pool, if one has been created
	 */
	public void close() {
		// Only the timeout pool is stopped, and shutdownNow interrupts its running tasks; open
		// connections are not touched.
		if ( timeoutExecutors != null ) {
			timeoutExecutors.shutdownNow();
		}
	}

	/**
	 * A negative value leaves that default unchanged, while 0 is accepted; for example (0, -1)
	 * sets the connect default to 0 and keeps the read default.
	 */
	public static void setDefaultTimeouts( int connectionTimeout, int defaultReadTimeout ) {
		if ( connectionTimeout >= 0 ) {
			DEFAULT_CONNECT_TIMEOUT = connectionTimeout;
		}
		if ( defaultReadTimeout >= 0 ) {
			DEFAULT_READ_TIMEOUT = defaultReadTimeout;
		}
	}

	public static int getDefaultConnectTimeout() {
		return DEFAULT_CONNECT_TIMEOUT;
	}

	public static int getDefaultReadTimeout() {
		return DEFAULT_READ_TIMEOUT;
	}

	/**
	 * Only positive values replace the current timeouts, so 0 or a negative value keeps what was
	 * set before, unlike setDefaultTimeouts, which accepts 0.
	 */
	public void setTimeouts( int connectionTimeout, int readTimeout ) {
		if ( connectionTimeout > 0 ) {
			mTimeoutConnectionMS = connectionTimeout;
		}
		if ( readTimeout > 0 ) {
			mTimeoutReadMS = readTimeout;
		}
	}

	private Proxy getProxy() {
		if ( mProxy ) {
			// A new Proxy object is built on each call from the configured host and port.
			return new Proxy( Proxy.Type.HTTP, new InetSocketAddress( mProxyIP, mProxyPort ) );
		} else {
			return Proxy.NO_PROXY;
		}
	}

	/**
	 * The buffer goes inside the timed wrapper, so each timed read fills the buffer in one call.
	 * The pool is created even when forced timeouts are off.
	 */
	private InputStream prepareStream( InputStream is ) {
		ensureTimeoutPool();
		if ( mBufferInputstreams ) {
			is = new BufferedInputStream( is );
		}
		if ( mForcedTimeoutBehavior ) {
			return new TimedInputStream( timeoutExecutors, is, mTimeoutReadMS, false );
		}
		return is;
	}

	/**
	 * Writes are bounded by mTimeoutReadMS as well; there is no separate write timeout.
	 */
	private OutputStream prepareStream( OutputStream os ) {
		ensureTimeoutPool();
		if ( mBufferOutputstreams ) {
			os = new BufferedOutputStream( os );
		}
		if ( mForcedTimeoutBehavior ) {
			return new TimedOutputStream( timeoutExecutors, os, mTimeoutReadMS, false );
		}
		return os;
	}

	/**
	 * Core of 2 threads and no upper bound. The SynchronousQueue hands each task straight to a
	 * thread, so a new thread starts whenever none is idle, and extra idle threads end after 60
	 * seconds.
	 */
	private void ensureTimeoutPool() {
		if ( timeoutExecutors == null ) {
			synchronized ( this ) {
				if ( timeoutExecutors == null ) {
					timeoutExecutors = new ThreadPoolExecutor( 2, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
						new SynchronousQueue<Runnable>(), new NamedThreadFactory( "HTTPClientTimeoutPool", 5, true ) );
				}
			}
		}
	}

	/**
	 * The connection is disconnected in finally, so responseConsumer must finish reading the
	 * stream before it returns; the stream cannot be used after this method returns.
	 */
	public <T> T postForm( URL url, Map<String, String> reqParams, Function<InputStream, T> responseConsumer )
		throws Exception {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection( getProxy() );
		try {
			// The encoded string is pure ASCII, so its byte length equals its character count and
			// matches the Content-Length set below.
			String params = urlEncode( reqParams );

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod( "POST" );

			connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
			connection.setRequestProperty( "Content-Length", "" + Integer.toString( params.getBytes().length ) );

			connection.setConnectTimeout( mTimeoutConnectionMS );
			connection.setReadTimeout( mTimeoutReadMS );

			connection.setUseCaches( false );
			connection.setDoInput( true );
			connection.setDoOutput( true );

			// Send request
			DataOutputStream wr;
			// writeBytes writes the low eight bits of each char, which is exact for the ASCII
			// output of urlEncode.
			wr = new DataOutputStream( connection.getOutputStream() );
			try {
				wr.writeBytes( params );
				wr.flush();
			} finally {
				wr.close();
			}

			// read the response
			InputStream in;
			try {
				in = connection.getInputStream();
			} catch ( SSLException e ) {
				// The retry calls this method again with the same arguments on a new connection;
				// this frame's finally disconnects the failed connection only after the retry has
				// returned.
				if ( e.getMessage().endsWith( "Connection reset by peer" ) ) {
					e.printStackTrace();
					// try again
					logger.debug( "detected ssl-timeout bug in multipart, retrying again..." );
					return postForm( url, reqParams, responseConsumer );
				}
				throw e;
			}
			in = prepareStream( in );
			if ( responseConsumer != null ) {
				return responseConsumer.apply( in );
			} else {
				return null;
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Percent-encodes keys and values as UTF-8 in map iteration order and skips entries with a
	 * null key or value. Spaces become "+" and every pair ends with "&": {a="x y"} gives "a=x+y&",
	 * and an empty map gives "".
	 */
	public static String urlEncode( Map<String, String> params ) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for ( String key : params.keySet() ) {
			String value = params.get( key );
			if ( key == null || value == null ) {
				continue;
			}

			sb.append( URLEncoder.encode( key, "UTF-8" ) );
			sb.append( "=" );
			sb.append( URLEncoder.encode( value, "UTF-8" ) );
			sb.append( "&" );
		}
		return sb.toString();
	}

	public <T> T postMultipart( URL url, MultiPartEntity transfers, ProgressCallback<ProgressBytes> progressCallback,
								Function<InputStream, T> responseConsumer ) throws Exception {
		return postMultipart( url, transfers, null, progressCallback, responseConsumer );
	}

	/**
	 * When buffered is not null it already holds the complete serialized entity, so the parts are
	 * not written again.
	 */
	private <T> T postMultipart( URL url, MultiPartEntity transfers, ByteArrayOutputStream buffered,
								 ProgressCallback<ProgressBytes> progressCallback, Function<InputStream, T> responseConsumer ) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection( getProxy() );
		try {
			conn.setRequestProperty( "User-Agent", mUserAgent );
			conn.setRequestProperty( "Connection", "Keep-Alive" );

			conn.setReadTimeout( mTimeoutReadMS );
			conn.setConnectTimeout( mTimeoutConnectionMS );
			conn.setRequestMethod( "POST" );
			conn.setDoInput( true );
			conn.setDoOutput( true );
			conn.setUseCaches( false );

			if ( mChunkedRequest ) {
				conn.setChunkedStreamingMode( 0 );// 0 selects the default chunk length
			}
			// Carries the boundary, which must match the one used in the body written below.
			conn.addRequestProperty( "Content-Type", transfers.getContentType() );
			if ( mDebug ) {
				logD( getClass(), "request properties:" );
				Map<String, List<String>> props = conn.getRequestProperties();
				for ( Entry<String, List<String>> e : props.entrySet() ) {
					for ( String s : e.getValue() ) {
						logD( getClass(), "   " + e.getKey() + ": " + s );
					}
				}
			}

			// The whole entity is built in memory first so that its exact size is known for
			// fixed-length streaming. The parts are written with a null callback, so the progress
			// below reports bytes sent over the network, not serialization.
			ByteArrayOutputStream bout = buffered;
			if ( bout == null ) {
				bout = new ByteArrayOutputStream();
				transfers.writeTo( bout, null ); // consume more memory then streaming in place
			}

			{
				// This size includes boundaries and part headers, unlike
				// transfers.getContentLength(); only the first size bytes of the backing buffer
				// are valid.
				int size = bout.getSize();
				conn.setFixedLengthStreamingMode( size );
				ByteArrayInputStream bis = new ByteArrayInputStream( bout.getBackingBuffer(), 0, size );
				int r = 0;
				byte[] b = new byte[8192];
				long transferred = 0;
				OutputStream os = prepareStream( conn.getOutputStream() );
				// Sends 8 KiB chunks: a 20000-byte body reports 8192, 16384 and 20000 of 20000. An
				// interruption throws InterruptedException, and finally disconnects the
				// connection.
				while ( ( r = bis.read( b ) ) > 0 ) {
					os.write( b, 0, r );
					transferred += r;
					if ( progressCallback != null ) {
						if ( progressCallback.isInterrupted() ) {
							throw new InterruptedException();
						}
						progressCallback.notifyProgress( new ProgressBytes( transferred, size ) );
					}
				}
			}

			// read the response
			InputStream in;
			try {
				in = conn.getInputStream();
			} catch ( SSLException e ) {
				if ( e.getMessage().endsWith( "Connection reset by peer" ) ) {
					e.printStackTrace();
					// try again
					logD( getClass(), "detected ssl-timeout bug in multipart, retrying again..." );
					// The retry resends the already buffered entity, so consumed PartStream
					// bodies are not read again.
					return postMultipart( url, transfers, bout, progressCallback, responseConsumer );
				}
				throw e;
			}
			in = prepareStream( in );
			if ( mDebug ) {
				logD( getClass(), "response header:" );
				Map<String, List<String>> props = conn.getHeaderFields();
				for ( Entry<String, List<String>> e : props.entrySet() ) {
					for ( String s : e.getValue() ) {
						logD( getClass(), "   " + e.getKey() + ": " + s );
					}
				}
			}
			if ( responseConsumer != null ) {
				return responseConsumer.apply( in );
			} else {
				return null;
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Joins the lines with their line terminators removed, using the platform default charset. An
	 * IOException is printed and the text read so far is returned.
	 */
	private static String readStream( InputStream in ) {
		StringBuilder sb = new StringBuilder();
		String line;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader( new InputStreamReader( in ) );
			while ( ( line = reader.readLine() ) != null ) {
				sb.append( line );
			}
		} catch ( IOException e ) {
			e.printStackTrace();
		} finally {
			if ( reader != null ) {
				try {
					reader.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * text/xml is sent as both Content-Type and Accept.
	 */
	public <T> T postXML( URL url, String xml, Function<InputStream, T> responseConsumer ) throws IOException {
		return commString( RequestMethod.POST, url, "text/xml", xml, responseConsumer );
	}

	/**
	 * Returns the open response stream without disconnecting; the caller must close it.
	 */
	public InputStream streamGet( URL url ) throws IOException {
		return commStringStream( RequestMethod.GET, url, null, null );
	}

	public <T> T get( URL url, Function<InputStream, T> responseConsumer ) throws IOException {
		return commString( RequestMethod.GET, url, null, null, responseConsumer );
	}

	public <T> T delete( URL url, Function<InputStream, T> responseConsumer ) throws IOException {
		return commString( RequestMethod.DELETE, url, null, null, responseConsumer );
	}

	private enum RequestMethod {
		GET, POST, DELETE;
	}

	/**
	 * The stream is closed in finally even when the consumer throws, so the consumer must read
	 * everything it needs before returning; with a null consumer the response is closed unread and
	 * null is returned.
	 */
	private <T> T commString( RequestMethod method, URL url, String contentType, String content,
							  Function<InputStream, T> responseConsumer ) throws IOException {
		InputStream is = commStringStream( method, url, contentType, content );
		try {
			T ret = null;
			if ( responseConsumer != null ) {
				ret = responseConsumer.apply( is );
			}
			return ret;
		} finally {
			is.close();
		}
	}

	/**
	 * Sets up the connection, writes the optional body, and returns the prepared response stream
	 * while the connection is left open for the caller.
	 */
	private InputStream commStringStream( RequestMethod method, URL url, String contentType, String content )
		throws IOException {
		if ( mDebug ) {
			logD( getClass(), "openConnection to " + url + " ..." );
		}

		HttpURLConnection conn = (HttpURLConnection) url.openConnection( getProxy() );

		conn.setRequestProperty( "User-Agent", mUserAgent );

		// The same type is sent as Accept, so the server is asked to answer in the format of the
		// request.
		if ( contentType != null ) {
			conn.setRequestProperty( "Content-Type", contentType );
			conn.setRequestProperty( "Accept", contentType );
		}

		if ( !mConnectionPooling ) {
			conn.setRequestProperty( "connection", "close" );
		}

		conn.setReadTimeout( mTimeoutReadMS );
		conn.setConnectTimeout( mTimeoutConnectionMS );
		conn.setRequestMethod( method.name() );
		conn.setDoInput( true );

		// Output is enabled only when a body exists, so GET and DELETE go out without one.
		if ( content == null ) {
			conn.setDoOutput( false );
		} else {
			conn.setDoOutput( true );
		}
		if ( mDebug ) {
			logD( getClass(), "request properties:" );
			Map<String, List<String>> props = conn.getRequestProperties();
			for ( Entry<String, List<String>> e : props.entrySet() ) {
				for ( String s : e.getValue() ) {
					logD( getClass(), "   " + e.getKey() + ": " + s );
				}
			}
		}


		boolean debug = mDebug;

		if ( content != null ) {
			// The fixed length must equal the bytes written exactly and is taken from the UTF-8
			// bytes, not from the characters: "ä" counts as 2.
			byte[] cont = content.getBytes( "UTF-8" );
			conn.setFixedLengthStreamingMode( cont.length );
			OutputStream os = prepareStream( conn.getOutputStream() );
			try {
				os.write( cont );
			} finally {
				os.close();
			}
		}

		InputStream is;
		try {
			is = conn.getInputStream();
		} catch ( SSLException e ) {
			if ( e.getMessage().endsWith( "Connection reset by peer" ) ) {
				e.printStackTrace();
				logD( getClass(), "detected ssl-timeout bug, retrying again..." );
				return commStringStream( method, url, contentType, content );
			}
			throw e;
		}
		// Compares the exact class, so only a GZIPInputStream returned by the connection itself
		// counts, and the check must happen before prepareStream wraps the stream; the result is
		// only logged.
		final boolean gzip = is.getClass() == GZIPInputStream.class;
		is = prepareStream( is );

		if ( mDebug ) {
			logD( getClass(), "response header:" );
			Map<String, List<String>> props = conn.getHeaderFields();
			for ( Entry<String, List<String>> e : props.entrySet() ) {
				for ( String s : e.getValue() ) {
					logD( getClass(), "   " + e.getKey() + ": " + s );
				}
			}
			logD( getClass(), "connection Content-Encoding:   " + conn.getContentEncoding() );
			logD( getClass(), "connection Content-Length:   " + conn.getContentLength() );
			logD( getClass(), "connection gzip:   " + gzip );
		}

		return is;
	}

	/**
	 * Posts content and counts the bytes of the response, with the flag choosing between gzip and
	 * identity Accept-Encoding, so that compressed and uncompressed response sizes can be
	 * compared. The connection is disconnected in finally.
	 */
	private int debugMeasurePostString( URL url, String contentType, String content, boolean gzip )
		throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestProperty( "User-Agent", mUserAgent );

			conn.setRequestProperty( "Content-Type", contentType );
			conn.setRequestProperty( "Accept", contentType );

			if ( gzip ) {
				conn.setRequestProperty( "Accept-Encoding", "gzip" );
			} else {
				conn.setRequestProperty( "Accept-Encoding", "identity" );
			}

			conn.setReadTimeout( mTimeoutReadMS );
			conn.setConnectTimeout( mTimeoutConnectionMS );
			conn.setRequestMethod( "POST" );
			conn.setDoInput( true );
			conn.setDoOutput( true );

			byte[] cont = content.getBytes( "UTF-8" );
			conn.setFixedLengthStreamingMode( cont.length );
			conn.getOutputStream().write( cont );

			conn.getInputStream();

			// count the bytes of the response
			InputStream is = prepareStream( conn.getInputStream() );
			int rb = 0;
			int read = 0;
			byte[] b = new byte[1024];
			// Reads until -1 and adds up the chunk sizes; an int count limits this to responses
			// below 2 GiB.
			while ( ( rb = is.read( b ) ) > -1 ) {
				read += rb;
			}
			return read;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The class argument is ignored; every message goes to this class's logger at debug level.
	 */
	private void logD( Class<?> clazz, String message ) {
		logger.debug( message );
	}


	/**
	 * set custom CA certificates to the default JVM keystore
	 *
	 * @param inputStreamList
	 *            list of InputStreams containing X.509 certificates
	 */
	public static void addSSLCertificates( List<InputStream> inputStreamList ) {
		// An empty list returns at once and leaves the default socket factory unchanged. Any later
		// failure is logged and not thrown, and a certificate that fails to parse is logged and
		// skipped.
		try {
			if ( inputStreamList.size() <= 0 ) {
				return;
			}

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance( keyStoreType );
			// Loading with null creates an empty keystore. The platform CAs and the certificates
			// added below are trusted.
			keyStore.load( null, null );

			// with android-java we need to import the installed system-certificates as well
			if ( Environment.getInstance().getPlatform().getType() == Environment.PlatformType.ANDROID ) {
				// Copies every certificate of the Android system store into the new keystore under
				// its own alias.
				KeyStore ks = KeyStore.getInstance( "AndroidCAStore" );
				if ( ks != null ) {
					ks.load( null, null );
					Enumeration<String> aliases = ks.aliases();
					while ( aliases.hasMoreElements() ) {
						String alias = aliases.nextElement();
						java.security.cert.Certificate cert = ks.getCertificate( alias );
						keyStore.setCertificateEntry( alias, cert );
					}
				}
			} else {
				// Initialising with a null keystore yields the JVM's default trust managers. Their
				// accepted issuers are copied as "jvm-ca-0", "jvm-ca-1" and so on, with one
				// counter across all managers so that aliases never collide.
				TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
				defaultTmf.init( (KeyStore) null );
				int i = 0;
				for ( TrustManager tm : defaultTmf.getTrustManagers() ) {
					if ( tm instanceof X509TrustManager ) {
						for ( X509Certificate cert : ( (X509TrustManager) tm ).getAcceptedIssuers() ) {
							keyStore.setCertificateEntry( "jvm-ca-" + i++, cert );
						}
					}
				}
			}

			// open all InputSteams and import certificates to keystore
			CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
			for ( InputStream is : inputStreamList ) {
				InputStream caInput = null;
				try {
					Certificate ca;
					try {
						// Only the first certificate in each stream is read, and the stream is
						// closed after parsing whether or not parsing succeeds.
						caInput = new BufferedInputStream( is );
						ca = cf.generateCertificate( caInput );
					} finally {
						caInput.close();
					}
					// The alias comes from the certificate's hash, which depends on its encoded
					// form, so the same certificate supplied twice ends up as a single entry.
					keyStore.setCertificateEntry( "" + ca.hashCode(), ca );
				} catch ( Exception e ) {
					logger.error( "failed to parse certificate " + is, e );
				}
			}

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance( tmfAlgorithm );

			// Trust decisions rely only on this keystore, which is why the platform CAs were
			// copied into it above; without them, only the supplied certificates would be
			// accepted.
			tmf.init( keyStore );

			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance( "TLS" );

			// and finally we can init SSLContext
			context.init( null, tmf.getTrustManagers(), null );

			// set default SslSocketFactory to use SSLContext
			HttpsURLConnection.setDefaultSSLSocketFactory( context.getSocketFactory() );
		} catch ( Exception e ) {
			logger.error( "failed to set certificates", e );
		}
	}

}
