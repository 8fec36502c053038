package de.brilaro.android.core.ui.mvw.views;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import de.brilaro.core.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The class ModularRecycleBin represents the famous RecycleBin from the StockAdapterView including a much more advanced Multiple View Recycling Logic.
 * <p/>
 * The Problem with the standard implemtation is the missing possibility to exchange template widgets and so forth.
 * This class implements the same Recycle logic but adds the possibility to react dynamically on different layout changes like changed resolution.
 * That's the case when just another layout config is used for on ore an another reason.
 * <p/>
 * the ModularRecycleBin is managing a potentially big map of scraped views. It needs a very time consuming cleanup to free all related resources but
 * you should never forget to call
 * clear() on that object before releasing ist.
 * <p/>
 * <p/>
 * <p/>
 * TAG
 * <p/>
 * Thanks to this TAG the ModularRecycleBin is able to tell via shouldReloadView() whether a scrap view needs to be reloaded.
 * <p/>
 * Every scrap view gets the tag when it is added; clearReload() removes it again, which marks the views for reload.
 */
public class ModularRecycleBin {

    /**
     * IRecycler is the RecycleBin Callback interface
     */
    public interface IRecycler {
        void RB_removeDetachedView(View scrap);

        void RB_onMovedToScrapHeap(View view);

        int RB_getItemViewType(int scrapPosition);
    }

    /**
     * Tag to determine that a view is in reload mode (string constant).
     */
    private final static int TAG_KEY_RELOAD = "reload".hashCode();

    private IRecycler mRecyclerListener;
    /**
     * One map per view type, keyed by item id. Stays null until setViewTypeCount() runs, so that
     * call must come before any add, get or clear.
     */
    private HashMap<Long, View>[] mScrapViews;
    /**
     * Points at the same map as mScrapViews[0]. It is the only map used while mViewTypeCount is 1.
     */
    private HashMap<Long, View> mCurrentScrap;

    /**
     * Debug option, currently disabled.
     */
    private final boolean DEBUG_JUST_KEEP_ONE_VIEW = false;

    /**
     * The scrap counter limits how often getScrapView() may miss without recycling. While the counter is positive, a miss decrements it and
     * returns null, which implicates a call to obtainView but definitely no recycle. Once it is exhausted, the most distant scrap view is recycled.
     * <p/>
     * the initial value is hardcoded so far.
     */
    private int mScrapCounterReset = 3;
    /**
     * Takes its first value from mScrapCounterReset. Later changes to the reset value only take
     * effect after resetScrapCounter() or clear().
     */
    private int mScrapCounter = mScrapCounterReset;
    private int mViewTypeCount;

    /**
     * Constructor
     *
     * @param callbackInterface Callback interface which is responsible to do the actually recycling logic.
     */

    public ModularRecycleBin(IRecycler callbackInterface) {
        if (callbackInterface == null) {
            // Rejecting null here means every later callback call can rely on a listener being
            // present.
            throw new IllegalStateException();
        }

        mRecyclerListener = callbackInterface;
    }

    /**
     * In this method we need to create the inner scrap objects as requested
     *
     * @param viewTypeCount the number of view types
     */
    public void setViewTypeCount(int viewTypeCount) {
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }

