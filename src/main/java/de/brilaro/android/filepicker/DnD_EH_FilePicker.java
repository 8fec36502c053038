/*
 * Builds the drag payload when an item of the file picker is dragged. createTransferable finds the
 * pressed view, or else the last pressed view, in the picker's scroll list. It reuses one
 * DnDViewSimple as the drag preview, reads the item's DTO and view type from the adapter, and
 * wraps them in an image or video transferable. The inner DnDViewAlbumsPhotos draws a DnDAbleView
 * into a reusable bitmap and shrinks itself away on some state changes; createTransferable does
 * not create it.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.bitmap.VideoFrameDTO;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DnDTransferableVideo;
import de.brilaro.android.core.ui.dnd.DnDView;
import de.brilaro.android.core.ui.dnd.DnDViewSimple;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.views.ViewSlideShow;
import de.brilaro.core.log.Log;

import std.datasource.DTO;

public class DnD_EH_FilePicker extends ExportHandler
{
	/**
	 * createTransferable casts this to ImplFilePickerBasic, so that is the only implementation the
	 * handler works with.
	 */
	private IFilePicker mFilePicker;

	/**
	 * Created on the first drag from a DnDAbleView and reused on later drags by swapping its
	 * source view.
	 */
	private DnDViewSimple mDnDViewAlbumsPhotos;

	public DnD_EH_FilePicker(Context context, IFilePicker imp)
	{
		super(context);
		mFilePicker = imp;
	}

	@Override
	public boolean canExport(DragSource dragSource, DropTarget dropTarget)
	{
		// Every drag is allowed, whatever its source and target.
		return true;
	}

	/**
	 * @return the item position in the {@link MVW_BasicScrollList}s underlying adapter
	 */
	private Integer getPressedViewPosition(MVW_BasicScrollList abstractScrollList, View pressedView)
	{
		if (pressedView == null)
		{
			return null;
		}
		// The view's id is used as the item id when the list's modview looks up the position.
		return abstractScrollList.getModview().getViewPositionByItemId(pressedView.getId());
	}

	@Override
	public Transferable createTransferable(DragSource dragSource)
	{
		MVW_BasicScrollList list = ((ImplFilePickerBasic) mFilePicker).getScrollListForDnD();

		//Get the current, or last pressed view
		View pressedView = list.getPressedView();

		//Get the position in the Adapter's underlying data object
		Integer pressedViewPosition = getPressedViewPosition(list, pressedView);

		// Falls back to the last pressed view when no view is pressed at the moment.
		if (pressedView == null)
		{
			pressedView = list.getLastPressedView();
			// get position from adapter
			pressedViewPosition = getPressedViewPosition(list, pressedView);
		}

		// Without any view no transferable is built, and the caller receives null.
		if (pressedView == null)
		{
			Log.d(getClass(), "yeah no view to create thumbnail of, take more care!");
			return null;
		}

		// For a view that is not a DnDAbleView, the preview stays as the previous drag left it, or
		// null on the first drag.
		if (pressedView instanceof DnDAbleView)
		{
			// create dndview with the pressed view
			if (mDnDViewAlbumsPhotos == null)
			{
				mDnDViewAlbumsPhotos = new DnDViewSimple(mContext, (DnDAbleView) pressedView);
			}
			else
			{
				mDnDViewAlbumsPhotos.setDnDAble((DnDAbleView) pressedView);
			}
		}

		int itemViewType = list.getAdapter().getItemViewType(pressedViewPosition);
		Object dto = list.getAdapter().getItem(pressedViewPosition);
		// For a slide show, the DTO of the frame now shown replaces the adapter item, while the
		// view type still comes from the adapter.
		if (pressedView instanceof ViewSlideShow)
		{
			dto = ((ViewSlideShow) pressedView).getCurrentFrameDTO();
		}

		if (!(dto instanceof DTO))
		{
			throw new InternalError("dragging a non-vdo FilePicker item is not possible: " + dto);
		}

		if (itemViewType == IDataSourceViewGetter.ViewType.Image.ordinal())
		{
			DnDTransferableImage transferable = new DnDTransferableImage();
			transferable.set((DTO) dto, mDnDViewAlbumsPhotos);
			return transferable;
		}
		else if (itemViewType == IDataSourceViewGetter.ViewType.Video.ordinal())
		{
			// Stays 0, the start of the video, when the DTO carries no frame index.
			double framePercentage = 0;
			final VideoCreatorQueue.VideoFrameIndex frameIndex = VideoFrameDTO.extractFrameIndex((DTO) dto);
			if (frameIndex != null)
			{
				framePercentage = frameIndex.getFraction();
			}

			DnDTransferableVideo transferable = new DnDTransferableVideo();
			transferable.set((DTO) dto, mDnDViewAlbumsPhotos, (float) framePercentage);
			return transferable;
		}

		// any other view type is transferred as an image
		DnDTransferableImage transferable = new DnDTransferableImage();
		transferable.set((DTO) dto, mDnDViewAlbumsPhotos);
		return transferable;
	}

	private class DnDViewAlbumsPhotos extends DnDView
	{
		/**
		 * Reused across sources and only ever grows. For example, a 100x50 cache and an 80x120
		 * source give a 100x120 bitmap.
		 */
		private Bitmap mCache;
		private int mWidth, mHeight;

		public DnDViewAlbumsPhotos(Context context, DnDAbleView dndAble)
		{
			super(context);
			setDnDAble(dndAble);
			// New views start in state 1, which switchState compares against.
			mState = 1;
			this.setWillNotDraw(false);
			this.setBackgroundResource(R.drawable.shadow_rect);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			canvas.drawBitmap(mCache, getPaddingLeft(), getPaddingTop(), null);
		}

		public void setDnDAble(DnDAbleView dndAble)
		{
			if (mCache == null)
			{
				int dndWidth = dndAble.getDnDWidth();
				int dndHeight = dndAble.getDnDHeight();

				// A source with zero size leaves the cache null, and onMeasure then skips setting
				// a size.
				if (dndWidth < 1 || dndHeight < 1)
				{
					return;
				}
				mCache = Bitmap.createBitmap(dndWidth, dndHeight, Bitmap.Config.ARGB_8888);

				if (mCache == null)
				{
					return;
				}
			}
			if ((mCache.getWidth() < dndAble.getDnDWidth()) || mCache.getHeight() < (dndAble.getDnDHeight()))
			{
				mCache = Bitmap.createBitmap(Math.max(mCache.getWidth(), dndAble.getDnDWidth()), Math.max(mCache
						.getHeight(), dndAble.getDnDHeight()), Bitmap.Config.ARGB_8888);
				if (mCache == null)
				{
					return;
				}
			}
			// Cleared so that pixels from a larger earlier source do not show around a smaller
			// one.
			mCache.eraseColor(Color.TRANSPARENT);
			Canvas c = new Canvas(mCache);
			dndAble.drawDnD(c);

			int dndWidth = dndAble.getDnDWidth();
			int dndHeight = dndAble.getDnDHeight();

			// A new layout is requested only when the source size changes.
			if (mWidth != dndWidth || mHeight != dndHeight)
			{
				mWidth = dndWidth;
				mHeight = dndHeight;
				forceLayout();
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			if (mCache == null)
			{
				return;
			}
			// The measured size is the source size plus padding, not the bitmap size, because the
			// bitmap may be larger.
			setMeasuredDimension(mWidth + (getPaddingLeft() + getPaddingRight()), mHeight + (getPaddingTop()
					+ getPaddingBottom()));
		}

		@Override
		public void switchState(int newState, boolean animated)
		{
			if (mState == newState)
			{
				return;
			}
			// On the animated path the state changes at once and any running animation is dropped,
			// with no shrinking.
			if (animated)
			{
				mState = newState;
				setAnimation(null);
			}
			else
			{
				// When newState is 3 or 4 the first two checks are always true, so this shrinks
				// the view to nothing around its centre over 250 ms for exactly those states.
				if ((mState != 1 || newState != 2) && (mState != 2 || newState != 1) && (newState == 3 || newState == 4))
				{
					ScaleAnimation anim = new ScaleAnimation(1, 0, 1, 0, getWidth() / 2, getHeight() / 2);
					anim.setDuration(250);
					anim.setFillAfter(true);
					anim.setInterpolator(new DecelerateInterpolator());
					this.startAnimation(anim);
				}
				this.clearAnimation();
				mState = newState;
			}
		}
	}
}
