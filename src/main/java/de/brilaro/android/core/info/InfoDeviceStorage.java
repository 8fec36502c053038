/*
 * Measures total, used and free bytes of the data directory and of the primary external storage
 * directory with StatFs, and reports free space in whole megabytes for the storage items. Both
 * fields are set only by gatherInformation, so it must run before getSuccesValue or the getters.
 */
package de.brilaro.android.core.info;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

@Deprecated
public class InfoDeviceStorage extends Info
{

	private StorageInfo	firstExternalMemory;
	private StorageInfo	internalMemory;

	public InfoDeviceStorage()
	{
		super(12);
	}

	@Override
	public Object getSuccesValue(Item item)
	{
		switch(item)
		{
		case Storage_FREE_SPACE_INTERN:
			// Integer division by 1024 twice, e.g. 1,610,612,736 bytes gives 1536.
			return internalMemory.free / 1024 / 1024;
		case Storage_FREE_SPACE_EXTERN:
			return firstExternalMemory.free / 1024 / 1024;		
		case Storage_FREE_SPACE_ALL:
			// Sums the bytes before dividing, so rounding down happens once.
			return (internalMemory.free + firstExternalMemory.free) / 1024 / 1024;
		default:
			break;
		}
		// Any other item gives 0 as a long.
		return 0l;  
	}
	
	
	@Override
	protected void gatherInformation(StatusListener listener)
	{
		internalMemory = getStatFS(Environment.getDataDirectory());
		firstExternalMemory = getStatFS(Environment.getExternalStorageDirectory());
		listener.onDone();
	}

	private StorageInfo getStatFS(File f)
	{
		StatFs stats = new StatFs(f.getPath());
		StorageInfo info = new StorageInfo();
		info.path = f.getAbsolutePath();

		// Casting to long before multiplying keeps large sizes from overflowing int, e.g. 4096 ×
		// 1,000,000 = 4,096,000,000. Used space is block count minus free blocks.
		info.size = (((long) stats.getBlockSize() * (long) stats.getBlockCount()));
		info.used = (((long) stats.getBlockSize() * (long) (stats.getBlockCount() - stats.getFreeBlocks())));
		info.free = (((long) stats.getBlockSize() * (long) stats.getFreeBlocks()));
		return info;
	}

	/**
	 * @return the internalMemory
	 */
	public StorageInfo getInternalMemory()
	{
		return internalMemory;
	}

	/**
	 * @return the firstExternalMemory
	 */
	public StorageInfo getFirstExternalMemory()
	{
		return firstExternalMemory;
	}

	public static class StorageInfo
	{
		public long size;
		public long free;
		public long used;
		public String path;
	}
}
