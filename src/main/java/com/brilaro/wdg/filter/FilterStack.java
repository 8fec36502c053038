/*
 * Applies an ordered list of filter settings to a bitmap in place, keeping one filter instance per
 * list entry. Those instances are reused while the filter ids stay the same at each position.
 * Origin data (source id, DTO and rotated dimensions) reaches filters through one shared
 * FilterContext, which is reset with the current filter's settings before every prepare or run.
 * prepare and run serialize on mLock, and run calls prepare itself, so each stateful filter is
 * prepared once before it first runs. After destroy, methods that check state throw.
 */
package com.brilaro.wdg.filter;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DestroyableInterceptor;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IDestroyable;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.filter.effects.NoOpFilter;
import com.brilaro.wdg.skia.SkiaGraphics;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.AccessId;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.Id;

public class FilterStack {
	private boolean mDestroyed;
	/**
	 * Guards the filter list and context during prepare, run and destroy. interrupt does not take
	 * it, so another thread can call it while a run holds the lock.
	 */
	private Object mLock=new Object();
	private ArrayList<FilterInstanceHolder> mFilters;
	private FilterContext mContext;
	private AccessId mSource;
	private DTO mOrigin;
	private ImageInfo mOriginDimensions;
	/**
	 * When set, a filter that cannot be created is logged and replaced by a NoOpFilter with the
	 * same id instead of failing the whole stack.
	 */
	private boolean mDoNotFailOnMissingFilters = true;

	private FilterStack(Dimension rotatedSourceSize){
		mOrigin=null;
		mOriginDimensions = new ImageInfo(rotatedSourceSize);
		mFilters=new ArrayList<>();
		mContext=new FilterContext(this);
	}

