/*
 * Holds the start-screen selection for the postcard product, whose only state is the chosen
 * PostcardFormat. It supplies the view for each step: a format tile, a choice page and the full
 * products view. getChoices turns each valid format into a cloned state with that format set.
 * nextChoice and prevChoice both return null, so there is no step before or after this one, and no
 * footer or teaser is offered. Equality rests only on the class and the format.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.postcard;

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
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.ArrayList;
import java.util.List;

public class SelectionStatePostcard implements ISelectionState {
    private PostcardFormat mFormat;

    /**
     * Leaves the format null. getChoices still works on such a state because every clone gets its
     * format set.
     */
    public SelectionStatePostcard() {
    }

    public SelectionStatePostcard(PostcardFormat format) {
        mFormat = format;
    }

    @Override
    public Product getProduct() {
        return Product.POSTCARD;
    }

    @Override
    public String getActionBarTitle(ViewContext viewContext) {
        // The action bar shows the generic formats label, while the page title below comes from
        // the product.
        return viewContext.getContext().getString(R.string.nav_formats);
    }

    @Override
    public String getPageTitle(ViewContext viewContext) {
        return getProduct().getTitle(viewContext);
    }

    @Override
    public View createTileView(ViewContext viewContext,
                               ViewSelStateChoicePage.ListenerSwitchToNextState uiStateSwitcher) {
        // The tile reads its format from this state, so the format must be non-null before the
        // tile's content is built.
        return new ViewTile_PostcardFormat(viewContext, this, uiStateSwitcher);
    }

    @Override
    public AbsViewSelState createChoiceView(ViewContext viewContext) {
        return new ViewSelStateChoicePage(viewContext, this);
    }

    @Override
    public AbsViewStart createFullView(ViewContext viewContext) {
        return new ViewFull_Products(viewContext, this);
    }

    @Override
    public ISelectionState nextChoice() {
        // Null means there is no further selection step.
        // ViewTile_PostcardFormat.switchToNextChoice relies on this to open template selection or
        // the editor.
        return null;
    }

    @Override
    public ISelectionState prevChoice() {
        return null;
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext viewContext) {
        // Uses the postage disclaimer type for the postcards category, unlike the product-info
        // dialog, which sets the normal type.
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.PORTO, ArticleCategory.Postcards,
                PriceListCategories.allCategories());
    }

    @Override
    public SelectionStatePostcard clone() {
        // Only the format reference is copied. It is an enum constant, so the copy and this state
        // share nothing they could change.
        return new SelectionStatePostcard(mFormat);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        SelectionStatePostcard other = (SelectionStatePostcard) o;
        // Reference comparison is enough because formats are enum constants. Two states that both
        // have a null format compare equal.
        if (other.getFormat() != mFormat) {
            return false;
        }
        return true;
    }

    @Override
    public View createFooter(ViewContext viewContext) {
        return null;
    }

    @Override
    public View createTeaser(ViewContext viewContext, IParentScrollController controller) {
        return null;
    }

    public PostcardFormat getFormat() {
        return mFormat;
    }

    public void setFormat(PostcardFormat format) {
        mFormat = format;
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext viewContext) {
        List<ISelectionState> result = new ArrayList<>();
        // Yields one choice per valid format, in the sorted order from getValidValues, and an
        // empty list when no format's article resolves.
        for (PostcardFormat productFormat : PostcardFormat.getValidValues(viewContext)) {
            // Cloning before setFormat leaves this state's own format unchanged.
            SelectionStatePostcard choice = clone();
            choice.setFormat(productFormat);
            result.add(choice);
        }
        return result;
    }
}
