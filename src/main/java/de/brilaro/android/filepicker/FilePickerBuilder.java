/*
 * Collects file picker options through chained setters, each of which returns the builder, and
 * turns them into an ImplFilePickerBasic in build. Bitmap info providers accumulate across calls.
 * The root view type, file view type and selection start mode keep only the last value set.
 */
package de.brilaro.android.filepicker;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.views.IBitmapInfoProvider;

import java.util.ArrayList;
import java.util.List;

public class FilePickerBuilder {
    private final ContextProvider mController;
    private List<IBitmapInfoProvider> mBitmapInfoProviders = new ArrayList<>();
    /**
     * Defaults are a centered grid root with no text and a horizontal scroll list for files, each
     * made with its own Builder defaults.
     */
    private FilePickerSettings.ViewTypeRoot mViewTypeRoot = new FilePickerSettings.VTR_CenteredGrid.Builder().create();
    private FilePickerSettings.ViewTypeFiles mViewTypeFiles = new FilePickerSettings.VTF_ScrollListHorz.Builder().create();
    private IFilePicker.SelectionStartMode mSelectionStartMode = IFilePicker.SelectionStartMode.NONE;
    private ServicePermissions<?> mServicePermissions;

    public FilePickerBuilder(ContextProvider c, ServicePermissions<?> sp){
        mController = c;
        mServicePermissions=sp;
    }

    public FilePickerBuilder addBitmapInfoProvider(IBitmapInfoProvider provider){
        mBitmapInfoProviders.add(provider);
        return this;
    }

    /**
     * Appends every entry; a null list makes addAll throw a NullPointerException.
     */
    public FilePickerBuilder addBitmapInfoProvider(List<IBitmapInfoProvider> providers){
        mBitmapInfoProviders.addAll(providers);
        return this;
    }

    public FilePickerBuilder setViewTypeRoot(FilePickerSettings.ViewTypeRoot viewTypeRoot){
        mViewTypeRoot=viewTypeRoot;
        return this;
    }

    public FilePickerBuilder setViewTypeFiles(FilePickerSettings.ViewTypeFiles viewTypeFiles){
        mViewTypeFiles=viewTypeFiles;
        return this;
    }

    public FilePickerBuilder setSelectionStartMode(IFilePicker.SelectionStartMode selectionStartMode){
        mSelectionStartMode=selectionStartMode;
        return this;
    }

    /**
     * The view types go to the constructor, and the providers and start mode are applied
     * afterwards. Each call constructs a new ImplFilePickerBasic from the options as they stand at
     * that moment.
     */
    public IFilePicker build() {
        ImplFilePickerBasic implFilePickerBasic = new ImplFilePickerBasic(mController, mServicePermissions, mViewTypeRoot, mViewTypeFiles);
        implFilePickerBasic.addBitmapInfoProvider(mBitmapInfoProviders);
        implFilePickerBasic.setSelectionStartMode(mSelectionStartMode);
        return implFilePickerBasic;
    }
}
