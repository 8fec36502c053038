/*
 * A CoordinatorLayout that pages through a list of prints and lets the user change each print's
 * format, aspect ratio and quantity in three bottom sheets. init inflates the layout and builds
 * the pager and the sheets on a background thread of mThreads. It attaches them through
 * main.runNow and then signals mLoaded. The methods that touch these views route their work
 * through mLoaded.then, which ties it to that signal. setModel copies the prints and types and
 * installs a new pager adapter. showPrintPosition fills the settings texts for the selected page
 * and binds the sheet listeners to that Print. A format or aspect ratio change clears the print's
 * matrix and rebuilds the adapter at the same position.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewPager2;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.util.UtilPageNavigation;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheet;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetAspectRatio;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetFormat;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewBottomSheetPhotoCount;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.views.ViewImageEditor;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.ArrayList;
import java.util.List;

import std.datasource.DataSourcePool;

public class ViewEditPrint
        extends CoordinatorLayout
{

    private ViewPager2 mViewPagerEditor;

    private List<PrintType> mModelPrintTypes;
    List<Print>  mModelPrints;
    DataSourcePool mDsp;

    /**
     * The group is passed to asyncViewInit and interrupted on detach.
     */
    private ThreadGroup mThreads = new ThreadGroup(ViewEditPrint.class.getName());
    /**
     * Reset at the start of each init and signaled at the end of its background task. It was built
     * with main::runNow.
     */
    TriggerCondition mLoaded = new TriggerCondition(main::runNow);

    private ViewGroup mLayoutEditor;
    private TextView mTextViewEditorFormat;
    private ViewGroup mLayoutNavigation;
    private ViewGroup mLayoutSettingsFormat;
    private TextView mTextViewSettingsFormat;
    private ViewGroup mLayoutSettingsAspectRatio;
    private TextView mTextViewSettingsAspectRatio;
    private ViewGroup mLayoutSettingsQuantity;
    private TextView mTextViewSettingsQuantity;

    private TextView          mTextViewNavigation;
    private ImageButton       mButtonPrev;
    private ImageButton       mButtonNext;
    private ViewBottomSheetFormat      mBottomSheetFormat;
    private ViewBottomSheetAspectRatio mBottomSheetAspectRatio;
    private ViewBottomSheetPhotoCount  mBottomSheetPhotoCount;
    private List<ViewBottomSheet>      mBottomSheets;
    /**
     * Holds the latest init thread, so the next init can kill it before building again.
     */
    Thread mInit;
    /**
     * Passed back into ThreadUtils.switchThread on each page display together with the new format
     * text task.
     */
    Thread mPageThread;
    private ImagePreviews mImagePreviews;

    public ViewEditPrint(final Context context)
    {
        this(context, null);
    }

    public ViewEditPrint(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ViewEditPrint(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Synchronized, so overlapping calls do not interleave their handling of mInit, mBottomSheets
     * and the signal. It empties the sheet list, resets mLoaded and removes all children before
     * the new background build.
     */
    private synchronized void init()
    {
        mBottomSheets = new ArrayList<>();
        mLoaded.reset();
        removeAllViews();
        Thread current = mInit;
        mInit = UIController.asyncViewInit(mThreads, () ->
        {
            try
            {
                // Kills the previous init thread first. If this thread is interrupted meanwhile,
                // it returns without building and mLoaded stays unsignaled.
                Interrupt.killThread(current);
            }
            catch (InterruptedException e)
            {
                return;
            }

            // Inflated with no parent on the background thread; the tree is attached later through
            // main.runNow.
            final ViewGroup inflatedView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.edit_print, null);
            mLayoutEditor = inflatedView.findViewById(R.id.editor);
            mTextViewEditorFormat = inflatedView.findViewById(R.id.editor_format_value);

            mLayoutNavigation = inflatedView.findViewById(R.id.photo_navigation);
            mTextViewNavigation = inflatedView.findViewById(R.id.photo_navigation_text);
            mButtonPrev = inflatedView.findViewById(R.id.photo_navigation_prev);
            mButtonNext = inflatedView.findViewById(R.id.photo_navigation_next);

            mLayoutSettingsFormat = inflatedView.findViewById(R.id.settings_format);
            mTextViewSettingsFormat = inflatedView.findViewById(R.id.settings_format_value);
            mLayoutSettingsAspectRatio = inflatedView.findViewById(R.id.settings_aspect_ratio);
            mTextViewSettingsAspectRatio = inflatedView.findViewById(R.id.settings_aspect_ratio_value);
            mLayoutSettingsQuantity = inflatedView.findViewById(R.id.settings_quantity);
            mTextViewSettingsQuantity = inflatedView.findViewById(R.id.settings_quantity_value);


            // Each sheet uses the dark bottom sheet theme, and a click on the matching settings
            // row toggles it.
            mBottomSheetFormat = new ViewBottomSheetFormat(new ContextThemeWrapper(getContext(), R.style.PhotoPrintBottomSheetDark));
            mLayoutSettingsFormat.setOnClickListener(view -> mBottomSheetFormat.toggleBottomSheet());

            mBottomSheetAspectRatio = new ViewBottomSheetAspectRatio(new ContextThemeWrapper(getContext(), R.style.PhotoPrintBottomSheetDark));
            mLayoutSettingsAspectRatio.setOnClickListener(view -> mBottomSheetAspectRatio.toggleBottomSheet());
            mBottomSheetPhotoCount = new ViewBottomSheetPhotoCount(new ContextThemeWrapper(getContext(), R.style.PhotoPrintBottomSheetDark));
            mLayoutSettingsQuantity.setOnClickListener(view -> mBottomSheetPhotoCount.toggleBottomSheet());


            // the pager never intercepts touches, paging happens via the navigation controls
            mViewPagerEditor = new ViewPager2(getContext())
            {
                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev)
                {
                    return false;
                }
            };
            mLayoutEditor.addView(mViewPagerEditor, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Prev and next move one page with smooth scrolling. The swipe listener on the
            // navigation area moves by the given dir.
            mButtonPrev.setOnClickListener(view -> mViewPagerEditor.setCurrentItem(mViewPagerEditor.getCurrentItem() - 1, true));
            mButtonNext.setOnClickListener(view -> mViewPagerEditor.setCurrentItem(mViewPagerEditor.getCurrentItem() + 1, true));

            UtilPageNavigation.setHorizontalSwipeListener(getContext(), mLayoutNavigation, dir -> mViewPagerEditor.setCurrentItem(mViewPagerEditor.getCurrentItem() + dir, true));
            // Each page selection refreshes the settings texts and the sheet bindings through
            // showPrintPosition.
            UtilPageNavigation.addPageSelectedListener(mViewPagerEditor, this::showPrintPosition);

            // Views are attached through main.runNow. Each sheet gets its own BottomSheetBehavior
            // in CoordinatorLayout params and is recorded in mBottomSheets, which
            // dispatchTouchEvent and onLayout iterate.
            main.runNow(() ->
            {
                addView(inflatedView);
                final CoordinatorLayout.LayoutParams paramsFormat = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsFormat.setBehavior(new BottomSheetBehavior());
                addView(mBottomSheetFormat, paramsFormat);
                mBottomSheets.add(mBottomSheetFormat);
                final CoordinatorLayout.LayoutParams paramsAspectRatio = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsAspectRatio.setBehavior(new BottomSheetBehavior());
                addView(mBottomSheetAspectRatio, paramsAspectRatio);
                mBottomSheets.add(mBottomSheetAspectRatio);

                final CoordinatorLayout.LayoutParams paramsPrintQuantity = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsPrintQuantity.setBehavior(new BottomSheetBehavior());
                addView(mBottomSheetPhotoCount, paramsPrintQuantity);
                mBottomSheets.add(mBottomSheetPhotoCount);
            });

            // Signaling at the end releases any work passed to mLoaded.then before loading was
            // done.
            mLoaded.signal();
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Before loading, the sheets may not exist yet, so the check is skipped. Afterwards any
        // touch outside a sheet's hit rect collapses that sheet, and the event is still dispatched
        // normally.
        if (mLoaded.isSignaled())
        {
            for (final ViewBottomSheet bottomSheet : mBottomSheets)
            {
                final Rect bottomSheetHitRect = new Rect();
                bottomSheet.getHitRect(bottomSheetHitRect);
                if (!bottomSheetHitRect.contains((int) ev.getX(), (int) ev.getY()))
                {
                    bottomSheet.collapseBottomSheet();
                }
            }

        }
        return super.dispatchTouchEvent(ev);
    }

    private void updateModelPosition(final int position)
    {
        // Nothing has been set before the first setModel, so there is no model to rebuild.
        if (mModelPrints == null)
        {
            return;
        }

        setModel(mDsp, mModelPrints, position, mModelPrintTypes, mImagePreviews);
    }


    public void updateModelPrints(final List<Print> prints)
    {
        if (mModelPrints == null)
        {
            return;
        }

        mLoaded.then(() ->
        {
            // Keeps the current page but clamps it to the new list. A current item of 5 with 3
            // prints gives min(5, 2) = 2. An empty list gives min(0, -1) = -1, which the outer max
            // raises to 0.
            int position = Math.max(mViewPagerEditor.getCurrentItem(), 0);
            position = Math.max(Math.min(position, prints.size() - 1), 0);
            setModel(mDsp, prints, position, mModelPrintTypes, mImagePreviews);
        });
    }

    public void setModel(DataSourcePool dsp, List<Print> prints, int position, List<PrintType> printTypes, ImagePreviews imagePreviews)
    {
        mLoaded.then(() ->
        {
            mDsp = dsp;
            // Copies, so later changes to the caller's lists do not reach the adapter until the
            // next setModel.
            mModelPrintTypes = new ArrayList<>(printTypes);
            mModelPrints = new ArrayList<>(prints);
            mImagePreviews = imagePreviews;


            // The aspect ratio row is shown only when no print type is an instant print.
            boolean hasAspectRatio = !Collections.any(printTypes, PrintType::isInstantPrint);
            setAspectRatioVisibility(hasAspectRatio);
            mBottomSheetFormat.setAvailableFormats(mModelPrintTypes);
            // A new adapter is set each time, so every page is created again from the copied list.
            mViewPagerEditor.setAdapter(new PagerAdapter()
            {
                @Override
                public boolean isViewFromObject(@NonNull final View view, @NonNull final Object object)
                {
                    return view == object;
                }

                @NonNull
                @Override
                public Object instantiateItem(@NonNull final ViewGroup container, final int position)
                {
                    ViewImageEditor viewImageEditor = new ViewImageEditor(getContext());
                    // The preview is looked up by the print's resource when previews were given;
                    // otherwise the editor gets null.
                    viewImageEditor.setPrint(mDsp, mModelPrints.get(position), mModelPrints, imagePreviews != null ? imagePreviews.getPreviewOf(mModelPrints.get(position).resource().get()) : null);
                    container.addView(viewImageEditor);
                    return viewImageEditor;
                }

                @Override
                public void destroyItem(@NonNull final ViewGroup container, final int position, @NonNull final Object view)
                {
                    container.removeView((View) view);
                }

                @Override
                public int getCount()
                {
                    return mModelPrints.size();
                }
            });
            mViewPagerEditor.setCurrentItem(position, false);
            // showPrintPosition indexes mModelPrints, so an empty list skips it.
            if (!mModelPrints.isEmpty())
            {
                showPrintPosition(position);
            }
        });
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        super.onLayout(changed, l, t, r, b);

        // The navigation layout exists only after the background init, and until then there is
        // nothing to size.
        if (mLayoutNavigation == null)
        {
            return;
        }

        // Uses the height below the navigation's top minus its padding, raised to the tallest
        // sheet if that is taller. With height 1000, top 600 and paddings 10 and 10, the result is
        // 380; a sheet measuring 450 lifts it to 450 for all sheets.
        int maxHeight = getMeasuredHeight() - mLayoutNavigation.getTop() - mLayoutNavigation.getPaddingTop() - mLayoutNavigation.getPaddingBottom();
        for (final ViewBottomSheet bottomSheet : mBottomSheets)
        {
            maxHeight = Math.max(maxHeight, bottomSheet.getMeasuredHeight());
        }
        for (final ViewBottomSheet bottomSheet : mBottomSheets)
        {
            bottomSheet.setMaxHeight(maxHeight);
        }
    }


    private void showPrintPosition(final int position)
    {
        Print print = mModelPrints.get(position);
        // The counter is 1-based, so position 0 of 4 prints reads "1 / 4".
        setNavigationText((position + 1) + " / " + mModelPrints.size());

        setAspectRatioText(UtilPrintInfo.getAspectRatioText(getContext(), print));

        setQuantityText(String.valueOf(print.quantity().get()) + "×");

        final PrintType printType = UtilPrintTypes.getMatchingPrintFormat(print, mModelPrintTypes);
        if (printType != null)
        {
            setFormatText(UtilPrintInfo.getProductName(getContext(), printType));
            // The approximate size text is computed in a task handed to switchThread together with
            // the previous page thread. The product name is set directly.
            mPageThread = ThreadUtils.switchThread(mPageThread, () -> setEditorFormatText(UtilPrintInfo.getApproxDecodedPrintSizeText(getContext(), mDsp, print, printType)));

        }
        else
        {
            setFormatText("-");
            mPageThread = ThreadUtils.switchThread(mPageThread, () -> setEditorFormatText("-"));
        }
        // Alpha 0 hides the arrow on the first and last page; the visibility itself is unchanged.
        mButtonPrev.setAlpha(position > 0 ? 1 : 0);
        mButtonNext.setAlpha(position < mModelPrints.size() - 1 ? 1 : 0);

        mBottomSheetFormat.selectFormat(printType);
        // The listener is replaced on every call and bound to this print and position. It acts
        // only on a new article id, whose setting clears the matrix and rebuilds the adapter at
        // the same page.
        mBottomSheetFormat.setOnFormatSelectedListener(type ->
        {
            String articleId = type.getId();
            if (!articleId.equals(print.articleId().get()))
            {
                print.articleId().set(articleId);
                print.matrix().set(null);
                updateModelPosition(position);
            }
        });

        mBottomSheetAspectRatio.selectAspectRatio(print.aspectRatio().get());
        mBottomSheetAspectRatio.setOnAspectRatioSelectedListener(aspectRatio ->
        {
            // A changed aspect ratio likewise clears the matrix and rebuilds the adapter at this
            // position.
            if (print.aspectRatio().get() != aspectRatio)
            {
                print.aspectRatio().set(aspectRatio);
                print.matrix().set(null);
                updateModelPosition(position);
            }
        });

        mBottomSheetPhotoCount.setAmount(print.quantity().get());
        mBottomSheetPhotoCount.setListenerOnChangeAmount(amount ->
        {
            // A quantity change keeps the matrix and the adapter and only refreshes the texts and
            // bindings for this page.
            print.quantity().set(amount);
            showPrintPosition(position);
        });
    }

    public void setNavigationText(CharSequence text)
    {
        // These views exist only after the background init, so each setter goes through
        // mLoaded.then.
        mLoaded.then(() -> mTextViewNavigation.setText(text));
    }

    public void setEditorFormatText(CharSequence text)
    {
        mLoaded.then(() -> mTextViewEditorFormat.setText(text));
    }

    public void setFormatText(CharSequence text)
    {
        mLoaded.then(() -> mTextViewSettingsFormat.setText(text));
    }

    public void setAspectRatioVisibility(boolean isVisible)
    {
        mLoaded.then(() -> mLayoutSettingsAspectRatio.setVisibility(isVisible ? VISIBLE : GONE));
    }

    public void setAspectRatioText(CharSequence text)
    {
        mLoaded.then(() -> mTextViewSettingsAspectRatio.setText(text));
    }

    public void setQuantityText(CharSequence text)
    {
        mLoaded.then(() -> mTextViewSettingsQuantity.setText(text));
    }


    public int getPosition()
    {
        // Blocks the caller until the view has loaded, then reads the pager's current item.
        mLoaded.awaitUninterruptibly();
        return mViewPagerEditor.getCurrentItem();
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Defaults to page 0 if the pager was never created or its initialization has not finished.
        int pos = 0;
        if(mLoaded.isSignaled() && mViewPagerEditor!=null){
            pos = mViewPagerEditor.getCurrentItem();
        }

        // Rebuilds the whole view for the new configuration. updateModelPosition then sets the
        // model again at the saved page through setModel, which goes through the freshly reset
        // mLoaded.
        init();
        updateModelPosition(pos);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Interrupts the threads of the group passed to asyncViewInit.
        mThreads.interrupt();
    }

}
