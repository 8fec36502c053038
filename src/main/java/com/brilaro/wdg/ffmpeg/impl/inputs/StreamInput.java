/*
 * Feeds bytes from an InputStream into the caller's ByteBuffer through a staging array, 4096 bytes
 * by default. It offers only sequential reads, with no seeking.
 */
package com.brilaro.wdg.ffmpeg.impl.inputs;

import com.brilaro.wdg.ffmpeg.InputAbstraction;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class StreamInput implements InputAbstraction
{
	protected InputStream myInput;
	private byte[] myBuffer;
	
	public StreamInput(InputStream input, int buflen)
	{
		myInput = input;
		myBuffer = new byte[buflen];
	}
	
	public StreamInput(InputStream input)
	{
		this(input, 4096);
	}

	@Override
	public int read(ByteBuffer bb)
	{
		try
		{
			// A null stream reads as zero bytes instead of failing.
			if (myInput == null)
				return 0;
			
			byte[] buffer = myBuffer;
			int canread = Math.min(buffer.length, bb.limit());
			int rd = myInput.read(buffer, 0, canread);
			// End of stream (-1) is reported as 0, and only an IOException yields -1.
			if (rd >= 0)
			{
				bb.put(buffer, 0, rd);
			}
			else
			{
				rd = 0;
			}
			return rd;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return -1;
	}
}
