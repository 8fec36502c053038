/*
 * Tracks where the user is in choosing a photo product on the start screen: the current
 * ChoiceLevel, the chosen PhotoFormat and PhotoPaper, and a WallDecoSelection that mirrors them as
 * material, aspect and paper. getChoices yields one cloned state per option at the current level.
 * The picked clone moves on with nextChoice, and prevChoice steps back; both return new states
 * instead of changing this one. The chosen format decides which levels exist, via
 * ChoiceLevel.getValidValues. The current level decides which title and which tile, choice or full
 * view is built.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint.ViewFull_FindFilial;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart.WallDecoSelection;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.Collections;

public class SelectionStatePhotos implements ISelectionState {

    /**
     * Stays FORMAT when built from a product name; the full constructor overrides it.
     */
    private ChoiceLevel mChoiceLevel = ChoiceLevel.FORMAT;
    private WallDecoSelection mWallDecoSelection;
    /**
     * True when the start screen's first page already shows this product. It blocks the step back
     * to the first level and, for instant print, adds a PAPER level.
     */
    private boolean mIsProductOnFirstStartscreenPage = false;

    private PhotoFormat mFormat;
    private PhotoPaper mPaper;

    public SelectionStatePhotos(PhotoFormat photoFormat, PhotoPaper photoPaper, WallDecoSelection wallDecoSelection, ChoiceLevel choiceLevel, boolean isProductOnFirstStartscreenPage) {
        mFormat = photoFormat;
        mPaper = photoPaper;
        mWallDecoSelection = wallDecoSelection;
        mChoiceLevel = choiceLevel;
        mIsProductOnFirstStartscreenPage = isProductOnFirstStartscreenPage;
    }

    /**
     * Leaves format and paper null and the level at FORMAT. An empty name skips the lookup, and
     * the flag is set only when the named product is PHOTO.
     */
    public SelectionStatePhotos(String selectedProductName) {
        if (!selectedProductName.isEmpty()) {
            Product selectedProduct = Product.fromName(selectedProductName);
            if (selectedProduct != null && selectedProduct.equals(getProduct())) {
                mIsProductOnFirstStartscreenPage = true;
            }
        }
        mWallDecoSelection = new WallDecoSelection(null);
    }

    @Override
    public Product getProduct() {
        return Product.PHOTO;
    }

    @Override
    public ISelectionState nextChoice() {
        // Example: with a PosterPanorama format at PAPER the levels are FORMAT, PAPER, SIZE, so
        // nextIx is 2 and the clone moves to SIZE. With a Photoprint format the only level is
        // FORMAT, nextIx is 1 and null is returned.
        ChoiceLevel[] valuesOrdered = ChoiceLevel.getValidValues(mFormat, mIsProductOnFirstStartscreenPage);
        int nextIx = Collections.indexOf(valuesOrdered, mChoiceLevel) + 1;

        if (nextIx < valuesOrdered.length) {
            SelectionStatePhotos clone = clone();
            clone.mChoiceLevel = valuesOrdered[nextIx];

            return clone;
        }
        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        ChoiceLevel[] valuesOrdered = ChoiceLevel.getValidValues(mFormat, mIsProductOnFirstStartscreenPage);
        int prevIx = Collections.indexOf(valuesOrdered, mChoiceLevel) - 1;


        SelectionStatePhotos clone = null;
        if (prevIx >= 0) {
            // On the first start screen page, stepping back to index 0 ends the choice with null.
            // For example, instant print at PAPER has levels FORMAT, PAPER, which gives prevIx 0.
            if ((prevIx == 0) && mIsProductOnFirstStartscreenPage) {
                return null;
            }

            clone = clone();
            // Runs while the clone still holds the current level, so leaving SIZE clears size and
            // article id; setting the level first would skip that reset.
            clone.resetChoice();
            clone.mChoiceLevel = valuesOrdered[prevIx];
        }

        return clone;
    }

    /**
     * Acts only at the SIZE level; format and paper stay as chosen.
     */
    public void resetChoice() {
        if (mChoiceLevel == ChoiceLevel.SIZE) {
            //Reset size and articleId if we go back
            mWallDecoSelection.setArticleId(null);
            mWallDecoSelection.setSize(null);
        }
    }

    @Override
    public String getActionBarTitle(ViewContext viewContext) {
        switch (mChoiceLevel) {
            case FORMAT:
                return viewContext.getContext().getString(R.string.nav_formats);
            case PAPER:
                return viewContext.getContext().getString(R.string.as_timeline_paper);
            // At SIZE the title comes from the chosen format, so mFormat must be set.
            case SIZE:
                return mFormat.getActionbarTitle();
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public String getPageTitle(ViewContext viewContext) {
        // SIZE has no page title and throws, as every level a switch here does not handle does.
        switch (mChoiceLevel) {
            case FORMAT:
                return getProduct().getTitle(viewContext);
            case PAPER:
                return mFormat.getTitle();
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public AbsViewStart createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState switchToNextState) {
        switch (mChoiceLevel) {
            case FORMAT:
                return new ViewTile_PhotoFormat(viewContext, this, switchToNextState);
            case PAPER:
                return new ViewTile_PhotoPaper(viewContext, this, switchToNextState);
            case SIZE:
                break;
            default:
                break;
        }
        throw new IllegalStateException();
    }

    @Override
    public AbsViewSelState createChoiceView(ViewContext viewContext) {
        switch (mChoiceLevel) {
            case FORMAT:
            case PAPER:
                return new ViewSelStateChoicePage(viewContext, this);
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public AbsViewStart createFullView(ViewContext viewContext) {
        switch (mChoiceLevel) {
            case FORMAT:
                return new ViewFull_Products(viewContext, this);
            case PAPER:
                // Instant print reached from the first start screen page shows ViewFull_FindFilial
                // at PAPER instead of a paper list.
                if ((mFormat.getPageType() == PageType.INSTANTPRINT) && mIsProductOnFirstStartscreenPage) {
                    return new ViewFull_FindFilial(viewContext, this);
                }

                return new ViewSelStateFullChoicePage(viewContext, this);
            case SIZE:
                return new ViewFull_PhotoChooseSize(viewContext, this);
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Needs mFormat to be set. Panorama posters get their own info view; every other category gets
     * the photo view.
     */
    public ViewProductInfo createProductInfoView(ViewContext viewContext) throws InterruptedException {
        if (mFormat.getArticleCategory() == ArticleCategory.PosterPanorama) {
            ViewProductInfo_Panoramas viewProductInfoPanoramas = new ViewProductInfo_Panoramas(viewContext.getContext());
            viewProductInfoPanoramas.setPhotoFormat(viewContext, mFormat);
            return viewProductInfoPanoramas;
        } else {
            ViewProductInfo_Photo viewProductInfoPhoto = new ViewProductInfo_Photo(viewContext.getContext());
            viewProductInfoPhoto.setPhotoFormat(viewContext, mFormat);
            return viewProductInfoPhoto;
        }
    }

    @Override
    public View createFooter(ViewContext viewContext) {
        return null;
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
        // With no format chosen, the first valid format that has a category supplies the
        // disclaimer, so INSTANT_PRINT is passed over. The result is null when no format
        // qualifies, or when the chosen format has no category.
        if (mFormat == null) {
            // show any disclaimer for this product
            java.util.List<PhotoFormat> validFormats = PhotoFormat.getValidValues(viewContext);
            for (PhotoFormat photoFormat : validFormats) {
                if (photoFormat.getArticleCategory() != null) {
                    return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, photoFormat.getArticleCategory(), PriceListCategories.allCategories());
                }
            }
        } else if (mFormat.getArticleCategory() != null) {
            return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, mFormat.getArticleCategory(), PriceListCategories.allCategories());
        }
        return null;
    }

    @Override
    public SelectionStatePhotos clone() {
        // Format and paper are shared by reference, while the wall deco selection is cloned rather
        // than shared, because setFormat, setPaper and resetChoice write into it.
        return new SelectionStatePhotos(mFormat, mPaper, mWallDecoSelection.clone(), mChoiceLevel, mIsProductOnFirstStartscreenPage);
    }

    /**
     * All five fields take part, so two states at the same level with different choices are not
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SelectionStatePhotos other = (SelectionStatePhotos) obj;
        if (!Objects.equals(mChoiceLevel, other.mChoiceLevel)) {
            return false;
        }
        if (!Objects.equals(mFormat, other.mFormat)) {
            return false;
        }
        if (!Objects.equals(mPaper, other.mPaper)) {
            return false;
        }
        if (!Objects.equals(mWallDecoSelection, other.mWallDecoSelection)) {
            return false;
        }
        if ( ! Objects.equals(mIsProductOnFirstStartscreenPage, other.mIsProductOnFirstStartscreenPage)){
            return false;
        }
        return true;
    }

    public PhotoFormat getFormat() {
        return mFormat;
    }

    /**
     * format must not be null. Besides storing it, this copies its category as material and its
     * aspect, null for all but panoramas, into the wall deco selection.
     */
    public void setFormat(PhotoFormat format) {
        mFormat = format;
        mWallDecoSelection.setMaterial(format.getArticleCategory());
        mWallDecoSelection.setAspect(format.getAspectCategory());
    }

    public PhotoPaper getPaper() {
        return mPaper;
    }

    /**
     * Accepts null and then also clears the paper in the wall deco selection.
     */
    public void setPaper(PhotoPaper paper) {
        mPaper = paper;
        mWallDecoSelection.setPaper(paper == null ? null : paper.getArticlePaper());
    }


    public WallDecoSelection getWallDecoSelection() {
        return mWallDecoSelection;

    }

    @Override
    public List<ISelectionState> getChoices(ViewContext viewContext) {
        List<ISelectionState> choices = new ArrayList<>();
        switch (mChoiceLevel) {
            case FORMAT:
                // Each option is a clone at the same level with one format set; nextChoice on the
                // picked clone then advances it.
                for (PhotoFormat photoFormat : PhotoFormat.getValidValues(viewContext)) {
                    SelectionStatePhotos clonedProduct = clone();
                    clonedProduct.setFormat(photoFormat);
                    choices.add(clonedProduct);
                }
                break;
            case PAPER:
                // Papers depend on the chosen format, so mFormat must be set at this level.
                for (PhotoPaper photoPaper : PhotoPaper.getValidValues(viewContext, getFormat())) {
                    SelectionStatePhotos clonedProduct = clone();
                    clonedProduct.setPaper(photoPaper);
                    choices.add(clonedProduct);
                }
                break;
            // SIZE yields an empty list; its full view is ViewFull_PhotoChooseSize.
            case SIZE:
            default:
                break;
        }
        return choices;
    }

    @Override
    public View createTeaser(ViewContext viewContext, IParentScrollController parentScrollController) {

        return null;
    }

    enum ChoiceLevel {
        FORMAT,
        PAPER,
        SIZE;

        static ChoiceLevel[] getValidValues(PhotoFormat photoformat, boolean isProductOnFirstStartscreenPage) {
            // Before a format is chosen, all three levels count as possible.
            if (photoformat == null) {
                return ChoiceLevel.values();
            }

            // Page type is checked first because INSTANT_PRINT has a null category, and a switch
            // on a null enum throws NullPointerException.
            if (photoformat.getPageType() == PageType.INSTANTPRINT) {
                if (isProductOnFirstStartscreenPage) {
                    return new ChoiceLevel[]{FORMAT, PAPER};
                } else {
                    return new ChoiceLevel[]{FORMAT};
                }
            } else {
                // Plain and creative prints stop after FORMAT; panorama posters go on to paper and
                // size. Any other category throws.
                switch (photoformat.getArticleCategory()) {
                    case Photoprint:
                    case PrintCreative:
                        return new ChoiceLevel[]{FORMAT};
                    case PosterPanorama:
                        return new ChoiceLevel[]{FORMAT, PAPER, SIZE};
                    default:
                        throw new IllegalArgumentException();
                }
            }
        }
    }
}
