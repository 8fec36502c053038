/*
 * A horizontal fixed-size grid on top of MVBasic: an MLGridHorzFixedSize layout is created at
 * construction with the desired column width and row height, and each setter forwards to it to
 * change padding or cell sizing.
 */
package de.brilaro.android.core.ui.mvw.views;

import android.content.Context;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modlay.MLGridHorzFixedSize;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

public class MVGridHorzFixedSize extends MVBasic {

    /**
     * Assigned in createLayoutStart during the superclass constructor and left unchanged by field
     * initialization, since it has no initializer.
     */
    private MLGridHorzFixedSize mLayout;

    public MVGridHorzFixedSize(Context ctx) {
        super(ctx);
    }

    /**
     * createLayoutStart calls this inside the superclass constructor, so overrides must not depend
     * on subclass fields; the default is 150 dp converted to pixels.
     */
    protected int getDesiredRowHeight() {
        return UIProperties.dipToPix(150.f);
    }

    protected int getDesiredColumnWidth() {
        return UIProperties.dipToPix(150.f);
    }

    @Override
    protected ModularLayout<ModularLayoutParams> createLayoutStart() {
        mLayout = new MLGridHorzFixedSize(this, getDesiredColumnWidth(), getDesiredRowHeight());
        return (ModularLayout<ModularLayoutParams>) (ModularLayout) mLayout;
    }

    @Override
    public void setPaddingBetweenChildren(int pixel) {
        mLayout.setPaddingInner(pixel);
    }

    @Override public int getPaddingBetweenChildren() {
        return mLayout.getPaddingInner();
    }

    public void setDesiredSize(int rowHeight, int columnWidth) {
        mLayout.setDesiredSize(rowHeight, columnWidth);
    }

    public void setDesiredRowsCountAndColumnWidth(int rowsCount, int columnWidth) {
        mLayout.setDesiredRowsCountAndColumnWidth(rowsCount, columnWidth);
    }

    public void setDesiredRowsCountAndAspectRatio(int rowsCount, float aspectRatio) {
        mLayout.setDesiredRowsCountAndAspectRatio(rowsCount, aspectRatio);
    }

    public void setDesiredRowHeightAndAspectRatio(int rowHeight, float aspectRatio) {
        mLayout.setDesiredRowHeightAndAspectRatio(rowHeight, aspectRatio);
    }
}
