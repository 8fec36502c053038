package de.brilaro.android.filepicker;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ISourceManager;

import java.io.Serializable;
import java.util.List;

import std.Destroyable;
import std.None;
import std.Optional;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * Picker contract: loading locations, navigating up, selection and listener registration; it is
 * Destroyable so it must be released when no longer used.
 */
public interface IFilePicker extends Destroyable
{
    /**
     * Decides which user gesture starts a selection; NONE means no gesture starts one.
     */
    public enum SelectionStartMode
    {
        NONE,
        SINGLE_CLICK,
        LONG_PRESS
    }

    public interface OnChangeIdListener
    {
        /**
         * Called when the current location changes.
         *
         * @param source the source of the new location.
         * @param id     the new Id, can be none or the Id of the new location
         */
        public void onHasChangedId(ISourceManager.ISource source, @NonNull Optional<Id> id);
    }

    public interface OnChangeLocNameListener
    {
        /**
         * Called when the name of the current location changes.
         *
         * @param name the new name, can be none or the name of the new location
         */
        public void onHasChangedLocName(@NonNull Optional<String> name);
    }

    public interface OnClickListener
    {
        public void onHasClickedFile(ISourceManager.ISource source, DTO dto, View view);
    }

    public interface OnDoubleClickListener
    {
        public void onDoubleClick(ISourceManager.ISource source, DTO dto, View view);
    }

    /**
     * Both callbacks belong to one press: onHasLongPressed fires while held, onUpAfterLongPress
     * when the finger lifts afterwards.
     */
    public interface OnLongPressListener
    {
        void onHasLongPressed(ISourceManager.ISource source, DTO dto, View view);

        void onUpAfterLongPress(ISourceManager.ISource source, DTO dto, View view);
    }

    /**
     * LocationSettings describe the location (source, directory, first visible file) the FilePicker has to load.
     * <p>
     * Data can be missing and is then held as a null value.
     */
    public static class LocationSettings implements Serializable
    {
        /**
         * Every field may be null, meaning "not given"; the getters wrap them back into Optional,
         * so null never leaks to callers.
         */
        private final String       sourceId;
        private final Id           directory;
        private final Id           firstVisibleFile;
        /**
         * Boxed on purpose so that "unknown" (null) stays apart from false, and the bundle round
         * trip keeps all three states.
         */
        private final Boolean      setAsRoot;
        /**
         * The only mutable field; it is not final so setSourcesLocation can change it after
         * construction.
         */
        private       boolean      isSourcesLocation = false;

        /**
         * LocationSettings from Bundle Must use keys from asBundle to get stored information!
         *
         * @param data a bundle created by calling asBundle on {@link LocationSettings}
         */
        public LocationSettings(Bundle data)
        {
            // Keys read here must match the ones asBundle writes: "sourceId", "dir", "fvf",
            // "setAsRoot", "isSourcesLocation".
            String s = data.getString("sourceId");
            if (s != null)
            {
                sourceId = s;
            }
            else
            {
                sourceId = null;
            }
            s = data.getString("dir");
            if (s != null)
            {
                // A stored id string that does not parse yields null, the same as an absent key.
                this.directory = Id.parse(s).asNullable();
            }
            else
            {
                this.directory = null;
            }
            s = data.getString("fvf");
            if (s != null)
            {
                this.firstVisibleFile = Id.parse(s).asNullable();
            }
            else
            {
                this.firstVisibleFile = null;
            }
            // A missing key reads as -1, which maps to null; 0 maps to false, and 1 or any larger
            // value to true.
            int i = data.getInt("setAsRoot", -1);
            if (i >= 0)
            {
                setAsRoot = i > 0;
            }
            else
            {
                setAsRoot = null;
            }
            // A missing key reads as 0, so bundles without this flag load as not being a sources
            // location.
            if (data.getInt("isSourcesLocation", 0) > 0)
            {
                isSourcesLocation = true;
            }
            else
            {
                isSourcesLocation = false;
            }
        }


