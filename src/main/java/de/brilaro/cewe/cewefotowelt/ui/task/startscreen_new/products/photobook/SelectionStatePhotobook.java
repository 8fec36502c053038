/*
 * Drives the photobook branch of the start screen as a three-step selection: format, then paper,
 * then cover. Each state records its current step and the picks made so far. nextChoice and
 * prevChoice return shallow copies one step further or back, and getChoices returns one copy per
 * option at the current step with that option filled in. The step decides which titles, views and
 * disclaimer config are produced, and later steps read earlier picks, so the paper step needs a
 * format and the cover step needs both.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photobook;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

public class SelectionStatePhotobook implements ISelectionState {

    /**
     * Starts at the format step. The enum's ordinal order drives nextChoice and prevChoice, so
     * reordering it changes navigation.
     */
    ChoiceLevel mChoiceLevel = ChoiceLevel.CHOOSE_FORMAT;
    BookFormat mFormat;
    BookPaper mPaper;
    BookCover mCover;

    private enum ChoiceLevel {
        CHOOSE_FORMAT,
        CHOOSE_PAPER,
        CHOOSE_COVER,
    }

    public SelectionStatePhotobook() {
    }

    public SelectionStatePhotobook(ChoiceLevel choiceLevel, BookFormat mFormat, BookPaper mPaper, BookCover mCover) {
        mChoiceLevel = choiceLevel;
        this.mFormat = mFormat;
        this.mPaper = mPaper;
        this.mCover = mCover;
    }

    @Override
    public Product getProduct() {
        return Product.PHOTOBOOK;
    }

    @Override
    public ISelectionState nextChoice() {
        // For example, CHOOSE_FORMAT (0) moves to CHOOSE_PAPER (1), while CHOOSE_COVER (2) gives
        // 3, which is past the last step, so null is returned.
        int nextAst = mChoiceLevel.ordinal() + 1;
        if (nextAst < ChoiceLevel.values().length) {
            // The copy keeps the same format, paper and cover objects; only the step changes, and
            // this instance stays untouched.
            SelectionStatePhotobook clone = clone();
            clone.mChoiceLevel = ChoiceLevel.values()[nextAst];
            return clone;
        }
        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        // From CHOOSE_FORMAT the index becomes -1, so there is no earlier step and null is
        // returned.
        int nextAst = mChoiceLevel.ordinal() - 1;
        if (nextAst >= 0) {
            SelectionStatePhotobook clone = clone();
            clone.mChoiceLevel = ChoiceLevel.values()[nextAst];
            return clone;
        }
        return null;

    }

    @Override
    public String getActionBarTitle(ViewContext context) {
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                return context.getContext().getString(R.string.nav_formats);
            case CHOOSE_PAPER:
                return context.getContext().getString(R.string.as_timeline_paper);
            case CHOOSE_COVER:
                return context.getContext().getString(R.string.as_timeline_cover);
        }
        // Only reachable if ChoiceLevel gains a value that none of the cases above handles.
        throw new IllegalStateException();
    }

    @Override
    public String getPageTitle(ViewContext context) {
        // Each step titles the page with the previous pick: the product at the format step, the
        // chosen format at the paper step, and the chosen paper at the cover step. Those fields
        // must therefore be set first.
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                return getProduct().getTitle(context);
            case CHOOSE_PAPER:
                return mFormat.getTitle();
            case CHOOSE_COVER:
                return mPaper.getTitle();
        }
        throw new IllegalStateException();
    }

    @Override
    public AbsViewStart createTileView(ViewContext context, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                return new ViewTile_BookFormat(context, this, listener);
            case CHOOSE_PAPER:
                return new ViewTile_BookPaper(context, this, listener);
            case CHOOSE_COVER:
                return new ViewTile_BookCover(context, this, listener);
        }
        throw new IllegalStateException();
    }

    @Override
    public AbsViewSelState createChoiceView(ViewContext context) {
        // Every step uses the same choice page; only the full view differs between the format step
        // and the later steps.
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
            case CHOOSE_PAPER:
            case CHOOSE_COVER:
                return new ViewSelStateChoicePage(context, this);
        }
        throw new IllegalStateException();
    }

    @Override
    public AbsViewStart createFullView(ViewContext context) {
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                return new ViewFull_Products(context, this);
            case CHOOSE_PAPER:
            case CHOOSE_COVER:
                return new ViewSelStateFullChoicePage(context, this);
        }
        throw new IllegalStateException();
    }

    @Override
    public View createFooter(ViewContext context) {
        return null;
    }

    @Override
    public View createTeaser(ViewContext context, IParentScrollController parentScrollController) {
        return null;
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext context) {
        // A disclaimer config is returned only at the cover step; every other step returns null.
        switch (mChoiceLevel) {
            case CHOOSE_COVER:
                return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL,
                        ArticleCategory.A6Across,
                        PriceListCategories.allCategories());
        }

        return null;
    }


    public BookFormat getFormat() {
        return mFormat;
    }

    public void setFormat(BookFormat mFormat) {
        this.mFormat = mFormat;
    }

    public BookPaper getPaper() {
        return mPaper;
    }

    public void setPaper(BookPaper mPaper) {
        this.mPaper = mPaper;
    }

    public BookCover getCover() {
        return mCover;
    }

    public void setCover(BookCover mCover) {
        this.mCover = mCover;
    }

    @Override
    public SelectionStatePhotobook clone() {
        // A shallow copy: the BookFormat, BookPaper and BookCover instances are shared with this
        // state, not duplicated.
        return new SelectionStatePhotobook(mChoiceLevel, mFormat, mPaper, mCover);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SelectionStatePhotobook that = (SelectionStatePhotobook) o;
        // Compares the step and all three picks, each by its own equals, so two states reached
        // through the same picks compare equal.
        return Objects.equals(mChoiceLevel, that.mChoiceLevel) && Objects.equals(mFormat, that.mFormat) && Objects.equals(mPaper, that.mPaper) && Objects.equals(mCover, that.mCover);
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext vc) {
        List<ISelectionState> l = new ArrayList<ISelectionState>();
        // Each option becomes a copy that stays at the current step with only that step's pick
        // set; moving on is left to nextChoice.
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                for (BookFormat b : BookFormat.getValidValues(vc)) {
                    SelectionStatePhotobook cl = clone();
                    cl.setFormat(b);
                    l.add(cl);
                }
                break;
            case CHOOSE_PAPER:
                // Papers are filtered by the format already stored in this state.
                for (BookPaper b : BookPaper.getValidValues(vc, getFormat())) {
                    SelectionStatePhotobook cl = clone();
                    cl.setPaper(b);
                    l.add(cl);
                }
                break;
            case CHOOSE_COVER:
                // Covers are looked up for the chosen format and paper together.
                for (BookCover b : BookCover.getValidValues(vc, getFormat(), getPaper())) {
                    SelectionStatePhotobook cl = clone();
                    cl.setCover(b);
                    l.add(cl);
                }
                break;
        }
        return l;
    }


}
