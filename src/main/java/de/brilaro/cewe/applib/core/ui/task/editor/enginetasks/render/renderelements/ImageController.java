/*
 * Looks up entities, rotated image sizes, video info and decoded bitmaps, all through one data
 * source pool that has the VFS cache attached. getImage first asks getRotImageSize for the rotated
 * size, scales it, and then decodes a bitmap that fits inside that size. Three concurrent maps are
 * held, keyed by id or by an id and dimension pair. In the shown code they are only created, and
 * emptied by clear, clearAll and imageContentsChanged. The static isTransparent works on any pool
 * and judges opacity from the file extension.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.MipmapCalculator;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Id;

public class ImageController implements ImgDimProvider {

	public final static boolean OPTION_CACHE_ENABLED = true;

	private final boolean RAM_CACHE_URI_ENABLED = false;
	private final boolean RAM_CACHE_DIM_ENABLED = false;

	private static final MipmapCalculator mipmapCalculator = new MipmapCalculator();


	private final String lang = Locale.getDefault().getLanguage();

	private IGraphics mGraphics;

	private final DataSourcePool vfsPool;

	private final Map<Id, DTO> mRamCacheUri;
	private final Map<Id, Dimension> mRamCacheDim;
	private final Map<VDOKey, String> mRamCacheKey;

	private final int id;

	/**
	 * Stores DataSourcePool.merge of the given pool and sets the VFS cache on it, so resolve,
	 * getRotImageSize, decodeVideoInfo and getImage all share that cache.
	 */
	private ImageController(
			IGraphics graphics,
			DataSourcePool pool,
			Map<Id, DTO> mRamCacheUri,
			Map<Id, Dimension> mRamCacheDim,
			Map<VDOKey, String> mRamCacheKey,
			int id) {
		this.mGraphics = graphics;
		vfsPool = DataSourcePool.merge(pool);
		vfsPool.setCache(VFS.getCache());
		this.mRamCacheUri = mRamCacheUri;
		this.mRamCacheDim = mRamCacheDim;
		this.mRamCacheKey = mRamCacheKey;
		this.id = id;
	}

	/**
	 * The constructor is private, so this is the only outside way to build an instance; it always
	 * gets fresh empty maps and id 0.
	 */
	public static ImageController create(IGraphics graphics, DataSourcePool pool) {
		return new ImageController(graphics, DataSourcePool.merge(pool), createRamCacheUriMap(), createRamCacheDimMap(), createRamCacheKeyMap(), 0);
	}

	/**
	 * Initial capacity 8, load factor 0.9 and concurrency level 1 keep each map small and tuned
	 * for few concurrent writers.
	 */
	private static Map<Id, DTO> createRamCacheUriMap() {
		return new ConcurrentHashMap<Id, DTO>(8, 0.9f, 1);
	}

	private static Map<Id, Dimension> createRamCacheDimMap() {
		return new ConcurrentHashMap<Id, Dimension>(8, 0.9f, 1);
	}

	private static Map<VDOKey, String> createRamCacheKeyMap() {
		return new ConcurrentHashMap<VDOKey, String>(8, 0.9f, 1);
	}

	/**
	 * A data source error is rethrown as an EntityNotFoundException that names the id and keeps
	 * the underlying error as its cause.
	 */
	public DTO resolve(Id id) throws EntityNotFoundException{
		Result<DTO, DSErr> entity = DS.get(vfsPool,id);
		if(entity.hasErr()){
			throw (new de.brilaro.cewe.resources.EntityNotFoundException("Cannot resolve: "+id.toString(),entity.getErr().asException()));
		}
		return entity.get();
	}

	public int getId() {
		return this.id;
	}

	/**
	 * A null id gives null; otherwise UtilBitmap measures the size after rotation, using the
	 * shared Skia graphics and VFS cache, and a decode error becomes an IOException.
	 */
	@Override
	public com.brilaro.wdg.Dimension getRotImageSize(Id id) throws IOException {
		if (id == null) {
			return null;
		}

		final Result<Dimension, DecErr> dim = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), vfsPool, id, VFS.getCache(), false);

		if (dim.hasErr()) {
			throw new IOException("cannot get size of image: " + id.toString(), dim.getErr().asException());
		}

		return dim.get();
	}

	/**
	 * A null id gives an error result wrapping an IllegalArgumentException instead of throwing.
	 */
	public Result<VideoInfo, DecErr> decodeVideoInfo(@Nullable Id id, @Nullable VideoCreatorQueue.VideoFrameIndex content) {
		if (id == null) {
			return Result.err(DecErr.fromDataSource(DSErr.auto(new IllegalArgumentException("uri=null"))));
		}
		return VideoCreatorQueue.decodeVideoInfo(vfsPool, id);
	}

	public GetImageRes getImage(Id id, Scale scale) throws IOException {
		return getImage(id, scale, false);
	}
	/**
	 * Requested scale is applied to the rotated image size
	 */
	public GetImageRes getImage(Id id, Scale scale, boolean acceptSloppy) throws IOException {
		// If the scale turns a rotated 4000x3000 into 2000x1500, the bitmap is fitted inside
		// 2000x1500. Each side is raised to at least 10, so a 6x4 result requests 10x10.
		// acceptSloppy picks the SLOPPY loader over EXACT.
		Dimension imgSize = scale.apply(getRotImageSize(id));

		com.brilaro.wdg.bitmap.BitmapLookAndFeel.AdvancedBitmapResult abm = BitmapLookAndFeelFactory.fitInside(
				mGraphics, java.lang.Math.max(10, imgSize.getWidth()),
				java.lang.Math.max(10, imgSize.getHeight())).execute(
				vfsPool,
				id, acceptSloppy ? StandardBitmapLoader.SLOPPY : StandardBitmapLoader.EXACT);

		// When no bitmap is produced, the first decoder error becomes the Throwable and bitmap
		// stays null.
		if (abm.getBitmap().isPresent()) {
			return new GetImageRes(abm.getBitmap().get(), null);
		}

		return new GetImageRes(null, abm.getDecoderError().get(0).asException());
	}

	/**
	 * Guesses transparency from the file name: JPEG and video files are opaque.
	 */
	public static boolean isTransparent(DataSourcePool ds,Id id, IBitmap bitmap) {

		// The name comes from the entity's DTDisplayName when both lookups succeed, else from the
		// id's path name; with neither, the image counts as transparent.
		Result<DTO, DSErr> resource = DS.get(ds, id);
		String displayName = null;
		if (resource.isOk()) {
			Result result = resource.get().get(DTDisplayName.class);
			if (result.isOk()) {
				displayName = (String) result.get();
			}
		}
		if (displayName == null) {
			displayName = id.toPath().getName();
		}
		if (displayName == null) {
			return true;
		}

		// Lowercasing lets "PHOTO.JPG" match. A name like "clip.mp4" is opaque only if
		// IVideoFormat knows that extension, while "logo.png" falls through to transparent.
		displayName = displayName.toLowerCase();
		boolean isJpg = displayName.endsWith(".jpg") || displayName.endsWith(".jpeg");
		if (isJpg) {
			return false;
		}
		// video is opaque
		if (IGraphics.IVideoFormat.getByExtension(displayName) != null) {
			return false;
		}
		return true;
	}

	public void clear() {
		this.mRamCacheUri.clear();
		this.mRamCacheDim.clear();
		this.mRamCacheKey.clear();
	}

	public DataSourcePool getDSPool() {
		return this.vfsPool;
	}

	public void clearAll() {
		clear();
	}

	public void imageContentsChanged() {
		this.mRamCacheDim.clear();
		this.mRamCacheKey.clear();
		this.mRamCacheUri.clear();
	}

	/**
	 * Pairs an id with a dimension as a map key. Hash and equality use both fields, and two null
	 * fields count as equal.
	 */
	private static class VDOKey {
		private final Id uri;
		private final Dimension dim;

		public VDOKey(Id uri, Dimension dim) {
			this.uri = uri;
			this.dim = dim;
		}

		@Override
		public int hashCode() {
			int prime = 31;
			int result = 1;
			result = prime * result + ((dim == null) ? 0 : dim.hashCode());
			result = prime * result + ((uri == null) ? 0 : uri.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			VDOKey other = (VDOKey) obj;
			if (dim == null) {
				if (other.dim != null)
					return false;
			} else if (!dim.equals(other.dim))
				return false;
			if (uri == null) {
				if (other.uri != null)
					return false;
			} else if (!uri.equals(other.uri))
				return false;
			return true;
		}
	}

	/**
	 * getImage fills either bitmap or errorsIfAny and leaves the other null; as an inner class,
	 * each instance refers to its ImageController.
	 */
	public class GetImageRes {
		public final IBitmap bitmap;
		public final Throwable errorsIfAny;

		public GetImageRes(IBitmap bitmap, Throwable errorsIfAny) {
			this.bitmap = bitmap;
			this.errorsIfAny = errorsIfAny;
		}
	}

}
