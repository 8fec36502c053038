/*
 * Models the two steps of the greeting card wizard: first a card format is chosen, then an event
 * for that format. Each step is a SelectionStateCards whose ChoiceLevel selects the title, tile,
 * choice view, full view and footer it produces. nextChoice and prevChoice return copies moved one
 * level along the enum. getChoices returns one copy per available format or event with that value
 * filled in, so a chosen format is carried forward into the EVENT level. At EVENT level the event
 * list for the current format is loaded into mLastCardEvents, which createFooter reads to decide
 * whether to show the error footer.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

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
import de.brilaro.core.lang.Objects;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DSErr;

public class SelectionStateCards implements ISelectionState
{
    /**
     * Wizard steps in order; nextChoice and prevChoice move by ordinal, so the position of a
     * constant here is its position in the wizard.
     */
    private enum ChoiceLevel
    {
        FORMAT, EVENT
    }

    /**
     * A new state starts at the format step.
     */
    ChoiceLevel mChoiceLevel = ChoiceLevel.FORMAT;

    /**
     * Must be set before the state reaches EVENT level, because getPageTitle dereferences it there
     * and the event lookup reads it.
     */
    CardFormat mFormat;
    CardEvent  mEvent;

    public SelectionStateCards()
    {
    }

    /**
     * Used by clone; the format and event objects are passed by reference, so the new state shares
     * them with its source.
     */
    public SelectionStateCards(ChoiceLevel level, CardFormat format, CardEvent cardEvent)
    {
        mChoiceLevel = level;
        mFormat = format;
        mEvent = cardEvent;
    }

    @Override
    public Product getProduct()
    {
        return Product.GREETING_CARDS;
    }

    @Override
    public ISelectionState nextChoice()
    {
        // Example: FORMAT has ordinal 0, so nextlvl is 1 and the copy is at EVENT; from EVENT
        // nextlvl is 2, which equals the number of levels, so null signals that there is no
        // further step.
        int nextlvl = mChoiceLevel.ordinal() + 1;
        if (nextlvl >= ChoiceLevel.values().length)
        {
            return null;
        }
        // Returns a modified copy rather than changing this state, so the caller's current state
        // stays usable for going back.
        SelectionStateCards nextState = clone();
        nextState.mChoiceLevel = ChoiceLevel.values()[nextlvl];

        return nextState;
    }

    @Override
    public ISelectionState prevChoice()
    {
        // From FORMAT the index is -1, so null means there is no earlier step; from EVENT the
        // index is 0 and the copy is at FORMAT.
        int nextlvl = mChoiceLevel.ordinal() - 1;
        if (nextlvl < 0)
        {
            return null;
        }
        SelectionStateCards nextState = clone();
        nextState.mChoiceLevel = ChoiceLevel.values()[nextlvl];

        return nextState;
    }

    @Override
    public String getActionBarTitle(ViewContext v)
    {
        switch(mChoiceLevel)
        {
            case FORMAT:
                return v.getContext().getString(R.string.card_wizard_step_choose_format_title);
            case EVENT:
                return v.getContext().getString(R.string.card_wizard_step_choose_event_title);
        }
        // Reached only if a ChoiceLevel constant has no case in the switch; the same holds for the
        // other level switches below.
        throw new IllegalStateException();
    }

    @Override
    public String getPageTitle(ViewContext v)
    {
        switch(mChoiceLevel)
        {
            case FORMAT:
                return getProduct().getTitle(v);
            case EVENT:
                // At EVENT level the page is titled with the chosen format rather than the
                // product.
                return mFormat.getTitle();
        }
        throw new IllegalStateException();
    }

    @Override
    public AbsViewStart createTileView(ViewContext v, ViewSelStateChoicePage.ListenerSwitchToNextState listener)
    {
        switch(mChoiceLevel)
        {
            case FORMAT:
                return new ViewTile_CardFormat(v, this, listener);
            case EVENT:
                return new ViewTile_CardEvent(v, this, listener);
        }
        throw new IllegalStateException();
    }

    @Override
    public AbsViewSelState createChoiceView(ViewContext v)
    {
        switch(mChoiceLevel)
        {
            case FORMAT:
                return new ViewSelStateChoicePage(v, this);
            case EVENT:
                return new ViewChoice_CardEvent(v, this);
        }
        throw new IllegalStateException();
    }

    @Override
    public AbsViewStart createFullView(ViewContext v)
    {
        switch(mChoiceLevel)
        {
            case FORMAT:
                return new ViewFull_Products(v, this);
            case EVENT:
                // At EVENT level the full view is the same event choice page that createChoiceView
                // returns.
                return new ViewChoice_CardEvent(v, this);
        }
        throw new IllegalStateException();
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(ViewContext v)
    {
        // The disclaimer does not depend on the level: normal type for greeting cards across all
        // price list categories.
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.GreetingCard, PriceListCategories
                .allCategories());
    }

    public CardFormat getFormat()
    {
        return mFormat;
    }

    public void setFormat(CardFormat format)
    {
        mFormat = format;
    }

    public CardEvent getEvent()
    {
        return mEvent;
    }

    public void setEvent(CardEvent event)
    {
        mEvent = event;
    }

    /**
     * Copies level, format and event but not mLastCardEvents, so every copy loads its own event
     * list on first use.
     */
    @Override
    public SelectionStateCards clone()
    {
        return new SelectionStateCards(mChoiceLevel, mFormat, mEvent);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SelectionStateCards that = (SelectionStateCards) o;
        // Reduces to all three of level, format and event being equal; the cached event result is
        // ignored, so a state with loaded events equals one without them.
        return !(!Objects.equals(mChoiceLevel, that.mChoiceLevel) || !Objects.equals(mFormat, that.mFormat) || !Objects.equals(mEvent, that.mEvent));
    }

    /**
     * Loads the card events for the current format; the last result is cached unless a reload is requested.
     */
    private Result<List<CardEvent>, DSErr> mLastCardEvents;
    /**
     * The stored Result can hold an error as well as a list, so a failed load keeps being returned
     * until a reload is requested; the format is read at call time.
     */
    private Result<List<CardEvent>, DSErr> getCardEvents(ViewContext v, boolean cleanAndReload) throws InterruptedException{
        if(mLastCardEvents == null || cleanAndReload){
            mLastCardEvents = CardEvent.getValidValues(v, getFormat());
        }

        return mLastCardEvents;
    }

    @Override
    public View createFooter(final ViewContext v)
    {
        try
        {
            // Reads the cached result without reloading, so the footer reflects the load done by
            // getChoices; if nothing was loaded yet, this call does the load. An interruption
            // leads to no footer.
            if (mChoiceLevel == ChoiceLevel.EVENT && getCardEvents(v, false).hasErr())
            {
                return new ViewFooter_CardEventError(v, this);
            }
        }
        catch(InterruptedException e){}

        return null;
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext v)
    {

        // Each entry is a copy of this state with one value filled in and the level unchanged.
        List<ISelectionState> obj = new ArrayList<>();

        switch(mChoiceLevel) {
            case FORMAT:
                // Example: with two valid formats, two copies are returned, each at FORMAT level
                // with its own format set.
                for (CardFormat format : CardFormat.getValidValues(v)) {
                    SelectionStateCards stateCards = clone();
                    stateCards.setFormat(format);
                    obj.add(stateCards);
                }
                break;
            case EVENT:
                Result<List<CardEvent>, DSErr> eventResult;
                try
                {
                    // Always reloads, so each listing fetches fresh events and overwrites the
                    // cached result that createFooter uses.
                    eventResult = getCardEvents(v, true);
                }
                catch(InterruptedException e)
                {
                    // Restores the interrupt flag and returns an empty list of choices.
                    Thread.currentThread().interrupt();
                    return new ArrayList<>();
                }

                // On an error result the list stays empty; createFooter then shows the error
                // footer from the same cached result.
                if (eventResult.isOk())
                {
                    List<CardEvent> cardEvents = eventResult.get();
                    for (CardEvent event : cardEvents)
                    {
                        SelectionStateCards stateCards = clone();
                        stateCards.setEvent(event);
                        obj.add(stateCards);
                    }
                }
                break;
        }

        return obj;
    }


    @Override
    public View createTeaser(ViewContext v, IParentScrollController controller)
    {
        // Cards have no teaser.
        return null;
    }
}
