/*
 * Declares a view holder that receives an IBitmap through a ListenableFuture with its size,
 * exposes its View and can stop loading.
 */
package de.brilaro.android.views;

import android.view.View;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.model.IDataLazy;
import de.brilaro.core.concurrent.ListenableFuture;

public interface IViewImageLazy extends IDataLazy{

    View getView();
    void stopLoading();

    void setBitmap(ListenableFuture<IBitmap> image);
    void setBitmapSize(int width, int height);
    IBitmap getBitmapAndNullIt();
}