	private FilterStack(AccessId source,DTO origin){
		mOrigin=origin;
		mSource=source;
		mFilters=new ArrayList<>();
		mContext=new FilterContext(this);


		mOriginDimensions = null;
		// The stored rotated-dimension attribute is used when present. Otherwise the image info is
		// decoded from the source, and if that decode fails a RuntimeException is thrown. With a
		// null origin the dimensions stay null.
		if (mOriginDimensions==null  && origin!=null){
			Result res = origin.get(DTPixelRotatedDimension.class);
			if (res.isOk()){
				DTPixelRotatedDimension.Dimension dim = (DTPixelRotatedDimension.Dimension) res.get();
				mOriginDimensions = new ImageInfo(new Dimension(dim.getWidth(),dim.getHeight()));
			}else{
				Result<ImageInfo, DecErr> dims = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), source, origin.get(DTId.class).get(), new BitmapLookAndFeel.LoadFlag[0]);

				if (dims.hasErr()){
					throw new RuntimeException("Cannot get bitmap-dimensions of "+origin.toString());
				}
				mOriginDimensions = dims.get();
			}
		}

	}

	public static FilterStack createWithOrigin(AccessId source,DTO origin){

		return new FilterStack(source,origin);
	}

	public static FilterStack createWithOriginDimension(Dimension rotatedSourceSize){
		return new FilterStack(rotatedSourceSize);
	}

	private static void disableDestroy(IBitmap bmp){
		if (bmp instanceof DestroyableInterceptor){
			((DestroyableInterceptor) bmp).setDestroyable(false);
		}
	}

	/**
	 * Both toggles only affect DestroyableInterceptor bitmaps. Other bitmaps are left as they are.
	 */
	private static void enableDestroy(IBitmap bmp){
		if (bmp instanceof DestroyableInterceptor){
			((DestroyableInterceptor) bmp).setDestroyable(true);
		}
	}

	public static FilterStack createWithoutOrigin(){
		return new FilterStack(null,null);
	}

	/**
	 * Decodes the origin at the given scale and filters the decoded bitmap in place before
	 * returning it. The temporary stack is destroyed in finally even when decoding or a filter
	 * fails, but the returned bitmap is not destroyed here.
	 */
	public static IBitmap createBitmap(IGraphics g, AccessId source, DTO origin, Scale scale, List<FilterSettings> stack) throws FilterException{
		FilterStack fs = createWithOrigin(source, origin);

		try{
			Result<IBitmap, DecErr> bmp = UtilBitmap.decodeBitmap(g, source, origin.get(DTId.class).get(), scale);
			if (bmp.hasErr()) {
				throw new FilterException(bmp.getErr().asException());
			}

			fs.prepare(stack, bmp.get());
			fs.run(stack, bmp.get());

			return bmp.get();
		}finally{
			fs.destroy();
		}

	}

	public static IBitmap createBitmap(IGraphics g,AccessId source,DTO origin,Scale scale,FilterSettings...stack) throws FilterException{
		List<FilterSettings> stackList = new ArrayList<>(stack.length);
		for (FilterSettings f:stack){
			stackList.add(f);
		}
		return createBitmap(g, source, origin, scale, stackList);
	}

	public void interrupt(){
		checkState();
		mContext.interrupt();
	}

	private void ensureFilters(List<? extends FilterSettings> stack){
		checkState();
		final int filterCount = stack.size();

		//check if we need to recreate the filters
		boolean recreate = mFilters.size()!=stack.size();
		if (!recreate){
			for (int i = 0; i < filterCount; i++) {
				if (!stack.get(i).filterId().get().equals(mFilters.get(i).instance.getId())){
					//something has changed, so do not continue with this instance
					recreate = true;
					break;
				}
			}
		}

		//if something has changed, recreate the filters
		if (recreate) {

			// Old holders are destroyed before the list is cleared so that prepared stateful
			// filters get unprepare called.
			for (FilterInstanceHolder f : mFilters) {
				f.destroy();
			}
			mFilters.clear();

			//create the filter instances
			for (int i = 0; i < filterCount; i++) {
				try {
					ImageFilter filter = ImageFilterFactory.createFilter(stack.get(i).filterId().get());
					FilterInstanceHolder fih = new FilterInstanceHolder(filter);
					mFilters.add(fih);
				} catch (FilterException e) {
					if (mDoNotFailOnMissingFilters) {
						LoggerFactory.getLogger(getClass()).warn("failed to create filter for " + stack.get(i).filterId().get(),e);
						mFilters.add(new FilterInstanceHolder(new NoOpFilter(stack.get(i).filterId().get())));
					}else {
						throw new FilterException("unable to apply mFilters, because a filter failed", e);
					}
				}
			}
		}
	}

	public void prepare(List<FilterSettings> stack,int from,int numOfFilters,IBitmap bmp) throws FilterException{
		if (stack==null){
			return;
		}
		synchronized(mLock) {
			ensureFilters(stack);

			// numOfFilters is used as an exclusive end index, not as a count. For example, from 2
			// and numOfFilters 3 handles only index 2.
			for(int i=from;i<numOfFilters;i++){
				if (mContext.isInterrupted()){
					throw new FilterException("FilterStack is interrupted");
				}

				FilterInstanceHolder fih = mFilters.get(i);
				if (!fih.instance.getSupportedFormats().contains(bmp.getPixelFormat())){
					throw new FilterException("the filter '" + fih.instance.getId() + "' [" + fih.instance.getClass().getName() + "] " +
							"does not support the current image format: " + bmp.getPixelFormat());
				}

				// Preparation happens at most once per holder. The flag is cleared only when the
				// holder is destroyed or the filter is recreated.
				if (fih.stateful!=null && !fih.prepared){

					mContext.reset(mSource,mOrigin,mOriginDimensions!=null ? mOriginDimensions.getRotatedSize() : null,bmp,stack.get(i));
					fih.stateful.prepare(mContext,bmp);
					fih.prepared=true;
				}
			}
		}

	}

	/**
	 * Loads the origin dimensions lazily if they are still missing, then compares aspect ratios
	 * with a tolerance of 0.05. For example, a 4000x3000 origin (1.333) against an 800x600 target
	 * passes, but against 800x800 (1.0) the difference is 0.333 and it throws.
	 */
	void checkOriginValidity(IBitmap dst){
		checkState();
		if (mOrigin==null && mOriginDimensions==null){
			throw new IllegalStateException("the current stack does not have an origin");
		}


		if (mOriginDimensions==null){
			Result<ImageInfo, DecErr> dims = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), mSource, mOrigin.get(DTId.class).get(), new BitmapLookAndFeel.LoadFlag[0]);
			if (dims.hasErr()){
				throw new RuntimeException(dims.getErr().asException());
			}
			mOriginDimensions=dims.get();
		}

		float pixi = ((float)dst.getWidth())/((float)dst.getHeight());
		float rsi = ((float)mOriginDimensions.getRotatedSize().getWidth())/((float)mOriginDimensions.getRotatedSize().getHeight());

		float diff = Math.abs(pixi-rsi);
		if (diff > 0.05f){
			throw new IllegalArgumentException("A filter is accessing the origin which has a different aspect ratio then the srcDst-buffer which violates the contract. Src: "+mOriginDimensions.getRotatedSize()+" Dst:"+dst.getWidth()+"x"+dst.getHeight());
		}
	}

	private void checkState(){
		if (mDestroyed){
			throw new IllegalStateException("already destroyed");
		}
	}

	public void prepare(List<FilterSettings> stack,IBitmap bmp) throws FilterException{
		prepare(stack,0,stack.size(),bmp);
	}

	public void run(List<FilterSettings> stack,int from,int numOfFilters,IBitmap bmp) throws FilterException {
		// The bitmap stays locked for the whole call, including the early return for a null stack,
		// and is unlocked in finally.
		bmp.lockBitmap();
		try {
			if (stack == null) {
				return;
			}

			synchronized (mLock) {
				ensureFilters(stack);
				// The lock is reentrant, so this nested prepare can synchronize again. Its own
				// ensureFilters call finds matching ids and leaves the filters in place.
				prepare(stack, from, numOfFilters, bmp);

				for (int i = from; i < numOfFilters; i++) {

					if (mContext.isInterrupted()){
						throw new FilterException("FilterStack is interrupted");
					}

					FilterInstanceHolder fih = mFilters.get(i);

					if (!fih.instance.getSupportedFormats().contains(bmp.getPixelFormat())) {
						throw new FilterException("the filter '" + fih.instance.getId() + "' [" + fih.instance.getClass().getName() + "] " +
								"does not support the current image format: " + bmp.getPixelFormat());
					}
					//setup context
					if (mOriginDimensions != null) {
						mContext.reset(mSource, mOrigin, mOriginDimensions.getRotatedSize(), bmp, stack.get(i));
					} else {
						mContext.reset(mSource, mOrigin, null, bmp, stack.get(i));
					}

					//execute
					fih.instance.run(mContext, bmp);
				}
			}
		} finally {
			bmp.unlockBitmap();
		}
	}

	public void run(List<FilterSettings> stack,IBitmap bmp) throws FilterException{
		run(stack,0,stack.size(),bmp);
	}

	public void destroy(){
		synchronized(mLock){
			// A second destroy throws instead of being ignored.
			if (mDestroyed){
				throw new IllegalStateException();
			}
			// interrupt runs before mDestroyed is set because its checkState would otherwise
			// throw.
			interrupt();
			mDestroyed=true;
			for (FilterInstanceHolder fih:mFilters){
				fih.destroy();
			}
			mContext.destroy();
		}

	}

	/**
	 * Pairs a filter with its stateful view, which is null for stateless filters, and tracks
	 * whether it was prepared and whether it was destroyed.
	 */
	private static class FilterInstanceHolder{
		final ImageFilter instance;
		final ImageFilterStateful stateful;
		boolean prepared;
		boolean destroyed;

		private FilterInstanceHolder(ImageFilter i) {
			this.instance=i;
			if (i instanceof ImageFilterStateful){
				stateful =(ImageFilterStateful)i;
			}else{
				stateful=null;
			}
		}

		/**
		 * Repeat calls do nothing. The instance is destroyed if it is IDestroyable, and a prepared
		 * stateful filter is then unprepared.
		 */
		void destroy(){
			if (destroyed){
				return;
			}
			destroyed=true;
			if (instance instanceof IDestroyable){
				((IDestroyable)instance).destroy();
			}
			if (prepared && stateful!=null){
				prepared=false;
				stateful.unprepare();
			}
		}
	}
}
