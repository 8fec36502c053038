/*
 * A vertical variant of MVBasic whose child placement, inner padding and first visible child all
 * come from an MLExperienceVert layout created during construction.
 */
package de.brilaro.android.core.ui.mvw.views;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modlay.MLExperienceVert;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

import std.Optional;

public class MVExperienceVert<CustomAdapter extends Adapter> extends MVBasic<CustomAdapter> {

    /**
     * Assigned in createLayoutStart during the superclass constructor; it has no initializer, so
     * it keeps that value when this class's fields are initialized.
     */
    private MLExperienceVert mLayout;

    public MVExperienceVert(Context ctx) {
        super(ctx);
    }

    protected int getDesiredRowHeight() {
        return UIProperties.dipToPix(150.f);
    }

    protected int getDesiredColumnWidth() { return UIProperties.dipToPix(150.f); }

    @Override
    protected ModularLayout<ModularLayoutParams> createLayoutStart() {
        mLayout = new MLExperienceVert(this);
        return (ModularLayout<ModularLayoutParams>) (ModularLayout) mLayout;
    }

    @Override public void setPaddingBetweenChildren(int pixel) {
        mLayout.setPaddingInner(pixel);
    }

    @Override public int getPaddingBetweenChildren() { return mLayout.getPaddingInner();}

    /**
     * Replaces the base version, which only wraps the last child in the group.
     */
    @Override public Optional<View> getFirstVisibleChild() { return mLayout.getFirstVisibleChild(); }
}
