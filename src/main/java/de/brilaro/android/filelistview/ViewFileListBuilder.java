package de.brilaro.android.filelistview;

import android.content.Context;
import android.view.View;

import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.filelist.IFileList;
import de.brilaro.android.views.IBitmapInfoProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects options and creates an ImplGenViewFileList in build(). The type parameter follows the
 * chosen view type, and the default is ViewTypeScrollListHorz.
 */
public class ViewFileListBuilder<VT extends IGenViewFileList.ViewType> {

    private final Context mContext;
    private final IFileList mFileList;
    /**
     * Raw casts are used so this default type-checks against any VT; the cast is unchecked.
     */
    private Class<VT> mViewType = (Class<VT>) (Class) IViewFileList.ViewTypeScrollListHorz.class;
    private FileListLayoutProperties mFileListLayoutProperties;
    private IDataSourceViewGetter.ViewCreator mViewCreator;

    private List<IBitmapInfoProvider> mBitmapInfoProviders = new ArrayList<IBitmapInfoProvider>();

    private View mFooterView, mHeaderView;


    public ViewFileListBuilder(Context context, IFileList mFileList) {
        this.mContext = context;
        this.mFileList = mFileList;
    }

    /**
     * You can add your own InfoProviders.
     *
     * @param bitmapInfoProvider your own implementation of {@link IBitmapInfoProvider}.
     * @return the current instance of the ViewFileListBuilder for usability.
     */
    public ViewFileListBuilder<VT> addBitmapInfoProvider(IBitmapInfoProvider bitmapInfoProvider) {
        mBitmapInfoProviders.add(bitmapInfoProvider);
        return this;
    }

    /**
     * This returns the same builder under a new type parameter, so settings made earlier are kept.
     * Keep the returned reference, because it carries the matching view type.
     */
    public ViewFileListBuilder<IViewFileList.ViewTypeGridHorzFixedSize> setViewTypeGridHorz() {
        mViewType = (Class) IViewFileList.ViewTypeGridHorzFixedSize.class;
        return (ViewFileListBuilder<IViewFileList.ViewTypeGridHorzFixedSize>) (ViewFileListBuilder) this;
    }

    public ViewFileListBuilder<IViewFileList.ViewTypeGridVertFixedSize> setViewTypeGridVert() {
        mViewType = (Class) IViewFileList.ViewTypeGridVertFixedSize.class;
        return (ViewFileListBuilder<IViewFileList.ViewTypeGridVertFixedSize>) (ViewFileListBuilder) this;
    }


    public ViewFileListBuilder<IViewFileList.ViewTypeSlideListHorz> setViewTypeSlideListHorz() {
        mViewType = (Class) IViewFileList.ViewTypeSlideListHorz.class;
        return (ViewFileListBuilder<IViewFileList.ViewTypeSlideListHorz>) (ViewFileListBuilder) this;
    }

    public ViewFileListBuilder<IViewFileList.ViewTypeExperienceVert> setViewTypeExperienceVert() {
        mViewType = (Class) IViewFileList.ViewTypeExperienceVert.class;
        return (ViewFileListBuilder<IViewFileList.ViewTypeExperienceVert>) (ViewFileListBuilder) this;
    }


    /**
     * @param fileListLayoutProperties set the FileListLayoutProperties
     * @return the current instance of the ViewFileListBuilder for usability.
     */
    public ViewFileListBuilder<VT> setFileListLayoutProperties(FileListLayoutProperties fileListLayoutProperties) {
        this.mFileListLayoutProperties = fileListLayoutProperties;
        return this;
    }

    /**
     * @param footerView that should be drawn at the bottom of the list.
     * @return the current instance of the ViewFileListBuilder for usability.
     */
    public ViewFileListBuilder<VT> setFooter(View footerView) {
        mFooterView = footerView;
        return this;
    }

    /**
     * @param headerView that should be drawn at the top of the list.
     * @return the current instance of the ViewFileListBuilder for usability.
     */
    public ViewFileListBuilder<VT> setHeader(View headerView) {
        mHeaderView = headerView;
        return this;
    }

    /**
     * @param viewCreator your own viewCreator.
     * @return the current instance of the ViewFileListBuilder for usability
     */
    public ViewFileListBuilder<VT> setViewCreator(IDataSourceViewGetter.ViewCreator viewCreator) {
        this.mViewCreator = viewCreator;
        return this;
    }


    /**
     * Each call builds a new list view from the current settings. The provider list is passed as
     * it is, not copied.
     */
    public IViewFileList<VT> build() {

        ImplGenViewFileList<VT> ret =  new ImplGenViewFileList<VT>(mContext, mFileList, mViewType, mFileListLayoutProperties, mViewCreator, mFooterView,
                                                                   mHeaderView);

        ret.addBitmapInfoProvider(mBitmapInfoProviders);
        return ret;
    }


    /**
     * Null Integer fields mean the value is unset, and each view type then uses its own default.
     */
    public static class FileListLayoutProperties {
        private Integer mPaddingBetweenChildren, mPaddingLayoutVertical, mPaddingLayoutHorizontal;
        private Integer mBackgroundColor;
        private Integer mBackgroundResource;
        private ItemCountRowHeightProperties mDesiredItemCountRowHeightProperties;
        private ItemCountAspectRatioProperties mDesiredItemCountAspectRatioProperties;
        private boolean mClipToPadding = true;


