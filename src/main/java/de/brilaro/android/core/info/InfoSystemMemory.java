/*
 * Collects a memory snapshot when gatherInformation runs. getMemInfo scans /proc/meminfo for six
 * kernel counters and converts each to bytes through extractMemCount, then asks ActivityManager
 * for the available-memory figure and the low-memory threshold. All eight values live in fields
 * that the getters and toString read, so they hold only what the last gathering stored, and they
 * start at zero before the first one. Counters that could not be read are kept as -1, which
 * formatSize shows as "not available".
 */
package de.brilaro.android.core.info;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;

import de.brilaro.core.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class InfoSystemMemory extends Info {
	
	/**
	 * Meminfo counters below are in bytes after conversion, or -1 when the entry was absent or
	 * could not be parsed.
	 */
	private long mTotal; 
	private long mFree;
	private long mBuffers;
	private long mCached;
	private long mSwapTotal;
	private long mSwapFree;
	
	/**
	 * Taken from ActivityManager.MemoryInfo as availMem and threshold, both in bytes.
	 */
	private long mIdle;
	private long mThreshold;
	
	private Context mContext;
	
	
	public InfoSystemMemory(Context context) {
		super(1);
		mContext = context;
	}
	
	@Override
	protected void gatherInformation(StatusListener status) {
		// Runs synchronously, so onDone is signalled only after every field has been refreshed or
		// the read has failed.
		getMemInfo(mContext);

		status.onDone();
	}

	
	@Override
	public String toString() {
		String ret  = "";
		
		ret += "total: "+formatSize(mTotal, mContext);
		ret += "\nfree: "+formatSize(mFree, mContext);
		ret += "\nidle: "+formatSize(mIdle, mContext);
		ret += "\nthreshold: "+formatSize(mThreshold, mContext);
		ret += "\nbuffers: "+formatSize(mBuffers, mContext);
		ret += "\ncached: "+formatSize(mCached, mContext);
		ret += "\nswap total: "+formatSize(mSwapTotal, mContext);
		ret += "\nswap free: "+formatSize(mSwapFree, mContext);
		
		
		return ret;
	}
	
	private void getMemInfo(Context context) {
		BufferedReader reader = null;
		
		try {			
			File memInfoFile = new File("/proc/meminfo"); 
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(memInfoFile)), 1024);
			String line;			
			String mem_total = null;
			String mem_free = null;
			String buffers = null;
			String cached = null;
			String swap_total = null;
			String swap_free = null;

			// Only the first line with each prefix is kept, and the loop stops as soon as all six
			// are found, so the rest of the file is not read.
			while ((line = reader.readLine()) != null) {				
				if (mem_total == null && line.startsWith("MemTotal")) {
					mem_total = line;
				} else if (mem_free == null && line.startsWith("MemFree")) {
					mem_free = line;
				} else if (buffers == null && line.startsWith("Buffers")) {
					buffers = line;
				} else if (cached == null && line.startsWith("Cached")) {
					cached = line;
				} else if (swap_total == null && line.startsWith("SwapTotal")) {
					swap_total = line;
				} else if (swap_free == null && line.startsWith("SwapFree")) {
					swap_free = line;
				}
				
				if(
						mem_total != null && 
						mem_free != null && 
						buffers != null && 
						cached != null && 
						swap_total != null && 
						swap_free != null
				) {
					break;
				}
			}
			
			// entries missing from the file end up as -1
			mTotal = extractMemCount(mem_total);
			mFree = extractMemCount(mem_free);
			mBuffers = extractMemCount(buffers);
			mCached = extractMemCount(cached);
			mSwapTotal = extractMemCount(swap_total);
			mSwapFree = extractMemCount(swap_free);
			
			// Reached only if reading the file threw nothing; otherwise the catch below skips
			// this, and mIdle and mThreshold keep their previous values.
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(memInfo);
			
			mIdle = memInfo.availMem;
			mThreshold = memInfo.threshold;
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Turns a line such as "MemTotal:   2048000 kB" into bytes. The text after ':' is trimmed to
	 * "2048000 kB", the last space splits it into the value 2048000 and the unit "kB", and the kB
	 * factor gives 2097152000.
	 */
	private long extractMemCount(String line) {
		long ret = -1; 
		
		if(line != null) {
			int pos = line.indexOf(':');
			if(pos != -1) {
				line = line.substring(pos+1).trim();
				pos = line.lastIndexOf(' ');
				if(pos != -1) {
					String pslash = line.substring(pos+1);					
					String val = line.substring(0, pos).trim();
					
					try {
						// If parsing throws, ret is still -1; an unknown unit only logs a warning
						// and leaves the bare number unscaled.
						ret = Long.parseLong(val);
						
						if("kb".equalsIgnoreCase(pslash)) {
							ret *= 1024;
						} else if("mb".equalsIgnoreCase(pslash)) {
							ret *= 1024*1024;							
						} else if("gb".equalsIgnoreCase(pslash)) {
							ret *= 1024*1024*1024;							
						} else {
							Log.w(getClass(), "Unexpected mem unit format: "+line);							
						}
					} catch (Exception e) {
						Log.e(getClass(), e, e.getLocalizedMessage());
					}					
				} else {
					Log.e(getClass(), null, "Unexpected mem value format: "+line);
				}
			} else {
				Log.e(getClass(), null, "Unexpected mem format: "+line);
			}
		}
				
		return ret;
	}
	
	private String formatSize(long bytes, Context context) {
		// -1 is the marker extractMemCount uses for a missing or malformed entry.
		if(bytes == -1) {
			return "not available";
		} else {
			return Formatter.formatFileSize(context, bytes);
		}
	}

	public long getTotal() {
		return mTotal;
	}

	public long getFree() {
		return mFree;
	}

	public long getBuffers() {
		return mBuffers;
	}

	public long getCached() {
		return mCached;
	}

	public long getSwapTotal() {
		return mSwapTotal;
	}

	public long getSwapFree() {
		return mSwapFree;
	}

	public long getIdle() {
		return mIdle;
	}

	public long getThreshold() {
		return mThreshold;
	}

	@Override
	public Object getSuccesValue(Item item) {
		return false;
	}
}
