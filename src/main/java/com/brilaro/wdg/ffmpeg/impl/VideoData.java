/*
 * Wraps a native media instance built from an InputAbstraction and exposes demuxing, decoding and
 * frame conversion through native methods. The native handle lives in myPointer, and destroy or
 * finalize release it and reset it to zero. Callers read a packet with readFrame and then decode
 * it with decodeCurrentFrame. decodeNextFrame repeats that pair until a frame from the same stream
 * decodes. makeSnapshot chains stream selection, clamped seeking, packet skipping and decoding to
 * copy one frame into an RGBA bitmap.
 */
package com.brilaro.wdg.ffmpeg.impl;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.ffmpeg.InputAbstraction;
import com.brilaro.wdg.ffmpeg.MediaFile;
import com.brilaro.wdg.ffmpeg.VideoStream;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class VideoData implements MediaFile
{
	/**
	 * Zero means no native instance. The constructor throws when Create returns zero, and destroy
	 * sets it back to zero, so a later finalize does not call Destroy a second time.
	 */
	private long myPointer = 0l;

	public VideoData(InputAbstraction input) throws Exception
	{
		myPointer = Create(input);
		if (myPointer == 0l)
			throw new Exception("Instance creation failed");
	}

	@Override
	public void destroy()
	{
		if (myPointer != 0l)
		{
			Destroy(myPointer);
			myPointer = 0l;
		}
	}

	@Override
	public int getNumberOfStreams()
	{
		return GetNumStreams(myPointer);
	}

	@Override
	public boolean readFrame() throws Exception
	{
		int res = ReadFrame();
		// Negative native codes become exceptions. Zero maps to false and any positive value to
		// true.
		if (res < 0)
			throw new Exception("Error: " + res);
		return res > 0;
	}

	@Override
	public boolean decodeCurrentFrame() throws Exception
	{
		int res = DecodeCurrentFrame();
		if (res < 0)
			throw new Exception("error decoding frame: " + res);
		return res > 0;
	}

	@Override
	public void getCurrentFrame(IBitmap frame) throws Exception
	{
		if (frame.getPixelFormat() != PixelFormat.PM_RGBA_8888)
			throw new IllegalArgumentException("Only RGBA bitmaps...");

		try
		{
			// The bitmap buffer is locked only for this native call and is unlocked in finally,
			// whether the call returns an error code or throws.
			int res = GetCurrentFrame(frame.getWidth(), frame.getHeight(), frame.lockData());
			if (res < 0)
				throw new Exception("Retrieving current frame produced error " + res);

		}
		finally
		{
			frame.unlockData();
		}
	}

	@Override
	public com.brilaro.wdg.ffmpeg.DataStream getStream(int stream)
	{
		DataStream s = (DataStream) GetStream(stream);
		// The stream gets a back reference to this object. A null from the native side is passed
		// on to the caller unchanged.
		if (s != null)
			s.setBackRef(this);
		return s;
	}

	@Override
	public boolean readStreamInfo()
	{
		return ReadStreamInfo();
	}

	@Override
	public native int getCurrentFrameWidth();

	@Override
	public native int getCurrentFrameHeight();

	@Override
	public native float getCurrentFrameTime();

	@Override
	public native float getCurrentFrameDuration();

	@Override
	public native int getCurrentFrameStreamIndex();

	@Override
	protected void finalize()
	{
		destroy();
	}

	native int GetCurrentFrame(int dstWidth, int dstHeight, ByteBuffer buffer);

	native long Create(InputAbstraction in);

	native void Destroy(long pointer);

	native int GetNumStreams(long pointer);

	native int ReadFrame();

	public native com.brilaro.wdg.ffmpeg.DataStream GetStream(int stream);

	native int DecodeCurrentFrame();

	native boolean ReadStreamInfo();

	@Override
	public native boolean seekFrame(int stream, float ms);

	native boolean isSeekable();

	@Override
	public boolean decodeNextFrame() throws Exception
	{
		// The stream index is taken from the current packet before decoding. If that packet yields
		// no frame, further packets are read, and packets from other streams are skipped, until
		// one from the same stream arrives. Then decoding is tried again. It returns false once
		// the input runs out.
		final int streamIndex = getCurrentFrameStreamIndex();
		while (!decodeCurrentFrame())
		{
			do
			{
				if (!readFrame())
				{
					return false;
				}
			}
			while (getCurrentFrameStreamIndex() != streamIndex);
		}
		return true;
	}

	@Override
	public VideoDataStream getBestVideoStream()
	{
		VideoDataStream outVs = null;

		for (int x = 0; x < getNumberOfStreams(); ++x)
		{
			final com.brilaro.wdg.ffmpeg.DataStream ds = getStream(x);
			if (ds != null && ds instanceof VideoStream)
			{
				VideoDataStream vds = (VideoDataStream) ds;
				// A candidate replaces the current best when its pixel area is at least as large
				// and its frame rate is not lower. For example, a 1280x720 stream at 30 fps stays
				// ahead of 1920x1080 at 25 fps. On equal area and rate, the later stream wins.
				if (outVs == null || (outVs.getWidth() * outVs.getHeight() <= vds.getWidth() * vds.getHeight()
						&& !(outVs.getFrameRate() > vds.getFrameRate())))
				{
					outVs = vds;
				}
			}
		}
		return outVs;
	}

	native String GetFormatShortName(long ptr);

	native String GetFormatLongName(long ptr);

	@Override
	public String getFormatShortName()
	{
		return (myPointer != 0l) ? GetFormatShortName(myPointer) : null;
	}

	@Override
	public String getFormatLongName()
	{
		return (myPointer != 0l) ? GetFormatLongName(myPointer) : null;
	}

	@Override
	public boolean makeSnapshot(VideoStream vs, float ms, IBitmap out) throws Exception
	{
		if (vs == null)
			vs = getBestVideoStream();
		if (vs == null)
			throw new Exception("No video-stream");
		if (out == null || out.getPixelFormat() != PixelFormat.PM_RGBA_8888)
			throw new Exception("Need an rgba bitmap as destination");

		// The time is clamped into the range 0 to the stream duration. For example, -5 becomes 0,
		// and 90000 on a 60000 stream becomes 60000.
		ms = Math.min(Math.max(0f, ms), vs.getDuration());
		if (!seekFrame(vs.getIndex(), ms))
			throw new Exception("Seeking to keyframe failed");

		// After the seek, packets are read until one belongs to the chosen stream. Running out of
		// input returns false, while read errors surface as exceptions.
		do
		{
			if (!readFrame())
				return false; // in case of real errors will be thrown
		} while (getCurrentFrameStreamIndex() != vs.getIndex());

		// Decoding can need several packets before a frame comes out, so decodeNextFrame is used
		// here rather than a single decodeCurrentFrame call.
		if (!decodeNextFrame())
			return false;

		Logger.getLogger(getClass().getName()).info("Snapshotting@" + getCurrentFrameTime());

		getCurrentFrame(out);

		return true;
	}
}
