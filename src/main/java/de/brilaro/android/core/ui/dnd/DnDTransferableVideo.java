/*
 * Carries video DTOs for a drag, together with the DnDView used as the drag ghost. Each set
 * overload stores either one DTO or a list and clears the other field. The single-video overload
 * also stores a preview fraction; the list overload leaves any earlier fraction unchanged.
 * isDataFlavorSupported reports the multiple-video flavor only while a list is held, and the
 * single-video flavor always. getTransferData ignores the requested flavor and returns the list if
 * present, otherwise the single DTO.
 */
package de.brilaro.android.core.ui.dnd;

import java.io.IOException;
import java.util.List;

import std.datasource.DTO;

public class DnDTransferableVideo implements Transferable{
	private DTO mSingleVideo;
	private List<DTO> mMultipleVideos;

	private static class VideoFlavorTag{}
	private static class MultipleVideosFlavorTag{}

	public static final DataFlavor VIDEO_FLAVOR = new DataFlavor(VideoFlavorTag.class);
	public static final DataFlavor MULTIPLE_VIDEO_FLAVOR = new DataFlavor(MultipleVideosFlavorTag.class);

    @SuppressWarnings("unchecked")
	public static final DataFlavor[] VIDEO_FLAVORS = { VIDEO_FLAVOR, MULTIPLE_VIDEO_FLAVOR };
	private DnDView mDnD;
	/**
	 * Only written by the single-video set, so after set(list, v) it still holds the value from an
	 * earlier single drag, or 0 if there was none.
	 */
	private float mFractionToShowInVideoPreview;

	/**
	 * Sets a single video to be transferred
	 *
	 * @param single
	 * @param p_DnDView
	 * @param fractionToShowInVideoPreview
	 */
	public void set(DTO single,DnDView p_DnDView,float fractionToShowInVideoPreview){
		mSingleVideo=single;
		mMultipleVideos=null;
		mDnD = p_DnDView;
		mFractionToShowInVideoPreview = fractionToShowInVideoPreview;
	}

	/**
	 * Sets multiple videos to be transferred
	 *
	 * @param multiple
	 * @param p_DnDView
	 */
	public void set(List<DTO> multiple,DnDView p_DnDView){
		mMultipleVideos=multiple;
		mSingleVideo=null;
		mDnD = p_DnDView;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if(mMultipleVideos != null){
			return mMultipleVideos;
		}else{
			return mSingleVideo;
		}
	}

    @SuppressWarnings("unchecked")
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return VIDEO_FLAVORS;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Example: after set(list, v) both flavors report true; after set(dto, v, f) only
		// VIDEO_FLAVOR does.
		if(flavor.equals(MULTIPLE_VIDEO_FLAVOR)){
			return mMultipleVideos != null;
		}else{
			return flavor.equals(VIDEO_FLAVOR);
		}

	}

	@Override
	public DnDView getDnDView() {
		return mDnD;
	}

	public float getFractionToShowInVideoPreview() {
		return mFractionToShowInVideoPreview;
	}


}
