/*
 * Serves SeekableInput calls from a file opened read-only with RandomAccessFile. Seeks move the
 * file pointer. Reads copy through a staging array, 2048 bytes unless a size is given, into the
 * caller's ByteBuffer.
 */
package com.brilaro.wdg.ffmpeg.impl.inputs;

import com.brilaro.wdg.ffmpeg.SeekableInput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.slf4j.LoggerFactory;

public class RandomAccessFileInput implements SeekableInput
{
	RandomAccessFile myFile;
	/**
	 * Staging array whose length caps how many bytes one read call can deliver.
	 */
	byte[] myBuffer;
	
	public RandomAccessFileInput(File file, int bufsize) throws FileNotFoundException
	{
		myFile = new RandomAccessFile(file, "r");
		myBuffer = new byte[bufsize];
	}
	
	public RandomAccessFileInput(File file) throws FileNotFoundException
	{
		this(file, 2048);
	}
	
	@Override
	public long seek(long pos, int whence)
	{
		try
		{
			// Uses the same whence mapping as the channel input, 0 start, -1 end and 1 current,
			// and returns the file pointer after the move.
			switch(whence)
			{
			case 0: // from the start
				myFile.seek(pos);
				break;
			case -1: // from the end
				myFile.seek(myFile.length()+pos);
				break;
			case 1: // from the current position
				myFile.seek(myFile.getFilePointer()+pos);
				break;
			default:
				throw new RuntimeException("Unknown whence");
			}
			return myFile.getFilePointer();
		}
		catch(IOException e)
		{
			LoggerFactory.getLogger(getClass()).warn("failed to seek", e);
			return -1;
		}
	}
	@Override
	public long filesize()
	{
		try
		{
			return myFile.length();
		}
		catch(IOException e)
		{
			LoggerFactory.getLogger(getClass()).warn("failed to get length", e);
			return -1;
		}
	}
	@Override
	public int read(ByteBuffer bb)
	{
		// The request is bounded by the buffer's limit and the staging length. For example, with
		// the default 2048-byte array and a limit of 10000, at most 2048 bytes are read.
		int reqSize = Math.min(bb.limit(), myBuffer.length);
		try
		{
			int rd = myFile.read(myBuffer, 0, reqSize);
			// End of file is reported as 0 rather than -1, and nothing is put into bb.
			if (rd < 0)
			{
				return 0;
				// hopefully bb.position() will not be changed in this case, 
				// because of exceeding the limit...
			}
			bb.put(myBuffer, 0, rd);
			return rd;
		}
		catch(IOException e)
		{
			LoggerFactory.getLogger(getClass()).warn("failed to read", e);
			// Only an IOException produces -1.
			return -1;
		}
	}
}
