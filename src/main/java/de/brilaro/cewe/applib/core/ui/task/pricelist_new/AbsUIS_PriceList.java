package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.views.ViewContainerFragmentLike;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Price list screen that steps through category, format or type, paper, cover or size, and the
 * final price list. Sub-views are pushed onto a ViewContainerFragmentLike, and back navigation
 * rebuilds the previous step.
 */
public abstract class AbsUIS_PriceList<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> {

    private     StringProviderPriceList   mStringProvider;
    private     ArticleProvider           mArticleProvider;
    private     List<PriceListCategories> mCategories;
    private     ArticleCategory           mPreselectedCategory;
    private     PriceListState            mCurrentState;
    private     ViewContainerFragmentLike mMainLayout;
    private     ViewCreatorPricelist      mViewCreator;
    private     CWProject                 mProject;

    public AbsUIS_PriceList(final UICtrl controller, String name, List<PriceListCategories> categories,
                            ArticleCategory preselectedCategory, CWProject project, View... previousViews) throws SwitchingException {
        this(controller, name, categories, preselectedCategory, previousViews);
        this.mProject = project;
    }

    public AbsUIS_PriceList(final UICtrl controller, String name, List<PriceListCategories> categories, ArticleCategory preselectedCategory, View... previousViews)
            throws SwitchingException {
        super(controller, name, previousViews);

        mPreselectedCategory = preselectedCategory;

        setBackgroundColor(Color.WHITE, false);
        configureActionBar(R.string.nav_prices);

        // initialization of fields
        mCurrentState = new PriceListState();
        mStringProvider = new StringProviderPriceList(controller);

        ArticleProvider articleProvider = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
        mViewCreator = new ViewCreatorPricelist(controller, mStringProvider, articleProvider, getPriceListSpecifics());

        mCategories = categories;
        // The same provider as articleProvider above, kept in a field for
        // removeUnsupportedCategories.
        mArticleProvider = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();

        // Must run after mArticleProvider is set, since filtering asks it for article counts.
        List<PriceListCategories> supportedCategories = removeUnsupportedCategories(categories);
        ListView categoryView = mViewCreator.createCategoryView(supportedCategories,
                c -> {
                    // change state to "category view"
                    mCurrentState.setCurrentState(PriceListState.CurrentState.CATEGORIES);
                    mCurrentState.setPriceListCategory(c);
                    switchToNextSubView();
                });

        mMainLayout = new ViewContainerFragmentLike(getContext(), controller);
        mMainLayout.addMainView(categoryView);

        // preselect a category
        PriceListCategories categoryToSelect = getCategoryToSelect(mPreselectedCategory);
        if (categoryToSelect == null) {
            if (categories.size() == 1) {
                categoryToSelect = categories.get(0);
            }
        }

        if (categoryToSelect != null) {
            // change to corresponding category view
            mCurrentState.setCurrentState(PriceListState.CurrentState.CATEGORIES);
            mCurrentState.setPriceListCategory(categoryToSelect);
            switchToNextSubView();
            // If the chosen category was filtered out as unsupported, indexOf returns -1.
            categoryView.setItemChecked(supportedCategories.indexOf(categoryToSelect), true);
        }

        addView(mMainLayout);
    }

    /**
     * Set actionBar Title from resource id
     */
    private void configureActionBar(int titleResId) {
        configureActionBar(getRString(titleResId));
    }

        /**
         * Set actionBar Title from string.
         */
    private void configureActionBar(String title) {
        if(title == null) return;
        UIController.CWActionbarConfigurator actionbarConfigurator = getActionbarConfigurator();
        Log.w(getClass(), "Setting ActionBarCustomViewTitle from AbsUISPriceList(controller)! (Title: "+ title + ")");
        actionbarConfigurator.setHierarchyUpAction(title, v -> dispatchBackButtonClick());
        if (isCloseButtonVisible()) {
            actionbarConfigurator.showClose(v ->
                    goBackUpAction());
        }
        actionbarConfigurator.setRespectInLayout(true);
        actionbarConfigurator.apply();

    }

    /**
     * returns isCloseButtonVisible. default is true
     * @return isCloseButtonVisible
     */
    protected boolean isCloseButtonVisible() {
        return true;
    }

    /**
     * Returns the PriceListCategory in which the given ArticleCategory belongs. If as ArticleCategory belongs to
     * multiple PriceListCategories, one of them will be chosen, but there is no guarantee which one.
     *
     * @param preselectedCategory
     *         The ArticleCategory for which the PriceListCategory should be returned
     *
     * @return PriceListCategory that contains the given ArticleCategory
     */
    private PriceListCategories getCategoryToSelect(ArticleCategory preselectedCategory) {
        for (PriceListCategories category : PriceListCategories.values()) {
            if (Arrays.toList(category.getArticleCategories()).contains(preselectedCategory)) {
                return category;
            }
        }
        return null;
    }

