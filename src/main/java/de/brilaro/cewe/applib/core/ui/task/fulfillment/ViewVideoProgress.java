/*
 * Shows a centered thumbnail view and, once a still image has been decoded for a data source id,
 * adds a film-strip progress view of the same measured size over it. setVideoBitmap decodes the
 * image at once but leaves scaling, filtering and creation of the progress view to the next global
 * layout pass, because only then are the thumbnail's measured dimensions known. setProgress
 * forwards to that progress view and does nothing until it exists.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.FilterStack;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.effects.FilmStrip;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.Arrays;
import java.util.EnumSet;

import std.Result;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/** load video bitmap data from the datasource and progress bar*/
public class ViewVideoProgress extends RelativeLayout {
    private IGraphics mGraphics;
    public ViewImage mVideoThumb;
    /**
     * Null until the first layout pass after a successful setVideoBitmap; each such pass removes
     * the previous instance before adding a new one.
     */
    private ViewFilmStripProgress mProgress;

    public ViewVideoProgress(Context context, IGraphics graphics) {
        super(context);
        mGraphics = graphics;

        mVideoThumb = new ViewImage(context);
        // The thumbnail is capped to a square of this many pixels in both directions.
        int px = UIProperties.dipToPix(380, 260, 140);
        mVideoThumb.setMaxSize(px, px);
        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.addRule(CENTER_IN_PARENT);
        addView(mVideoThumb, p);
    }

    public void setVideoBitmap(final DataSourcePool dataSourcePool, final Id id){
        if((null != dataSourcePool)) {
            // A plain image decode is tried first; only if that fails is the id decoded as a
            // video, taking the frame at the middle of its length (fraction 0.5).
            Result<IBitmap, DecErr> decErrResult = UtilBitmap.decodeBitmap(mGraphics, dataSourcePool, id, Scale.none());
            if(decErrResult.hasErr())
                decErrResult = VideoCreatorQueue.decodeVDO(mGraphics, dataSourcePool, DS.get(dataSourcePool, id).get(), VideoCreatorQueue.VideoFrameIndex.fromFraction(0.5f), Scale.none());
            // If both decodes fail, the error is printed and no listener is registered, so no
            // progress view is created.
            if(decErrResult.hasErr()){
                decErrResult.getErr().print();
                return;
            }
            mVideoThumb.invalidate();
            final AndroidBitmap origBitmap = (AndroidBitmap) decErrResult.get();
            mVideoThumb.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            if(null != mProgress) {
                                removeView(mProgress);
                                mProgress = null;
                            }
                            // Unregistering at the start makes this listener run once, although
                            // global layout fires repeatedly.
                            mVideoThumb.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            // Clamped to at least 1 so that a view not yet measured (0 px) still
                            // gives a valid bitmap size.
                            int destW = Math.max(1, ViewVideoProgress.this.mVideoThumb.getMeasuredWidth());
                            int destH = Math.max(1, ViewVideoProgress.this.mVideoThumb.getMeasuredHeight());
                            AndroidBitmap dest = AndroidBitmap.create(destW, destH);
                            // The decoded image is scaled into the destination with both images
                            // aligned at their centers.
                            Scale scale = Scale.scaleToFitOutside(dest.getWidth(), dest.getHeight());
                            UtilBitmap.scaleBitmap(origBitmap, EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL),
                                    scale, dest, EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL), mGraphics.createPaint());
                            FilmStrip.SettingsFilmStrip filter = ImageFilterFactory.modifiableTemplate(FilmStrip.SettingsFilmStrip.class);
                            filter.orientation().set(FilmStrip.StripOrientation.TopBottom);
                            filter.stripWidth().set(20f);
                            // The original is destroyed only after scaleBitmap has drawn it into
                            // dest; the filter then works on dest alone.
                            origBitmap.destroy();

                            FilterStack.createWithOriginDimension(dest.getDimension())
                                    .run(Arrays.<FilterSettings>asList(filter), dest);

                            // The progress view gets the same pixel size as the filtered bitmap
                            // and is centered like the thumbnail; added later, it draws over it.
                            mProgress = new ViewFilmStripProgress(getContext(), destW, destH);
                            LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                            p.addRule(CENTER_IN_PARENT);

                            addView(mProgress, p);
                            mProgress.setFilmStripBitmap(dest.unwrap());
                        }
                    });
        }
    }

    /* set progress of video loading*/
    public void setProgress(float progress) {
        // Calls made before the progress view exists are dropped, not stored.
        if(null != mProgress) {
            mProgress.setProgress(progress);
        }
    }
}
