/*
 * Holds a native color filter handle and frees it at most once: destroy deletes a nonzero pointer
 * and zeroes it, and finalize calls destroy.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.IColorFilter;
import com.brilaro.wdg.IGraphics;

import de.brilaro.core.log.Log;

public class ColorFilter implements IColorFilter {

	long mPointer;

	public ColorFilter(long pointer) {
		this.mPointer = pointer;
	}

	@Override
	public void destroy() {
		if (mPointer != 0) {
			if(SkiaGraphics.getInstance().logDestroy()){
				Log.d(getClass(),String.format("Destroying %d",mPointer));
			}

			deleteColorFilter(mPointer);
			// Zeroing makes later destroy or finalize calls skip the deletion.
			mPointer = 0;
		}
	}

	@Override
	protected void finalize() {
		destroy();
	}

	public long getPointer() {
		return mPointer;
	}

	@Override
	public IGraphics getGraphics() {
		return SkiaGraphics.getInstance();
	}

	private static native void deleteColorFilter(long pointer);
}
