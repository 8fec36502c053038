/*
 * A horizontally scrolling tool bar that holds one text item with an underline for each tool-type
 * class, plus a grey separator in front of every item except the first. Items are kept in a map
 * keyed by type, and selection changes are posted to the view's queue, so they take effect after
 * the current call returns. The bar can also swap its content between the menu scroll view and an
 * info bar after a 200 ms delay. A pending request of the same kind turns a second call into a
 * no-op, and hideInfo and the ModifyType form of showInfo cancel each other's pending runnable.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBarTools extends LayoutFrame {
    /**
     * Used both as the separator width and as the underline height.
     */
    private static final int THICKNESS = UIProperties.dipToPix(3);
    /**
     * Width of the underline drawn under each item's text.
     */
    private static final int LINE_SIZE = UIProperties.dipToPix(30);
    private static final int SEPARATOR_SIZE = UIProperties.dipToPix(30);
    /**
     * One item per tool type; adding a type a second time replaces its map entry, but the earlier
     * item view stays in the layout.
     */
    private HashMap<Class<? extends ToolType>, ItemMenuTools> mItemsMenuDnDBars;
    /**
     * Separator inserted just before an item, keyed by that item's type; the first item added has
     * no entry because the layout was still empty then.
     */
    private HashMap<Class<? extends ToolType>, View> mLeadingSeparator = new HashMap<Class<? extends ToolType>, View>();
    private LinearLayout mMainLayout;
    /**
     * A non-null value means a delayed switch to the info content is pending; the runnable clears
     * this field itself once it has run.
     */
    private Runnable mRunShowInfo;
    /**
     * A non-null value means a delayed switch back to the menu is pending; it is cleared the same
     * way, or by showInfo(ModifyType) when that cancels it.
     */
    private Runnable mRunHideInfo;
    private ViewBarInfo mInfobar;
    private HorizontalScrollView mScrollMenu;
    private UIController mController;

    public ViewBarTools(UIController ctrl) {
        super(ctrl.getContext());
        mController = ctrl;
        setBackgroundColor(getContext().getResources().getColor(R.color.white));
        setGravity(Gravity.CENTER_VERTICAL);
        mInfobar = new ViewBarInfo(ctrl.getContext());
        mInfobar.setOrientation(LinearLayout.HORIZONTAL);
        mItemsMenuDnDBars = new HashMap<>();

        mScrollMenu = new HorizontalScrollView(ctrl.getContext());
        mMainLayout = new LinearLayout(ctrl.getContext());
        mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Items go into mMainLayout inside the scroll view, so a row wider than the bar scrolls
        // horizontally instead of being clipped.
        mScrollMenu.addView(mMainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mScrollMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * After 200 ms the menu scroll view is put back; a call made while a hide is already pending
     * does nothing, and a pending show is dropped so it cannot override this hide.
     */
    public void hideInfo() {
        if (mRunHideInfo != null) {
            return;
        }
        if (mRunShowInfo != null) {
            removeCallbacks(mRunShowInfo);
            mRunShowInfo = null;
        }
        mRunHideInfo = () -> {
            // The field is checked first so the runnable does nothing once its field has been
            // cleared.
            if (mRunHideInfo == null) {
                return;
            }
            switchView(mScrollMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mRunHideInfo = null;
        };

        postDelayed(mRunHideInfo, 200);
    }

    /**
     * After 200 ms the info bar is set to the given modify type and shown; any pending hide is
     * cancelled first so it does not undo this.
     */
    public void showInfo(AbsPrjEngineCtrl.ListenerOnModifyArea.ModifyType action) {
        if (mRunShowInfo != null) {
            return;
        }
        if (mRunHideInfo != null) {
            removeCallbacks(mRunHideInfo);
            mRunHideInfo = null;
        }
        mRunShowInfo = () -> {
            if (mRunShowInfo == null) {
                return;
            }
            mInfobar.setInfoType(action);
            // In portrait an empty View replaces the content, so the bar appears blank, although
            // mInfobar still receives the info type.
            if (!UtilOrientation.isDeviceInLandscapeMode(mController)) {
                switchView(new View(getContext()));
            } else {
                switchView(mInfobar);
            }
            mRunShowInfo = null;
        };

        postDelayed(mRunShowInfo, 200);
    }

    /**
     * Works like the ModifyType overload but passes the given views to the info bar, and it leaves
     * any pending hide runnable in place.
     */
    public void showInfo(ViewBarInfo.ViewsInfo... vectrows) {
        if (mRunShowInfo != null) {
            return;
        }
        mRunShowInfo = () -> {
            if (mRunShowInfo == null) {
                return;
            }
            mInfobar.setInfoType(vectrows);
            if (!UtilOrientation.isDeviceInLandscapeMode(mController)) {
                switchView(new View(getContext()));
            } else {
                switchView(mInfobar);
            }
            mRunShowInfo = null;
        };

        postDelayed(mRunShowInfo, 200);
    }

    public ViewBarInfo getInfobar() {
        return mInfobar;
    }

    /**
     * A grey bar THICKNESS wide and SEPARATOR_SIZE tall; it is protected, so subclasses can supply
     * a different separator.
     */
    protected View createSeparator() {
        View separator = new View(getContext());
        separator.setBackgroundColor(0xFFBBBABA);
        separator.setLayoutParams(new LinearLayout.LayoutParams(THICKNESS, SEPARATOR_SIZE));
        return separator;
    }

    /**
     * Example: adding A and then B gives the children [A, separator, B], and that separator is
     * stored under B. The new item is returned so the caller can attach listeners to it.
     */
    public final View addMenuItem(Class<? extends ToolType> type, int r_string) {
        ItemMenuTools item = new ItemMenuTools(getContext());
        item.setText(r_string);
        item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mItemsMenuDnDBars.put(type, item);
        if (mMainLayout.getChildCount() > 0) {
            View separator = createSeparator();
            mLeadingSeparator.put(type, separator);
            mMainLayout.addView(separator);
        }
        mMainLayout.addView(item);
        return item;
    }

    /**
     * The item and its leading separator are hidden or shown together; hiding the first item
     * therefore leaves the second item's separator visible at the front. An unknown type is
     * ignored.
     */
    public void setMenuItemHidden(Class<? extends ToolType> type, boolean isHidden) {
        ItemMenuTools item = mItemsMenuDnDBars.get(type);
        if (item != null) {
            item.setVisibility(isHidden ? View.GONE : View.VISIBLE);
            View separator = mLeadingSeparator.get(type);
            if (separator != null) {
                separator.setVisibility(isHidden ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void setMenuItemTitle(Class<? extends ToolType> type, int r_string) {
        ItemMenuTools item = mItemsMenuDnDBars.get(type);
        if (item != null) {
            item.setText(r_string);
        }
    }

    /**
     * Every item except e gets the given state and e itself is left unchanged; when e is null,
     * every item is set.
     */
    private void setCheckedAll(boolean isAll, ItemMenuTools e) {
        for (Map.Entry<Class<? extends ToolType>, ItemMenuTools> entry : mItemsMenuDnDBars.entrySet()) {
            if (entry.getValue() != e) {
                setSelected(entry.getValue(), isAll);
            }
        }
    }

    /**
     * Deselects every item except the one for type; an unknown type gives null, so all items are
     * deselected.
     */
    public void unselectAll(Class<? extends ToolType> type) {
        setCheckedAll(false, mItemsMenuDnDBars.get(type));
    }

    /**
     * The type must have been added, otherwise the posted call gets a null item and throws a
     * NullPointerException later on the UI thread.
     */
    public void unselect(Class<? extends ToolType> type) {
        setSelected(mItemsMenuDnDBars.get(type), false);
    }

    /**
     * Same precondition as unselect: the type needs an item in the map.
     */
    public void select(Class<? extends ToolType> type) {
        setSelected(mItemsMenuDnDBars.get(type), true);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Posting runs the change on the UI thread after the messages already queued, so several
     * select or unselect calls take effect in the order they were made.
     */
    private void setSelected(final ItemMenuTools item, final boolean selected) {
        post(() -> item.setSelected(selected));
    }

    /**
     * Returns a new set of the keys, so changing it does not affect the bar.
     */
    public Set<Class<? extends ToolType>> getToolTypeSet() {
        Set<Class<? extends ToolType>> set = new HashSet<>();
        for (Map.Entry<Class<? extends ToolType>, ItemMenuTools> entry : mItemsMenuDnDBars.entrySet()) {
            set.add(entry.getKey());
        }
        return set;
    }

    /**
     * Only the type-to-item map is cleared: the views stay in the layout, and select or unselect
     * then fail as described above, while title and visibility calls become no-ops.
     */
    @Override
    public void destroy() {
        mItemsMenuDnDBars.clear();
    }

    /**
     * Empty base class whose subclasses serve only as keys that identify the menu items.
     */
    public static abstract class ToolType {

    }

    /**
     * A menu entry with its text centred and a short underline below; the selection state changes
     * the underline colour and the weight of the text.
     */
    private class ItemMenuTools extends RelativeLayout {
        private static final int COLOR_SELECTED = 0xFF33B5E5;
        private TextView mText;
        private View mLine;

        public ItemMenuTools(Context context) {
            super(context);
            mText = new TextView(context);
            mText.setId(View.generateViewId());
            mText.setLines(1);
            // 30 dp of padding on the left and right makes each item wider than its text.
            int padding = UIProperties.dipToPix(30);
            setPadding(padding, 0, padding, 0);
            {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                addView(mText, layoutParams);
            }
            {
                mLine = new View(context);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LINE_SIZE, THICKNESS);
                // The text view is given a generated id above, so this BELOW rule places the line
                // under the text.
                layoutParams.addRule(RelativeLayout.BELOW, mText.getId());
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                addView(mLine, layoutParams);
            }
            // New items start out selected (bold text, blue underline) until they are deselected.
            setSelected(true);
        }

        void setText(int r_string) {
            mText.setText(r_string);
        }

        /**
         * When deselected the underline becomes fully transparent; requestLayout is called because
         * switching between bold and normal text can change the text width.
         */
        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            if (selected) {
                mLine.setBackgroundColor(COLOR_SELECTED);
                mText.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                mLine.setBackgroundColor(0x0);
                mText.setTypeface(Typeface.DEFAULT);
            }
            invalidate();
            requestLayout();
        }
    }
}
