/*
 * Holds an engine profile computed from a downscaled copy of an image, together with that copy's
 * width and height. getPrecalc reloads the origin through its data source at the calculation size,
 * locks the pixels, asks V8 Calc for a profile and keeps it. The temporary bitmap is destroyed
 * afterwards. destroy releases the profile at most once.
 */
package de.brilaro.athentech.perfectlyclear;

import PerfectlyClear.V8;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;
import com.brilaro.wdg.filter.FilterContext;

import de.brilaro.wdg.android.AndroidGraphics;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;

class Precalc {
	private ByteBuffer mData;
	private int mWidth, mHeight;
	private V8 mPFC;

	/**
	 * Keeps its own V8 instance so that destroy and finalize can release the profile when no
	 * engine is supplied.
	 */
	Precalc(int _width, int _height, ByteBuffer _data) {
		mWidth = _width;
		mHeight = _height;
		mData = _data;
		mPFC = new V8();
	}

	public static Precalc getPrecalc(FilterContext<?>.Origin origin, Dimension calcDim, Scale scale, V8 PFC, ByteBuffer pfcEngine) {
		return calculate( origin, calcDim, PFC, pfcEngine );
	}

	@SneakyThrows
	private static Precalc calculate(FilterContext<?>.Origin origin, Dimension calcDim, V8 PFC, ByteBuffer pfcEngine) {
		// The origin's source access is used directly if it is already a pool; otherwise the
		// single data source is wrapped in a new pool. The merged pool then gets the VFS cache.
		final DataSourcePool scopedPool = DataSourcePool.merge( origin.getSourceAccess() instanceof DataSourcePool ? (DataSourcePool) origin.getSourceAccess() : DataSourcePool.create( (DataSource) origin.getSourceAccess() ) );
		scopedPool.setCache( VFS.getCache() );
		IBitmap calculationBitmap = null;

		try {
			// The bitmap is loaded to fit inside the calculation dimension using the EXACT loader.
			calculationBitmap = BitmapLookAndFeelFactory
				.fitInside( AndroidGraphics.getInstance(), calcDim.getWidth(), calcDim.getHeight() )
				.execute( scopedPool, origin.getSourceDataObject().get( DTId.class ).get(), StandardBitmapLoader.EXACT )
				.getBitmap()
				.get();
			return calculate( calculationBitmap, null, PFC, pfcEngine );

		} catch ( Throwable t ) {
			// Any failure, checked or not, is rethrown as a RuntimeException; the temporary bitmap
			// is destroyed in finally either way.
			throw new RuntimeException( t );

		} finally {
			if ( calculationBitmap != null ) {
				calculationBitmap.destroy();
			}
		}
	}

	private static Precalc calculate
		(
			IBitmap bitmap,
			IBitmap bitmapHD,
			V8 PFC, ByteBuffer pfcEngine
		) {

		ByteBuffer bits = bitmap.lockData();
		try {
			// Stride assumes four bytes per pixel and the same format code as Apply. The stored
			// width is the one later divided into the full bitmap width.
			ByteBuffer profile = PFC.Calc(bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth() * 4, PerfectlyClearPro.PIXEL_FORMAT, bits, 0, 0, 0, null, pfcEngine, 0, 0);
			return new Precalc(bitmap.getWidth(), bitmap.getHeight(), profile);
		} finally {

			bitmap.unlockData();
		}
	}

	public int getWidth() {
		return mWidth;
	}


	public int getHeight() {
		return mHeight;
	}

	public ByteBuffer getData() {
		return mData;
	}

	public synchronized void destroy(@Nullable V8 PFC) {
		if (PFC == null) {
			PFC = mPFC;
		}
		// Nulling mData makes later calls do nothing, so unprepare followed by finalization
		// releases the profile only once.
		if (PFC != null && mData != null) {
			PFC.ReleaseProfile(mData);
			mData = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			destroy(mPFC);
		} finally {
			super.finalize();
		}

	}
}
