/*
 * Adapts a FileChannel to SeekableInput by passing seek, size and read straight to the channel.
 * Any IOException is logged and reported as -1.
 */
package com.brilaro.wdg.ffmpeg.impl.inputs;

import com.brilaro.wdg.ffmpeg.SeekableInput;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.LoggerFactory;

public class FileChannelInput implements SeekableInput
{
	private final FileChannel mChannel;


	public FileChannelInput(FileChannel channel) {
		mChannel = channel;
	}

	@Override
	public long seek(long pos, int whence) {
		try {
			// whence 0 sets an absolute position, -1 is relative to the size and 1 is relative to
			// the current position. For example, size 1000 with whence -1 and pos -100 gives 900.
			// Any other value throws, and that exception is not caught here.
			switch (whence) {
				case 0: // from the start
					mChannel.position(pos);
					break;
				case -1: // from the end
					mChannel.position(mChannel.size() + pos);
					break;
				case 1: // from the current position
					mChannel.position(mChannel.position() + pos);
					break;
				default:
					throw new RuntimeException("Unknown whence");
			}
			return mChannel.position();
		} catch (IOException e) {
			LoggerFactory.getLogger(getClass()).warn("failed to seek", e);
			return -1;
		}
	}

	@Override
	public long filesize() {
		try {
			return mChannel.size();
		} catch (IOException e) {
			LoggerFactory.getLogger(getClass()).warn("failed to get length", e);
			return -1;
		}
	}

	@Override
	public int read(ByteBuffer bb) {
		try {
			// At end of stream FileChannel.read returns -1, so end of input and a caught
			// IOException both come back as -1 from this class.
			return mChannel.read(bb);
		} catch (IOException e) {
			LoggerFactory.getLogger(getClass()).warn("failed to read", e);
			return -1;
		}
	}

}
