/*
 * Wraps a native transfer-mode handle built from a Mode value by createFromMode. Other classes in
 * the package read the handle through getSkXfermode, which throws once destroy has released it.
 * finalize calls destroy as a backstop, and the flag limits the release to one native call.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.internal.Native;

import de.brilaro.core.log.Log;

/**
 * Android API compatible xfermode
 */
public class Xfermode implements IXfermode {
	private long mSkXfermode;
	private boolean mDestroyed;

	static {
		Native.ensure();
	}

	private Xfermode(long skXfermode) {
		mSkXfermode = skXfermode;
	}

	@Override
	public synchronized void destroy() {
		if (mDestroyed) {
			return;
		}

		mDestroyed = true;
		if (SkiaGraphics.getInstance().logDestroy()) {
			Log.d(getClass(), String.format("Destroying %d", mSkXfermode));
		}
		nativeDestroy(mSkXfermode);
	}

	long getSkXfermode() {
		checkState();
		return mSkXfermode;
	}

	private void checkState() {
		if (mDestroyed) {
			throw new IllegalStateException("already destroyed");
		}
	}

	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			destroy();
		} finally {
			super.finalize();
		}
	}

	@Override
	public IGraphics getGraphics() {
		return SkiaGraphics.getInstance();
	}

	public static Xfermode createFromMode(Mode mode) {
		// The mode's integer value is what crosses to native code, and the returned handle is
		// owned by the new instance.
		long skXfermode = nativeCreateMode(mode.getValue());
		return new Xfermode(skXfermode);
	}

	private static native long nativeCreateMode(int value);

	private static native void nativeDestroy(long skXfermode);
}