        /**
         * Unlike the Bundle constructor, this one rejects a null source id; the Optionals
         * themselves must not be null.
         */
        public LocationSettings(@NonNull String sId,
                                Optional<Id> firstId,
                                Optional<Id> secondId,
                                Optional<Boolean> thirdValue)
        {
            // Fails fast so getSourceId can keep its NonNull promise for objects built here.
            if (sId == null)
            {
                throw new NullPointerException("SourceId can't be null!");
            }
            this.sourceId = sId;
            this.directory = firstId.asNullable();
            this.firstVisibleFile = secondId.asNullable();
            this.setAsRoot = thirdValue.asNullable();
        }

        /**
         * Objects restored from a Bundle without "sourceId" can still return null here.
         */
        @NonNull
        public String getSourceId()
        {
            return sourceId;
        }

        public boolean isSourcesLocation()
        {
            return isSourcesLocation;
        }

        public void setSourcesLocation(boolean sourcesLocation)
        {
            this.isSourcesLocation = sourcesLocation;
        }

        /**
         * If is null, null is contained here, otherwise the id to the dir location of the present source.
         *
         * @return The id to the dir location of the present source, or null.
         */
        public Optional<Id> getDirectory()
        {
            // Wraps the field, which may be null, so callers must treat the result as possibly
            // empty rather than as always present.
            return Optional.some(this.directory);
        }

        /**
         * If is null, null is contained here, otherwise the id to the first visible file.
         *
         * @return The id to the first visible file, or null.
         */
        public Optional<Id> getFirstVisibleFile()
        {
            return Optional.some(this.firstVisibleFile);
        }

        /**
         * If is null, null is contained here, otherwise true or false, true if the location is set as root.
         *
         * @return Value for setAsRoot, or null.
         */
        public Optional<Boolean> isSetAsRoot()
        {
            return Optional.some(this.setAsRoot);
        }

        /**
         * Nullable convenience form; each null argument becomes an empty value.
         */
        public LocationSettings(@NonNull String sId, @Nullable Id firstId, @Nullable Id secondId, @Nullable Boolean thirdValue)
        {
            this(sId, Optional.some(firstId), Optional.some(secondId), Optional.some(thirdValue));
        }

        /**
         * Takes the id from the source itself; a null source throws before any field is set.
         */
        public LocationSettings(@NonNull ISourceManager.ISource source, @Nullable Id firstId, @Nullable Id secondId, @Nullable Boolean thirdValue)
        {
            this(source.getId(), Optional.some(firstId), Optional.some(secondId), Optional.some(thirdValue));
        }

        /**
         * You can use the keys given to get the informations inside the Bundle
         *
         * @return a bundle with all relevant information
         */
        public Bundle asBundle()
        {
            // Null fields are left out, so the Bundle constructor reads them back as null; a
            // Boolean is stored as the int 1 or 0.
            Bundle b = new Bundle();
            if (sourceId != null)
            {
                b.putString("sourceId", sourceId);
            }
            if (directory != null)
            {
                b.putString("dir", directory.toJson());
            }
            if (firstVisibleFile != null)
            {
                b.putString("fvf", firstVisibleFile.toJson());
            }
            if (setAsRoot != null)
            {
                b.putInt("setAsRoot", setAsRoot ? 1 : 0);
            }
            // Always written, even when false, unlike the optional fields above.
            b.putInt("isSourcesLocation", isSourcesLocation ? 1 : 0);
            return b;
        }
    }

    public interface OnHasFilesChangedListener
    {
        /**
         * @param hasFiles true, if files are visible
         */
        void onHasFilesChanged(final boolean hasFiles);
    }

    /**
     * Use the Id of the Source, to set a location in the FilePicker.
     *
     * @param locationSettings the LocationSettings, or null.
     */
    void load(@Nullable LocationSettings locationSettings);

    /**
     * Empty when no location is loaded, for example on the sources overview.
     */
    Optional<Id>               getCurrentLocation();
    Optional<LocationSettings> getLocationSettings();


    /**
     * Controls whether the source name is put in front of the location name passed to
     * OnChangeLocNameListener.
     */
    void useSourcePrefixForLocName(boolean useSourcePrefixForLocName);

    /**
     * Go one location up.
     *
     * @return A task, which goes up if the data source supports a directory tree.
     */
    Task<None> goUp();

    /**
     * @return true, if the user can navigate one folder up in the current location, otherwise false
     */
    boolean canGoUp();

