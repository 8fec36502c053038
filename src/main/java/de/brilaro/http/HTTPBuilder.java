/*
 * Fluent HTTP client built on HttpURLConnection: setters collect headers, an optional body and
 * timeouts, and get, post, put or delete then run one request with that state. Every request goes
 * through the three-argument httpRequest, whose Callable opens the connection, applies timeouts
 * and headers, writes the body, picks the normal or error stream by status code, unwraps gzip and
 * copies the body into a sink. The String variants collect that sink in memory and decode it as
 * UTF-8. Most failures during the request are recorded on the returned HTTPResponse rather than
 * thrown.
 */
package de.brilaro.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class HTTPBuilder
{
	public static class Headers
	{
		public static final String	ACCEPT_ENCODING	= "Accept-Encoding";
		public static final String	ACCEPT			= "Accept";
		public static final String	CONTENT_TYPE	= "Content-Type";
		public static final String	CONTENT_LENGTH	= "Content-Length";
		public static final String	CONTENT_ENCODING	= "Content-Encoding";
		public static final String	CONNECTION		= "Connection";
		public static final String	USER_AGENT		= "User-Agent";

		private Headers()
		{

		}
	}

	public static class Values
	{
		public static final String	KEEP_ALIVE		= "keep-alive";

		private Values()
		{

		}
	}

	private static Logger	sLogger		= LoggerFactory.getLogger(HTTPBuilder.class);

	/**
	 * Kept in a TreeMap, so headers are sent in sorted name order and names are case-sensitive
	 * keys: setting 'accept' and 'Accept' stores two entries.
	 */
	private Map<String, String>	mHeaders	= new TreeMap<String, String>();
	private HTTPBody			mBody;
	/**
	 * Both timeouts are in milliseconds; -1 means unset, leaving the HttpURLConnection defaults.
	 * The connection timeout also caps the whole request, see the end of httpRequest.
	 */
	private int mConnectionTimeout = -1;
	private int mRequestTimeout = -1;

	public HTTPBuilder()
	{

	}

	public HTTPBuilder setHeader(String name, String value)
	{
		mHeaders.put(name, value);
		return this;
	}

	public HTTPBuilder setHeaderConnectionKeepAlive(boolean enabled)
	{
		if (enabled)
		{
			mHeaders.put(Headers.CONNECTION, Values.KEEP_ALIVE);
		}
		else
		{
			mHeaders.remove(Headers.CONNECTION);
		}
		return this;
	}

	public HTTPBuilder setHeaderUserAgent(String value)
	{
		return setHeader(Headers.USER_AGENT, value);
	}

	public HTTPBuilder setAcceptEncodingGZipDeflate()
	{
		return setHeader(Headers.ACCEPT_ENCODING, "gzip, deflate");
	}

	public HTTPBuilder setAccept(String mimeType)
	{
		return setHeader(Headers.ACCEPT, mimeType);
	}

	public HTTPBuilder setAcceptJSON()
	{
		return setHeader(Headers.ACCEPT, "application/json");
	}

	/**
	 * Content-Type is taken from the body only when it reports one, so a null content type keeps
	 * any header set earlier. The body stays attached for every later request from this builder.
	 */
	public HTTPBuilder setBody(HTTPBody body) throws HTTPBuilderException
	{
		mBody = body;

		final String contentType = body.getContentType();
		if (contentType != null)
		{
			setHeader(Headers.CONTENT_TYPE, contentType);
		}

		return this;
	}

	/**
	 * The sink variants copy the decoded body straight into the caller's stream and return no body
	 * text; the sink is left open for the caller.
	 */
	public HTTPResponse<Void> post(final CharSequence url, OutputStream sinkForResponseBody) throws HTTPBuilderException
	{
		return httpRequest(url, "POST", sinkForResponseBody);
	}

	public HTTPResponse<String> post(final CharSequence url) throws HTTPBuilderException
	{
		return httpRequest(url, "POST");
	}

	public HTTPResponse<String> put(final CharSequence url) throws HTTPBuilderException
	{
		return httpRequest(url, "PUT");
	}

	public HTTPResponse<String> delete(final CharSequence url) throws HTTPBuilderException
	{
		return httpRequest(url, "DELETE");
	}

	public HTTPResponse<Void> get(final CharSequence url, OutputStream sinkForResponseBody) throws HTTPBuilderException
	{
		return httpRequest(url, "GET", sinkForResponseBody);
	}

	public HTTPResponse<String> get(final CharSequence url) throws HTTPBuilderException
	{
		return httpRequest(url, "GET");
	}

	/**
	 * Buffers the whole response in memory, success and error bodies alike, then decodes it; a
	 * request that ended with an exception still returns, with whatever bytes reached the buffer.
	 */
	private HTTPResponse<String> httpRequest(final CharSequence url, final String method) throws HTTPBuilderException
	{
		final BBuffer outputStream = new BBuffer();

		HTTPResponse<Void> httpResponse = httpRequest(url, method, outputStream);

		// fill in the response string
		String responseBody;
		try
		{
			responseBody = InternalUtil.readUTF(new ByteArrayInputStream(outputStream.getBackingBuffer(), 0, outputStream.size()));
		} catch (IOException ex)
		{
			throw new HTTPBuilderException(ex);
		}

		return new HTTPResponse<String>(httpResponse, responseBody);
	}

	private HTTPResponse<Void> httpRequest(final CharSequence url, final String method, final OutputStream sinkForResponseBody) throws HTTPBuilderException
	{
		final Callable<HTTPResponse<Void>> workerThread = new Callable<HTTPResponse<Void>>()
		{
			// One Callable is made per httpRequest call, so this flag allows at most one retry per
			// request.
			private boolean mRetried = false;

			@Override
			public HTTPResponse<Void> call() throws HTTPBuilderException
			{
				HttpURLConnection urlConnection = null;
				boolean transferStarted = false;
				final HTTPResponse<Void> httpResponse = new HTTPResponse<Void>(url.toString());

				try
				{
					// Failures opening the connection, such as a malformed URL, are thrown at once
					// and are neither retried nor recorded on the response.
					urlConnection = (HttpURLConnection) new java.net.URL(new StringBuilder(url).toString()).openConnection();
				} catch (Exception ex)
				{
					throw new HTTPBuilderException(ex);
				}

				try
				{
					if(mConnectionTimeout != -1){
						urlConnection.setConnectTimeout(mConnectionTimeout);
					}
					if(mRequestTimeout != -1){
						urlConnection.setReadTimeout(mRequestTimeout);
					}
					urlConnection.setRequestMethod(method);
					for (Map.Entry<String, String> entry : mHeaders.entrySet())
					{
						urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
					}

					final boolean hasBody = mBody != null;

					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(hasBody);
					urlConnection.setUseCaches(false);

					if (hasBody)
					{
						// A known length streams the body with a fixed Content-Length; -1 leaves
						// HttpURLConnection to buffer the body before sending.
						if (mBody.getLength() != -1L)
						{
							urlConnection.setFixedLengthStreamingMode((int) mBody.getLength());
						}

						OutputStream os = urlConnection.getOutputStream();
						try
						{
							mBody.write(os);
						} finally
						{
							os.close();
						}
					}

					// start the http connection
					InputStream is;
					httpResponse.code = urlConnection.getResponseCode();
					// Only 2xx codes read the normal stream; every other code reads the error
					// stream.
					if (httpResponse.code >= 200 && httpResponse.code < 300)
					{
						is = urlConnection.getInputStream();
					} else
					{
						is = urlConnection.getErrorStream();
					}
					// Headers are stored before the null-stream check, so a bodiless response
					// still carries them.
					httpResponse.headers = urlConnection.getHeaderFields();

					if (is == null)
					{
						// when there is no content, the is is null
						return httpResponse;
					}
					// Setup streams according to header
					InputStream is2 = is;
					try
					{
						// Only a Content-Encoding containing gzip, in any case, is unwrapped; any
						// other encoding reaches the sink as received.
						if (httpResponse.getFirstHeader(Headers.CONTENT_ENCODING) != null
								&& httpResponse.getFirstHeader(Headers.CONTENT_ENCODING).toLowerCase().contains("gzip"))
						{
							is2 = new GZIPInputStream(is);
						}

						// A sink that tracks progress learns the Content-Length first; with gzip
						// that is the compressed size, not the byte count the sink receives.
						if (sinkForResponseBody instanceof ExpectedBytesConsumer)
						{
							ExpectedBytesConsumer consumer = (ExpectedBytesConsumer) sinkForResponseBody;
							Long contentLength = httpResponse.getFirstHeaderAsLong(Headers.CONTENT_LENGTH);
							if (contentLength != null)
							{
								consumer.setExpectedTotalBytes(contentLength);
							}
						}
						// Set just before copying, so once the copy begins a failure is no longer
						// retried, because the sink may already hold bytes.
						transferStarted = true;
						InternalUtil.transfer(is2, sinkForResponseBody);
					} finally
					{
						is2.close();
					}
				} catch (Exception ex)
				{
					sLogger.warn("request failed with exception {}", url);
					// A reset connection before any response bytes reach the sink restarts the whole
					// request once, so the body is written again.
					if (!mRetried && !transferStarted && ex.getMessage() != null && ex.getMessage().endsWith("Connection reset by peer"))
					{
						sLogger.warn("detected ssl-timeout bug, retry again...");

						mRetried = true;
						// The recursive call opens a new connection; this attempt's connection is
						// still disconnected by the finally below once the retry returns.
						return call();
					}
					// This message is mapped straight to 401 instead of asking the connection for
					// the code.
					if (ex.getMessage() != null && ex.getMessage().contains("No authentication challenges found"))
					{
						httpResponse.code = 401;
					} else
					{
						try
						{
							// Otherwise the code is read again; if that also throws, the code
							// keeps its earlier value.
							httpResponse.code = urlConnection.getResponseCode();
						} catch (Exception e)
						{

						}
					}
					httpResponse.exception = ex;

					return httpResponse;
				} finally
				{
					if (urlConnection != null)
					{
						try
						{
							urlConnection.disconnect();
						} catch (Exception ex)
						{
							throw new HTTPBuilderException(ex);

						}
					}
				}

				return httpResponse;
			} // end call()
		};

		// With a connection timeout the worker runs on its own single thread and future.get waits
		// that many milliseconds for the entire request, upload and download included; expiry
		// throws a wrapped TimeoutException.
		if(mConnectionTimeout != -1){
			ExecutorService executor = Executors.newSingleThreadExecutor();
			Future<HTTPResponse<Void>> future = executor.submit(workerThread);
			executor.shutdown(); // This does not cancel the already-scheduled task.
			try{
				return future.get(mConnectionTimeout, TimeUnit.MILLISECONDS);
			}catch(Exception ex){
				throw new HTTPBuilderException(ex);
			}
		}else{
			try{
				return workerThread.call();
			}catch(Exception ex){
				throw new HTTPBuilderException(ex);
			}
		}

	}

	public HTTPBuilder setConnectionTimeout(int connectionTimeout){
		this.mConnectionTimeout = connectionTimeout;
		return this;
	}

	public HTTPBuilder setRequestTimeout(int requestTimeout){
		this.mRequestTimeout = requestTimeout;
		return this;
	}

	@Override
	public String toString()
	{
		return "HTTPBuilder [mHeaders=" + mHeaders + ", mBody=" + mBody + "]";
	}

}
