package de.brilaro.android.core.io;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Try to release resources without letting any throwable escape.
 */
@Deprecated
public class SecureFinally {

	/**
	 * @param bitmap
	 * @return true if bitmap was recycled or if bitmap was null or was already recycled,
	 * otherwise - in case of a throwable we return false to indicate a failure 
	 */
	public static boolean Bitmap_recycle(Bitmap bitmap){
		// Null and already recycled bitmaps count as success.
		if(bitmap != null)
		{
			if(bitmap.isRecycled() == false)
			{
				try
				{
					bitmap.recycle();
					return true;
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns true if fos was a null pointer or if the fos can be flushed, synced
	 * and closed, otherwise - in case of a throwable we return false to indicate a failure. 
	 * @param fos
	 */
	public static boolean FileOutputStream_flushSyncClose(FileOutputStream fos){
		if(fos == null)
			return true;
		
		try
		{
			fos.flush();
			// Syncs the descriptor after flush so data reaches the device before close; if sync
			// throws, close is never called.
			fos.getFD().sync();
			fos.close();
			return true;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns true if os was a null pointer or if the os can be flushed
	 * and closed, otherwise - in case of a throwable we return false to indicate a failure.
	 * @param os
	 */
	public static boolean OutputStream_close(OutputStream os){
		if(os == null)
			return true;
		
		try
		{
			// If flush throws, close is skipped and the stream stays open.
			os.flush();
			os.close();
			return true;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Returns true if fc was a null pointer or if the fc can be synced
	 * and closed, otherwise - in case of a throwable we return false to indicate a failure.
	 * @param fc
	 */
	public static boolean FileChannel_syncClose(FileChannel fc) {
		if (fc == null)
			return true;

		try {
			// force(true) also writes file metadata; a failure here skips close.
			fc.force(true);
			fc.close();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Returns true if in was a null pointer or if the inputstream could be closed,
	 * otherwise - in case of a throwable we return false to indicate a failure.
	 * @param in
	 */
	public static boolean InputStream_close(InputStream in) {
		if (in == null)
			return true;

		try {
			in.close();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns true if raf was a null pointer or if the RandomAccessFile could be closed,
	 * otherwise - in case of a throwable we return false to indicate a failure.
	 * @param raf
	 */
	public static boolean RandomAccessFile_close(RandomAccessFile raf)
	{
		if (raf == null)
			return true;

		try {
			raf.close();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
}
