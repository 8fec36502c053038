package de.brilaro.android.filepicker;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.android.sourcemanager.ISourceManager;

import std.Function;
import std.Result;

/**
 * Function that passes the values captured in getView, together with the Result it receives, to
 * SourceAdapterLocalOnlineMerged.showOnlineStatus.
 */
public final class SourceAdapterLocalOnlineMergedStatusCallback implements Function {
    private final SourceAdapterLocalOnlineMerged adapter;
    private final ViewGroup parent;
    private final ISourceManager.ISource item;
    private final ImageView iconView;
    private final TextView textView;
    private final int imgSize;

    public SourceAdapterLocalOnlineMergedStatusCallback(SourceAdapterLocalOnlineMerged sourceAdapterLocalOnlineMerged, ViewGroup viewGroup, ISourceManager.ISource iSource, ImageView imageView, TextView textView, int i) {
        this.adapter = sourceAdapterLocalOnlineMerged;
        this.parent = viewGroup;
        this.item = iSource;
        this.iconView = imageView;
        this.textView = textView;
        this.imgSize = i;
    }

    @Override
    public final Object apply(Object obj) {
        // The argument must be a Result, because the cast fails for any other type.
        return this.adapter.showOnlineStatus(this.parent, this.item, this.iconView, this.textView, this.imgSize, (Result) obj);
    }
}
