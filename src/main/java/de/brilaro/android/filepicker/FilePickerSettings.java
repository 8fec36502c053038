/*
 * Describes how the file picker shows its root level and its file lists. Two small hierarchies,
 * ViewTypeRoot and ViewTypeFiles, each carry a package-private ViewType tag and a reload-adapter
 * flag, and their concrete subclasses add their own options. Picker code reads the tag through
 * getType to choose a view. Each concrete type is made through its nested Builder, whose fields
 * hold the defaults and whose create copies them into the settings object.
 */
package de.brilaro.android.filepicker;

import android.view.View;

import androidx.annotation.Nullable;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.views.ViewImage2;

import std.Optional;
import std.datasource.DTO;

public class FilePickerSettings {
  /**
   * Order for listed items: by last modified time in either direction, or not by that time at all.
   * Every Builder here that has a sorting option defaults to LastModifiedDescending.
   */
  public enum Sorting {
    LastModifiedAscedning,
    LastModifiedDescending,
    DoNotSortByLastModified
  }

  public static class ViewTypeFiles {
    enum ViewType{
      ScrollListHorz,
      GridVertFixedSize,
      ExperienceVert
    }

    private final ViewType mViewType;
    private final boolean mReloadAdapter;

    /**
     * Private, so only classes nested in FilePickerSettings can extend ViewTypeFiles; outside code
     * must pick one of the provided file view types.
     */
    private ViewTypeFiles(final ViewType viewType, final boolean reloadAdapter) {
      mViewType = viewType;
      mReloadAdapter = reloadAdapter;
    }

    /**
     * These accessors are package-private and final, so code outside this package cannot read the
     * type or the flag, and subclasses cannot override them.
     */
    final ViewType getType(){
      return mViewType;
    }

    final boolean getReloadAdapter(){
      return mReloadAdapter;
    }
  }

  /**
   * Shared base for the scrolling file views; it adds where the scroll starts and how items are
   * sorted to the type tag and the reload flag.
   */
  public abstract static class VTF_Scroll<VTF extends VTF_Scroll> extends ViewTypeFiles{
    public enum ScrollStartMode {Beginning, End}

    final ScrollStartMode mScrollStartMode;
    final Sorting mSorting;

    public VTF_Scroll(final ViewType viewType, final ScrollStartMode scrollStartMode, final Sorting sorting, final boolean reloadAdapter) {
      super(viewType, reloadAdapter);
      mScrollStartMode = scrollStartMode;
      mSorting = sorting;
    }
  }

  public static class VTF_ScrollListHorz extends VTF_Scroll<VTF_ScrollListHorz> {
    final IDataSourceViewGetter.OnViewCreatedListener mSourceViewGetterListener;

      VTF_ScrollListHorz(ScrollStartMode scrollStartMode, Sorting sorting, IDataSourceViewGetter.OnViewCreatedListener listener) {
      // The reload adapter flag is fixed to true for this type; only VTF_ExperienceVert lets it be
      // turned off.
      super(ViewType.ScrollListHorz,scrollStartMode, sorting, true);
      mSourceViewGetterListener = listener;
    }

    /**
     * Defaults are to scroll from the beginning, sort newest first by last modified time, and have
     * no view-created listener.
     */
    public static class Builder{
      private ScrollStartMode mScrollStartMode = ScrollStartMode.Beginning;
      private Sorting mSorting = Sorting.LastModifiedDescending;
      private IDataSourceViewGetter.OnViewCreatedListener mSourceViewGetterListener = null;

      public Builder setScrollStartMode(ScrollStartMode scrollStartMode) {
        mScrollStartMode = scrollStartMode;
        return this;
      }

      public Builder setSorting(Sorting sorting) {
        mSorting = sorting;
        return this;
      }

      public Builder setSourceViewGetterListener(IDataSourceViewGetter.OnViewCreatedListener listener) {
        mSourceViewGetterListener = listener;
        return this;
      }

      public VTF_ScrollListHorz create() {
        return new VTF_ScrollListHorz(mScrollStartMode, mSorting, mSourceViewGetterListener);
      }
    }
  }

  public static class VTF_GridVertFixedSize extends VTF_Scroll<VTF_GridVertFixedSize> {
    final int mDesiredSize;
    final IDataSourceViewGetter.OnViewCreatedListener mSourceViewGetterListener;

    private VTF_GridVertFixedSize(ScrollStartMode scrollStartMode, int desiredSize, Sorting sorting, IDataSourceViewGetter.OnViewCreatedListener listener) {
      super(ViewType.GridVertFixedSize, scrollStartMode, sorting, true);
      mDesiredSize = desiredSize;
      mSourceViewGetterListener = listener;
    }

