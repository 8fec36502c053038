/*
 * Drives the greeting-card editor on top of the shared editor base. It lazily builds one
 * CardEditor over the project data, one bar controller and a card-specific project engine control,
 * and wires them together through callbacks. Model changes and design selections flow from the
 * engine callbacks into redraws, tool visibility and the bar controller's design picker. Page
 * names, tool state and viewport padding come from the card's folding, its orientation and the
 * logical page number modulo four. Rotating the product, directly or by undo/redo, is followed by
 * new padding, a view-matrix reset and a redraw.
 */
package de.brilaro.cewe.applib.card.ui.task.editor;

import android.graphics.Matrix;
import android.view.View;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.card.R;
import de.brilaro.cewe.applib.card.ui.task.editor.bars.BarControllerCard;
import de.brilaro.cewe.applib.card.ui.task.editor.engines.PEE_CeweCard;
import de.brilaro.cewe.applib.card.ui.task.editor.engines.PrjEngineCtrlCard;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.List;
import java.util.concurrent.Callable;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.FlatLock;
import std.concurrent.Task;
import std.datasource.abstractions.dao.Id;

public class UIS_EditorCard<Activity extends WDYActivity>
        extends UIS_Editor<UIController<?>, Activity, ProjectDocumentCard, PrjEngineCtrlCard> {
    /**
     * Created on first use by getCardEditor(); several methods read the field directly and need it
     * to exist by then.
     */
    CardEditor                   mCardEditor;
    /**
     * Set once by createBarController() and reused; the design callbacks and tool visibility
     * updates call into it.
     */
    BarControllerCard            mBarController;
    /**
     * Supplies the shopping-cart state that the editor moves to after a successful project check.
     */
    Callable<AbsUserInterfaceState> mCreateShoppingCart;

    public UIS_EditorCard(UIController controller, String amsSessionToken, CWProject project, boolean prjPurchased, Callable<AbsUserInterfaceState> createShoppingCart, View... enqueuedViews) throws SwitchingException {
        super(controller, amsSessionToken, project, prjPurchased, enqueuedViews);
        mCreateShoppingCart = createShoppingCart;
    }

    /**
     * Synchronized lazy creation, so concurrent first calls share one CardEditor built from the
     * resources factory and the project data.
     */
    public synchronized CardEditor getCardEditor() {
        if (mCardEditor != null) {
            return mCardEditor;
        }
        mCardEditor = new CardEditor(
                getCEWE().getModule(CWMResources.class).getFactory(),
                getProjectData()
        );
        return mCardEditor;
    }

    @Override
    protected ArticleCategory getPriceListSelectedCategory() {
        return ArticleCategory.GreetingCard;
    }

    @Override
    protected IProjectNavigation getPrjNavigation() {
        // A new navigation object is returned on each call, but its page-name tables are constant.
        // The counts and order come from the card editor and the engine control.
        return new IProjectNavigation() {
            final int[] pageNamesResourceIds_FoldingOnTop = new int[] {
                    R.string.editor_front,
                    R.string.editor_flipside,
                    R.string.editor_inside_bottom,
                    R.string.editor_inside_top
            };
            final int[] pageNamesResourceIds_FoldingOnLeft = new int[] {
                    R.string.editor_front,
                    R.string.editor_flipside,
                    R.string.editor_inside_right,
                    R.string.editor_inside_left
            };

            @Override
            public int getGroupCount() {
                return getCardEditor().getDocument().getGroups().size();
            }

            @Override
            public GroupId getCurrentGrpId() {
                return getPrjEngineCtrl().getCurrentPrjGrpId();
            }

            @Override
            public List<GroupId> getGroupIdsOrdered() {
                return getPrjEngineCtrl().getGroupIdsOrdered();
            }

            // The empty check wins over the full check; a group that is neither is reported as
            // partially filled.
            @Override
            public GroupState getGroupState(GroupId grpId) {
                UtilCheck.ResultCheckEmptyAreas checkEmptyAreas = UtilCheck.checkEmptyAreas(getProjectData().getGroup(grpId));
                if (checkEmptyAreas.isGroupEmpty()) {
                    return GroupState.EMPTY;
                } else if (checkEmptyAreas.isGroupFull()) {
                    return GroupState.FULL;
                } else {
                    return GroupState.PARTIALLY_FILLED;
                }
            }

            @Override
            public String getFormattedPageNumber(int pageGrpIndex) {
                List<GroupId> pageGrpIds = getGroupIdsOrdered();
                // An index past the known groups falls back to a plain one-based number, e.g.
                // index 4 gives "5".
                if (pageGrpIds.size() <= pageGrpIndex) {
                    return "" + (pageGrpIndex + 1);
                }
                // The logical page number modulo four picks the page name. For example, logical
                // page 6 gives 2, which is "inside bottom" for top folding or "inside right" when
                // the group is horizontal.
                int mod = pageGrpIds
                        .get(pageGrpIndex)
                        .getLogicalPageNumber() % 4;
                int[] pageNamesResourceIds = mCardEditor.isOrientationHorizontal(pageGrpIds.get(pageGrpIndex)) ? pageNamesResourceIds_FoldingOnLeft : pageNamesResourceIds_FoldingOnTop;
                return mContext.getResources().getString(pageNamesResourceIds[mod]);
            }

            @Override
            public GroupId getGroupIdCover() {
                // Cards expose no cover group, and the next two overrides make every page fixed:
                // none can be removed or moved.
                return null;
            }

            @Override
            public boolean isGroupRemovable(GroupId grpId) {
                return false;
            }

            @Override
            public boolean isGroupMovable(GroupId grpId) {
                return false;
            }
        };
    }

    @Override
    protected synchronized BarControllerCard createBarController(
            String prjPath, UIS_Editor editorActivity,
            DnDViewLayer dndLayer,
            ViewBarTools lowerFooterBar,
            DnDContext dndContext) {
        if (mBarController != null) {
            return mBarController;
        }
        mBarController = new BarControllerCard(editorActivity, dndLayer,
                lowerFooterBar,
                dndContext,
                getProjectData().getEditorSettings()
        );
        return mBarController;
    }

    protected BarControllerCard getBarController() {
        return mBarController;
    }

    @Override
    protected PrjEngineCtrlCard createPrjEngineCtrl(UIController<?> controller) {
        PrjEngineCtrlCard prjEngineCtrl = new PrjEngineCtrlCard(
                controller,
                getImageController(),
                getProject(),
                getCardEditor()
        );
        prjEngineCtrl.setCardCallbacks(new PEE_CeweCard.CardSpecificCallbacks() {
            // One lock per callbacks object, so background design selections run one at a time.
            FlatLock selectLock = new FlatLock();

            @Override
            public void onModelChanged() {
                // If the model changes, refresh all views!
                prjEngineCtrl.invalidate();
                updateToolVisibilityState();
            }

            @Override
            public void makeUndoSnapshot(HistoryAction action) {
                getPrjEngineCtrl().dispatchUndoSnapshot(action);
            }

            @Override
            public void onDesignSet(Id designId) {
                // post to the end of the message queue to allow the model and gui to update first.
                // Then select the design in the file picker.
                getController().post(() -> {

                    getPrjEngineCtrl()
                            .setProjectGroupOrientation(
                                    getPrjEngineCtrl().getCurrentPrjGrpId()
                            );
                    getPrjEngineCtrl().invalidate();
                    updateToolVisibilityState();
                    getPrjEngineCtrl().resetViewMatrix(true);
                    // Selection in the picker runs as a background task registered in
                    // mDestroyables.
                    mDestroyables.addTask(Task.create(Exec.inBackground(), () -> {

                        try {
                            selectLock.lock();
                        } catch (InterruptedException e) {
                            // If the thread is interrupted while waiting for the lock, no design
                            // is selected and an Interrupted error is returned.
                            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
                        }

                        try {
                            mBarController.selectDesign(designId);
                            mBarController.updateFilePickerSelection(false);
                            // Opening the picker is posted back to the controller, so it happens
                            // after the design has been loaded into the bar controller.
                            mController.post(() -> {
                                // Done after the actual design loading.
                                mBarController.open(BarControllerCard.TT_DesignPicker.class);
                            });
                        } finally {
                            // Released in finally, so an exception during selection does not block
                            // later selections.
                            selectLock.unlock();
                        }
                        return Result.none();
                    }));
                });
            }

            @Override
            public void selectDesignInPicker(Design design) {
                mBarController.selectDesign(design);
                mBarController.updateFilePickerSelection(false);
            }

            @Override
            public void invalidateRenderEngine() {
                prjEngineCtrl.invalidate();
            }
        });
        return prjEngineCtrl;
    }

    @Override
    protected void onUndoneRedone(HistoryAction action) {
        super.onUndoneRedone(action);
        // Undoing or redoing a rotation changes the orientation, so the same steps as the rotate
        // action run here, plus re-applying the group orientation.
        if (action == HistoryAction.ROTATE_PROJECT_ORIENTATION) {
            getPrjEngineCtrl().setProjectGroupOrientation(
                    getPrjEngineCtrl().getCurrentPrjGrpId()
            );
            setPrjEnginePadding(getPrjEngineCtrl().getCurrentPrjGrpId());
            getPrjEngineCtrl().resetViewMatrix(true);
            getPrjEngineCtrl().invalidate();
        }
    }

    @Override
    protected void onCheckSuccess(CWProject<ProjectDocumentCard> prj) {
        UtilProject.addProjectToCart(getContext(), prj);
        // The callable may throw a checked exception, which the lambda cannot declare, so it is
        // wrapped in a RuntimeException.
        setGoingForward(() -> {
            try {
                return mCreateShoppingCart.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    // ----------------------------------------------------------------------------------
    //  HIDE EDIT TOOLS IF ON BLANK PAGE
    // ----------------------------------------------------------------------------------
    public void updateToolVisibilityState() {
        GroupId currentGrpId = getPrjEngineCtrl().getCurrentPrjGrpId();
        CardEditor editor = getCardEditor();
        boolean hasDesign = editor.groupHasDesign(currentGrpId);
        boolean isLogicalPage = editor.isRealGroup(currentGrpId);
        // Editing is allowed only when the group has a design and that design's page document
        // allows new text. The document is picked by logical page modulo four, e.g. page 5 uses
        // document 1.
        boolean canEdit = hasDesign ? editor.getDesign(currentGrpId).getDesignDocs()[currentGrpId.getLogicalPageNumber() % 4].allowsNewText() : false;
        // mBarController must already exist when this runs.
        mBarController.setHideEditTools(
                isLogicalPage,
                hasDesign,
                canEdit
        );
    }

    @Override
    protected void setPrjEnginePadding(GroupId grpId) {
        super.setPrjEnginePadding(grpId);
        float[] paddingLeftTopRightBotom;
        // Padding in DIP
        // Left, Top, Right, Bottom
        paddingLeftTopRightBotom = new float[] { 0f, 0f, 0f, 0f };

        float[] paddingDip;
        // Each folding gives a base (x, y) padding in DIP; any unlisted folding gets none.
        switch (mCardEditor.getFolding()) {
            case LongFold: {
                paddingDip = new float[] { 50f, 100f };
                break;
            }
            case LeftFold:
            case ShortFold: {
                paddingDip = new float[] { 100f, 50f };
                break;
            }
            default:
                paddingDip = new float[] { 0f, 0f };
                break;
        }

        Matrix m = new Matrix();
        m.setRotate(getPrjEngineCtrl().getProjectOrientation().getRotationDegree());
        // Rotates the pair by the project orientation. At 90 degrees, LongFold's (50, 100) becomes
        // (-100, 50), so the horizontal and vertical shares swap, and the abs calls below drop the
        // sign.
        m.mapPoints(paddingDip);

        float viewportFullScale = getPrjEngineCtrl().getFullViewportScale(false);
        paddingLeftTopRightBotom[1] = Math.abs(viewportFullScale * paddingDip[1]);
        paddingLeftTopRightBotom[3] = Math.abs(viewportFullScale * paddingDip[1]);
        // Left and right both use the rotated x share plus a fixed 50, while top and bottom both
        // use the y share. With a scale of 2 and (100, 50), that is 250 on each side and 100 above
        // and below.
        paddingLeftTopRightBotom[0] = (Math.abs(viewportFullScale * paddingDip[0])) + 50;
        paddingLeftTopRightBotom[2] = (Math.abs(viewportFullScale * paddingDip[0])) + 50;

        // The card padding is added on top of the base padding for the group, not in place of it.
        getPrjEngineCtrl().setPadding(
                getPaddingLeft(grpId) + paddingLeftTopRightBotom[0],
                getPaddingTop(grpId) + paddingLeftTopRightBotom[1],
                getPaddingRight(grpId) + paddingLeftTopRightBotom[2],
                getPaddingBottom(grpId) + paddingLeftTopRightBotom[3]
        );
    }

    @Override
    protected void onGrpIdChanged(GroupId grpId) {
        super.onGrpIdChanged(grpId);
        // Each page can differ in design and text permission, so the tool visibility is recomputed
        // after every page switch.
        updateToolVisibilityState();
    }

    @Override
    protected int getActionBarMenu() {
        return R.menu.editor_card;
    }

    @Override
    protected void addSpecificActions(UIController.CWActionbarConfigurator configurator) {
        configurator.addAction(R.id.action_rotate_product, item -> {
            // Rotating the product changes the orientation, so the padding is recomputed before
            // the view matrix is reset and the view redrawn.
            getPrjEngineCtrl().rotateProduct();
            setPrjEnginePadding(getPrjEngineCtrl().getCurrentPrjGrpId());
            getPrjEngineCtrl().resetViewMatrix(true);
            getPrjEngineCtrl().invalidate();
            return;
        });
        // The card rotate action is registered before the base actions.
        super.addSpecificActions(configurator);
    }

    @Override
    protected boolean showActionbarConfigProduct() {
        return true;
    }
}
