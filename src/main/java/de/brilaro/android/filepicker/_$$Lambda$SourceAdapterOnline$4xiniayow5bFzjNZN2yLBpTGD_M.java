package de.brilaro.android.filepicker;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.android.sourcemanager.ISourceManager;

import std.Function;
import std.Result;

/**
 * Function that passes the values captured in getView, together with the Result it receives, to
 * the SourceAdapterOnline lambda method.
 */
public final /* synthetic */ class _$$Lambda$SourceAdapterOnline$4xiniayow5bFzjNZN2yLBpTGD_M implements Function {
    private final /* synthetic */ SourceAdapterOnline f$0;
    private final /* synthetic */ ViewGroup f$1;
    private final /* synthetic */ ISourceManager.ISource f$2;
    private final /* synthetic */ ImageView f$3;
    private final /* synthetic */ TextView f$4;
    private final /* synthetic */ int f$5;

    public /* synthetic */ _$$Lambda$SourceAdapterOnline$4xiniayow5bFzjNZN2yLBpTGD_M(SourceAdapterOnline sourceAdapterOnline, ViewGroup viewGroup, ISourceManager.ISource iSource, ImageView imageView, TextView textView, int i) {
        this.f$0 = sourceAdapterOnline;
        this.f$1 = viewGroup;
        this.f$2 = iSource;
        this.f$3 = imageView;
        this.f$4 = textView;
        this.f$5 = i;
    }

    @Override
    public final Object apply(Object obj) {
        // The argument must be a Result; the captured values keep their order.
        return this.f$0._lambda$getView$1$SourceAdapterOnline(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, (Result) obj);
    }
}