    public static class Builder{
      private ScrollStartMode mScrollStartMode = ScrollStartMode.Beginning;
      /**
       * Computed when the Builder is created, as UIProperties.dipToPix of 120. setDesiredSize
       * replaces it with the caller's value exactly as given, with no conversion.
       */
      private int mDesiredSize = UIProperties.dipToPix(120f);
      private Sorting mSorting = Sorting.LastModifiedDescending;
      private IDataSourceViewGetter.OnViewCreatedListener mSourceViewGetterListener = null;

      public Builder setScrollStartMode(ScrollStartMode mScrollStartMode) {
        this.mScrollStartMode = mScrollStartMode;
        return this;
      }

      public Builder setDesiredSize(int desiredSize) {
        this.mDesiredSize = desiredSize;
        return this;
      }

      public Builder setSorting(Sorting mSorting) {
        this.mSorting = mSorting;
        return this;
      }

      public Builder setSourceViewGetterListener(IDataSourceViewGetter.OnViewCreatedListener listener) {
        this.mSourceViewGetterListener = listener;
        return this;
      }

      public VTF_GridVertFixedSize create() {
        return new VTF_GridVertFixedSize(mScrollStartMode, mDesiredSize, mSorting, mSourceViewGetterListener);
      }
    }
  }

  /**
   * Vertical file view whose item views come from a caller-supplied ViewCreator and listener; it
   * is the only file view type whose reload flag can be set.
   */
  public static class VTF_ExperienceVert extends VTF_Scroll<VTF_ExperienceVert>{
    /**
     * Unlike the other settings fields this one is not final, so the listener can be swapped after
     * create through setOnViewCreated.
     */
    private IDataSourceViewGetter.OnViewCreatedListener mOnViewCreated;
    private IDataSourceViewGetter.ViewCreator mViewCreator;

    public VTF_ExperienceVert(ScrollStartMode scrollStartMode, Sorting sorting, IDataSourceViewGetter.OnViewCreatedListener onViewCreated, IDataSourceViewGetter.ViewCreator viewCreator, boolean reloadAdapter) {
      super(ViewType.ExperienceVert, scrollStartMode, sorting, reloadAdapter);
      mOnViewCreated = onViewCreated;
      mViewCreator = viewCreator;
    }

    public IDataSourceViewGetter.OnViewCreatedListener getOnViewCreatedListener() {
      return mOnViewCreated;
    }

    public void setOnViewCreated(IDataSourceViewGetter.OnViewCreatedListener onViewCreated) {
      mOnViewCreated = onViewCreated;
    }

    public IDataSourceViewGetter.ViewCreator getViewCreator() {
      return mViewCreator;
    }

    public static class Builder{
      private ScrollStartMode mScrollStartMode = ScrollStartMode.Beginning;
      private Sorting mSorting = Sorting.LastModifiedDescending;
      private IDataSourceViewGetter.OnViewCreatedListener mSourceViewGetterListener = null;
      /**
       * Has no default, so create passes null unless setViewCreator was called.
       */
      private IDataSourceViewGetter.ViewCreator mViewCreator;
      private boolean mReloadAdapter = true;

      public Builder setScrollStartMode(ScrollStartMode scrollStartMode) {
        mScrollStartMode = scrollStartMode;
        return this;
      }

      public Builder setSorting(Sorting sorting) {
        mSorting = sorting;
        return this;
      }

      public VTF_ExperienceVert create() {
        return new VTF_ExperienceVert(mScrollStartMode, mSorting, mSourceViewGetterListener, mViewCreator, mReloadAdapter);
      }

      public Builder setViewGetterListener(IDataSourceViewGetter.OnViewCreatedListener listener) {
        mSourceViewGetterListener = listener;
        return this;
      }

      public Builder setViewCreator(IDataSourceViewGetter.ViewCreator viewCreator) {
        mViewCreator = viewCreator;
        return this;
      }

      /**
       * Default is true
       */
      public Builder setReloadAdapter(final boolean reloadAdapter) {
        mReloadAdapter = reloadAdapter;
        return this;
      }
    }
  }

  public static class ViewTypeRoot {

    enum ViewType {
      CenteredGrid,
      ScrollListHorz,
      FlattenOut
    }

    private final ViewType mViewType;
    private final boolean mReloadAdapter;

    /**
     * Package-private rather than private as in ViewTypeFiles, so any class in this package may
     * add a root type.
     */
    ViewTypeRoot(final ViewType viewType, final boolean reloadAdapter) {
      mViewType = viewType;
      mReloadAdapter = reloadAdapter;
    }

    /**
     * FilePickerViewSources switches on this tag: CenteredGrid gets the merged sources view, and
     * every other tag gets the plain one.
     */
    final ViewType getType(){
      return mViewType;
    }

    final boolean getReloadAdapter(){
      return mReloadAdapter;
    }
  }

  public static class VTR_CenteredGrid extends ViewTypeRoot {
    private final String mText;