        /**
         * @return the paddingBetweenChildren value. If it has not been set the method returns null.
         */
        public Integer getPaddingBetweenChildren() {
            return mPaddingBetweenChildren;
        }

        /**
         * @param paddingBetweenChildren from now on all children (if they use the given padding) are using it.
         */
        public void setPaddingBetweenChildren(int paddingBetweenChildren) {
            this.mPaddingBetweenChildren = paddingBetweenChildren;
        }


        /**
         * @param paddingLayout set directly to  view.setPaddingLayout(), to adjust where the layout starts.
         */
        public void setPaddingLayout(int paddingLayout) {
            // This sets both padding axes to the same value and overwrites earlier per-axis
            // values.
            this.mPaddingLayoutVertical = paddingLayout;
            this.mPaddingLayoutHorizontal = paddingLayout;
        }

        /**
         * @return the padding  horizontal value. If it has not been set the method returns null.
         */

        public Integer getPaddingLayoutHorizontal() {
            return mPaddingLayoutHorizontal;
        }

        /**
         * @return the paddingVertical value. If it has not been set the method returns null.
         */
        public Integer getPaddingLayoutVertical() {
            return mPaddingLayoutVertical;
        }

        /**
         * @param mPaddingLayoutHorizontal set directly to  view.setPaddingLayout(), to adjust where the layout starts.
         */
        public void setPaddingLayoutHorizontal(Integer mPaddingLayoutHorizontal) {
            this.mPaddingLayoutHorizontal = mPaddingLayoutHorizontal;
        }

        /**
         * @param mPaddingLayoutVertical set directly to  view.setPaddingLayout(), to adjust where the layout starts.
         */

        public void setPaddingLayoutVertical(Integer mPaddingLayoutVertical) {
            this.mPaddingLayoutVertical = mPaddingLayoutVertical;
        }

        /**
         * @param desiredItemCount how many items should fit into one line?
         * @param rowHeight        how high is one row?
         */
        public void setDesiredItemCountAndRowHeight(Integer desiredItemCount, Integer rowHeight) {
            // Grid view types read this as the line count plus row height. Only the two fixed-size
            // grids use it.
            mDesiredItemCountRowHeightProperties = new ItemCountRowHeightProperties(desiredItemCount, rowHeight);
        }

        /**
         * @param desiredItemCount how many items should fit into one line?
         * @param aspectRatio      what should the items ratio be?
         */
        public void setDesiredItemCountAndAspectRatio(Integer desiredItemCount, Float aspectRatio) {
            // Grids apply this after the row-height setting, so this one is applied last when both
            // are set.
            mDesiredItemCountAspectRatioProperties = new ItemCountAspectRatioProperties(desiredItemCount, aspectRatio);
        }


        /**
         * @return the backcolor of the layout.
         */
        public Integer getBackgroundColor() {
            return mBackgroundColor;
        }

        /**
         * @param mBackgroundColor viewFileList will draw this color in the background of the images and as its own background.
         */
        public void setBackgroundColor(int mBackgroundColor) {
            this.mBackgroundColor = mBackgroundColor;
        }

        public Integer getBackgroundResource() {
            return mBackgroundResource;
        }

        public void setBackgroundResource(Integer mBackgroundResource) {
            this.mBackgroundResource = mBackgroundResource;
        }

        public ItemCountRowHeightProperties getDesiredItemCountRowHeightProperties() {
            return mDesiredItemCountRowHeightProperties;
        }

        public ItemCountAspectRatioProperties getDesiredItemCountAspectRatioProperties() {
            return mDesiredItemCountAspectRatioProperties;
        }

        public boolean isClipToPadding() {
            return mClipToPadding;
        }

        /**
         * Passed on to the list view's setClipToPadding. Default is true.
         */
        public void setClipToPadding(boolean mClipToPadding) {
            this.mClipToPadding = mClipToPadding;
        }
    }

    /**
     * Can be given to {@link de.brilaro.android.filelistview.ViewFileListBuilder.FileListLayoutProperties}
     * to set a desired Item count and row height.
     */
    public static class ItemCountRowHeightProperties {
        private Integer mDesiredItemCount, mDesiredRowHeight;

        public ItemCountRowHeightProperties(Integer desiredItemCount, Integer desiredRowHeight) {
            this.mDesiredItemCount = desiredItemCount;
            this.mDesiredRowHeight = desiredRowHeight;
        }

        /**
         * @return the desired ItemCount
         */
        public Integer getDesiredLineCount() {
            return mDesiredItemCount;
        }

        /**
         * @return the desired row height.
         */
        public Integer getDesiredRowHeight() {
            return mDesiredRowHeight;
        }
    }

    /**
     * Can be given to {@link de.brilaro.android.filelistview.ViewFileListBuilder.FileListLayoutProperties}
     * to set a desired Item count and aspect ratio.
     */
    public static class ItemCountAspectRatioProperties {
        private Integer mDesiredItemCount;
        private Float mAspectRatio;

        public ItemCountAspectRatioProperties(Integer desiredItemCount, Float aspectRatio) {
            this.mDesiredItemCount = desiredItemCount;
            this.mAspectRatio = aspectRatio;
        }

        /**
         * @return the desired ItemCount
         */
        public Integer getDesiredLineCount() {
            return mDesiredItemCount;
        }

        /**
         * @return the desired Aspect Ratio of a single item.
         */
        public Float getAspectRatio() {
            return mAspectRatio;
        }
    }

}
