/*
 * Builds the event choice page of the card wizard off the main thread. It adds a blank-card tile
 * first, then a temporary please-wait placeholder while the event states are fetched, then one
 * tile per event. Views are created on the main thread via main.run and handed back through a
 * SettableFuture. mAddedTiles, the list of tiles added during this run, is the return value.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards;

import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.concurrent.SimpleCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import std.annotations.NotInMain;

public class ViewChoice_CardEvent extends ViewSelStateFullChoicePage
{
    private SimpleCondition mSelectedCondition = new SimpleCondition();

    public ViewChoice_CardEvent(ViewContext viewContext, ISelectionState state)
    {
        super(viewContext, state);
    }

    @NotInMain
    @Override
    protected List<View> initTileViewsOnContent() throws InterruptedException, ExecutionException
    {
        // Cleared so a rebuild does not keep tiles from an earlier run.
        mAddedTiles.clear();

        View blankCardTile = new ViewTile_CardEventBlank(getViewContext(), (SelectionStateCards) getState());
        addTileViewsToContent(blankCardTile);

        View dummyItem = null;
        // The placeholder has to be created on the main thread, so this worker thread blocks on
        // the future until main.run has built it.
        SettableFuture<View> future = SettableFuture.create();
        main.run(() ->
        {
            FrameLayout frameLayout = new FrameLayout(getContext());
            ViewPleaseWait pleaseWait = new ViewPleaseWait(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
                    .WRAP_CONTENT);
            params.setMargins(0, UIProperties.dipToPix(25), 0, 0);
            frameLayout.addView(pleaseWait, params);

            future.set(frameLayout);
        });

        dummyItem = future.get();
        addTileViewsToContent(dummyItem);

        // Event states are fetched only after the placeholder has been added.
        List<ISelectionState> choices = getStates();

        final View finalDummy = dummyItem;
        // The placeholder is hidden on the main thread and removed from mAddedTiles, so the
        // returned list holds only real tiles.
        main.run(() -> finalDummy.setVisibility(View.GONE));
        mAddedTiles.remove(finalDummy);

        List<View> TilesForEvents = new ArrayList();

        for(ISelectionState choice : choices)
        {
            View view = initTileView(choice);
            // Each event tile carries its selection state as its tag.
            view.setTag(choice);
            TilesForEvents.add(view);
        }

        addTileViewsToContent(TilesForEvents.toArray(new View[TilesForEvents.size()]));

        return mAddedTiles;
    }
}
