/*
 * Builds the poster editor screen. It fills size and paper spinners in the configuration view from
 * the article provider and maps the chosen size and paper back to an article id, which is used for
 * the price preview. When configurations are applied, it switches the project article through the
 * shared PosterEditor, which the engine controller also receives. It keeps the layout if the page
 * aspect ratio is unchanged and recomputes and resizes content otherwise. Navigation exposes a
 * single Cover group, padding is a fixed 16dp on every side, and orientation follows the measured
 * view shape.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.view.View;
import android.widget.AdapterView;

import com.brilaro.wdg.Scalar;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.form.SpinnerWithHint;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.views.DefaultSpinnerStyleArrayAdapter;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPoster;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.poster.BarControllerPoster;
import de.brilaro.cewe.poster.PosterEditor;
import de.brilaro.cewe.poster.ProjectDocumentPoster;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster.ConstructionManualPoster;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Poster-specific editor that plugs size/paper selection, single-group navigation and poster bar
 * tools into the generic UIS_Editor.
 */
public class UIS_EditorPoster extends
        UIS_Editor<UIController, ActivityCeweFotowelt, ProjectDocumentPoster, PrjEngineCtrlPoster>
{
    /**
     * Set only when the configuration view is built, so it is null until then; undo/redo and
     * release check for that.
     */
    private ViewConfiguration          viewConfiguration;
    /**
     * Assigned in createBarController and later used to reset bar layouts after article changes
     * and undo/redo.
     */
    private BarControllerPoster        mBarController;
    private SpinnerWithHint            mSizesSpinner;
    private SpinnerWithHint            mPapersSpinner;
    /**
     * Fixed display order of the paper spinner, which also acts as a filter: a paper returned by
     * the provider but missing here is never offered.
     */
    private ArticlePaper[]             sortedPapers = new ArticlePaper[]{ArticlePaper.PPremiumGlossy, ArticlePaper.PPremiumMatt, ArticlePaper.PPremiumPerlmut, ArticlePaper.PSilkRaster, ArticlePaper.PFineArtMatt};
    /**
     * Editor over the project data, used to change the article, read page bounds and read the
     * document's article id; also handed to the engine controller.
     */
    private PosterEditor mModelEditor;

    public UIS_EditorPoster(UIController ctrl, String flavor, CWProject cwProject, boolean cancelCheckout, View... viewsToClose) throws SwitchingException
    {
        super(ctrl, flavor, cwProject, cancelCheckout, viewsToClose);
        mModelEditor = PosterEditor.edit(ctrl.getCEWE().getModule(CWMResources.class).getFactory(), getProjectData());
    }

    /**
     * Adds the size and paper spinners to the configuration view.
     *
     * @param viewConfiguration ViewConfiguration to add UI elements
     */
    @Override
    protected void addSpecificsToConfigView(ViewConfiguration viewConfiguration)
    {
        // Kept so the spinner listeners, undo/redo handling and release can reach the same
        // configuration view later.
        this.viewConfiguration = viewConfiguration;
        //prepare variables we need further down
        int currentArticleId = getProjectData().getArticleIdAsInt();
        ArticleProvider provider = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
        //add new ui elements
        viewConfiguration.setProductName(getContext().getString(R.string.pl_product_premium_poster));
        List<ArticleCategory> posterCategories = new ArrayList<>();
        List<ArticlePaper> posterPapers = new ArrayList<>();
        //we need these variables ahead of the try/catch
        ArticleCategory currArticleCategory = null;
        ArticlePaper currArticlePaper = null;

        try
        {
            //collect the size categories of all poster articles & sort them
            for (int article : provider.getArticles(ArticleCategory.Poster))
            {
                for (ArticleCategory category : provider.getArticleCategories(article))
                {
                    if (category != ArticleCategory.Poster)
                    {
                        if (!posterCategories.contains(category))
                        {
                            // Only the twelve categories accepted by isSizeCategory are kept,
                            // which are also the only ones the comparator below can parse.
                            if (isSizeCategory(category))
                            {
                                posterCategories.add(category);
                            }
                        }
                    }
                }

                // Sorting runs after each article, so the list is ordered once the loop ends.
                Collections.sort(posterCategories, new Comparator<ArticleCategory>()
                {
                    @Override
                    public int compare(ArticleCategory lhs, ArticleCategory rhs)
                    {
                        //compare first number
                        int left1 = Integer.parseInt(lhs.toString().substring(1, lhs.toString().indexOf('x')));
                        int right1 = Integer.parseInt(rhs.toString().substring(1, rhs.toString().indexOf('x')));

                        //then the second number
                        int left2 = Integer.parseInt(lhs.toString().substring(lhs.toString().indexOf('x') + 1));
                        int right2 = Integer.parseInt(rhs.toString().substring(rhs.toString().indexOf('x') + 1));

                        // Returns 1 when lhs is smaller, so larger sizes come first. For example,
                        // P50x75 against P20x20 compares 50 with 20, returns -1, and puts P50x75
                        // ahead. Equal first numbers fall back to the second number. Entries are
                        // distinct, so the missing 0 result is never needed.
                        if (left1 < right1) return 1;
                        if (left1 == right1 && left2 < right2) return 1;
                        return -1;
                    }
                });
            }
            // If several size categories matched, the last one wins as the current size.
            for (ArticleCategory category : provider.getArticleCategories(currentArticleId))
            {
                if (category != ArticleCategory.Poster && isSizeCategory(category))
                {
                    currArticleCategory = category;
                }
            }
            // Maps each paper available for the current size to the article id of its cheapest
            // article.
            Map<ArticlePaper, Integer> cheapestPapers = provider.getCheapestPapers(currArticleCategory);//cache the return value
            //while we're already doing these operations, we might as well get the current selected item of paper
            //sortedPapers[] restricts the collection to the poster papers
            for (ArticlePaper paper : sortedPapers)
            {
                if (cheapestPapers.keySet().contains(paper))
                {
                    posterPapers.add(paper);
                    // The current paper is recognised only when its cheapest article is exactly
                    // the current article; otherwise currArticlePaper stays null and no paper is
                    // preselected.
                    if (cheapestPapers.get(paper) == currentArticleId) currArticlePaper = paper;
                }
            }
        } catch (EntityNotFoundException e)
        {
            // The lists may be partly filled at this point; the spinners are still built from
            // whatever was collected.
            LoggerFactory.getLogger(getClass()).warn("failed to retrieve Category or Paper for " + currentArticleId, e);
        }


        // Paper labels come from getStringForPosterPapers; the adapter wraps posterPapers and is
        // refilled by the size listener.
        DefaultSpinnerStyleArrayAdapter<ArticlePaper> papersAdapter = new DefaultSpinnerStyleArrayAdapter<ArticlePaper>(mContext, android.R.layout.simple_spinner_item, posterPapers)
        {
            @Override
            protected String getStringForItem(ArticlePaper item)
            {
                return getStringForPosterPapers(item);
            }
        };
        DefaultSpinnerStyleArrayAdapter<ArticleCategory> sizesAdapter = new DefaultSpinnerStyleArrayAdapter<ArticleCategory>(mContext, android.R.layout.simple_spinner_item, posterCategories)
        {
            @Override
            protected String getStringForItem(ArticleCategory item)
            {
                return getStringForPosterSize(item);
            }
        };
        mSizesSpinner = new SpinnerWithHint(mContext);
        mSizesSpinner.setHint(mContext.getString(R.string.size));
        mSizesSpinner.setAdapter(sizesAdapter);
        // setSelection receives -1 when the current size was not found.
        mSizesSpinner.setSelection(posterCategories.indexOf(currArticleCategory));
        // Changing the size refills the paper list in sortedPapers order for that size and then
        // recalculates the price. mPapersSpinner is assigned further down, before any selection
        // event can reach this listener.
        mSizesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                //refill the papers for the selected size & update the price
                ArticlePaper paperSelection = null;//currently selected paper
                ArticleCategory posterSelection;
                ArticleProvider provider = UIS_EditorPoster.this.mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
                Map<ArticlePaper, Integer> cheapestPapers = null;
                try
                {
                    cheapestPapers = provider.getCheapestPapers((ArticleCategory) mSizesSpinner.getSelectedItem());
                } catch (EntityNotFoundException e)
                {
                    LoggerFactory.getLogger(UIS_EditorPoster.class).warn("failed to retrieve Papers for " + mSizesSpinner.getSelectedItem(), e);
                }
                // If the papers could not be loaded, the adapter keeps the previous size's papers.
                if (cheapestPapers != null)
                {
                    papersAdapter.clear();
                    for (ArticlePaper paper : sortedPapers)
                    {
                        if (cheapestPapers.keySet().contains(paper)) papersAdapter.add(paper);
                    }
                }

                // Read after the refill, so the selected position may now hold a different paper
                // than before, or none.
                paperSelection = (ArticlePaper) mPapersSpinner.getSelectedItem();
                posterSelection = (ArticleCategory) mSizesSpinner.getSelectedItem();

                // getNewArticleId yields -1 when the selected paper does not exist for the
                // selected size; that value goes to the price calculation unchanged.
                viewConfiguration.calculatePriceWithDifferentArtId(getNewArticleId(paperSelection, posterSelection));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        viewConfiguration.addView(mSizesSpinner);

        //create new spinner to display current possible papers
        mPapersSpinner = new SpinnerWithHint(mContext);
        mPapersSpinner.setHint(R.string.nav_assistent_paper);
        mPapersSpinner.setAdapter(papersAdapter);
        mPapersSpinner.setSelection(posterPapers.indexOf(currArticlePaper));
        // A paper change only reprices, because the size and the paper list stay as they are.
        mPapersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                ArticlePaper paperSelection = null;//currently selected paper
                ArticleCategory posterSelection = null;

                paperSelection = (ArticlePaper) mPapersSpinner.getSelectedItem();
                posterSelection = (ArticleCategory) mSizesSpinner.getSelectedItem();
                viewConfiguration.calculatePriceWithDifferentArtId(getNewArticleId(paperSelection, posterSelection));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        viewConfiguration.addView(mPapersSpinner);
    }

    @Override
    protected void onClickActionbarConfigProduct()
    {
        //nulling the dialog allows to show an updated version
        mDialogConfig = null;
        super.onClickActionbarConfigProduct();
    }

    /**
     * Calls UIS_Editor.onChangedConfigurations() & handles the current size/paper selection
     */
    @Override
    protected void onChangedConfigurations()
    {
        // Yields -1 when no article matches the selected paper and size, or when the papers for
        // the size cannot be loaded. In that case the article is left as it is.
        int newArtId = getNewArticleId((ArticlePaper) mPapersSpinner.getSelectedItem(), (ArticleCategory) mSizesSpinner.getSelectedItem());
        //only act if the article actually changed
        if (newArtId != -1 && newArtId != (getProjectData().getArticleIdAsInt()))
        {
            //is the aspect ratio equal?
            boolean equal = false;
            // Compares width/height of the old and new pages in tenths of a millimetre. For
            // example, 3000/4500 and 2000/3000 both give the same double for 2/3, so the layout is
            // kept. The comparison uses exact double equality.
            try
            {
                ConstructionManualPoster newManual = mModelEditor.getResources().getConstructionManualsProvider().getConstructionManualPoster(newArtId);
                ConstructionManualPoster currManual = mModelEditor.getResources().getConstructionManualsProvider().getConstructionManualPoster(getProjectData().getArticleIdAsInt());

                double newRatio = newManual.getProduction().getPage().getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue() / newManual.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
                double currRatio = currManual.getProduction().getPage().getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue() / currManual.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
                equal = newRatio == currRatio;
            } catch (EntityNotFoundException e)
            {
                // A missing construction manual leaves equal false, so the resize path below is
                // taken.
                e.printStackTrace();
            }
            if (equal)
            {
                // Same aspect ratio: the article is swapped with the flag set to true and no area
                // recomputation.
                mModelEditor.changeArticleId(newArtId,true);
            }
            else
            {
                // Area positions are computed against the old page bounds before the article
                // changes; content is then resized to the new bounds. Swapping this order would
                // measure against the wrong page.
                getPrjEngineCtrl().computeAreaPositions(mModelEditor.getRight(getPrjEngineCtrl().getCurrentPrjGrpId()), mModelEditor.getBottom(getPrjEngineCtrl().getCurrentPrjGrpId()));
                mModelEditor.changeArticleId(newArtId,false);
                getPrjEngineCtrl().resizeContentIfNeeded(mModelEditor.getRight(getPrjEngineCtrl().getCurrentPrjGrpId()), mModelEditor.getBottom(getPrjEngineCtrl().getCurrentPrjGrpId()));
            }
            // Both paths then redraw, reset the view matrix, record an undo step and rebuild the
            // bar layouts.
            getPrjEngineCtrl().invalidate();
            getPrjEngineCtrl().resetViewMatrix(true);
            getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.PROJECT_SETTINGS_CHANGED);
            mBarController.resetLayouts();
        }
        // The parent handling runs whether or not the article changed.
        super.onChangedConfigurations();
    }

    @Override
    protected void onUndoneRedone(HistoryAction historyAction)
    {
        // Undo/redo may have changed the article, so the product name is refreshed from the
        // document's current article id.
        getPrjEngineCtrl().invalidate();
        if (viewConfiguration != null)
        {
            viewConfiguration.updateProductName(Integer.parseInt(mModelEditor.getDocument().getArticleId()));
        }
        mBarController.resetLayouts();
    }

    /**
     * Retrieves the correct article id for selected paper & size
     * @param paper currently selected paper
     * @param posterSize currently selected size
     * @return corresponding article id
     */
    private int getNewArticleId(ArticlePaper paper, ArticleCategory posterSize)
    {
        // Looks up the cheapest-article map for the size and returns the id stored for the
        // matching paper. For example, PPremiumMatt with P30x45 returns the map value for that
        // paper. It returns -1 when the lookup fails or the paper is not in the map.
        ArticleProvider provider = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
        int newArticleID = -1;
        Map<ArticlePaper, Integer> cheapestAndPapers = null;//cache the return value and check for null later
        try
        {
            cheapestAndPapers = provider.getCheapestPapers(posterSize);
        } catch (EntityNotFoundException e)
        {
            LoggerFactory.getLogger(getClass()).warn("failed to retrieve Papers for " + posterSize, e);
        }
        if (cheapestAndPapers != null)
        {
            for (ArticlePaper papertmp : cheapestAndPapers.keySet())
            {
                // Papers are compared by identity; a null paper matches only a null key.
                if (papertmp == paper) newArticleID = cheapestAndPapers.get(papertmp);
            }
        }
        return newArticleID;
    }

    @Override
    protected IProjectNavigation getPrjNavigation()
    {
        // Posters have exactly one group, so navigation always reports Cover and forbids removing
        // or moving it.
        return new IProjectNavigation()
        {
            @Override
            public GroupId getCurrentGrpId()
            {
                return GroupId.Cover;
            }

            @Override
            public String getFormattedPageNumber(int pageIdx)
            {
                // Single-page posters show no page number.
                return null;
            }

            @Override
            public List<GroupId> getGroupIdsOrdered()
            {
                // Null until the engine controller exists.
                return getPrjEngineCtrl() == null ? null : getPrjEngineCtrl().getGroupIdsOrdered();
            }

            @Override
            public GroupState getGroupState(GroupId gid)
            {
                // The group state is derived from the empty-area check on the project's model
                // group: empty, full, or partially filled in between.
                UtilCheck.ResultCheckEmptyAreas res = UtilCheck.checkEmptyAreas(getProject().getModel().get().getGroup(gid));
                if (res.isGroupEmpty()) return GroupState.EMPTY;
                if (res.isGroupFull()) return GroupState.FULL;
                return GroupState.PARTIALLY_FILLED;
            }

            @Override
            public int getGroupCount()
            {
                return 1;
            }

            @Override
            public GroupId getGroupIdCover()
            {
                return GroupId.Cover;
            }

            @Override
            public boolean isGroupRemovable(GroupId gid)
            {
                return false;
            }

            @Override
            public boolean isGroupMovable(GroupId gid)
            {
                return false;
            }
        };
    }

    @Override
    protected AbsBarController createBarController(String flavor, UIS_Editor uis, DnDViewLayer dnDViewLayer, ViewBarTools viewBarTools, DnDContext dnDContext)
    {
        // Kept in a field so article changes and undo/redo can reset its layouts.
        mBarController = new BarControllerPoster(this, dnDViewLayer, viewBarTools, dnDContext, getProjectData().getEditorSettings());
        return mBarController;
    }

    @Override
    protected PrjEngineCtrlPoster createPrjEngineCtrl(UIController controller)
    {
        // Receives the same mModelEditor that this screen uses for article changes.
        return new PrjEngineCtrlPoster(controller, getImageController(), getProject(), mModelEditor);
    }

    @Override
    protected void onCheckSuccess(CWProject<ProjectDocumentPoster> checkedProject)
    {
        // After a successful project check, the project is added to the cart and the next screen
        // is the shopping cart.
        UtilProject.addProjectToCart(getContext(), checkedProject);
        setGoingForward(() -> new UIS_Shoppingcart<>(getController()));
    }

    /**
     * Whitelist of the poster size categories; anything else, including Poster itself, is
     * rejected.
     */
    private boolean isSizeCategory(ArticleCategory cat)
    {
        if (cat == ArticleCategory.P20x20) return true;
        if (cat == ArticleCategory.P20x30) return true;
        if (cat == ArticleCategory.P20x60) return true;
        if (cat == ArticleCategory.P20x80) return true;
        if (cat == ArticleCategory.P20x100) return true;
        if (cat == ArticleCategory.P30x30) return true;
        if (cat == ArticleCategory.P30x45) return true;
        if (cat == ArticleCategory.P30x90) return true;
        if (cat == ArticleCategory.P40x40) return true;
        if (cat == ArticleCategory.P40x60) return true;
        if (cat == ArticleCategory.P50x50) return true;
        if (cat == ArticleCategory.P50x75) return true;
        return false;
    }

    @Override
    protected ArticleCategory getPriceListSelectedCategory()
    {
        return ArticleCategory.Poster;
    }

    /**
     * Maps each size category to its localized dimension text; an unknown category gets an empty
     * label.
     */
    private String getStringForPosterSize(ArticleCategory size)
    {
        switch (size)
        {
            case P20x20:
                return mContext.getString(R.string.pl_product_premium_poster_20x20_dimensions);
            case P20x30:
                return mContext.getString(R.string.pl_product_premium_poster_20x30_dimensions);
            case P20x60:
                return mContext.getString(R.string.pl_product_premium_poster_20x60_dimensions);
            case P20x80:
                return mContext.getString(R.string.pl_product_premium_poster_20x80_dimensions);
            case P20x100:
                return mContext.getString(R.string.pl_product_premium_poster_20x100_dimensions);
            case P30x30:
                return mContext.getString(R.string.pl_product_premium_poster_30x30_dimensions);
            case P30x45:
                return mContext.getString(R.string.pl_product_premium_poster_30x45_dimensions);
            case P30x90:
                return mContext.getString(R.string.pl_product_premium_poster_30x90_dimensions);
            case P40x40:
                return mContext.getString(R.string.pl_product_premium_poster_40x40_dimensions);
            case P40x60:
                return mContext.getString(R.string.pl_product_premium_poster_40x60_dimensions);
            case P50x50:
                return mContext.getString(R.string.pl_product_premium_poster_50x50_dimensions);
            case P50x75:
                return mContext.getString(R.string.pl_product_premium_poster_50x75_dimensions);
            default:
                return "";
        }
    }

    /**
     * Maps each paper in sortedPapers to its localized name; any other paper gets an empty label.
     */
    private String getStringForPosterPapers(ArticlePaper paper)
    {
        switch (paper)
        {
            case PPremiumGlossy:
                return mContext.getString(R.string.pl_product_premium_poster_glossy);
            case PPremiumPerlmut:
                return mContext.getString(R.string.pl_product_premium_poster_pearl);
            case PPremiumMatt:
                return mContext.getString(R.string.pl_product_premium_poster_matte);
            case PFineArtMatt:
                return mContext.getString(R.string.pl_product_premium_poster_fine_art);
            case PSilkRaster:
                return mContext.getString(R.string.pl_product_premium_poster_silk);
            default:
                return "";
        }
    }

    @Override
    protected float getPaddingLeft(GroupId currentGrpId)
    {
        // 16dp converted to pixels; the other three sides reuse this value.
        return UIProperties.dipToPix(16.0f);
    }

    @Override
    protected float getPaddingTop(GroupId currentGrpId)
    {
        return getPaddingLeft(currentGrpId);
    }

    @Override
    protected float getPaddingRight(GroupId currentGrpId)
    {
        return getPaddingLeft(currentGrpId);
    }

    @Override
    protected float getPaddingBottom(GroupId currentGrpId)
    {
        return getPaddingLeft(currentGrpId);
    }

    @Override
    protected boolean showActionbarConfigProduct()
    {
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        //set orientation accordingly
        if (getPrjEngineCtrl() != null)
        {
            // Taller-than-wide space rotates the project by +90; square or wider space keeps the
            // default orientation. This is skipped while the engine controller does not yet exist.
            getPrjEngineCtrl().setProjectOrientation(height > width ? UtilWDYPPM.Orientation.ROT_PLUS_90 : UtilWDYPPM.Orientation.DEFAULT);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void release()
    {
        // The parent is released first; the configuration view, if it was ever built, is destroyed
        // afterwards.
        super.release();
        if (viewConfiguration != null)
        {
            viewConfiguration.destroy();
        }
    }
}
