/*
 * Keeps an ordered list of help pages and the index of the first page in the group now shown, and
 * builds a DynamicHelpView that reads this state through an inner provider instead of receiving
 * copies. The next and previous buttons, and the public switch methods, move the index by the
 * group size, call update() on the view, and then notify the optional page-change listener.
 * setActivePage jumps straight to any valid index but does not notify the listener.
 */
package de.brilaro.cewe.applib.core.ui.help;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DynamicHelp implements IDynamicHelp {

    private ArrayList<DynamicHelpPageDefinition> mPageDefinitions;
    private OnHelpPageChangeListener mPageChangeListener;
    /**
     * Index of the first page in the current group; it starts at 0.
     */
    private int mActivePage;
    private DynamicHelpView view;
    private int mShownPagesCount;

    @SuppressWarnings("unused")
    private DynamicHelp() {
    }

    public DynamicHelp(Context context, ArrayList<DynamicHelpPageDefinition> mPageDefinitions, boolean drawArrow, boolean showInfoView, List<View> extraViews, final int shownPagesCount) {
        this.mPageDefinitions = mPageDefinitions;
        mActivePage = 0;
        mShownPagesCount = shownPagesCount;

        // Each provider callback reads mActivePage when it is called, so the view sees every later
        // index change once update() runs.
        view = new DynamicHelpView(context, new DynamicHelpPageInfoProvider() {
            @Override
            public boolean isNextButtonPresent() {
                // This checks only whether the active index is the last page, while hasNextPages
                // checks whether a whole next group starts before the end.
                return mActivePage != mPageDefinitions.size() - 1;
            }

            @Override
            public boolean isPreviousButtonPresent() {
                return mActivePage > 0;
            }

            @Override
            public DynamicHelpPageDefinition getPageInfo() {
                return mPageDefinitions.get(mActivePage);
            }

            @Override
            public List<DynamicHelpPageDefinition> getNextPageInfos() {
                List<DynamicHelpPageDefinition> result = new ArrayList<DynamicHelpPageDefinition>();
                // Returns up to mShownPagesCount pages, starting at the active one. With 5 pages,
                // a group size of 2 and active index 4, only page 4 is returned.
                for (int x = mActivePage; x < (mActivePage + mShownPagesCount); x++) {
                    if (x < mPageDefinitions.size()) {
                        result.add(mPageDefinitions.get(x));
                    }
                }
                return result;
            }

            @Override
            public int getNumberOfPages() {
                return mPageDefinitions.size();
            }

            @Override
            public int getActivePageNr() {
                return mActivePage;
            }
        }, drawArrow, showInfoView, extraViews);

        view.setButtonNextListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToNextPages(shownPagesCount);
            }
        });

        view.setButtonPreviousListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToPreviousPages(shownPagesCount);
            }
        });

        // Draws page 0 before any button is pressed.
        view.update();
    }

    private void switchToPreviousPages(int shownPagesCount) {
        if (mActivePage > 0) {
            // Clamped at 0: with group size 2 and active page 1 this yields 0.
            mActivePage = Math.max(0, mActivePage - shownPagesCount);
        }
        view.update();
        if (mPageChangeListener != null) {
            mPageChangeListener.onHelpPageChanged(mActivePage);
        }
    }

    private void switchToNextPages(int shownPagesCount) {
        // The index moves only when another group starts inside the list. With 5 pages and a group
        // size of 2 it goes 0, 2, 4 and then stays at 4. The view is still updated and the
        // listener is still called.
        if (hasNextPages()) {
            mActivePage += shownPagesCount;
        }
        view.update();
        if (mPageChangeListener != null) {
            mPageChangeListener.onHelpPageChanged(mActivePage);
        }
    }

    @Override
    public void setOnDismissListener(OnHelpDismissListener dismissListener) {
        view.setOnDismissListener(dismissListener);
    }

    @Override
    public void setOnPageChangeListener(
            OnHelpPageChangeListener changeListener) {
        mPageChangeListener = changeListener;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public int getActivePage() {
        return mActivePage;
    }

    /**
     * Sets the current active page to the specified page number
     *
     * @param pageNumber int value for the page number
     */
    @Override
    public void setActivePage(int pageNumber) {
        // Indices outside the list are ignored. Unlike the switch methods, this path never calls
        // the page-change listener.
        if (pageNumber >= 0 && pageNumber < mPageDefinitions.size()) {
            mActivePage = pageNumber;
            view.update();
        }
    }

    @Override
    public void switchToNextPages() {
        switchToNextPages(mShownPagesCount);
    }

    @Override
    public void switchToPreviousPages() {
        switchToPreviousPages(mShownPagesCount);
    }

    @Override
    public boolean hasNextPages() {
        // With 5 pages and a group size of 2, active index 2 gives 4 < 5, which is true, and
        // active index 4 gives 6 < 5, which is false.
        return (mActivePage + mShownPagesCount) < mPageDefinitions.size();
    }

    interface DynamicHelpPageInfoProvider {

        boolean isNextButtonPresent();

        boolean isPreviousButtonPresent();

        DynamicHelpPageDefinition getPageInfo();

        List<DynamicHelpPageDefinition> getNextPageInfos();

        int getNumberOfPages();

        int getActivePageNr();

    }
}