    /**
     * @return true, if the current location has files in view
     */
    boolean currentLocationHasFiles();

    /**
     * The selectionmode by the user.
     *
     * @see SelectionStartMode
     */
    void setSelectionStartMode(SelectionStartMode selectionStartMode);

    /**
     * Change the current contentPadding of the FilePicker View.
     *
     * @param paddingLeftPx   Padding from the left in pixel
     * @param paddingTopPx    Padding from the top in pixel
     * @param paddingRightPx  Padding from the right in pixel
     * @param paddingBottomPx Padding from the bottom in pixel
     */
    void setContentPadding(int paddingLeftPx, int paddingTopPx, int paddingRightPx, int paddingBottomPx);

    /**
     * Sets the color which will be displayed while the filepicker is in work.
     *
     * @param color new color that will be displayed while the filepicker is in work.
     */
    void setLoadingColor(int color);

    /**
     * Set the Drawable for the Progressbar in the FilePicker
     *
     * @param drawable the Drawable to display
     */
    void setLoadingDrawable(Drawable drawable);

    /**
     * Set an alpha value for the loading drawable for the FilePicker.
     *
     * @param alpha the new Alpha of the loading Drawable
     */
    void setLoadingAlpha(float alpha);

    /**
     * Enables grayout of offline sources.
     *
     * @param grayoutOfflineFlag should offline sources be displayed grayed out or not
     */
    void setGrayoutOfflineSources(boolean grayoutOfflineFlag);

    /**
     * Sets and enables a filter for mimetypes.
     *
     * @param filter The new filter for the FilePicker. It allows the user to select one category.
     * @see DTMimeType.MimeType.Filter
     */
    void setFilterMimeType(DTMimeType.MimeType.Filter filter);

    /**
     * @return Returns true, if content is loading
     */
    boolean isWorkInProgress();

    /**
     * @return boolean Returns, if the filepicker has set the grayout for offline sources
     */
    boolean isGrayoutOfflineSources();

    /**
     * Returns the listener so the caller can keep the handle and later pass it to
     * unregisterListener.
     */
    OnHasFilesChangedListener registerOnHasFilesChangedListener(final OnHasFilesChangedListener listener);

    OnChangeLocNameListener registerOnChangeLocNameListener(final OnChangeLocNameListener listener);

    boolean unregisterOnChangeLocNameListener(final OnChangeLocNameListener locNameListener);

    OnChangeIdListener registerOnChangeIdListener(final OnChangeIdListener listener);

    boolean unregisterOnChangeIdListener(final OnChangeIdListener onChangeIdListener);

    OnClickListener registerOnClickListener(final OnClickListener listener);

    boolean unregisterOnClickListener(final OnClickListener listener);

    OnDoubleClickListener registerOnDoubleClickListener(final OnDoubleClickListener listener);

    boolean unregisterOnDoubleClickListener(final OnDoubleClickListener listener);

    OnLongPressListener registerOnLongPressListener(final OnLongPressListener listener);

    boolean unregisterOnLongPressListener(final OnLongPressListener listener);

    /**
     * Unregister a listener.
     *
     * @param listener the listener to unregister.
     * @return true if the listener was found and removed, otherwise false.
     */
    boolean unregisterListener(final OnHasFilesChangedListener listener);

    /**
     * Get the View of the filepicker.
     */
    View getView();

    /**
     * The scroll list used as the drag and drop target.
     */
    MVW_BasicScrollList getScrollListForDnD();

    /**
     * Notify the data set has changed so that view refreshes.
     */
    void notifyDataSetChanged();

    /**
     * Notify the data set is invalidated so that view refreshes.
     */
    void notifyDataSetInvalidated();

    /**
     * Select all visible items in the current location view.
     *
     * @return a {@link Task} which must be waited for
     */
    Task<List<DTOContainer>> selectAllInCurrentLocation();

    /**
     * Deselect all visible items in the current location view.
     *
     * @return a {@link Task} which must be waited for
     */
    public Task<List<DTOContainer>> deselectAllInCurrentLocation();

    /**
     * Deselect all selected items, also invisible ones in the current location view.
     */
    public void deselectAll();

    /**
     * Gets the current selection
     *
     * @return IFileSelection object of the file picker.
     */
    public IFileSelection getSelection();
}