    /**
     * This method adds the next PriceList ViewCreator to the UIController. The ViewCreator depends on the current
     * sub-view.
     */
    private void switchToNextSubView() {
        // One flag per call: each view built here may trigger at most one further step, so
        // repeated taps do not push duplicate sub-views.
        AtomicBoolean clicked = new AtomicBoolean(false);
        UIStates.UIDirection wipeDir = UIStates.UIDirection.Forward;
        UIController.asyncViewInit(() -> {
            switch (mCurrentState.getCurrentState()) {
                case CATEGORIES:
                    mCurrentState.setCurrentState(PriceListState.CurrentState.FORMAT_OR_TYPE);
                    View formatOrTypeView = mViewCreator.createFormatOrTypeView(mCurrentState, v -> {
                        if (!clicked.compareAndSet(false, true)) {
                            return;
                        }
                        switchToNextSubView();
                    });
                    if (formatOrTypeView != null) {
                        main.run(() -> {
                            mMainLayout.addSubView(formatOrTypeView, wipeDir);
                            configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                        });
                        break;
                    }
                    // if created view is null, do not break - then switch straight to next view

                case FORMAT_OR_TYPE:
                    mCurrentState.setCurrentState(PriceListState.CurrentState.PAPER);
                    View paperView = mViewCreator.createPaperView(mCurrentState, v -> {
                        // only react when a button is clicked ONCE
                        if (!clicked.compareAndSet(false, true)) {
                            return;
                        }
                        switchToNextSubView();
                    });
                    if (paperView != null) {
                        main.run(() -> {
                            mMainLayout.addSubView(paperView, wipeDir);
                            configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                        });
                        break;
                    }
                    // if created view is null, do not break - then switch straight to next view

                case PAPER:
                    mCurrentState.setCurrentState(PriceListState.CurrentState.COVER_OR_SIZE);
                    View coverOrSizeView = mViewCreator.createCoverOrSizeView(mCurrentState, v -> {
                        // only react when a button is clicked ONCE
                        if (!clicked.compareAndSet(false, true)) {
                            return;
                        }
                        switchToNextSubView();
                    });
                    if (coverOrSizeView != null) {
                        main.run(() -> {
                            mMainLayout.addSubView(coverOrSizeView, wipeDir);
                            configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                        });
                        break;
                    }
                    // if created view is null, do not break - then switch straight to next view

                case COVER_OR_SIZE:
                    mCurrentState.setCurrentState(PriceListState.CurrentState.PRICELIST);
                    View priceListView = mViewCreator.createPriceListView(mCurrentState, v -> {
                        // only react when a button is clicked ONCE
                        if (!clicked.compareAndSet(false, true)) {
                            return;
                        }
                        // final PriceList view, should at some point get exited
                        switchToNextSubView();
                    });
                    if (priceListView != null) {
                        main.run(() -> {
                            mMainLayout.addSubView(priceListView, wipeDir);
                            configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                        });
                        break;
                    }
                    // if created view is null, do not break - then switch straight to next view

                case PRICELIST:
                    break;
            } // switch
        }); // asyncViewInit
    }

    /**
     * This method changes the current view to the previous view (relative to the current view). If the former view is
     * not active any more, this method will not add a new view.
     *
     * @return If a new view has been added, this is true. Otherwise, false is returned.
     */
    private boolean switchToPreviousSubView() {
        UIStates.UIDirection wipeDir = UIStates.UIDirection.Backward;
        switch (mCurrentState.getCurrentState()) {
            case PRICELIST:
                mCurrentState.setCurrentState(PriceListState.CurrentState.COVER_OR_SIZE);
                View coverOrSizeView = mViewCreator.createCoverOrSizeView(mCurrentState, v -> switchToNextSubView());
                if (coverOrSizeView != null) {
                    mMainLayout.addSubView(coverOrSizeView, wipeDir);
                    configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                    return true;
                }
            // if created view is null, do not break - then switch straight to next view

            case COVER_OR_SIZE:
                mCurrentState.setCurrentState(PriceListState.CurrentState.PAPER);
                View paperView = mViewCreator.createPaperView(mCurrentState, v -> switchToNextSubView());
                if (paperView != null) {
                    mMainLayout.addSubView(paperView, wipeDir);
                    configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                    return true;
                }
            // if created view is null, do not break - then switch straight to next view

            case PAPER:
                mCurrentState.setCurrentState(PriceListState.CurrentState.FORMAT_OR_TYPE);
                View formatOrTypeView = mViewCreator.createFormatOrTypeView(mCurrentState, v -> switchToNextSubView());
                if (formatOrTypeView != null) {
                    mMainLayout.addSubView(formatOrTypeView, wipeDir);
                    configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                    return true;
                }
            // if created view is null, do not break - then switch straight to next view

            case FORMAT_OR_TYPE:
                // don't go back to category select view on tablets or if the category was preselected
                if (mMainLayout.isTabletView() || getCategoryToSelect(mPreselectedCategory) != null) {
                    // finish the activity
                    return false;
                } else {
                    mCurrentState.setCurrentState(PriceListState.CurrentState.CATEGORIES);
                    ListView categoryView = mViewCreator.createCategoryView(removeUnsupportedCategories(mCategories),
                            t -> {
                                 mCurrentState.setPriceListCategory(t);
                                switchToNextSubView();
                    });
                    mMainLayout.addSubView(categoryView, wipeDir);
                    configureActionBar(getTitleResId(mViewCreator.getTitleForState(mCurrentState)));
                    return true;
                }

            case CATEGORIES:
                // go to overview from where this activity was started
                // finish the activity
                return false;

            default:
                return false;
        }
    }

