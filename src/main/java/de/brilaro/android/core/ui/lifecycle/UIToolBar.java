package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;

import androidx.appcompat.widget.Toolbar;

import de.brilaro.android.core.R;

/**
 * A simple extended {@link Toolbar}. It provides no custom switching animations and ignores touch events
 * while the action mode of its configurator is active.
 */
public class UIToolBar extends Toolbar implements CustomSwitchingAnimation {

    /**
     * The current configurator used. null if none.
     */
    private StandardActionbarConfigurator actionbarConfigurator = null;
    /**
     * Only stored and returned here. Whatever layout code reads it decides what it means.
     */
    private boolean mRespectInLayout = true;

    /*
    ================================================================================================================================================
    constructors
     */
    public UIToolBar(Context context) {
        this(context, null);
    }

    public UIToolBar(Context context, AttributeSet attrs) {
        // Uses the toolbar style attribute as the default, so themed toolbar styling still
        // applies.
        this(context, attrs, R.attr.toolbarStyle);
    }

    public UIToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // No default style resource is passed. The styled attributes come from the XML and the
        // defStyleAttr theme attribute only.
        init(attrs,defStyleAttr,0);
    }

    private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Toolbars created in code have no attributes, so no menu is inflated for them.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.UIToolBar,defStyleAttr,defStyleRes);
            int menuId = a.getResourceId(R.styleable.UIToolBar_menu,0);
            // 0 means the menu attribute was not set; appcompat's Toolbar inflates the same menu
            // attribute itself, so its items are not added a second time (two OK buttons).
            if (menuId!=0 && getMenu().size()==0){
                inflateMenu(menuId);
            }
        }
    }
    /*
     ================================================================================================================================================
     CustomSwitchingAnimation
     */
    @Override
    public Animation getAppearAnimation(Context ctx, boolean forward) {
        // null means no custom animation for this view.
        return null;
    }

    @Override
    public Animation getDisappearAnimation(Context ctx, boolean forward) {
        return null;
    }

    /**
     * Set the current action bar configurator.
     *
     * @param configurator the new configurator
     */
    public void setActionBarConfigurator(final StandardActionbarConfigurator configurator) {
        this.actionbarConfigurator = configurator;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // Touches are swallowed while the configurator reports an active action mode, so toolbar
        // items cannot be triggered underneath it.
        if (actionbarConfigurator != null) {
            if (actionbarConfigurator.isActionModeActive()) {
                return false;
            }
        }
        // Without a configurator, touch handling is always the default one.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Clear view and references.
     */
    public void clear() {
        this.removeAllViews();
        // Drops the configurator reference so touches are no longer blocked and the configurator
        // is no longer held by this view.
        actionbarConfigurator = null;
    }

    /**
     * Set whether the view should be included into self layout or not.
     *
     * @param respect true to include the view
     */
    public void setRespectInLayout(boolean respect) {
        this.mRespectInLayout = respect;
    }

    public boolean isRespectInLayout() {
        return mRespectInLayout;
    }
}
