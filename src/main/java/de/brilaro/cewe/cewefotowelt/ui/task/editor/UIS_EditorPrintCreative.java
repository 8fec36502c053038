/*
 * Runs the editor screen for a project whose pages (groups) each carry an article id, which the
 * menu shows as a print height with its price, and a print quantity. Two action-bar spinners edit
 * those two values for the current group through the shared PrintCreativeEditor model, and every
 * change dispatches an undo snapshot. onInvalidate, onGrpIdChanged and onUndoneRedone push the
 * model's values back into the spinners. A size listener on the engine controller drives resize
 * mode: it fills the info bar, records at most one resize snapshot per session and swaps the
 * action bar into an action mode. onMeasure sets the project orientation from the view shape, and
 * the padding getters read it.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.help.DynamicHelpBuilder;
import de.brilaro.cewe.applib.core.ui.help.IDynamicHelp;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarInfo;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.print_creative.BarControllerPrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit.PEE_CewePrintCreative;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.printcreative.ProjectDocumentCreativePrint;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.math.Fraction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

public class UIS_EditorPrintCreative extends UIS_Editor<de.brilaro.cewe.cewefotowelt.ui.UIController, ActivityCeweFotowelt,
        ProjectDocumentCreativePrint, PrjEngineCtrlPrintCreative> {
    /**
     * Created lazily in onCreateOptionsMenu and null until the menu exists, so every hook that
     * syncs them checks for null first.
     */
    private Spinner mHeightSpinner;
    private Spinner mQuantitySpinner;
    private BarControllerPrintCreative mBarController;

    /**
     * Runs parallel to the height spinner's entries: spinner position i stands for
     * mArticleIds.get(i). Ids whose base price lookup failed are left out of both lists.
     */
    private List<Integer> mArticleIds;
    /**
     * Shared model for reading and writing per-group article id and quantity; also handed to the
     * engine controller in createPrjEngineCtrl.
     */
    private PrintCreativeEditor mModelEditor;

    /**
     * Info bar entries whose text is filled by updateInfoText while resizing.
     */
    private ViewBarInfo.ViewsInfo mViSize;
    private ViewBarInfo.ViewsInfo mViAspectRatio;


    public UIS_EditorPrintCreative(de.brilaro.cewe.cewefotowelt.ui.UIController controller, String openAsyncId,
                                   CWProject projectToOpen, boolean showHelpInfo, View... preloadedContent)
            throws SwitchingException {
        super(controller, openAsyncId, projectToOpen, showHelpInfo, preloadedContent);
        // getEditor reuses an existing instance and creates one only if the field is still null.
        mModelEditor = getEditor(controller);

        mViSize = mDnDBarController.getInfoBar().addInfo(R.string.pb_infobar_size_label, R.drawable.icons_infobar_size, null);
        mViAspectRatio = mDnDBarController.getInfoBar().addInfo(R.string.pb_infobar_page_aspect, R.drawable.icons_infobar_dpi, null);

        if (DEBUG_DYNAMIC_HELP) {
            getActionbarConfigurator().addAction(R.id.action_show_help, item -> showDynamicHelp());
        }

        // Runs once when the editor opens. The cast throws ClassCastException if the project is
        // not a CWProjectPrintCreative.
        PrintCreativeEditor.convertPrintQuality(getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider(), (CWProjectPrintCreative) getProject());
    }

    /**
     * Removes any existing help before creating a visible one, so repeated calls replace the help
     * instead of adding another.
     */
    private void showDynamicHelp() {
        removeDynamicHelp();
        createDynamicHelp(true);
    }

    /**
     * Lazy creation: the first call builds the editor from the resources factory and project data,
     * and later calls return the same object.
     */
    private PrintCreativeEditor getEditor(de.brilaro.cewe.cewefotowelt.ui.UIController controller) {
        if (mModelEditor == null) {
            mModelEditor = PrintCreativeEditor.edit(controller.getCEWE().getModule(CWMResources.class).getFactory(),
                    getProjectData());
        }
        return mModelEditor;
    }

    @Override
    protected void onAppear() {
        super.onAppear();
        // On each appearance, help is created visible or hidden according to mShowHelpInfo.
        createDynamicHelp(mShowHelpInfo);
    }

    @Override
    protected void createDynamicHelp(boolean showInfo) {
        if (DEBUG_DYNAMIC_HELP) {
            // The help is built 50 ms later on the controller, and the button bounds are read from
            // the engine at that point. Selection is cleared first. When showInfo is false the
            // help is still added, just with its view GONE.
            mController.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getPrjEngineCtrl().clearSelection();
                    IDynamicHelp h = new DynamicHelpBuilder(mContext)
                            .addPageAsRect(R.string.editor_help_add_button, ((PEE_CewePrintCreative) getPrjEngineCtrl().getEngineEdit()).getAddButtonBound())

                            .addPageAsRect(R.string.editor_help_copy_button_print_creative, ((PEE_CewePrintCreative) getPrjEngineCtrl().getEngineEdit()).getCopyButtonBounds())
                            .addPageAsRect(R.string.editor_help_remove_button, ((PEE_CewePrintCreative) getPrjEngineCtrl().getEngineEdit()).getRemoveButtonBounds())
                            .addPageAsRect(R.string.editor_help_change_size_button, ((PEE_CewePrintCreative) getPrjEngineCtrl().getEngineEdit()).getResizeButtonBounds())
                            .build();
                    if (!showInfo) {
                        h.getView().setVisibility(View.GONE);
                    }
                    addDynamicHelp(h);
                }
            }, 50);
        }
    }

    public static TypedValue resolveThemeAttr(Context context, @AttrRes int attrRes) {
        Resources.Theme theme = context.getTheme();
        TypedValue typedvalueattr = new TypedValue();
        // Passing true resolves references, so a theme attribute that points to another attribute
        // or resource ends up at the final value.
        theme.resolveAttribute(attrRes, typedvalueattr, true);
        return typedvalueattr;
    }

    /**
     * Helper to resolve color attributes at runtime
     */
    @ColorInt
    public static int resolveColorAttr(Context context, @AttrRes int colorAttr) {
        TypedValue resolvedAttr = resolveThemeAttr(context, colorAttr);
        // resourceId is set for a color resource reference, data holds a literal color value
        if (resolvedAttr.resourceId != 0) {
            return ContextCompat.getColor(context, resolvedAttr.resourceId);
        }
        return resolvedAttr.data;
    }

    private static ArrayAdapter<String> createSpinnerAdapter(Context context, List<String> items) {
        // Items are inflated in the AppTheme_AppBarOverlay theme so they take that overlay's
        // styling rather than the raw context's. The closed view and the dropdown use different
        // layouts.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.AppTheme_AppBarOverlay);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(wrapper, android.R.layout.simple_spinner_item,
                items);
        spinnerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        return spinnerAdapter;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While resize mode is on, or before the engine controller exists, false is returned so
        // the normal menu and its spinners are not shown.
        if (getPrjEngineCtrl() == null || getPrjEngineCtrl().isSizeModeEnabled()) {
            return false;
        }

        super.onCreateOptionsMenu(menu);

        mHeightSpinner = (Spinner) menu.findItem(R.id.action_format).getActionView();

        // Each adapter is built only once; later menu rebuilds reuse it and keep mArticleIds
        // unchanged.
        if (mHeightSpinner.getAdapter() == null) {
            List<String> items = new ArrayList<>();
            Map<Integer, ArticleCategory> heights = getEditor(mController).getHeightCategories();

            mArticleIds = new ArrayList<>();
            // Entries follow the map's iteration order. An id whose price cannot be found is
            // logged and skipped, and because labels and ids are only appended together, indexes
            // stay aligned.
            for (Integer articleId : heights.keySet()) {
                try {
                    Money baseprice = mController.getCEWE().getModule(CWMResources.class).getFactory()
                            .getArticleProvider().getArticleBasePrice(articleId);
                    // Label is the readable size followed by the formatted base price in
                    // parentheses.
                    items.add(UtilProductInfo.getReadablePrintSize(mController.getContext(), heights.get(articleId),
                            mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider()) + " (" +
                            Formatter.formatMoney(mController.getContext(), baseprice) + ")");
                    mArticleIds.add(articleId);
                } catch (EntityNotFoundException e) {
                    LoggerFactory.getLogger(UIS_EditorPrintCreative.class).warn("failed to retrieve print heights", e);
                }
            }

            ArrayAdapter<String> spinnerAdapater = UIS_EditorPrintCreative.createSpinnerAdapter(mContext, items);

            mHeightSpinner.setAdapter(spinnerAdapater);
            mHeightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    PrjEngineCtrlPrintCreative ctrl = getPrjEngineCtrl();
                    // setSelection from the sync hooks also fires this callback. Comparing the
                    // selected id with the current group's id means only a real user change edits
                    // the model and adds a snapshot.
                    if (mModelEditor != null && ctrl != null && mArticleIds.get(i).intValue() != mModelEditor.getArticleId(ctrl.getCurrentPrjGrpId())) {
                        // Animations stay off while the page changes size. The snapshot is taken
                        // after setArticleId, then the drawing areas, view, zoom and help lines
                        // are refreshed, and the bar is closed before animations are turned back
                        // on.
                        getPrjEngineCtrl().disableAnimations();
                        mModelEditor.setArticleId(getPrjEngineCtrl().getCurrentPrjGrpId(), mArticleIds.get(i));
                        ctrl.dispatchUndoSnapshot(HistoryAction.RESIZE_PAGE);
                        getPrjEngineCtrl().updateDrawingAreas();
                        ctrl.invalidate();
                        ctrl.resetViewMatrix(false);// reset zoom
                        ctrl.updateHelpLines();
                        mDnDBarController.close();
                        getPrjEngineCtrl().enableAnimations();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Initial selection is the spinner position of the current group's article id, found
            // through mArticleIds.
            int articleId = mModelEditor.getArticleId(getPrjEngineCtrl().getCurrentPrjGrpId());
            mHeightSpinner.setSelection(mArticleIds.indexOf(Integer.valueOf(articleId)));

        }

        mQuantitySpinner = (Spinner) menu.findItem(R.id.action_quantity).getActionView();

        if (mQuantitySpinner.getAdapter() == null) {
            List<String> values = new ArrayList<>();
            // Positions 0 to 98 hold quantities 1 to 99, padded with spaces. Quantity = position +
            // 1, so a quantity of 3 sits at position 2.
            for (int i = 1; i < 100; ++i) {
                values.add("    " + i + "    ");
            }
            ArrayAdapter<String> quantities = UIS_EditorPrintCreative.createSpinnerAdapter(mContext, values);


            mQuantitySpinner.setAdapter(quantities);
            // The model's quantity is converted to a position by subtracting 1. This is set before
            // the listener is registered.
            mQuantitySpinner.setSelection(mModelEditor.getPrintQuantity(getPrjEngineCtrl().getCurrentPrjGrpId()) - 1);
            mQuantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Like the height listener, this ignores selections equal to the model's
                    // current quantity, so programmatic syncs do not add snapshots.
                    int quantity = position + 1;
                    if (getPrjEngineCtrl() != null &&
                            mModelEditor.getPrintQuantity(getPrjEngineCtrl().getCurrentPrjGrpId()) != quantity) {
                        // As for the height change, the snapshot here is dispatched after the
                        // model has already changed.
                        mModelEditor.changePrintQuantity(getPrjEngineCtrl().getCurrentPrjGrpId(), quantity);
                        getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.QUANTITY_CHANGED);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        return true;
    }

    @Override
    protected float getPaddingLeft(GroupId id) {
        // Top padding returns the same value.
        return UIProperties.dipToPix(46f, 30f, 22f);
    }

    @Override
    protected float getPaddingTop(GroupId id) {
        return getPaddingLeft(id);
    }

    @Override
    protected float getPaddingRight(GroupId id) {
        // The extra 0.65 × button size goes on the right in the default orientation and on the
        // bottom when width and height are swapped. A button size of 100 px adds 65 px.
        if (UtilWDYPPM.Orientation.isWidthHeightSwapped(getPrjEngineCtrl().getProjectOrientation())) {
            return getPaddingLeft(id);
        } else {
            return getPaddingLeft(id) + PEE_CewePrintCreative.getSizeOfButtons() * 0.65f;
        }
    }

    @Override
    protected float getPaddingBottom(GroupId id) {
        // While navigation is visible, its solid height alone is the bottom padding, whatever the
        // orientation.
        if (mViewNavigation.getView().getVisibility() == View.VISIBLE) {
            return mViewNavigation.getSolidHeight();
        }
        if (UtilWDYPPM.Orientation.isWidthHeightSwapped(getPrjEngineCtrl().getProjectOrientation())) {
            return getPaddingLeft(id) + PEE_CewePrintCreative.getSizeOfButtons() * 0.65f;
        } else {
            return getPaddingLeft(id);
        }
    }

    @Override
    protected void onInvalidate(GroupId grpId) {
        super.onInvalidate(grpId);
        if (mHeightSpinner != null) {
            // Re-reads the invalidated group's article id and quantity so the spinners match the
            // model. The listeners' equality guards stop these calls from editing anything.
            int articleId = mModelEditor.getArticleId(grpId);
            mHeightSpinner.setSelection(mArticleIds.indexOf(articleId));
        }
        if (mQuantitySpinner != null) {
            mQuantitySpinner.setSelection(mModelEditor.getPrintQuantity(grpId) - 1);
        }
    }

    @Override
    protected void addSpecificsToConfigView(ViewConfiguration viewConfiguration) {
        // Adds one row per article category: a readable size label and a text of quantity plus
        // total price.
        Map<ArticleCategory, Integer> articleQuantites = mModelEditor.getArticleQuantites();
        for (ArticleCategory articleCategory : articleQuantites.keySet()) {
            TextView articleLabel = new TextView(mContext);
            articleLabel.setText(UtilProductInfo.getReadablePrintSize(mContext, articleCategory,
                    mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider()));
            TextView price = new TextView(mContext);

            // A zero quantity gets an empty price text, and so does any failure in the lookup
            // below.
            int quantity = articleQuantites.get(articleCategory);
            if (quantity != 0) {
                try {
                    // The whole category is priced with its first article's base price. An empty
                    // list throws inside the try and ends as an empty price. With quantity 3 and a
                    // base price of 0.50, the text is "3 (1.50)" in the locale's money format.
                    List<Integer> articles = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getArticles(articleCategory);

                    Money baseprice = mController.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getArticleBasePrice(articles.get(0));
                    baseprice = baseprice.mul(quantity);

                    price.setText(quantity + " (" + Formatter.formatMoney(mController.getContext(), baseprice) + ")");
                } catch (Exception e) {
                    LoggerFactory.getLogger(UIS_EditorPrintCreative.class).warn("failed to get price for " + articleCategory, e);
                    price.setText("");
                }
            } else {
                price.setText("");
            }

            viewConfiguration.addRow(articleLabel, price);
        }
    }

    @Override
    protected void onClickActionbarConfigProduct() {
        // Autosave runs off the main thread. The finally block runs on the main thread even if the
        // save was interrupted or failed, so the config dialog still opens. Those exceptions are
        // swallowed.
        Forked.fork(() -> {
            try {
                this.save(false, CWProject.SafeKind.Auto);
            } catch (InterruptedException | ExecutionException e) {
            } finally {
                main.run(() -> {
                    mDialogConfig = null;
                    // Inside the lambda, super refers to UIS_Editor's implementation for this
                    // instance. mDialogConfig is cleared first.
                    super.onClickActionbarConfigProduct();
                });
            }
        });
    }

    @Override
    protected IProjectNavigation getPrjNavigation() {
        // Every call returns a new adapter that reads live state from the project data and the
        // engine controller.
        return new IProjectNavigation() {
            @Override
            public int getGroupCount() {
                return getProjectData().getGroups().size();
            }

            @Override
            public GroupId getCurrentGrpId() {
                // Null until the engine controller exists. getGroupIdsOrdered behaves the same
                // way.
                if (getPrjEngineCtrl() == null) {
                    return null;
                }
                return getPrjEngineCtrl().getCurrentPrjGrpId();
            }

            @Override
            public GroupId getGroupIdCover() {
                return GroupId.Page0;
            }

            @Override
            public List<GroupId> getGroupIdsOrdered() {
                if (getPrjEngineCtrl() == null) {
                    return null;
                }
                return getPrjEngineCtrl().getGroupIdsOrdered();
            }

            @Override
            public GroupState getGroupState(GroupId grpId) {
                // Group state comes from the empty-area check: EMPTY wins over FULL, and anything
                // else counts as partially filled.
                UtilCheck.ResultCheckEmptyAreas res = UtilCheck.checkEmptyAreas(getProjectData().getGroup(grpId));
                if (res.isGroupEmpty()) {
                    return GroupState.EMPTY;
                }
                if (res.isGroupFull()) {
                    return GroupState.FULL;
                } else {
                    return GroupState.PARTIALLY_FILLED;
                }
            }

            @Override
            public String getFormattedPageNumber(int pageNumber) {
                // Zero-based index to one-based label: 0 becomes "1".
                return "" + (pageNumber + 1);
            }

            @Override
            public boolean isGroupMovable(GroupId grpId) {
                // Every group can be moved and removed.
                return true;
            }

            @Override
            public boolean isGroupRemovable(GroupId grpId) {
                return true;
            }
        };
    }

    @Override
    protected AbsBarController createBarController(String openAsyncId, UIS_Editor ui, DnDViewLayer dndViewLayer, ViewBarTools barTools, DnDContext dndContext) {
        // Kept in a field so the size listener and createPrjEngineCtrl can update its aspect
        // ratio. Those callers check for null in case it is not yet set.
        mBarController = new BarControllerPrintCreative(this, dndViewLayer, barTools, dndContext, getProjectData().getEditorSettings());
        return mBarController;
    }

    @Override
    protected void onAllOutEnabled() {
        super.onAllOutEnabled();
    }

    @Override
    protected void onAllOutDisabled() {
        super.onAllOutDisabled();
        // Leaving the all-out state also switches resize mode off on the engine controller.
        getPrjEngineCtrl().disableSizeMode();
    }

    @Override
    protected PrjEngineCtrlPrintCreative createPrjEngineCtrl(de.brilaro.cewe.cewefotowelt.ui.UIController controller) {
        // The controller is cast to the library's UIController type. mModelEditor is passed in, so
        // the engine and the spinners edit the same model.
        PrjEngineCtrlPrintCreative res = new PrjEngineCtrlPrintCreative((de.brilaro.cewe.applib.core.ui.UIController) mController, getImageController(), getProject(), mModelEditor);
        res.setListenerOnSizeChanged(new PrjEngineCtrlPrintCreative.ListenerPrjEngineCtrlPrintCreative() {
            // Set by onSizeSet, reset when resize mode starts and read when it ends, so one
            // RESIZE_PAGE snapshot covers a whole resize session instead of each drag step.
            private boolean mSizeChanged;

            @Override
            public void onSizeStart(float left, float top) {
                // Animations are off between onSizeStart and onSizeEnd.
                getPrjEngineCtrl().disableAnimations();
            }

            @Override
            public void onSizeSet(float left, float top) {
                updateInfoText(left, top);
                mSizeChanged = true;
                if (mBarController != null) {
                    // Aspect ratio is passed as left / top. For example, 1500 / 1000 gives 1.5.
                    mBarController.updateAspectRatio(left / top);
                }
            }

            @Override
            public void onSizeEnd(float left, float top) {
                getPrjEngineCtrl().enableAnimations();
            }

            private void updateInfoText(float left, float top) {
                // Values are divided by 100 and shown with one decimal in the default locale, so
                // 1500 and 1000 appear as 15.0 and 10.0.
                mViSize.setText(mContext.getString(R.string.pb_infobar_size_cm,
                        String.format("%.1f", left / 100f),
                        String.format("%.1f", top / 100f)));
                float ratio = left / top;
                // The ratio is shown twice: as the fraction approximateFraction returns and as a
                // two-decimal number, for example "3:2 (1.50)" when that fraction is 3/2.
                Fraction frac = Fraction.approximateFraction(ratio);
                mViAspectRatio.setText(String.format("%d:%d (%.2f)", frac.getNumerator(), frac.getDenominator(), ratio));
                mDnDBarController.showToolInfos(mViSize, mViAspectRatio);
            }

            @Override
            public void onSizeModeEnabled(float left, float top) {
                updateInfoText(left, top);
                mSizeChanged = false;
                // In the all-out state the action bar is left alone; only the info text and the
                // flag are updated.
                if (mDoAllOutEnabled) {
                    return;
                }
                // Resize mode shows an action mode with an empty menu. If the action mode is
                // destroyed from outside, the listener switches resize mode off and restores the
                // normal bar.
                getActionbarConfigurator().setActionMode(R.menu.main_activity_actions_none);
                getActionbarConfigurator().setListenerOnDestroyActionMode(new StandardActionbarConfigurator.ListenerOnDestroyActionMode() {
                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        res.disableSizeMode();
                        getActionbarConfigurator().applyConfiguration(getActivity());
                    }
                });
                getActionbarConfigurator().applyConfiguration(getActivity());
            }

            @Override
            public void onSizeModeDisabled(float left, float top) {
                // The snapshot is dispatched before the all-out check, so a size change is
                // recorded in both states.
                if (mSizeChanged) {
                    getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.RESIZE_PAGE);
                }

                if (mDoAllOutEnabled) {
                    return;
                }

                mDnDBarController.hideToolInfos();

                // The destroy listener is cleared before finishActionMode, so finishing here does
                // not call disableSizeMode again. The configuration is reapplied only if an action
                // mode was actually finished.
                getActionbarConfigurator().setListenerOnDestroyActionMode(null);
                if (getActionbarConfigurator().finishActionMode()) {
                    getActionbarConfigurator().applyConfiguration(getActivity());
                }
            }

            @Override
            public void onPageAdded(GroupId grpId) {
                mViewNavigation.onGroupAdded(grpId);
            }

            @Override
            public void onPageRemoved(GroupId grpId) {
                // Updates the file picker selection, then tells navigation the group is gone.
                mDnDBarController.updateFilePickerSelection(false);
                mViewNavigation.onGroupRemoved(grpId);
            }
        });


        if (mBarController != null) {
            // The initial ratio is right / bottom of the current group. It is applied only if the
            // bar controller already exists.
            float ratio = mModelEditor.getRight(res.getCurrentPrjGrpId()) / mModelEditor.getBottom(res.getCurrentPrjGrpId());
            mBarController.updateAspectRatio(ratio);
        }

        return res;
    }

    @Override
    protected void onUndoneRedone(HistoryAction historyAction) {
        super.onUndoneRedone(historyAction);

        // The model is refreshed from the restored project data before any value is read from it.
        mModelEditor.invalidate(getProjectData());

        if (mHeightSpinner != null) {
            // After an ADD_PAGES undo or redo on any group other than Page0, the article id is
            // read from the previous group, and then the controller steps forward again. The
            // height spinner therefore shows that previous group's article.
            if (historyAction == HistoryAction.ADD_PAGES &&
                    getPrjEngineCtrl().getCurrentPrjGrpId() != GroupId.Page0) {
                getPrjEngineCtrl().gotoPrevPrjGrpId();
            }
            int articleId = mModelEditor.getArticleId(getPrjEngineCtrl().getCurrentPrjGrpId());
            if (historyAction == HistoryAction.ADD_PAGES &&
                    getPrjEngineCtrl().getCurrentPrjGrpId() != GroupId.Page0) {
                getPrjEngineCtrl().gotoNextPrjGrpId();
            }
            mHeightSpinner.setSelection(mArticleIds.indexOf(Integer.valueOf(articleId)));
        }
        if (mQuantitySpinner != null) {
            // Quantity is synced for whatever group is current after the steps above.
            mQuantitySpinner.setSelection(mModelEditor.getPrintQuantity(getPrjEngineCtrl().getCurrentPrjGrpId()) - 1);
        }
    }

    @Override
    protected void onGrpIdChanged(GroupId grpId) {
        super.onGrpIdChanged(grpId);
        // Runs after the base class handles the switch. Both spinners show the new group's values,
        // and the listeners' guards keep these selections from editing the model.
        int articleId = mModelEditor.getArticleId(grpId);
        if (mHeightSpinner != null) {
            mHeightSpinner.setSelection(mArticleIds.indexOf(Integer.valueOf(articleId)));
        }
        if (mQuantitySpinner != null) {
            mQuantitySpinner.setSelection(mModelEditor.getPrintQuantity(grpId) - 1);
        }
    }

    @Override
    protected void onCheckSuccess(CWProject<ProjectDocumentCreativePrint> project) {
        // After a successful check, the project goes into the cart and the next screen is the
        // shopping cart, created lazily by the supplier.
        UtilProject.addProjectToCart(getContext(), project);
        setGoingForward(() -> new UIS_Shoppingcart(getController()));
    }

    @Override
    protected boolean showActionbarConfigProduct() {
        return true;
    }

    @Override
    protected int getActionBarMenu() {
        // Only the help-enabled menu is chosen when DEBUG_DYNAMIC_HELP is set.
        if (DEBUG_DYNAMIC_HELP) {
            return R.menu.editor_creative_photos;
        } else {
            return R.menu.editor_creative_photos_wo_help;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The orientation is set before super.onMeasure, so padding computed later sees it. A
        // 1080×1920 size gives ROT_PLUS_90, while equal sides or a wider view give DEFAULT.
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        if (null != getPrjEngineCtrl()) {
            getPrjEngineCtrl().setProjectOrientation(heightSize > widthSize ? UtilWDYPPM.Orientation.ROT_PLUS_90 : UtilWDYPPM.Orientation.DEFAULT);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    protected int getArticleIdForConfigView() {
        return 0;
    }

    @Override
    protected ArticleCategory getPriceListSelectedCategory() {
        // The price list opens on the PrintCreative category.
        return ArticleCategory.PrintCreative;
    }
}
