/*
 * Base context menu bar for a selected area. Subclasses put buttons into a LinearLayout that is
 * horizontal in landscape and vertical otherwise. open stores the area and shows the bar; show
 * refuses while no area is selected; onShow refreshes buttons through updateButtons, which sets
 * visibility and enabled state from the area's markers and the engine's z-order state. Clicks go
 * to MenuBarListener: up, down and border refresh the buttons only when the listener returns true,
 * while delete always refreshes.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBase;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;

/**
 * TArea wraps an area, and its getArea() gives the underlying Area whose markers decide which
 * buttons show.
 */
public abstract class AbsMenuBar<TArea extends AreaBase> extends ViewMenuBar {
    protected final UIS_Editor mEditor;
    protected UIController mController;
    protected CWProject<? extends ProjectDocument> mProject;
    protected TArea mSelectedArea;
    protected View mBtnRemove;
    private View mBtnAreaUp;
    private View mBtnAreaDown;
    private View mBtnAreaBorder;
    private LinearLayout mContent;
    private MenuBarListener mListener;
    private AreaHelper mAreaHelper;

    public AbsMenuBar(UIS_Editor editor, CWProject<? extends ProjectDocument> project) {
        super(editor.getContext());
        mAreaHelper = AreaHelper.CreateWithProject(project);
        mEditor = editor;
        mController = editor.getController();
        mProject = project;

        mContent = new LinearLayout(editor.getContext());
        // This only sets the starting orientation; onConfigurationChanged updates it on rotation.
        if (UtilOrientation.isDeviceInLandscapeMode(mController)) {
            mContent.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            mContent.setOrientation(LinearLayout.VERTICAL);
        }
        mContent.setGravity(Gravity.CENTER);


        addView(mContent);

    }

    public int getButtonCount() {
        return mContent.getChildCount();
    }

    public void open(TArea area) {
        // The area must be set before super.show, because the overridden show returns false while
        // mSelectedArea is null.
        mSelectedArea = area;
        super.show(null);
    }

    public void close() {
        super.hide(true);
        // Clearing the selection after hiding means a later show without open is refused.
        mSelectedArea = null;
    }


    @Override
    protected boolean show(RunnableOnce runnableOnce) {
        if (mSelectedArea == null) {
            return false;
        }
        return super.show(runnableOnce);
    }

    protected ViewIconTextFixedWidth addButton(int icon, int text) {
        ViewIconTextFixedWidth btn = createButton(icon, text);


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 3dp margin on each side leaves a 6dp gap between neighbouring buttons.
        lp.rightMargin = lp.leftMargin = UIProperties.dipToPix(3);
        mContent.addView(btn, lp);
        return btn;
    }

    protected abstract void edit();

    protected View addButtonAreaUp() {
        // Each button field stays null until its addButtonX method runs, and updateButtons skips
        // null buttons, so each subclass decides which standard buttons exist.
        mBtnAreaUp = addButton(R.drawable.icon_content_tofront, R.string.dlg_level_forward);
        mBtnAreaUp.setOnClickListener(v -> {
            if (mListener != null) {
                if (mListener.onAreaUp()) {
                    updateButtons();
                }
            }
        });

        return mBtnAreaUp;
    }

    protected View addButtonAreaDown() {
        mBtnAreaDown = addButton(R.drawable.icon_content_toback, R.string.dlg_level_backward);
        mBtnAreaDown.setOnClickListener(v -> {
            if (mListener != null) {
                if (mListener.onAreaDown()) {
                    updateButtons();
                }
            }
        });
        return mBtnAreaDown;
    }

    protected View addButtonRemArea() {
        mBtnRemove = addButton(R.drawable.icon_content_delete, R.string.editor_contextmenu_delete);
        mBtnRemove.setOnClickListener(v -> {

            if (mListener != null) {

                if (mListener != null) {
                    mListener.onAreaDelete(mSelectedArea);
                }
            }
            // The refresh runs even when no listener is set, and the return value of onAreaDelete
            // is ignored.
            updateButtons();
        });
        return mBtnRemove;

    }