    /**
     * This method returns a list containing only supported categories
     */
    private List<PriceListCategories> removeUnsupportedCategories(List<PriceListCategories> categories) {
        List<PriceListCategories> supportedCategories = new ArrayList<>();
        for (PriceListCategories category : categories) {
            if (getPriceListSpecifics().isViewCreatorAvailable(category)) {
                boolean categoryEmpty = true;

                for (ArticleCategory articleCategory : category.getArticleCategories()) {
                    if (mArticleProvider.getArticles(articleCategory).size() > 0) {
                        categoryEmpty = false;
                        break;
                    }
                }
                if (!categoryEmpty) {
                    supportedCategories.add(category);
                }
            }
        }
        return supportedCategories;
    }

    @Override
    protected boolean releasePriorStateChange(Runnable onReleased) {
        // Always refuses the prior-state release hook.
        return false;
    }

    /**
     * This method acts as if the back button had been clicked. It will switch back to previous sub-views, if possible.
     * Otherwise, if there are no previous views, the current activity will terminate.
     *
     * @return This method will always return true, because it always either switches to a previous view or closes the
     * activity.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean dispatchBackButtonClick() {
        // switchToPreviousSubView returning false means there is no earlier step, so the screen is
        // left instead.
        if (!switchToPreviousSubView()) {
            goBackUpAction();
        }
        return true;
    }

    // DO NOT CHANGE TO final!!!!!
    @SuppressWarnings("all")
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // All layout and measuring is passed to the single container, which fills this view.
        mMainLayout.layout(left, top, right, bottom);
    }

    // DO NOT CHANGE TO final!!!!!
    @SuppressWarnings("all")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMainLayout.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public CWProject getProject() {
        return mProject;
    }

    /**
     * Returns a IPriceListSpecifics for the respecive PriceListActivity. The returned IPriceListSpecifics gets used to
     * decide which PriceListCategories are to be displayed.
     *
     * @return IPriceListSpecifics of this PriceListActivity. Must not be null
     */
    protected abstract IPriceListSpecifics getPriceListSpecifics();

    /**
     * Returns the title to display for the given title string of the current state. Returns it unchanged by default;
     * subclasses may override this to adapt the title.
     */
    protected String getTitleResId(String titleResId){
        return titleResId;
    }

    public interface IStringProviderPriceList {

        /**
         * This method returns a String corresponding to the given state of the IStringProvider. This may include
         * specialized article naming for e.g. the photobook, which has the name "Hardcover/Softcover" in the price
         * lists, but is referred to as "Photobook" in the app and in the resources.
         *
         * @param productCategory
         *         The ArticleCategory for which the corresponding String shall be retrieved
         *
         * @return The corresponding String. If not specified, returns productCategory's name, if present - if not
         * present, will return "incorrect"
         */
        String getStringForProductCEWE(ArticleCategory productCategory);

        /**
         * This method returns a String corresponding to the given state of the IStringProvider. This may include
         * specialized article naming for e.g. the photobook, which has the name "Hardcover/Softcover" in the price
         * lists, but is referred to as "Photobook" in the app and in the resources.
         *
         * @param pCategory
         *         The PriceListCategory for which the corresponding String shall be retrieved
         *
         * @return The corresponding String. If not specified, returns productCategory's name, if present - if not
         * present, will return "incorrect"
         */
        String getStringForProductCEWE(PriceListCategories pCategory);

        /**
         * This method returns a specialized, localized String for this resource ID. This works on plurals and strings.
         *
         * @return The localized string for the given resource ID
         */
        String getStringResource(int resID);

        /**
         * This method should return a string for the given articleId. These names will be displayed in the left
         * column, describing each article's properties. This allows specialized naming for e.g. photo print, which is
         * usually only referred to as "10x15".
         *
         * @return String for this article, if specified - otherwise the name of the article as String
         */
        String getStringForArticle(int articleID);

        /**
         * This method should return a string for the given price. If this is to return "1,95 €", the parameter price
         * must be "195". If the number of pages is not 0, the "ab" prefix must not be present.
         *
         * @param price
         *         the price of the corresponding article, in CENT, displayed string will be built on this
         *
         * @return the String representation of the given price
         */
        String getPriceString(int price, boolean forPackageWithPages);

        /**
         * This method should return a Yes/No String for the given ArticleCategories. For each category that applies,
         * there should be a "+" at the corresponding position in the output. If not, a "-" shall be displayed.
         *
         * @param articles
         *         The ArticleCategories whose corresponding yes/no values shall be evaluated
         *
         * @return a string, to be displayed in the price list view. Must not be null, but can be empty
         */
        String getPriceString(ArticleCategory... articles);
    }
}
