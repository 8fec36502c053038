/*
 * Builds a scrolling page of tiles, one per choice of the given selection state, with an optional
 * teaser above them and a footer below. The constructor and setup() both run init(), which swaps
 * in a fresh content layout and forks a worker thread into mThreads. That thread kills the
 * previous init thread, adds the decor views and the teaser, then waits on mVisible until the
 * visibility checker reports the page visible. It then builds the tiles and footer and hands all
 * view changes to the main thread, where the saved scroll position is restored and teaser snap
 * lines are installed. Detaching saves the scroll position and kills the thread group.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable;
import de.brilaro.cewe.applib.core.ui.views.StartscreenTilesRow;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.applib.core.utils.VisibilityChecker;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.scrollstuff.SnapLines;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import std.annotations.NotInMain;

/**
 * A general implementation which can be used to show any ui from the given ISelectionState as long it only shows
 * the possible choices. Fixed decorators can be added by overriding {@link #addDecorViews()}. An optional teaser
 * is shown above the tiles.
 */
public class ViewSelStateChoicePage extends AbsViewSelState<ISelectionState> implements IActionBarConfigurable {

    /**
     * Scrolling layout that holds the teaser, tiles and footer; a new one is created on every
     * init() run.
     */
    private ViewChoicePageLayout mContent;
    /**
     * The running background init thread; the next init() passes it to Interrupt.killThread before
     * building again.
     */
    Thread mInitThread;
    /**
     * Filled lazily by getStates(), so the choices are fetched once per instance, even across
     * setup() calls.
     */
    private List<ISelectionState> mStates;
    /**
     * Signaled by mChecker the first time the page becomes visible; the init thread blocks on it
     * before building tiles. It is never reset, so later init() runs do not wait again.
     */
    private SimpleCondition mVisible = new SimpleCondition();
    /**
     * Group for every init thread of this page, so detaching can kill them all together; once the
     * group is destroyed, init() returns early.
     */
    protected ThreadGroup mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(),
            "ViewSelStateChoicePage");
    /**
     * Row used in landscape mode whose right slot is filled by the next odd-numbered tile.
     */
    protected StartscreenTilesRow mLastRow = null;
    /**
     * Tiles added so far, counted on the background thread; its size picks the first-row margins
     * and decides in landscape mode whether a tile starts a new row.
     */
    protected List<View> mAddedTiles = new ArrayList<>();

    public interface ListenerSwitchToNextState {
        void onSwitchToNextState();
    }

    /**
     * Keeps checking visibility only while mVisible is unsignaled; the first visible report
     * signals it and releases the waiting init thread.
     */
    VisibilityChecker mChecker = new VisibilityChecker(this) {

        @Override
        protected boolean runVisibilityCheck() {
            return !mVisible.isSignaled();
        }

        @Override
        protected void onVisibilityChanged(boolean isVisible) {
            if (isVisible) {
                mVisible.signal();
            }
        }
    };

    public ViewSelStateChoicePage(ViewContext context, ISelectionState selectionState) {
        super(context, selectionState);
        init();
    }

    private void init() {
        // Once the thread group is destroyed (after detaching), nothing is rebuilt and no new
        // thread is forked into it.
        if (mThreads.isDestroyed()) {
            return;
        }

        // Raises the priority of the thread calling init(), which is the thread that constructs
        // the view or calls setup().
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        mContent = new ViewChoicePageLayout(getContext());
        setBackground(getContext().getResources().getDrawable(R.drawable.default_structured_background));
        addView(mContent);

        // The old thread is read before mInitThread is replaced, so the new thread can stop it;
        // otherwise two threads would add tiles and reset mAddedTiles at the same time.
        Thread oldInitThread = mInitThread;
        mInitThread = Forked.forkInto(mThreads, () -> {
            try {
                // Tile bookkeeping is reset after the old thread is gone, so row pairing starts
                // over for the new content.
                Interrupt.killThread(oldInitThread);
                mAddedTiles.clear();
                mLastRow = null;

                // always add the decor views first and let them stay
                addDecorViews();

                // restore the last scroll position later, keep the page invisible until then
                int scrollPos = UtilStartscreenNew.loadLastStartScreenScrollPos(getContext(), getClass().getSimpleName() + getState().getClass().getSimpleName() + getState().getPageTitle(getViewContext()));
                // The key is built from the page class, the state class and the page title, the
                // same key saveScrollPos uses. A position of 0 means top, so the page can stay
                // visible; otherwise it is hidden to avoid showing the jump to the restored
                // position.
                if (scrollPos != 0) {
                    main.run(() -> setVisibility(View.INVISIBLE));
                }

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                View teaserView = initTeaserView(mContent);
                if (teaserView != null) {
                    mContent.isLoaded();
                    if (teaserView instanceof IAsyncLoader) {
                        ((IAsyncLoader) teaserView).isLoaded();
                    }

                    // The teaser is created on this background thread but attached on the UI
                    // thread, filling the full width and height of the content.
                    post(() -> {
                        mContent.addViewToContent(teaserView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        requestLayout();
                    });
                }

                // wait until this view becomes visible
                mVisible.await();
                // The content is marked as waiting while tiles and footer are built and added. It
                // is cleared again on success and in the ExecutionException path.
                mContent.setWaiting(true);
                List<View> tileViews = initTileViewsOnContent();

                // append the footer
                View footer = UIController.syncViewInit(() -> initFooterView());
                // The footer goes through the same tile placement as the choices, so in landscape
                // mode with an odd number of tiles it takes the right slot of the last row.
                if (footer != null) {
                    addTileViewsToContent(footer);
                }
                mContent.setWaiting(false);

                // The disclaimer config is fetched on the background thread and then applied on
                // the main thread, together with whether a teaser exists.
                DisclaimerConfig disclaimerConfig = getDisclaimerConfig();
                main.run(() -> {
                    // Sets a minimum content height of twice the teaser's measured height, e.g. a
                    // 700 px teaser gives 1400 px, so the content can scroll the teaser fully
                    // away.
                    if (teaserView != null && tileViews.size() > 0) {
                        mContent.setMinimumHeight(teaserView.getMeasuredHeight() * 2);
                    }
                    mContent.setDisclaimerConfig(disclaimerConfig, teaserView != null);
                });

                for (View tile : tileViews) {
                    if (tile instanceof IAsyncLoader) {
                        ((IAsyncLoader) tile).isLoaded();
                    }
                }

                // The outer main-thread task requests a relayout. The nested task then restores
                // the scroll position and shows the page again.
                main.run(() -> {
                    // relayout after the async work, the views probably requested a layout anyway
                    requestLayout();
                    invalidate();

                    main.run(() -> {
                        mContent.scrollToPosition(0, scrollPos, false);
                        setVisibility(View.VISIBLE);
                        // A fade-in is played only when the page was hidden earlier, that is, when
                        // a non-zero scroll position was restored.
                        if (scrollPos != 0) {
                            UtilAnimation.animateAppearance(this);
                        }
                        DisplayMetrics metrics = new DisplayMetrics();
                        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

                        if (teaserView != null) {
                            // Snap lines are used only with a teaser and lie at offset 0 or the
                            // content's full measured height, with thresholds at 1/8 and 7/8 of
                            // it. With a height of 1600, thresholds are 200 and 1400; scrolling
                            // down past 200 snaps to 1600, and scrolling up below 1400 snaps back
                            // to 0.
                            main.run(() -> mContent.setSnapLines(new SnapLines.SnapLineProvider() {
                                final int divider = 8;
                                final int factor = divider - 1;

                                @Override
                                public int getNearestSnapLinePosition(int contentOffset, int direction) {
                                    if (direction > 0) {
                                        if (contentOffset < mContent.getMeasuredHeight() / divider) {
                                            return 0;
                                        } else {
                                            return mContent.getMeasuredHeight();
                                        }
                                    }

                                    if (contentOffset < mContent.getMeasuredHeight() * factor / divider) {
                                        return 0;
                                    }
                                    return mContent.getMeasuredHeight();
                                }

                                @Override
                                public void getNearestSnapLineGravity(int offset, int lastDirectionSign, int[] outStiffness) {
                                    // Both stiffness values come from the display height, e.g.
                                    // 1920 px * 8 = 15360.
                                    outStiffness[0] = outStiffness[1] = metrics.heightPixels * divider;
                                }

                                @Override
                                public void getNearestSnapLineRanges(int contentOffset, int lastDirectionSign, int[] outLinerRange) {
                                    // Ranges use the same 1/8 and 7/8 thresholds as the snap
                                    // positions. With a height of 1600 moving down, an offset of
                                    // 100 gives range [200, 200] and an offset of 500 gives [1400,
                                    // 0]. Moving up, an offset of 500 gives [1400, 1400] and an
                                    // offset of 1500 gives [200, 0].
                                    if (lastDirectionSign > 0) {
                                        if (contentOffset < mContent.getMeasuredHeight() / divider) {
                                            outLinerRange[0] = outLinerRange[1] = mContent.getMeasuredHeight() / divider;
                                        } else {
                                            outLinerRange[0] = mContent.getMeasuredHeight() * factor / divider;
                                            outLinerRange[1] = 0;
                                        }
                                    } else {
                                        if (contentOffset < mContent.getMeasuredHeight() * factor / divider) {
                                            outLinerRange[0] = outLinerRange[1] = mContent.getMeasuredHeight() * factor / divider;
                                        } else {
                                            outLinerRange[0] = mContent.getMeasuredHeight() / divider;
                                            outLinerRange[1] = 0;
                                        }

                                    }
                                }
                            }));
                        }
                    });
                });
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
                // Interruption ends the thread silently. An execution failure instead clears the
                // waiting flag and makes the page visible, since it may have been hidden for
                // scroll restoring.
                mContent.setWaiting(false);
                post(() -> {
                    requestLayout();
                    setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Full-width tile params with horizontal and bottom margins from resources; only the first row
     * gets an extra top margin.
     */
    protected ViewGroup.MarginLayoutParams getTileLayoutParams(boolean firstRow) {
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mlp.leftMargin = mlp.rightMargin = getResources().getDimensionPixelSize(R.dimen.tile_marginHorizontal);
        mlp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.tile_marginBottom);
        if (firstRow) {
            mlp.topMargin = getResources().getDimensionPixelSize(R.dimen.tile_firstRow_marginTop);
        }

        return mlp;
    }

    /**
     * Invokes the addTileViewsToContent() with the current orientation mode.
     *
     * @param tiles
     * @throws InterruptedException
     * @see UtilOrientation#isDeviceInLandscapeMode(UIController)
     */
    protected void addTileViewsToContent(View... tiles) throws InterruptedException {
        boolean landscape = UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(getContext()));
        addTileViewsToContent(landscape, tiles);
    }

    /**
     * Adds the given tiles after the already added ones. In landscape mode two tiles share a row.
     * <p>
     * Should be only invoked from a non ui thread.
     *
     * @param landscapeMode
     * @param tiles
     * @throws InterruptedException
     */
    @NotInMain
    protected void addTileViewsToContent(final boolean landscapeMode, View... tiles) throws InterruptedException {
        final ViewChoicePageLayout content = getContent();
        // View changes are collected here and run together in one main-thread task, while the
        // layout decisions are made on the calling background thread.
        List<Runnable> updates = new ArrayList<>(64);

        for (final View tile : tiles) {
            if (landscapeMode) {

                // In landscape mode the first row is the first two tiles, so both get the
                // first-row top margin.
                ViewGroup.MarginLayoutParams lp = getTileLayoutParams(mAddedTiles.size() < 2);
                // An even count starts a new row with this tile on the left. Outer margins are set
                // to 0 and inner margins halved, e.g. a 16 px margin gives 8 px on each side of
                // the gap.
                if (mAddedTiles.size() % 2 == 0) {
                    // start a new line
                    mLastRow = new StartscreenTilesRow(getContext());


                    lp.leftMargin = 0;
                    lp.rightMargin /= 2;

                    final View row = mLastRow;

                    // The left tile is placed into the new, not yet attached row directly on this
                    // thread. The row itself is added to the content in the deferred update.
                    mLastRow.setLeftSide(tile, lp);
                    updates.add(() -> {
                        content.addViewToContent(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    });
                } else {
                    lp.leftMargin /= 2;
                    lp.rightMargin = 0;

                    // The row is captured locally so the deferred update fills this row even if a
                    // later tile replaces mLastRow.
                    final StartscreenTilesRow row = mLastRow;
                    updates.add(() -> row.setRightSide(tile, lp));
                }

            } else {

                // In portrait mode each tile gets its own row; only the first tile added gets the
                // top margin, and each one is animated in.
                final ViewGroup.LayoutParams lp = getTileLayoutParams(mAddedTiles.isEmpty());
                updates.add(() -> {
                    content.addViewToContent(tile, lp);
                    UtilAnimation.animateAppearance(tile);
                });
            }

            // The tile is counted at once, before the updates run, so further tiles in this or a
            // later call get the right row and margins.
            mAddedTiles.add(tile);
        }

        // aggregate all updates and execute on the main thread
        Runnable r = () -> {
            for (Runnable update : updates) {
                update.run();
            }
        };
        main.run(r);
    }

    @NotInMain
    protected List<View> initTileViewsOnContent() throws InterruptedException, ExecutionException {
        // Tile building runs at minimum priority, unlike the maximum priority used for the teaser
        // before it.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        List<View> tiles = new ArrayList<>();

        for (final ISelectionState choice : getStates()) {
            View choiceTile = initTileView(choice);
            // Each tile is tagged with its choice so onApplyState can find and focus it with
            // findViewWithTag.
            choiceTile.setTag(choice);

            tiles.add(choiceTile);
        }

        View[] views = new View[tiles.size()];
        views = tiles.toArray(views);
        // The tiles are added to the content here, so callers receive a list of views that are
        // already placed.
        addTileViewsToContent(views);

        return tiles;
    }

    protected View initFooterView() {
        return getState().createFooter(getViewContext());
    }

    protected DisclaimerConfig getDisclaimerConfig() {
        return getState().getDisclaimerConfig(getViewContext());
    }

    protected View initTeaserView(IParentScrollController parentScrollController) {
        return getState().createTeaser(getViewContext(), parentScrollController);
    }

    protected View initTileView(ISelectionState state) {
        // Each tile gets a callback that saves the current scroll position, so the page can return
        // to it later.
        return state.createTileView(getViewContext(), () -> saveScrollPos());
    }

    public void saveScrollPos() {
        saveScrollPos(mContent.getContentScrollY());
    }

    protected void saveScrollPos(int scrollPos) {
        // Uses the same key that init() loads from, so a saved position is restored on the next
        // build of the same page and state.
        UtilStartscreenNew.saveLastStartScreenScrollPos(getContext(), getClass().getSimpleName() + getState().getClass().getSimpleName() + getState().getPageTitle(getViewContext()), scrollPos);
    }

    public final ViewChoicePageLayout getContent() {
        mContent.isLoaded();
        return mContent;
    }

    @Override
    protected void onApplyState() {
        super.onApplyState();

        // focus the tile of the current state, if there is one
        View tag = mContent.findViewWithTag(getState());
        // Only a choice whose tile tag equals the current state is focused; with no match nothing
        // happens.
        if (tag != null) {
            tag.requestFocus();
        }
    }




    public final List<ISelectionState> getStates() {
        if (mStates == null) {
            mStates = initStates();
        }
        return mStates;
    }

    protected List<ISelectionState> initStates() {
        return getState().getChoices(getViewContext());
    }

    @Override
    public void setup() {
        // Removes the old content and runs init() again, which creates new content and kills the
        // previous init thread.
        removeAllViews();
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The scroll position is saved before teardown. The thread group is killed on a separately
        // forked thread so the UI thread does not run the kill itself.
        saveScrollPos();
        super.onDetachedFromWindow();
        mChecker.onDetachedFromWindow();

        Forked.fork(() -> {
            try {
                Interrupt.killThreadGroup(mThreads);
            } catch (InterruptedException e) {
                // do nothing
            }
        });
    }

    @Override
    public void enterActionMode() {
        UtilActionbar.setMain(getViewContext(), true);
    }

    @Override
    public void exitActionMode() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mChecker.onAttachedToWindow();
    }

    @Override
    public boolean onClickBackButton() {
        // Leaving with the back button stores position 0, so the next visit starts at the top.
        saveScrollPos(0);
        return super.onClickBackButton();
    }

    /**
     * Invoked when this page becomes the selected page of a pager.
     */
    public void onSelected() {

    }

    /**
     * Overwrite this method to add decor views. It is invoked on the background init thread before the
     * rest of the content is initialized.
     */
    public void addDecorViews() {

    }

}