        //noinspection unchecked
        HashMap<Long, View>[] scrapViews = new HashMap[viewTypeCount];
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new HashMap<>();
        }

        mViewTypeCount = viewTypeCount;
        // With a single type, the view type from the layout params is ignored and every view goes
        // into this map.
        mCurrentScrap = scrapViews[0];
        mScrapViews = scrapViews;
    }

    /**
     * addScrapViewToMeasure() just adds a given Scrap View to the recycle bin using the undefined ID Long.MIN_VALUE.
     *
     * @param scrap the view value
     */
    public void addScrapViewToMeasure(View scrap) {
        // Long.MIN_VALUE marks a measuring view. With several view types, getScrapView() falls
        // back to this key when the exact id is missing.
        addScrapView(scrap, Long.MIN_VALUE);
    }

    /**
     * This one adds a given Scrap View to the recycle bin using the given ID.
     * If null is passed the ID is taken from the view (unsafe).
     *
     * @param scrap the view value
     * @param id    the item ID value
     */
    public void addScrapView(View scrap, Long id) {
        if (scrap == null) {
            Log.w(getClass(), "got a crap view which is null, ignoring that");
            return;
        }

        // Any other layout params class throws ClassCastException here. Only ModularLayoutParams
        // children may be scrapped.
        final ModularLayoutParams lp = (ModularLayoutParams) scrap.getLayoutParams();
        if (lp == null) {
            // Can't recycle without layout params, don't add to scrap heap.
            return;
        }

        final int viewType = lp.viewType;
        // Negative view types are never kept. The view is handed straight back to the listener.
        if (!shouldRecycleViewType(viewType)) {
            // type is asking to not be recycled
            mRecyclerListener.RB_removeDetachedView(scrap);
            return;
        }

        scrap.clearFocus();

        // Any non-null tag means "no reload". clearReload() sets it back to null, and
        // shouldReloadView() tests for null.
        scrap.setTag(TAG_KEY_RELOAD, new Boolean(false));
        // A null id falls back to the view's own int id.
        final long viewId = id == null ? scrap.getId() : id;

        scrap.onStartTemporaryDetach();
        // The long id is cut to int. For example, (int) Long.MIN_VALUE gives 0, so the map key and
        // the view id can differ.
        scrap.setId((int) viewId);

        if (mViewTypeCount == 1) {
            // Only one view is kept per id. A previous view under the same key goes back to the
            // listener first so it is not lost.
            View old = mCurrentScrap.get(viewId);
            if (old != null) {
                mRecyclerListener.RB_removeDetachedView(old);
            }
            mCurrentScrap.put(viewId, scrap);
        } else {
            View old = mScrapViews[viewType].get(viewId);
            if (old != null) {
                mRecyclerListener.RB_removeDetachedView(old);
            }
            mScrapViews[viewType].put(viewId, scrap);
        }

        if (mRecyclerListener != null) {
            mRecyclerListener.RB_onMovedToScrapHeap(scrap);
        }
    }

    /**
     * shouldRecycleView() checks the view type of the view and returns true if the view should really be recycled.
     */
    public boolean shouldRecycleView(View view) {
        int viewType = ((ModularLayoutParams) view.getLayoutParams()).viewType;
        return shouldRecycleViewType(viewType);
    }

    public boolean shouldReloadView(View view) {
        // A view that never passed through addScrapView() also has no tag, so it counts as needing
        // reload.
        return view.getTag(TAG_KEY_RELOAD) == null;
    }

    public View getScrapViewToMeasure(int position) {
        return getScrapView(position, Long.MIN_VALUE);
    }


    /**
     * Returns the key farthest from id. For keys 2, 9 and 15 with id 10, it returns 2 (distance 8
     * beats 5). On a tie, the first key iterated wins. The map must not be empty, because unboxing
     * the null key would throw; callers check size() first.
     */
    public long getMaxDistView(long id, HashMap<Long, View> scrapper) {

        long mostDistance = 0;
        Long mostDistKey = null;
        for (Long key : scrapper.keySet()) {

            if (mostDistKey == null) {
                mostDistKey = key;
                mostDistance = Math.abs(key - id);
            } else {
                long diff = Math.abs(key - id);
                if (diff > mostDistance) {
                    mostDistance = diff;
                    mostDistKey = key;
                }
            }
        }


        return mostDistKey;
    }


    /**
     * Returns a scrap view for the given position and item id, or null if a new view should be created.
     */
    public View getScrapView(int position, long id) {

        // The single-type path does not ask RB_getItemViewType() and has no fallback to the
        // measuring view.
        if (mViewTypeCount == 1) {
            HashMap<Long, View> scrap = mCurrentScrap;
            if (scrap.size() > 0) {
                View view = scrap.remove(id);
                if (view == null) {

                    // The first misses return null so a fresh view is built. For example, with a
                    // reset value of 3, misses 1 to 3 return null and the 4th takes the most
                    // distant scrap view. Only resetScrapCounter() or clear() refill the counter.
                    if (mScrapCounter > 0) {
                        --mScrapCounter;
                        return null;
                    }

                    long key = getMaxDistView(id, scrap);
                    return scrap.remove(key);
                }
                return view;

            }
        } else {

            int viewType = mRecyclerListener.RB_getItemViewType(position);
            // An out-of-range type returns null without using up the scrap counter.
            if (viewType < 0 || viewType >= mScrapViews.length) {
                // unexpected view type
                return null;
            }
            HashMap<Long, View> scrap = mScrapViews[viewType];
            if (scrap.size() > 0) {
                View view = scrap.remove(id);

                // fall back to a view scrapped for measuring
                if (view == null) {
                    view = scrap.remove(Long.MIN_VALUE);
                    if (view != null) {
                        // A measuring view carries no real item id, so its id is reset before
                        // reuse.
                        view.setId(Integer.MIN_VALUE);
                    }
                }


                if (view == null) {

                    if (mScrapCounter > 0) {
                        --mScrapCounter;
                        return null;
                    }

                    long key = getMaxDistView(id, scrap);
                    return scrap.remove(key);
                }
                return view;
            }
        }
        return null;
    }

    public void resetScrapCounter() {
        mScrapCounter = mScrapCounterReset;
    }


    public void setNumberOfViewsToKeep(int numberOfViewsToKeep) {
        // Negative counts are clamped to 0, which means recycling starts at the first miss. The
        // running counter is untouched until the next reset.
        mScrapCounterReset = Math.max(0, numberOfViewsToKeep);
    }

    /**
     * Removes all scrap views via the recycler listener and resets the scrap counter.
     */
    public void clear() {
        if (mViewTypeCount == 1) {
            // Removing through the iterator allows entries to be dropped while iterating without a
            // ConcurrentModificationException.
            Iterator<Map.Entry<Long, View>> it = mCurrentScrap.entrySet().iterator();

            while (it.hasNext()) {

                Map.Entry<Long, View> entry = it.next();
                mRecyclerListener.RB_removeDetachedView(entry.getValue());
                it.remove();
            }
        } else {
            for (int i = 0; i < mViewTypeCount; ++i) {

                Iterator<Map.Entry<Long, View>> it = mScrapViews[i].entrySet().iterator();

                while (it.hasNext()) {

                    Map.Entry<Long, View> entry = it.next();
                    mRecyclerListener.RB_removeDetachedView(entry.getValue());
                    it.remove();
                }
            }
        }

        resetScrapCounter();
    }


    /**
     * Unlike clear(), this leaves every entry in the maps and does not reset the scrap counter.
     */
    public void clearFocusAndRemoveDetachedView() {

        if (mViewTypeCount == 1) {

            for (Map.Entry<Long, View> view : mCurrentScrap.entrySet()) {

                view.getValue().clearFocus();

                if (mRecyclerListener != null) {
                    mRecyclerListener.RB_removeDetachedView(view.getValue());
                }
            }
        } else {

            for (int i = 0; i < mViewTypeCount; ++i) {

                for (Map.Entry<Long, View> view : mScrapViews[i].entrySet()) {

                    view.getValue().clearFocus();

                    if (mRecyclerListener != null) {
                        mRecyclerListener.RB_removeDetachedView(view.getValue());
                    }
                }
            }
        }
    }

    /**
     * Clearing the tag marks every scrapped view for reload through shouldReloadView().
     */
    public void clearReload() {
        if (mViewTypeCount == 1) {
            for (Map.Entry<Long, View> view : mCurrentScrap.entrySet()) {
                view.getValue().setTag(TAG_KEY_RELOAD, null);
            }
        } else {
            for (int i = 0; i < mViewTypeCount; ++i) {
                for (Map.Entry<Long, View> view : mScrapViews[i].entrySet()) {
                    view.getValue().setTag(TAG_KEY_RELOAD, null);
                }
            }
        }
    }

    public void logIds() {
        if (mViewTypeCount == 1) {
            for (Map.Entry<Long, View> view : mCurrentScrap.entrySet()) {
                Log.d(getClass(), "### recycler view hash " + view.getKey() + " id: " + view.getValue().getId());
            }
        } else {
            for (int i = 0; i < mViewTypeCount; ++i) {
                for (Map.Entry<Long, View> view : mScrapViews[i].entrySet()) {
                    Log.d(getClass(), "### recycler view hash " + view.getKey() + " id: " + view.getValue().getId());
                }
            }
        }
    }


    private void logIds(int viewType) {
        for (Map.Entry<Long, View> view : mScrapViews[viewType].entrySet()) {
            Log.d(getClass(), "### recycler view hash " + view.getKey() + " id: " + view.getValue().getId());
        }
    }


    @Override
    protected void finalize() {
        // just to be sure that we got everything we clear the pool on the main thread when the garbage collector calls us
        new Handler(Looper.getMainLooper()).post(() -> {

            if (mScrapViews != null) {
                for (HashMap<Long, View> views : mScrapViews) {

                    if (views != null) {
                        for (View v : views.values()) {
                            if (v != null) {
                                mRecyclerListener.RB_removeDetachedView(v);
                            }
                        }
                    }
                }
            }

            if (mCurrentScrap != null) {
                for (View v : mCurrentScrap.values()) {
                    if (v != null) {
                        mRecyclerListener.RB_removeDetachedView(v);
                    }

                }
            }
        });

    }

    public boolean shouldRecycleViewType(int viewType) {
        // The only rule is the sign: 0 and above are recycled, negative types never are.
        return viewType >= 0;
    }


}
