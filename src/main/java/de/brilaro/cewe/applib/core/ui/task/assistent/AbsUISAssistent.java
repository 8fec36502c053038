/*
 * Base for assistant screens. The constructor sets up the action bar, a white background and the
 * resource factory, creates the content container, calls createContentView, and optionally adds a
 * bottom bar whose button forwards to nextView. setContentView wraps a subclass view in a
 * RelativeLayout, pins a price information view to the bottom and puts the content above it, then
 * swaps the result into the container; tapping the price information opens the price list.
 * onMeasure and onLayout position the container and the bar by hand. AssistentItem holds the data
 * of one selectable entry, and AssistentItemComparator sorts entries by their order.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.views.ViewBottomActionBar;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.AbsTimeline;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.views.ViewPriceInformation;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.log.Log;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * <pre>
 * Base class for the assistant screens, which show a content view, an optional price information
 * and an optional bottom bar with a next button.
 * </pre>
 *
 * @param <UICtrl>    the controller type
 * @param <Activity>  the activity type
 */
public abstract class AbsUISAssistent<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> implements AbsTimeline {
    /**
     * Quick access id for our price information view
     */
    public static final int VIEW_PRICE_INFO_ID = 1;
    /**
     * Holds our price information
     */
    private ViewPriceInformation mViewPriceInformation;
    /**
     * Container of the content view
     */
    protected LayoutFrame mViewContent;
    /**
     * Resources of the resources module
     */
    protected CWResources mCWResources;
    /**
     * Settings of the assistant
     */
    protected InfoAssistent mSettings;
    /**
     * Price formatting flag, see {@link #setFormatMoneyOf(boolean)}
     */
    protected boolean mFormatMoneyOf = true;
    /**
     * Contains futures of running renders
     */
    protected List<Future> mRenderFutures = new LinkedList<>();
    /**
     * Null when the constructor was called with showDefaultButton false; onMeasure and onLayout
     * check for this.
     */
    private ViewBottomActionBar mViewBottomActionBar;


    /**
     * <pre>
     * Creates an instance of this assistant.
     * </pre>
     *
     * @param controller   pass a controller
     * @param settings     an optional parameter with set values so that we already have a category, cover, paper and
     *                     what not.
     * @param showDefaultButton whether to show the bottom bar with the next button
     * @throws SwitchingException when anything goes wrong
     */
    public AbsUISAssistent(UICtrl controller, final InfoAssistent settings, boolean showDefaultButton) throws SwitchingException {
        super(controller, "workspace");

        UIController.CWActionbarConfigurator actionbar = getActionbarConfigurator();
        // A getResIdActionBar of -1 gives an empty title; the up action calls goBack.
        actionbar.setHierarchyUpAction(getResIdActionBar() != -1 ? getRString(getResIdActionBar()) : "", item -> goBack());
        actionbar.setTimeLineProgress(getTimelineProgress());
        actionbar.enableSideMenu(getStandardSideMenu(true));
        actionbar.apply();

        setBackgroundColor(Color.WHITE, false);

        // Settings and resources are assigned before createContentView runs below, so subclass
        // implementations can already read mSettings and mCWResources there.
        mSettings = settings;
        CWMResources mod = ((UIController<?>) mController).getCEWE().getModule(CWMResources.class);
        mCWResources = mod.getFactory();
        mViewContent = new LayoutFrame(mContext);
        // createContentView is expected to call setContentView, which swaps its view into
        // mViewContent, so the container must exist before that call.
        addView(mViewContent);
        createContentView();
        if (showDefaultButton) {
            mViewBottomActionBar = new ViewBottomActionBar(mController);
            mViewBottomActionBar.setColorActionButton(R.color.cd_main_btn_enabled, R.color.cd_main_btn_pressed);
            mViewBottomActionBar.setColorBarBackground(R.color.transparent);
            mViewBottomActionBar.setText("");
            mViewBottomActionBar.setTextColor(Color.BLACK);
            mViewBottomActionBar.setOnClickActionButton((view) -> {
                nextView(view);
            });
            mViewBottomActionBar.setIconActionButtonWithTint(R.drawable.ic_navigate_next_white_48dp, R.color.text_on_cd_main);
            // The bar is added after the content and brought to front so it is drawn on top of the
            // content container.
            addView(mViewBottomActionBar);
            mViewBottomActionBar.show();
            mViewBottomActionBar.bringToFront();
        }
    }


