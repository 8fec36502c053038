/*
 * A product tile inflated on a worker thread and attached on the main thread, with a condition
 * signalled when inflation finishes. Every setter waits on that condition before posting its
 * changes with main.run. The brand area shows either the text frame with the title or the flag
 * image; setTitle and setBrandFlag each show one and hide the other, so the last call decides
 * which is visible.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.core.concurrent.SimpleCondition;

import std.annotations.NotInMain;

public class ViewTileProduct extends MaskedFrameLayout {

    private View mContent;
    private TextView mTitle;
    private ViewResourceImage mImage;
    private ViewResourceImage mBrandFlag;
    private ViewGroup mBrandTextFrame;
    /**
     * Signalled at the end of the async inflation, after adding the content has been queued.
     */
    private final SimpleCondition mLoaded = new SimpleCondition();


    public ViewTileProduct(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        UIController.asyncViewInit(() -> {
            mContent = LayoutInflater.from(context).inflate(R.layout.tile_product, null);

            mTitle = mContent.findViewById(R.id.product_title);
            mImage = mContent.findViewById(R.id.product_image);
            mBrandTextFrame = mContent.findViewById(R.id.product_tile_brand_text);
            mBrandFlag = mContent.findViewById(R.id.product_tile_brand_flag);
            // Added with default layout params; the signal below may fire before the add has run
            // on the main thread.
            main.run(() -> addView(mContent));
            mLoaded.signal();

        });
        setWillNotDraw(false);
    }

    public ViewTileProduct(@NonNull Context context) {
        this(context, null);
    }


    public ViewTileProduct(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);


    }

    @NotInMain
    public void setTitle(String title) {
        mLoaded.awaitUninterruptibly();

        // HTML is parsed on the calling thread; only the widget updates are posted.
        Spanned content = WDYHtml.fromHtml(title, android.text.Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler());
        main.run(() -> {
            mBrandTextFrame.setVisibility(View.VISIBLE);
            mBrandFlag.setVisibility(View.GONE);
            mTitle.setText(content);
        });

    }


    public void setBrandFlag(int resId) {
        mLoaded.awaitUninterruptibly();

        // Shows the flag image and hides the text frame, the reverse of what setTitle does.
        main.run(() -> {
            mBrandFlag.setVisibility(View.VISIBLE);
            mBrandTextFrame.setVisibility(View.GONE);
            mBrandFlag.setImageResource(resId);
        });
    }

    @NotInMain
    public void setImage(int id) {
        mLoaded.awaitUninterruptibly();

        main.run(() -> mImage.setImageResource(id));
    }

    /**
     * Blocks the caller until the child view fields have been assigned.
     */
    public void isLoaded() {
        mLoaded.awaitUninterruptibly();

    }

}
