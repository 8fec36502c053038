/*
 * Stream helpers for HTTPBuilder: transfer copies a stream into a sink in 32 KiB chunks, and
 * readUTF turns buffered bytes into UTF-8 text.
 */
package de.brilaro.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/** core functionality, do not use */
@Deprecated
class InternalUtil
{

	private static final String	LINE_SEPARATOR		= System.getProperty("line.separator");

	private static final int	DEFAULT_BUFFER_SIZE	= 32 * 1024;

	static long transfer(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		return transfer(inputStream, outputStream, new byte[DEFAULT_BUFFER_SIZE]);
	}

	static long transfer(InputStream in, OutputStream out, byte[] buffer) throws IOException
	{
		return transfer(in, out, buffer, 0L);
	}

	/**
	 * Copies until read returns -1 and returns the total byte count; neither stream is closed, so
	 * the caller owns both.
	 */
	static long transfer(InputStream inputStream, OutputStream outputStream, byte[] buffer, long offset) throws IOException
	{
		long count = 0L;
		int n = 0;
		while (-1 != (n = inputStream.read(buffer)))
		{
			outputStream.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	static String readUTF(InputStream inputStream) throws IOException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		StringBuilder sb = new StringBuilder();

		String line;
		// readLine drops each line ending and the platform separator is appended after every line,
		// the last included, so 'a\r\nb' becomes a, separator, b, separator.
		while ((line = br.readLine()) != null)
		{
			sb.append(line);
			sb.append(LINE_SEPARATOR);
		}

		return sb.toString();
	}

}
