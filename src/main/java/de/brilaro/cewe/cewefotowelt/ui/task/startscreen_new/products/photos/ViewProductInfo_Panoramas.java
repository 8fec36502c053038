/*
 * Product info dialog for panorama posters. It resolves a PhotoFormat from its config on a
 * background thread and then fills title, subtitle and one sub-product entry per sorted panorama
 * variant, instead of the photo view's main text, size list and price. It reuses the parent's
 * delivery and disclaimer logic. The config is stored as the reconstruction argument, so the view
 * can be rebuilt by calling setPhotoConfig again.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;

public class ViewProductInfo_Panoramas extends ViewProductInfo_Photo {
	public ViewProductInfo_Panoramas(@NonNull Context context) {
		this(context, null);
	}

	public ViewProductInfo_Panoramas(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewProductInfo_Panoramas(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Registers the reconstruction method with no config; setPhotoFormat later replaces it
		// with the real one.
		setReconstructionMethod(this::setPhotoConfig, null);
	}

	@Override
	public void setPhotoConfig(ViewContext viewContext, PhotoFormat.Config config) {
		// Format lookup runs off the calling thread, and an interrupt while waiting simply ends
		// the task without filling the view.
		Forked.fork(() -> {
			try {
				PhotoFormat format= PhotoFormat.getByConfig(viewContext, config);
				setPhotoFormat(viewContext, format);
			} catch (InterruptedException e) {
			}
		});
	}

	@Override
	public void setPhotoFormat(ViewContext viewContext, PhotoFormat format) throws InterruptedException {
		setReconstructionMethod(this::setPhotoConfig, format.getConfig());
		// Blocks until the view has finished loading, so the setters below never run against an
		// unloaded layout.
		mLoaded.await();

		setTitle(format.getTitle());
		setSubtitle(format.getSubtitle());
		// Sub-product infos are always those of PosterPanorama, whatever category the format has;
		// the boolean flags are passed through as they stand.
		for (SubProductInfo info : UtilProductInfo.getSortedSubProductInfos(viewContext.getArticleProvider(), viewContext.getContext(), ArticleCategory.PosterPanorama, false, false, true, false, true)) {
			addSubProductInfo(info, true);
		}
		setInfoArticleDeliveryAndDisclaimer(viewContext, format.getArticleCategory());
	}
}
