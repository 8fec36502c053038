package de.brilaro.android.views;

import android.content.Context;

/**
 * An icon/text view whose icons are {@link ViewImage2}s (one line of text).
 */
public class ViewImagesText extends ViewIcosText<ViewImage2> {
    public ViewImagesText(Context context) {
        this(context, 1);
    }

    public ViewImagesText(Context context, int lines) {
        super(context, lines);
    }

    @Override
    protected ViewImage2 createIco(int icoIdx) {
        return new ViewImage2(getContext());
    }

    /**
     * Shows the loading state: clears the images of all icons and shows the spinner.
     */
    public void setToLoadingAll() {
        for (int i = 0; i < getIcoCount(); i++) {
            getIco(i).clearImage();
        }
        setStateLoading();
        invalidate();
    }
}
