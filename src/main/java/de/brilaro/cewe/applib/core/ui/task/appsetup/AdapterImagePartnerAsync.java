/*
 * Grid adapter that shows a logo for each account and loads each logo off the main thread. getView
 * shows a cached bitmap at once or starts a download through the given executor, and the MView
 * tile registers itself as the future's callback. Each result or placeholder is posted to the main
 * thread, where it is cached by account id and drawn only if the tile still shows that account.
 * Failures other than cancellation or a missing file call notifyDataSetChanged two seconds later;
 * the grid then asks again for its views, which restarts loads for accounts not yet cached.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.model.Keyaccount;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.Method;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

import org.slf4j.LoggerFactory;

public class AdapterImagePartnerAsync extends BaseAdapter {
	private List<Keyaccount> mModel;
	/**
	 * Bitmaps by account id; written only in runnables posted to the main-thread handler, and read
	 * in getView.
	 */
	private Map<Integer, Bitmap> mListImagesCache = new TreeMap<Integer, Bitmap>();
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int mChildWidth,mChildHeight;
	private Context mContext;
	private ListeningExecutorService mExecService;

	private final String TAG_LOAD="LoadSize";

	private static final boolean DEBUG_WAIT=false;

	/**
	 * At most four downloads and decodes run at once, however many threads the executor has.
	 */
	private Semaphore mMaxDecodeJobs = new Semaphore(4);

	public AdapterImagePartnerAsync(Context context, List<Keyaccount> model,int wChild,int hChild,ListeningExecutorService execSrv) {
		mContext=context;
		mModel=model;
		mChildWidth=wChild;
		mChildHeight=hChild;

		mExecService=execSrv;
	}

	public void update(List<Keyaccount> modelNew){
		mModel=modelNew;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mModel.size();
	}

	@Override
	public Keyaccount getItem(int i) {
		return mModel.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MView view=null;
		if(convertView==null){
			view=new MView(mContext);
		}else{
			view=(MView)convertView;
		}
		Keyaccount acc=mModel.get(position);

		if(mListImagesCache.containsKey(acc.getId())){
			// A cache hit cancels any load the recycled tile was still waiting for on behalf of
			// its previous account.
			if(view.future!=null){
				view.future.cancel(true);
				view.future=null;
			}
			view.acc=acc;
			view.getImageView().setImageBitmap(mListImagesCache.get(acc.getId()));
		}else {
			view.getImageView().setImageDrawable(null);

			view.acc=acc;
			view.setFuture(getTradingPartnerLogo(acc, 0));// todo currently we request the square image always.
			// so, we should have an parameterizable type_client code table in the app model, so we can adjust what to choose here
		}
		return view;
	}

	private ListenableFuture<Bitmap> getTradingPartnerLogo(final Keyaccount keyaccount, final int logotype) {
		return mExecService.submit(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
					// The permit is released in finally, so a failed request also frees its slot.
					mMaxDecodeJobs.acquire();
					try {
						HTTPRequestBuilder request = new HTTPRequestBuilder();
						request.setMethod(Method.GET);
						request.setForceTimeout(true);
						// logotype 1 selects the landscape URL; any other value, including the 0
						// that getView passes, selects the square URL.
						request.setURL(logotype==1 ? keyaccount.getLandscapeLogoURL() : keyaccount.getSquareLogoURL());
						HTTPResponse<Bitmap> resp = request.prepare().execute((aResponse, aInStream) -> {
							// Any status other than 200 makes the load fail instead of decoding
							// the body.
							if (aResponse.getCode() != HttpURLConnection.HTTP_OK) {
								throw new RuntimeException();
							}
							return BitmapFactory.decodeStream(aInStream);
						}).get();


						Bitmap b = resp.getResponseContent().get(); // wait here
						return b;
					} finally {
						mMaxDecodeJobs.release();
					}

			}
		});
	}

	private class MView extends FrameLayout implements FutureCallback<Bitmap>{
		private ImageView mViewImage;
		private Keyaccount acc;
		private ViewPleaseWait mProgressCircle;
		private ListenableFuture<Bitmap> future;

		public MView(Context context) {
			super(context);
			setDrawingCacheEnabled(false);

			mProgressCircle=new ViewPleaseWait(context,UIProperties.dipToPix(40f),UIProperties.dipToPix(40f),RelativeLayout.CENTER_IN_PARENT);
			addView(mProgressCircle);

			mViewImage=new ImageView(context);
			mViewImage.setDrawingCacheEnabled(false);
			mViewImage.setBackgroundResource(R.drawable.tile_mask_pressed_only_thicker);
			mViewImage.setAdjustViewBounds(true);
			mViewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LayoutParams lpImgView=new LayoutParams(mChildWidth,mChildHeight);
			lpImgView.gravity=Gravity.CENTER;
			addView(mViewImage,lpImgView);
		}


		/**
		 * Cancels any running load, shows the progress indicator and waits for the given load.
		 * @param f
		 */
		public void setFuture(ListenableFuture<Bitmap> f){

			// The previous load is cancelled, and the tag marks the image as loading until
			// setLogoImage clears it.
			if(future!=null) {
				future.cancel(true);
			}
			mViewImage.setImageBitmap(null);
			mViewImage.setTag(TAG_LOAD);
			mProgressCircle.setVisibility(VISIBLE);

			future=f;
			future.addCallback(this);

		}

		public ImageView getImageView() {
			return mViewImage;
		}

		@Override
		public void onSuccess(final Bitmap result) {
			// acc is captured now because the tile may be rebound to another account before the
			// posted runnable runs.
			final Keyaccount loadedAcc=acc;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The result is cached even if the tile has moved on; a null bitmap is cached
					// too and leaves the progress indicator visible.
					mListImagesCache.put(loadedAcc.getId(),result);
					if(acc==loadedAcc){
						setLogoImage(result);
						// re-layout if the view has not been sized yet
						if(getWidth()<10){
							requestLayout();
						}
					}
				}
			});
		}

		@Override
		public void onFailure(final Throwable t) {
			// Only the exact CancellationException class, as produced when setFuture or getView
			// cancels a load, is ignored.
			if(t.getClass()==CancellationException.class){
				return;
			}
			if(t instanceof ExecutionException){
				// A missing file is treated as final: a 100 dp solid red bitmap is cached as the
				// logo, so the account is not requested again.
				if(t.getCause() instanceof FileNotFoundException){
					final Keyaccount loadedAcc=acc;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							int wh=UIProperties.dipToPix(100);
							Bitmap red=Bitmap.createBitmap(wh, wh, Bitmap.Config.ARGB_8888);
							red.eraseColor(0xFFFF0000);
							if(acc==loadedAcc){
								setLogoImage(red);
							}
							mListImagesCache.put(loadedAcc.getId(),red);
						}
					});
					return;
				}
			}

			// The weak reference lets the adapter be collected while the two-second retry is
			// pending.
			final WeakReference<AdapterImagePartnerAsync> weakThis = new WeakReference(AdapterImagePartnerAsync.this);

			t.printStackTrace();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					MView.this.postDelayed(new Runnable() {
						@Override
						public void run() {
							LoggerFactory
									.getLogger(getClass())
									.warn("bitmaploading failed, trying again", t);
							AdapterImagePartnerAsync lstrongThis = weakThis.get();
							if (lstrongThis != null) {
								lstrongThis.notifyDataSetChanged();
							}
						}
					}, 2000);
				}
			});

		}

		private void setLogoImage(Bitmap result){
			if(result!=null){
				mProgressCircle.setVisibility(GONE);
			}
			mViewImage.setImageBitmap(result);
			mViewImage.setTag(null);
		}

		@Override
		protected void finalize(){
			mViewImage.setImageBitmap(null);
		}
	}

	/**
	 * Shuts down the executor passed to the constructor.
	 */
	public void destroy(){
		mExecService.shutdown();
	}

}