    protected View addButtonAreaBorder() {
        mBtnAreaBorder = addButton(R.drawable.icon_border, R.string.dlg_adjust_border);
        mBtnAreaBorder.setOnClickListener(v -> {
            if (mListener != null && mListener != null) {
                if (mListener.onAreaBorder(mSelectedArea)) {
                    updateButtons();
                }
            }
        });

        return mBtnAreaBorder;
    }

    @Override
    protected void onHide() {

    }

    @Override
    protected void onShow() {
        updateButtons();

    }

    /**
     * Does nothing without a selection. Example for remove: an area marked as fixed removal area,
     * with no drawing among its entangled areas and empty content, gets a disabled button; when it
     * is marked fixed removal content as well, the button is disabled whatever else holds.
     */
    protected void updateButtons() {
        if (mSelectedArea == null) {
            return;
        }

        if (mBtnRemove != null) {


            mBtnRemove.setVisibility(VISIBLE);

            if (mSelectedArea.getArea().getMarkerHelper().isFixedRemovalArea()) {
                boolean hasOverlay = false;

                // Any entangled area carrying a drawing abstraction counts as something removable.
                for (Area a : mAreaHelper.getAllEntangledAreas(mSelectedArea.getArea())) {
                    if (a.hasAbstraction(AreaDrawing.class)) {
                        hasOverlay = true;
                        break;
                    }
                }

                // only disabled when there is neither a drawing overlay nor content to remove
                mBtnRemove.setEnabled(hasOverlay || !mSelectedArea.isEmpty());
            } else {
                mBtnRemove.setEnabled(true);
            }

            if (mSelectedArea.getArea().getMarkerHelper().isFixedRemovalContent()) {
                // Both flags together override the enabled state set above.
                if (mSelectedArea.getArea().getMarkerHelper().isFixedRemovalArea()) {
                    mBtnRemove.setEnabled(false);
                }
            }

        }

        // Change order
        if (mSelectedArea.getArea().getMarkerHelper().isFixedZ()) {
            if (mBtnAreaUp != null) {
                mBtnAreaUp.setVisibility(GONE);
            }
            if (mBtnAreaDown != null) {
                mBtnAreaDown.setVisibility(GONE);
            }
        } else {
            if (mBtnAreaUp != null) {
                mBtnAreaUp.setVisibility(VISIBLE);
                mBtnAreaUp.setEnabled(mEditor.getPrjEngineCtrl().canChangeZUp());

            }
            if (mBtnAreaDown != null) {
                mBtnAreaDown.setVisibility(VISIBLE);
                mBtnAreaDown.setEnabled(mEditor.getPrjEngineCtrl().canChangeZDown());
            }
        }

        // Area border
        if (mBtnAreaBorder != null) {
            // The border button shows only when the border is not fixed, the area has a border
            // abstraction and its parent subgroup is the USER subgroup.
            if (mSelectedArea.getArea().getMarkerHelper().isFixedBorder()
                    || !(mSelectedArea.getArea().hasAbstraction(AreaBorder.class))
                    || mSelectedArea.getArea().getParentSubGroup().getId() != SubGroupId.USER()) {
                mBtnAreaBorder.setVisibility(GONE);
            } else {
                mBtnAreaBorder.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every orientation other than landscape, including undefined, switches to vertical.
        if (mContent != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mContent.setOrientation(LinearLayout.HORIZONTAL);
        } else if (mContent != null) {
            mContent.setOrientation(LinearLayout.VERTICAL);
        }
    }


    /**
     * Call only after addButtonRemArea; the cast holds because addButton creates a
     * ViewIconTextFixedWidth.
     */
    protected void setBtnRemoveText(int resId) {
        ((ViewIconTextFixedWidth) mBtnRemove).setText(resId);
    }


    public void setListener(MenuBarListener listener) {
        mListener = listener;
    }


    /**
     * For up, down and border, returning true means the area changed, and the bar then refreshes
     * its buttons.
     */
    public interface MenuBarListener<TArea extends AreaBase> {
        boolean onAreaUp();

        boolean onAreaDown();

        boolean onAreaDelete(TArea selectedArea);

        boolean onAreaBorder(TArea selectedArea);
    }


}
