package de.brilaro.android.filepicker;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.android.sourcemanager.ISourceManager;

import std.Function;
import std.Result;

/**
 * Function that passes the values captured in getView, together with the Result it receives, to
 * SourceAdapterOnline.showOnlineStatus.
 */
public final class SourceAdapterOnlineStatusCallback implements Function {
    private final SourceAdapterOnline adapter;
    private final ViewGroup parent;
    private final ISourceManager.ISource item;
    private final ImageView iconView;
    private final TextView textView;
    private final int imgSize;

    public SourceAdapterOnlineStatusCallback(SourceAdapterOnline sourceAdapterOnline, ViewGroup viewGroup, ISourceManager.ISource iSource, ImageView imageView, TextView textView, int i) {
        this.adapter = sourceAdapterOnline;
        this.parent = viewGroup;
        this.item = iSource;
        this.iconView = imageView;
        this.textView = textView;
        this.imgSize = i;
    }

    @Override
    public final Object apply(Object obj) {
        // The argument must be a Result; the captured values keep their order.
        return this.adapter.showOnlineStatus(this.parent, this.item, this.iconView, this.textView, this.imgSize, (Result) obj);
    }
}
