/*
 * Shows the photobook product as a fixed-aspect-ratio tile. A click notifies the optional listener
 * and then switches the selection state to its choice. init sets the aspect ratio from a dimension
 * resource, then inflates and binds the layout inside the Thread returned by
 * UIController.asyncViewInit, handing every view change to main.run. Boolean resources pick the
 * overlay: the key-visual ille first, else the brand flag, else the plain product title. Drawing
 * and attach/detach calls go through a MaskedFrameLayout.ViewComponent.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio;
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout;
import de.brilaro.cewe.applib.core.utils.UtilResources;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.KeyVisual;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.KeyVisualGenerator;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.core.log.Log;

public class ViewTile_ProductPhotobook extends ViewFixedAspectRatio {
	@BindView(R.id.image)
	ViewResourceImage mImage;
	@BindView(R.id.key_visual)
	ImageView mKeyVisual;
	@BindView(R.id.key_visual_frame)
	ViewGroup mKeyVisualFrame;

	@BindView(R.id.product_tile_brand_text)
	ViewGroup mTitleFrame;

	@BindView(R.id.product_title)
	TextView mTitle;

	@BindView(R.id.product_tile_brand_flag)
	ViewResourceImage mBrandFlag;


	/**
	 * Inflated layout root, set by the worker before it is added to this view.
	 */
	View mContent;
	Thread mWorker;

	/**
	 * Mask helper bound to this view; dispatchDraw and both window callbacks forward to it.
	 */
	MaskedFrameLayout.ViewComponent mMaskComponent = new MaskedFrameLayout.ViewComponent(this);

	@SuppressWarnings("Convert2Lambda")
	public ViewTile_ProductPhotobook(@NonNull final ViewContext ctx, ISelectionState state, ViewSelStateChoicePage.ListenerSwitchToNextState sti) {
		super(ctx.getContext());

		// The listener, when present, is told first, but the switch to the choice happens on every
		// click even without a listener.
		setOnClickListener(v -> {
			if (sti!=null){
				sti.onSwitchToNextState();
			}
			UtilSelectionState.switchToChoice(ctx, state);
		});
		init(ctx);
	}

	protected void init(final ViewContext ctx) {
		final float aspectRatio = UtilResources.getFloat(getContext(), R.dimen.product_tile_photobook_aspect_ratio);

		setAspectRatio(aspectRatio);

		mWorker = UIController.asyncViewInit(() -> {
			// attachToRoot is false because the content is added later inside main.run, together
			// with the base image. ButterKnife.bind fills the @BindView fields from this content,
			// so those fields are usable only after this line.
			final View content = LayoutInflater.from(getContext()).inflate(R.layout.view_tile_product_photobook, this, false);
			mContent = content;
			ButterKnife.bind(this, content);

			//Product base image
			final int imageRes = Product.PHOTOBOOK.getImageRes(ctx);
			main.run(() -> {
				mImage.setImageResource(imageRes);
				addView(content);
			});

			//Product overlay: either ille, brand or some text
			if (getContext().getResources().getBoolean(R.bool.starscreen_show_ille)) {
				//Show the example ille
				final int dpx = UIProperties.dipToPix(150.0f);
				try {
					final Bitmap bitmap = KeyVisual.getKeyVisualIlle(getContext()).loadBitmap(getContext(), dpx, dpx);
					main.run(() -> mKeyVisual.setImageBitmap(bitmap));
				} catch (KeyVisualGenerator.DecodingException e) {
					Log.e(getClass(), e);
				} catch (InterruptedException e) {
					//abort
					return;
				}
			} else if (getContext().getResources().getBoolean(R.bool.startscreen_show_photobook_brand_flag)) {
				//Show the brand
				final Product product = Product.PHOTOBOOK;
				main.run(() -> {
					mKeyVisualFrame.setVisibility(View.GONE);
					mBrandFlag.setVisibility(View.VISIBLE);
					final int resId;
					if (product.showBrandFlagIfAvailable(getContext())) {
						resId = product.getBrandFlagRes();
					} else {
						resId = 0;
					}
					// With resId 0 the brand flag view is still made visible and the key-visual
					// frame hidden, but no image is set.
					if (resId != 0) {
						mBrandFlag.setImageResource(resId);
					}
				});

			} else {
				//Show a plain text
				final String title = Product.PHOTOBOOK.getTitle(ctx);
				main.run(() -> {
					mKeyVisualFrame.setVisibility(View.GONE);
					mTitleFrame.setVisibility(View.VISIBLE);
					mTitle.setText(title);
				});
			}

		});

	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// super.dispatchDraw is passed as a callback, so the mask component decides how the
		// children's drawing is wrapped.
		mMaskComponent.dispatchDraw(canvas, ()->{
			super.dispatchDraw(canvas);
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mMaskComponent.onDetachedFromWindow();

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mMaskComponent.onAttachedToWindow();
	}
}
