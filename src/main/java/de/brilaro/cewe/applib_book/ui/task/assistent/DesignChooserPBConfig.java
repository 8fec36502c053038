package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;
import android.view.View;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction;

import std.Optional;
import std.datasource.DTO;

/**
 * Config for {@link ViewDesignChooserPB}
 */
public class DesignChooserPBConfig {

    private ViewDesignChooserPB.OnStyleSelectedListener mOnStyleSelectedListener;
    private int mDrawableIdBackground = R.drawable.default_structured_background;
    /**
     * Default of two columns, used when no other count is set.
     */
    private int mDesiredColumnCount = 2;
    private View mExtraView;
    private ViewCreator mViewCreator;
    private boolean mShowHeader = true;

    //padding for preview images
    private Integer mPaddingHorizontal;
    /**
     * Null means no padding was configured, which is why these are Integer instead of int.
     */
    private Integer mPaddingVertical;
    private Integer mPaddingBetweenChildren;

    /**
     * Returns the listener for style selection
     */
    private ViewDesignChooserPB.OnStyleSelectedListener getOnStyleSelectedListener() {
        return mOnStyleSelectedListener;
    }

    /**
     * Set the listener for style selection
     */
    public void setOnStyleSelectedListener(ViewDesignChooserPB.OnStyleSelectedListener onStyleSelectedListener) {
        mOnStyleSelectedListener = onStyleSelectedListener;
    }

    /**
     * Returns the background drawable from design selection
     * @return DrawableID
     */
    public int getDrawableIdBackground() {
        return mDrawableIdBackground;
    }

    /**
     * Sets the background drawable from design selection
     */
    public void setDrawableIdBackground(int drawableIdBackground) {
        mDrawableIdBackground = drawableIdBackground;
    }

    /**
     * returns the desired column count for grid view
     * @return column count
     */
    public int getDesiredColumnCount() {
        return mDesiredColumnCount;
    }

    /**
     * set the desired column count for grid view
     */
    public void setDesiredColumnCount(int desiredColumnCount) {
        mDesiredColumnCount = desiredColumnCount;
    }

    /**
     * Creates the extra view with the viewCreator and keeps it in this config
     * @param uiController The ui controller
     * @return The view to display
     */
    public View createExtraView(UIController uiController){
        // Replaces any extra view built before, so callers holding the old instance keep a view
        // this config no longer tracks. Requires setViewCreator to have been called first.
        mExtraView = mViewCreator.createExtraView(uiController);
        return mExtraView;
    }

    /**
     * returns the extra view for this config, creating it if necessary
     * @param uiController The ui controller
     * @return extraView
     */
    public View getExtraView(UIController uiController){
        // Builds the extra view lazily on first use; later calls return the cached view until
        // createExtraView is called again.
        if(mExtraView == null){
            createExtraView(uiController);
        }
        return mExtraView;
    }

    /**
     * Set the viewCreator to add extra functionality
     * @param viewCreator The viewCreator which create the extra view
     */
    public void setViewCreator(ViewCreator viewCreator){
        mViewCreator = viewCreator;
    }

    /**
     * Please inform this method about backbutton is pressed.
     * @return true if back button is consumed by this method
     */
    public boolean onExtraViewBackButtonPress(){
        // Passes the cached extra view as it stands, which is null if neither getExtraView nor
        // createExtraView has run yet.
        return mViewCreator.onBackButtonPress(mExtraView);
    }
    /**
     * Lets the viewCreator attach the download clickListener to the image of a style
     *
     * @param imageView        The imageView to which the clickListener should be added
     * @param previewImageInfo The info object with styleType
     * @param previewOrientation PREVIEW_ORIENTATION of the image
     * @param uiController     The {@link de.brilaro.cewe.applib.core.ui.UIController}
     */
    public void setClickListenerForDownload(final
            ViewImage2 imageView,
            Optional<DTO> previewImageInfo,
            DataSourceOnlineAssetsTransaction.PreviewOrientation previewOrientation, final
            UIController uiController) {

        // The listener goes through the private getter, so the view creator is the only way a
        // download click can reach the style listener.
        mViewCreator.setClickListenerForDownload(mExtraView, imageView, previewImageInfo,previewOrientation,uiController,getOnStyleSelectedListener());
    }

    /**
     * returns if header is visible
     * @return true if visible
     */
    public boolean isShowHeader() {
        return mShowHeader;
    }

    /**
     * set if header is visible
     */
    public void setShowHeader(boolean showHeader) {
        mShowHeader = showHeader;
    }

    /**
     * returns padding for preview images
     * @return padding
     */
    public Integer getPaddingHorizontal() {
        return mPaddingHorizontal;
    }

    public void setPaddingHorizontal(Integer paddingHorizontal) {
        mPaddingHorizontal = paddingHorizontal;
    }

    public Integer getPaddingVertical() {
        return mPaddingVertical;
    }

    public void setPaddingVertical(Integer paddingVertical) {
        mPaddingVertical = paddingVertical;
    }

    public Integer getPaddingBetweenChildren() {
        return mPaddingBetweenChildren;
    }

    public void setPaddingBetweenChildren(Integer paddingBetweenChildren) {
        mPaddingBetweenChildren = paddingBetweenChildren;
    }

    public View createViewImageWithDesignInfo(final Context context, final
    IFeatureDescriptionProvider featureDescriptionProvider) {
        // Delegates directly; a view creator must be set before this is called.
        return mViewCreator.createViewImageWithDesignInfo(context,featureDescriptionProvider);
    }

    /**
     * ViewCreator is used as a raw type by the config, so the ExtraView type is not checked
     * between createExtraView and the other callbacks.
     */
    public interface ViewCreator<ExtraView extends View> {

        /**
         * Creates the view which shows the preview image of a style
         * @param context The context
         * @param featureDescriptionProvider The featureDescriptionProvider to get the text
         *                                   for featureBoxes
         * @return The view which shows the preview image
         */
        public ViewImageWithDesignInfo createViewImageWithDesignInfo(Context context, IFeatureDescriptionProvider featureDescriptionProvider);

        /**
         * Creates the extra view which is showed above the grid view. This view will not be scrolled
         * @param uiController The ui controller
         * @return The view which will be displayed
         */
        public ExtraView createExtraView(UIController uiController);

        /**
         * Please inform this method about backbutton is pressed.
         *
         * @return true if back button is consumed by this method
         */
        public boolean onBackButtonPress(ExtraView extraView);

        /**
         * Is called from {@link DesignChooserPBConfig} to tell the viewCreator to attach the clicklistener
         */
        public void setClickListenerForDownload(ExtraView extraView, ViewImage2 imageView,
                Optional<DTO> previewImageInfo,
                DataSourceOnlineAssetsTransaction.PreviewOrientation previewOrientation,
                UIController uiController, final ViewDesignChooserPB.OnStyleSelectedListener
                onStyleSelectedListener);
    }
}