    /**
     * Goes to the prior ui state
     * @return always true
     */
    protected boolean goBack() {
        goBackToPriorUIState();
        return true;
    }


    /**
     * Prints debug details about the given settings.
     *
     * @param settings  to print debug details
     */
    private void printDEBUG(final InfoAssistent settings) {
        // Null settings are silently ignored and nothing is logged.
        if (settings == null) return;
        Log.d(getClass(), "## AbsUISAssistent - settings >>> id Article:" + settings.getIdArticle() + ", category: " + settings.getCategory() + ", paper: " + settings.getPaper() + ", cover:" + settings.getCover() + ", style: " + settings.getStyle());
    }


    /**
     * Specify how the prices are formatted.
     *
     * @param formatMoneyOf the formatting flag
     */
    public void setFormatMoneyOf(final boolean formatMoneyOf) {
        mFormatMoneyOf = formatMoneyOf;
    }


    @Override
    public void onLayout(boolean changed, int LEFT, int TOP, int RIGHT, int BOT) {
        // The content's size comes from the controller, not from the bounds passed in; it is laid
        // out from TOP down to the controller's height.
        final int w = ((UIController<?>) mController).getWidth();
        final int h = ((UIController<?>) mController).getHeight();
        mViewContent.layout(0, TOP, w, h);

        if (mViewBottomActionBar != null) {
            Rect relativeBounds = new Rect();
            mViewContent.getWindowVisibleDisplayFrame(relativeBounds);

            Rect re = new Rect();
            mViewContent.getGlobalVisibleRect(re);
            // Lifts the bar by however far the content's visible rect reaches below the window's
            // visible display frame. Example: BOT 1000, content visible bottom 1000 and frame
            // bottom 700 give min 700, so the bar ends at 700 instead of 1000.
            int min = BOT - (re.bottom - relativeBounds.bottom);
            // The bar keeps its measured size, is anchored at LEFT, and has its bottom edge at
            // min.
            mViewBottomActionBar.layout(LEFT, min - mViewBottomActionBar.getMeasuredHeight(),
                                        LEFT + mViewBottomActionBar.getMeasuredWidth(), min);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The container gets the parent's specs unchanged, while the bar is measured AT_MOST so it
        // wraps its own content within those bounds.
        mViewContent.measure(widthMeasureSpec, heightMeasureSpec);

        if (mViewBottomActionBar != null) {
            final int w = View.MeasureSpec.getSize(widthMeasureSpec);
            final int h = View.MeasureSpec.getSize(heightMeasureSpec);
            int wMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST);
            int hMeasureSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST);
            mViewBottomActionBar.measure(wMeasureSpec, hMeasureSpec);
        }
    }

    /**
     * Set a alternative content view
     *
     * @param view    which is now the content
     */
    public void setContentView(View view) {
        final RelativeLayout root = new RelativeLayout(mContext);

        // A new price view is created on every call, and its visibility reflects
        // isPriceInformationVisible at that moment only.
        mViewPriceInformation = new ViewPriceInformation(mContext);
        if (isPriceInformationVisible()) {
            mViewPriceInformation.setVisibility(View.VISIBLE);
        } else {
            mViewPriceInformation.setVisibility(View.GONE);
        }
        // The id is needed because the content's RelativeLayout ABOVE rule below refers to the
        // price view by this id.
        mViewPriceInformation.setId(VIEW_PRICE_INFO_ID);
        mViewPriceInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward to the price list showing all categories.
                ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward,
                        (UIController) AbsUISAssistent.this.mController, "Coming from assistant",
                        PriceListCategories.allCategories(), null, null);
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(mViewPriceInformation, layoutParams);

        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The content fills the space from the top of the root down to the top of the
        // bottom-aligned price view.
        layoutParams2.addRule(RelativeLayout.ABOVE, mViewPriceInformation.getId());
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        root.addView(view, layoutParams2);

        // Replaces whatever the container showed before, so each call discards the previous root
        // and its price view.
        mViewContent.switchView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), false);
        root.bringToFront();

    }


    /**
     * call back from wdy activity to release resources.
     */
    @Override
    protected void release() {
        super.release();
    }


    public FutureManager getFutureManager() {
        return ((UIController<?>) mController).getFutureManager();
    }

    /**
     * For internal use only.
     *
     * @return the raw controller
     */
    @Override
    public UICtrl getController() {
        return mController;
    }


    /**
     * Returns the settings.
     *
     * @return the settings
     */
    public InfoAssistent getSettings() {
        return mSettings;
    }


    /**
     * Create and set (via setContentView(...)) the content view
     */
    protected abstract void createContentView();


    /**
     * Optionally set a resource for a title on the action bar.
     *
     * @return the action bar title
     */
    protected int getResIdActionBar() {
        // -1 means no title; the constructor turns it into an empty string.
        return -1;
    }


    /**
     * Subclasses decide which ui state to go back to.
     */
    @Override
    protected abstract void goBackToPriorUIState();

    /**
     * Read once for each setContentView call to decide whether the price information is shown or
     * gone.
     */
    protected abstract boolean isPriceInformationVisible();


    /**
     * Next view
     *
     * @param view    clicked
     */
    protected abstract void nextView(View view);


    /**
     * Not needed here.
     *
     * @param runnable runnable
     * @return always false
     */
    @Override
    protected boolean releasePriorStateChange(Runnable runnable) {
        return false;
    }


    public static class AssistentItemComparator implements Comparator<AssistentItem> {
        @Override
        public int compare(AssistentItem lhs, AssistentItem rhs) {
            // Sorts by ascending order, e.g. orders 2 and 5 give -3, so the item with order 2
            // comes first.
            return lhs.order - rhs.order;
        }
    }

    /**
     * Plain holder for one assistant entry: id, caption, price, sort and selection order, image
     * padding, a multicolor flag and two drawables supplied as futures.
     */
    public static class AssistentItem {
        private String id;
        /**
         * Futures let the drawables load asynchronously; the getters wait for them.
         */
        private Future<Drawable> bigDrawable;
        private Future<Drawable> smallDrawable;
        private Money money;
        private int order;
        private int selectionOrder;
        private String caption;
        private int drawableResource;

        /* Padding around the image */
        private int paddingLeft;
        private int paddingTop;
        private int paddingRight;
        private int paddingBot;

        /* whether this item is multicolor */
        private boolean isMulticolor = false;

        private boolean selected;

        public void setMoney(final Money pMoney) {
            money = pMoney;
        }

        public Money getMoney() {
            return money;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public int getSelectionOrder() {
            return selectionOrder;
        }

        public void setSelectionOrder(int selectionOrder) {
            this.selectionOrder = selectionOrder;
        }

        public int getDrawableResource() {
            return drawableResource;
        }

        public void setDrawableResource(int drawableResource) {
            this.drawableResource = drawableResource;
        }

        public void setSmallDrawable(Future<Drawable> smallDrawable) {
            this.smallDrawable = smallDrawable;
        }

        public Drawable getSmallDrawable() {
            try {
                // get() blocks until the drawable is ready; any exception or error while waiting
                // returns null, the same result as an unset future.
                return smallDrawable != null ? smallDrawable.get() : null;
            } catch (Throwable e) {
                return null;
            }
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Only stores the values, which the field comment describes as padding around the image;
         * nothing in this class applies them.
         */
        public void setPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBot) {
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.paddingBot = paddingBot;
        }

        public int getPaddingLeft() {
            return this.paddingLeft;
        }

        public int getPaddingTop() {
            return this.paddingTop;
        }

        public int getPaddingRight() {
            return this.paddingRight;
        }

        public int getPaddingBot() {
            return this.paddingBot;
        }

        public void setIsMulticolor(boolean isMulticolor) {
            this.isMulticolor = isMulticolor;
        }

        public boolean isMulticolor() {
            return this.isMulticolor;
        }

        /**
         * @see #setIsMulticolor(boolean)
         */
        public void setMulticolor(boolean isMulticolor) {
            // Alias for setIsMulticolor; both set the same field.
            this.setIsMulticolor(isMulticolor);
        }

        public Drawable getBigDrawable() {
            try {
                // Same blocking behaviour as getSmallDrawable: it waits for the future and returns
                // null on any failure or when unset.
                return bigDrawable != null ? bigDrawable.get() : null;
            } catch (Throwable e) {
                return null;
            }
        }

        public void setBigDrawable(Future<Drawable> bigDrawable) {
            this.bigDrawable = bigDrawable;
        }
    }

}