    private VTR_CenteredGrid(String text) {
      // The reload flag is always true, and the text stays null if setText is never called, as in
      // FilePickerBuilder's default root.
      super(ViewType.CenteredGrid, true);
      mText = text;
    }

    public static class Builder {
      private String mText;

      public Builder setText(String text) {
        mText = text;
        return this;
      }

      public VTR_CenteredGrid create() {
        return new VTR_CenteredGrid(mText);
      }
    }
  }

  /**
   * Root shown as a horizontal scroll list; it has no options beyond its tag and a reload flag of
   * true.
   */
  public static class VTR_ScrollListHorz extends ViewTypeRoot {

    private VTR_ScrollListHorz() {
      super(ViewType.ScrollListHorz, true);
    }

    public static class Builder{

      public Builder() {
      }

      public VTR_ScrollListHorz create() {
        return new VTR_ScrollListHorz();
      }
    }

  }

  /**
   * Display all sources in a scroll view. Below each, the files belonging to this source are flatten out to preview.
   */
  public static class VTR_FlattenOut extends ViewTypeRoot{

    /**
     * Generic over the ViewImage2 subclass used for previews. The Builder and the fields store the
     * listener as a raw type, so that type argument is dropped once the listener is set.
     */
    public interface OnViewCreatedListener<ImageView extends ViewImage2> {
      /**
       * Called when a new view has been created.
       */
      void onCreatedViewImage(
          final ImageView view, final int position,
          final Optional<DTO> dto, final boolean checked);

      /**
       * Called when a view is reused.
       */
      void onReusingViewImage(
          final ImageView view, final int position,
          final Optional<DTO> dto, boolean checked);
    }

    final Sorting mSorting;
    /**
     * Null means no custom source list was given; see the Builder setter for how a call with no
     * arguments differs.
     */
    final @Nullable String[] mCustomSources;
    final @Nullable View mHeaderView;
    final @Nullable OnViewCreatedListener mListenerViewCreated;
    final @Nullable Integer mLoadingViewsColor;
    final @Nullable Integer mHeightScrollViewPx;

    VTR_FlattenOut(Sorting sorting, @Nullable String[] customSource, @Nullable View headerView, @Nullable OnViewCreatedListener vcl, @Nullable Integer loadingViewColor, @Nullable Integer heightScrollViewPx, boolean reloadAdapter) {
      super(ViewType.FlattenOut, reloadAdapter);
      mSorting=sorting;
      mCustomSources = customSource;
      mHeaderView = headerView;
      mListenerViewCreated = vcl;
      mLoadingViewsColor = loadingViewColor;
      mHeightScrollViewPx = heightScrollViewPx;
    }

    public static class Builder {
      private @Nullable String[] mSourceIds;
      private Sorting mSorting = Sorting.LastModifiedDescending;
      private @Nullable View mHeaderView;
      private @Nullable OnViewCreatedListener mListenerViewCreated;
      private @Nullable Integer mLoadingViewsColor;
      /**
       * Defaults to UIProperties.dipToPix of 100, computed when the Builder is created.
       * setHeightScrollViewPx takes an int, so the Builder can never set this back to null.
       */
      private @Nullable Integer mHeightScrollViewPx=UIProperties.dipToPix(100f);
      private boolean mReloadAdapter = true;

      public VTR_FlattenOut create() {
        return new VTR_FlattenOut(mSorting, mSourceIds, mHeaderView, mListenerViewCreated, mLoadingViewsColor, mHeightScrollViewPx, mReloadAdapter);
      }

      public Builder setSorting(Sorting sorting) {
        mSorting = sorting;
        return this;
      }

      /**
       * Varargs: setCustomSources() with no arguments stores an empty array, not null, while
       * setCustomSources((String[]) null) stores null. An array passed directly is stored by
       * reference, so later changes to that array show up in the settings.
       */
      public Builder setCustomSources(@Nullable String... sourceIds) {
        mSourceIds = sourceIds;
        return this;
      }

      public Builder setHeaderView(@Nullable View headerView) {
        mHeaderView = headerView;
        return this;
      }

      public Builder setViewCreatedListener(@Nullable OnViewCreatedListener<?> viewCreatedListener) {
        mListenerViewCreated = viewCreatedListener;
        return this;
      }
      /**
       * Null, the default, leaves the loading views color unset.
       */
      public Builder setLoadingViewsColor(@Nullable Integer loadingViewsColor){
        mLoadingViewsColor = loadingViewsColor;
        return this;
      }

      public Builder setHeightScrollViewPx(final int height) {
        mHeightScrollViewPx = height;
        return this;
      }

      /**
       * Defaults to true, as in VTF_ExperienceVert.
       */
      public Builder setReloadAdapter(final boolean reloadAdapter) {
        mReloadAdapter = reloadAdapter;
        return this;
      }
    }
  }
}
