/*
 * Shows a project's prints in a scrolling list, with a price and action bar below the list in
 * portrait and in the right-hand third in landscape. Print types come from the supplier on a
 * background thread when the view is attached. Storing them signals a trigger, and setup that
 * needs them (adapter creation, click and swipe handling, availability checks, snackbars,
 * scrolling) is queued through onInit to run after that signal. mPrints is one list shared by the
 * adapter, the availability check and the count text, and updateView refills it in place from the
 * project. Copy counts and prices are fetched asynchronously and turned into styled spans for both
 * bars.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewRaisedButtonBottomBar;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewRaisedButtonSideBar;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.drawables.PrintPreviewDrawable;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.adapter.AdapterPrintPhotos;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.util.UtilRecyclerView;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.UIS_EditPrint;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.dsError.UtilDSError;
import de.brilaro.history.HistoryDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class ViewPrintListAdvanced extends ViewGroup {
    private AdapterPrintPhotos mAdapter;

    private List<Print> mPrints;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private CWProjectAbstractPrints mProject;
    /**
     * Written by the background query in onAttachedToWindow and read on the main thread and the
     * checker thread, hence the atomic reference; it stays null until the query returns.
     */
    private AtomicReference<List<PrintType>> mPrintTypes = new AtomicReference<>();
    /**
     * Signalled once the print types are stored; every callback handed to onInit waits on it, and
     * main::runNow is the runner the condition is built with.
     */
    private TriggerCondition mPrintTypesQueried = new TriggerCondition(main::runNow);
    private ImagePreviews mImagePreviews;

    private ViewRaisedButtonBottomBar mViewBottomActionBar;
    private ViewRaisedButtonSideBar mViewSideActionBar;

    PriceDetailPopupWindow mPriceDetailPopupWindow;
    private PrintTypeSupplier mPrintTypesSupplier;
    /**
     * HTML breakdown built by setPriceDetailString; it stays null until part prices arrive, and
     * while it is null both bars keep showing the plain count text.
     */
    private String mDetailsPriceInfo;
    /**
     * Appended under the count text when price disclaimers are shown; it is empty until
     * setDisclaimer is called.
     */
    private String mDisclaimer = "";
    private AbsUIS_PrintList.IPrintListUpdate mPrintListUpdate;
    private AbsUIS_PrintList mUIS;
    /**
     * Thread returned by WaitingDialog for the print type query, kept so onDetachedFromWindow can
     * interrupt it.
     */
    Thread mPrintsQuery;
    private UIController mController;
    private ExpandedImageView mExpandedImageView;
    /**
     * Part-price worker, handed back to ThreadUtils inside the mThreads group each time it is
     * restarted.
     */
    private Thread mPartPricesThread;
    private ThreadGroup mThreads = new ThreadGroup(ViewPrintListAdvanced.class.getName());
    /**
     * Latest availability check, replaced by each checkPrintAvailability call.
     */
    protected Thread mChecker;

    /**
     * Queried from the background runnable in onAttachedToWindow, never on the main thread as the
     * annotation requires; its exceptions pass through UtilDSError.handleErrorsOrInterrupt.
     */
    public interface PrintTypeSupplier {
        @NotInMain
        List<PrintType> getPrintTypes() throws Exception;
    }

    /**
     * Fields are assigned before init runs because init, and the callbacks it queues, read
     * mController, mProject, mPrintListUpdate and mPrints.
     */
    public ViewPrintListAdvanced(AbsUIS_PrintList uis,
                                 CWProjectAbstractPrints project,
                                 AbsUIS_PrintList.IPrintListUpdate update,
                                 PrintTypeSupplier printTypesSupplier) {
        super(uis.getController().getContext());
        mPrintTypesSupplier = printTypesSupplier;
        mUIS = uis;
        mProject = project;
        mPrintListUpdate = update;
        mController = uis.getController();
        // A copy of the project's prints, or an empty list when the project has no model; later
        // changes reach it only through updateView.
        mPrints = getPrints(project);
        mExpandedImageView = new ExpandedImageView(mController);
        init();
        // Added after the list and both bars so the expanded preview draws above them when a
        // thumbnail is zoomed.
        addView(mExpandedImageView);
    }

    public void setDisclaimer(String disclaimer) {
        mDisclaimer = disclaimer;
    }

    /**
     * True only when the list holds at least one print.
     */
    public boolean hasPhotos() {
        return mPrints.size() > 0;
    }

    /**
     * Defers r until the print types are stored; every step that reads mPrintTypes or mAdapter
     * goes through here.
     */
    public void onInit(Runnable r) {
        mPrintTypesQueried.then(r);
    }

    /**
     * A new ArrayList is returned so that clearing and refilling it in updateView leaves the
     * project's own list alone.
     */
    private List<Print> getPrints(CWProjectAbstractPrints project) {
        if (project.getModel().isPresent()) {
            return new ArrayList<>(project.getPrints());
        }
        return new ArrayList<>();
    }

    private void init() {
        // The merged pool, backed by the VFS cache, is captured by the long-press handler below to
        // render full-size previews.
        DataSourcePool pool = DataSourcePool.merge(mProject.getDSPool());
        pool.setCache(VFS.getCache());
        mRecyclerView = new RecyclerView(new ContextThemeWrapper(getContext(), R.style.ScrollbarRecyclerView));
        mRecyclerView.setHasFixedSize(true);
        DividerItemDecoration itemDecor = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecor);

        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        // The adapter and the edit screen both take mPrintTypes.get(), so building them has to
        // wait for the query in onAttachedToWindow.
        onInit(() -> {
            mAdapter = new AdapterPrintPhotos(getContext(), mProject, mPrintTypes.get(), getImagePreviews());
            mAdapter.setOnItemClickListener((v, position) -> {
                mUIS.setNeedsSave(false);

                // Save list state
                Parcelable lmState = mLinearLayoutManager.onSaveInstanceState();
                // The key combines the project id with "list_state", so each project gets back its
                // own scroll position when this list is rebuilt after the editor.
                mController.saveDataTransient(mProject.getId() + "list_state", (Class) getClass(), lmState);
                mController.setGoingForward(
                        () -> new UIS_EditPrint(mController, mProject, "going forward", position, mPrintTypes.get(), mImagePreviews));
            });
            // A swipe only removes the row from the adapter; the data observer registered below
            // reacts with the undo snackbar and an availability recheck.
            ItemTouchHelper iTh = UtilRecyclerView.createSwipeToDismissItemHandler(
                    getContext(),
                    position -> {
                        mAdapter.removeItem(position);
                    });
            iTh.attachToRecyclerView(mRecyclerView);

            // Only when flyIn is false, the preview is zoomed and the swipe helper is detached so
            // a drag cannot dismiss the row underneath; the next touch-up closes the preview and
            // reattaches the helper.
            mAdapter.setOnItemPreviewLongClickListener((v, pos, flyIn) -> {
                    if (!flyIn) {
                        PrintPreviewDrawable drawable = new PrintPreviewDrawable(getContext());
                        drawable.setPrint(pool, mPrints.get(pos), getImagePreview(mPrints.get(pos)));
                        mExpandedImageView.zoomImageFromThumb(v, drawable);
                        iTh.attachToRecyclerView(null);

                        UtilRecyclerView.interceptNextTouchUpEvent(mRecyclerView, () -> {
                            mExpandedImageView.onBackButtonPress();
                            iTh.attachToRecyclerView(mRecyclerView);
                        });
                    }

                return false;
            });

            // Inserts and changes only refresh the count text; removals also offer undo and
            // recheck availability, because removing a print can change whether the remaining
            // prints are all supported.
            mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    updateSnackBarText();
                }

                @Override
                public void onItemRangeInserted(int start, int count) {
                    updateSnackBarText();
                }

                @Override
                public void onItemRangeRemoved(int start, int count) {
                    enableSnackBar(true, getContext().getString(R.string.ph_removed_photo));
                    checkPrintAvailability();
                    updateSnackBarText();
                }
            });

            // The model is set before the adapter is attached, so the saved layout state restored
            // below applies to a populated list.
            mAdapter.setModel(mPrints);
            mRecyclerView.setAdapter(mAdapter);

            // set old position
            try {
                // Blocks on the transient-store future; an interrupt or a failed load is rethrown
                // unchecked rather than ignored.
                Parcelable savedState = (Parcelable) mController.loadDataTransient(mProject.getId() + "list_state", (Class) getClass()).get();
                mLinearLayoutManager.onRestoreInstanceState(savedState);
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        });
        addView(mRecyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mViewBottomActionBar = new ViewRaisedButtonBottomBar(getContext());
        // Starts empty until updateSnackBarText and its price callback fill it.
        mViewBottomActionBar.setPriceText("");
        mViewSideActionBar = new ViewRaisedButtonSideBar(getContext());
        updateSnackBarText();
        // for xtci
        if (mProject instanceof CWProjectXTCIPrints) {
            mPartPricesThread = ThreadUtils.switchThreadIgnoreInterrupt(mThreads, mPartPricesThread, () -> {
                List partPrices = mUIS.getPartPrices(mProject.getModel().get().prints());
                if (!partPrices.isEmpty()) {
                    String[] parts = PriceDetailPopupWindow.getStringForPopupInParts(getContext(), partPrices);
                    main.runNow(() -> setPriceDetailString(parts));
                }
            });


            mViewBottomActionBar.setPriceViewClickListener((view) -> {
                mPrintListUpdate.goToPriceList();
            });
            // The popup has to exist before the info listener can fire, since
            // onClickInfoAlternative dereferences mPriceDetailPopupWindow; for other project types
            // it is never created here.
            initPopup();
            mViewBottomActionBar.setInfoClickListener((view) -> {
                onClickInfoAlternative(view);
            });
            mViewBottomActionBar.showInfoIcon(true);
        }

        mViewSideActionBar.setPriceViewClickListener((view) -> {
            mPrintListUpdate.goToPriceList();
        });

        mViewSideActionBar.setPadding(UIProperties.dipToPix(25, 15),
                UIProperties.dipToPix(25, 15),
                UIProperties.dipToPix(25, 15),
                UIProperties.dipToPix(25, 15));

        // This class's onLayout does not read these alignment rules; it places each bar itself
        // from its measured size.
        RelativeLayout.LayoutParams paramsBottomBar = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsBottomBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(mViewBottomActionBar, paramsBottomBar);

        RelativeLayout.LayoutParams paramsSideBar = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        paramsSideBar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        addView(mViewSideActionBar, paramsSideBar);

        // Both buttons stay disabled, and the next-button listeners stay unset, until the queued
        // block below runs the first availability check after the print types are known.
        setActionButtonEnabled(false);
        onInit(() -> {
            checkPrintAvailability();
            mViewBottomActionBar.setNextButtonClickListener((view) -> {
                mPrintListUpdate.goToNextState();
            });

            mViewSideActionBar.setNextButtonClickListener((view) -> {
                mPrintListUpdate.goToNextState();
            });
        });
        mViewBottomActionBar.show();
        mViewSideActionBar.show();
    }

    /**
     * Creates the popup only on the first call; later calls keep the existing instance. Dismissing
     * it switches the bottom bar's info toggle off.
     */
    public void initPopup() {
        if (mPriceDetailPopupWindow == null) {
            mPriceDetailPopupWindow = new PriceDetailPopupWindow(getContext());
            mPriceDetailPopupWindow.setOnClick((view) -> {
                mPrintListUpdate.goToPriceList();
            });
            mPriceDetailPopupWindow.setOnDismissExtra(() -> {
                mViewBottomActionBar.toggleInfo(false);
            });
        }
    }

    /**
     * Unlike onClickInfoAlternative, this fetches part prices anew on a worker thread for each tap
     * and shows the popup from that thread. An empty result removes the info listener, so the icon
     * stops responding.
     */
    protected void onClickInfo(View anchorView) {

        if (mPriceDetailPopupWindow.popupIsShowing()) {
            mPriceDetailPopupWindow.dismiss();
        }

        mPartPricesThread = ThreadUtils.switchThreadIgnoreInterrupt(mThreads, mPartPricesThread, () -> {
            List partPrices = mUIS.getPartPrices(mProject.getModel().get().prints());
            if (!partPrices.isEmpty()) {
                mPriceDetailPopupWindow.show(getContext(), anchorView, partPrices);
            } else {
                mViewBottomActionBar.setInfoClickListener(null);
            }
        });
    }

    /**
     * Uses the breakdown cached by setPriceDetailString without fetching; if none has arrived, the
     * info listener is removed instead.
     */
    protected void onClickInfoAlternative(View anchorView) {

        if (mPriceDetailPopupWindow.popupIsShowing()) {
            mPriceDetailPopupWindow.dismiss();
        }
        if (mDetailsPriceInfo != null) {
            mPriceDetailPopupWindow.show(anchorView, mDetailsPriceInfo);
        } else {
            mViewBottomActionBar.setInfoClickListener(null);
        }
    }

    /**
     * parts needs at least three entries: the breakdown, the total and the disclaimer. Setting
     * mDetailsPriceInfo also stops setBottomBarText from overwriting the side bar's price text.
     */
    public void setPriceDetailString(String parts[]) {
        // For example, {"2 x 10x15", "1,98", "incl. tax"} becomes "2 x
        // 10x15<br><b>1,98</b><br><br>incl. tax".
        mDetailsPriceInfo = parts[0] + "<br>" + "<b>" + parts[1] + "</b>" + "<br>" + "<br>" + parts[2];
        mViewSideActionBar.setDisclaimerText(getFormattedDisclaimer(parts[2]));
        mViewSideActionBar.setTotalPrice(getFormattedTotalPrice(parts[1]));
        mViewSideActionBar.setPriceText(
                getFormattedPriceDetails(parts[0]));
    }


    /**
     * Deferred until the adapter exists; the position is the print's index in mPrints, found by
     * equality.
     */
    public void scrollToPrint(Print print) {
        onInit(() -> {
            mRecyclerView.smoothScrollToPosition(mPrints.indexOf(print));
        });
    }

    /**
     * The bottom bar takes resID both plain and tinted; the side bar ignores resID and always
     * shows the add-to-cart text.
     */
    public void setIconActionButton(int resID) {
        if (mViewBottomActionBar != null) {
            mViewBottomActionBar.setIconActionButton(resID);
            mViewBottomActionBar.setIconActionButtonWithTint(resID, R.color.text_on_cd_main);

        }
        if (mViewSideActionBar != null) {
            mViewSideActionBar.setNextButtonText(getContext().getString(R.string.sidebar_add_to_cart));
        }
    }

    /**
     * Both bars are set so the state matches whichever one the current orientation shows.
     */
    public void setActionButtonEnabled(boolean enabled) {
        if (mViewBottomActionBar != null) {
            mViewBottomActionBar.setActionButtonEnabled(enabled);
        }
        if (mViewSideActionBar != null) {
            mViewSideActionBar.setActionButtonEnabled(enabled);
        }
    }

    final void updateSnackBarText() {
        // TODO move responisbility to model to calculate print quantity
        String photoNumber = getContext().getResources().getQuantityString(R.plurals.foto_x, mPrints.size(), mPrints.size());
        if (!mProject.getModel().isPresent()) {
            setBottomBarText(photoNumber, 0, "", mDisclaimer);
            return;
        }
        // Example: three prints with quantities 1, 2 and 4 give printSum 7 and a photo count of 3.
        int printSum = 0;
        for (Print p : mProject.getModel().get().prints()) {
            printSum += p.quantity().get();
        }
        final int fPrintSum = printSum;
        // The price arrives asynchronously and is applied on the main thread; on failure the
        // counts show with no price. The " – " prefix is what getFormattedTextForSideBar and
        // getFormattedTotalPrice look for and strip.
        mPrintListUpdate.getPrice(mProject.getModel().get().prints()).whenDone(Exec.inMain(), result -> {
            if (result.isOk()) {
                setBottomBarText(photoNumber, fPrintSum,
                        " – " + Formatter.formatMoney(getContext(), result.get()), mDisclaimer);
            } else {
                setBottomBarText(photoNumber, fPrintSum, "", mDisclaimer);
            }
            return Result.none();
        });
    }

    /**
     * Builds the count line for both bars, with spans when price disclaimers are shown and as
     * plain text otherwise.
     */
    private void setBottomBarText(String photos, int prints, String priceText, String disclaimer) {
        String copies = getContext().getResources().getQuantityString(R.plurals.copies_x_capital_letter, prints, prints);
        // Gives "copies (photos)": a copies string C and a photos string P become "C (P)".
        copies += " (" + photos + ")";
        String textWithoutPrice = copies;
        if (mUIS.showPriceDisclaimer()) {
            // The bottom bar gets one line of counts and price with the disclaimer below it; the
            // side bar gets photos and copies on separate lines, the price, then the disclaimer.
            Spanned spanned = getFormattedTextForBottomBar(textWithoutPrice + priceText, disclaimer);
            Spanned spannedSidebar = getFormattedTextForSideBar(
                    String.format("%s<br>%s",
                            photos,
                            getContext().getResources().getQuantityString(R.plurals.copies_x_capital_letter, prints, prints)),
                    disclaimer, priceText);
            mViewBottomActionBar.setPriceText(spanned);
            // Once a part-price breakdown exists, the side bar keeps it and ignores the count
            // text.
            if (mDetailsPriceInfo == null) {
                mViewSideActionBar.setPriceText(spannedSidebar);
            }
        } else {
            mViewBottomActionBar.setPriceText(textWithoutPrice);
            if (mDetailsPriceInfo == null) {
                mViewSideActionBar.setPriceText(textWithoutPrice);
            }
        }
    }

    private Spanned getFormattedTextForBottomBar(String textWithoutPrice, String disclaimer) {
        // The <br> parses to one newline, so if the text carries no markup or entities, index
        // textWithoutPrice.length() is that newline. Example: text "AB" and disclaimer "cd" give
        // "AB\ncd", with the newline at 2 and end 5.
        Spanned spanned = Html.fromHtml(String.format("%s<br>%s", textWithoutPrice, disclaimer));
        int end = spanned.length();
        int startPriceDisclaimer = textWithoutPrice.length();


        SpannableStringBuilder cs = new SpannableStringBuilder(spanned);

        // alignment
        AlignmentSpan AS = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
        // Ends one character short of the newline, covering 0 to 1 in the example.
        cs.setSpan(AS, 0, startPriceDisclaimer - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // text style
        StyleSpan SS = new StyleSpan(Typeface.NORMAL);
        cs.setSpan(SS, 0, startPriceDisclaimer - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // for price
        // alignment
        AS = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
        // Despite the comment above, this range runs from the newline to the end, so it covers the
        // disclaimer line rather than the price.
        cs.setSpan(AS, startPriceDisclaimer, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // text size
        int dipTextSize = UIProperties.dipToPix(12);
        AbsoluteSizeSpan dipTextSizeSpan = new AbsoluteSizeSpan(dipTextSize);
        cs.setSpan(dipTextSizeSpan, startPriceDisclaimer, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // text color
        ForegroundColorSpan cs1 = new ForegroundColorSpan(Color.argb(120, 0, 0, 0));
        // Starts after the newline, so only the disclaimer itself is greyed: 3 to 5 in the
        // example.
        cs.setSpan(cs1, startPriceDisclaimer + 1, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return cs;
    }

    private Spanned getFormattedPriceDetails(String priceDetails) {
        String changedPriceDetails;
        if(UIProperties.IsScreenTabletBig()) {
            // Each &nbsp; parses to one non-breaking space, padding the breakdown by seven
            // characters on big tablets and by four on other screens.
            changedPriceDetails = priceDetails + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
        } else {
            changedPriceDetails = priceDetails + "&nbsp;&nbsp;&nbsp;&nbsp;";
        }
        Spanned spanned = Html.fromHtml(changedPriceDetails);
        int end = spanned.length();
        SpannableStringBuilder cs = new SpannableStringBuilder(spanned);

        // alignment
        AlignmentSpan AS = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
        cs.setSpan(AS, 0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // text style
        StyleSpan SS = new StyleSpan(Typeface.NORMAL);
        cs.setSpan(SS, 0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Only smartphones get the fixed 16dip size; other screens keep the view's own text size.
        if(UIProperties.IsScreenSmarphone()) {
            // text size
            int dipTextSize = UIProperties.dipToPix(16);
            AbsoluteSizeSpan dipTextSizeSpan = new AbsoluteSizeSpan(dipTextSize);
            cs.setSpan(dipTextSizeSpan, 0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return cs;
    }

    private Spanned getFormattedTotalPrice(String totalPrice) {
        // Strips the en dash and every plain space, so " – 9,99" becomes "9,99".
        if(totalPrice.contains("–")) {
            totalPrice = totalPrice.replace("–", "").replace(" ", "");
        }
        Spanned spanned = Html.fromHtml(totalPrice);
        int end = spanned.length();
        SpannableStringBuilder cs = new SpannableStringBuilder(spanned);

        // alignment
        AlignmentSpan AS = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
        cs.setSpan(AS, 0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // text style
        StyleSpan SS = new StyleSpan(Typeface.NORMAL);
        cs.setSpan(SS, 0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // text size
        int dipTextSize = UIProperties.dipToPix(16);
        AbsoluteSizeSpan dipTextSizeSpan = new AbsoluteSizeSpan(dipTextSize);
        cs.setSpan(dipTextSizeSpan, 0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return cs;
    }

    /**
     * Centres the text at dipToPix(30,22), the same size the side bar gives its price.
     */
    private Spanned getFormattedNextButtonText(String text) {
        Spanned spanned = Html.fromHtml(text);
        int end = spanned.length();
        SpannableStringBuilder cs = new SpannableStringBuilder(spanned);

        // alignment
        AlignmentSpan AS = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
        cs.setSpan(AS, 0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);


        // text size
        int dipTextSize = UIProperties.dipToPix(30,22);
        AbsoluteSizeSpan dipTextSizeSpan = new AbsoluteSizeSpan(dipTextSize);
        cs.setSpan(dipTextSizeSpan, 0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);


        return cs;
    }

    private Spanned getFormattedDisclaimer(String disclaimer) {
        Spanned spanned = Html.fromHtml(disclaimer);
        int end = spanned.length();
        SpannableStringBuilder cs = new SpannableStringBuilder(spanned);

        // alignment
        AlignmentSpan AS = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
        cs.setSpan(AS, 0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);


        // text size
        int dipTextSize = UIProperties.dipToPix(12,10);
        AbsoluteSizeSpan dipTextSizeSpan = new AbsoluteSizeSpan(dipTextSize);
        cs.setSpan(dipTextSizeSpan, 0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // text color
        int color = getContext().getResources().getColor(R.color.disclaimer_background);
        // Keeps the RGB of disclaimer_background but sets alpha to 120 of 255.
        ForegroundColorSpan cs1 = new ForegroundColorSpan(Color.argb(120, Color.red(color), Color.green(color), Color.blue(color)));
        cs.setSpan(cs1, 0, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return cs;
    }

    private Spanned getFormattedTextForSideBar(String counts, String disclaimer, String price) {

        // A dash means updateSnackBarText supplied a price. The dash and the spaces are removed,
        // and the counts are padded with non-breaking spaces so the price sits apart from them;
        // with an empty price, neither happens.
        if(price.contains("–")) {
            price = price.replace("–", "").replace(" ", "");

            if(UIProperties.IsScreenTabletBig()) {
                counts = counts + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
            } else {
                counts = counts + "&nbsp;&nbsp;&nbsp;&nbsp;";
            }

        }

        Spanned spanned = Html.fromHtml(counts + " " + price);

        // Parses to counts, a space, the price, a newline from the format and a second newline
        // ahead of the disclaimer.
        Spanned spanned2 = Html.fromHtml(String.format("%s<br>%s", counts + " " + price, "<br>"+ disclaimer));
        // end is the length of counts plus price, i.e. the first newline; start is where the
        // counts stop. Example: counts parsing to 7 characters with price "9,99" give start 7 and
        // end 12.
        int end = spanned.length();
        int start = Html.fromHtml(counts).length();
        int start3 = spanned2.length();
        SpannableStringBuilder cs = new SpannableStringBuilder(spanned2);

        // alignment - photos and copies
        AlignmentSpan AS = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
        cs.setSpan(AS, 0, start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // text style
        StyleSpan SS = new StyleSpan(Typeface.NORMAL);
        cs.setSpan(SS, 0, start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);


        // alignment - price
        AS = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
        // start + 1 skips the separating space, so only the price is aligned opposite.
        cs.setSpan(AS, start + 1, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // text style
        SS = new StyleSpan(Typeface.NORMAL);
        cs.setSpan(SS, start + 1, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // alignment - disclaimer
        AS = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
        // end + 1 is the second newline; the disclaimer follows it and runs to start3.
        cs.setSpan(AS, end + 1, start3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // text size
        if(UIProperties.IsScreenSmarphone()) {
            int dipTextSize = UIProperties.dipToPix(16);
            AbsoluteSizeSpan dipTextSizeSpan = new AbsoluteSizeSpan(dipTextSize);
            cs.setSpan(dipTextSizeSpan, 0, start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        int dipTextSize = UIProperties.dipToPix(12,10);
        AbsoluteSizeSpan dipTextSizeSpan = new AbsoluteSizeSpan(dipTextSize);
        cs.setSpan(dipTextSizeSpan, end + 1, start3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        dipTextSize = UIProperties.dipToPix(30,22);
        dipTextSizeSpan = new AbsoluteSizeSpan(dipTextSize);
        // The price gets the large dipToPix(30,22) size, starting at the space after the counts.
        cs.setSpan(dipTextSizeSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // text color
        int color = getContext().getResources().getColor(R.color.fg_80);
        ForegroundColorSpan cs1 = new ForegroundColorSpan(Color.argb(120, Color.red(color), Color.green(color), Color.blue(color)));
        cs.setSpan(cs1, end + 1, start3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);


        return cs;
    }



    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Landscape keeps the list to the left two thirds of r and pins the side bar to the right
        // edge, full height; the bottom bar is laid out only in portrait.
        int height = getMeasuredHeight();
        if (UtilOrientation.isDeviceInLandscapeMode(getContext())) {
            mRecyclerView.layout(0, 0, (int) (r * 2f / 3), 0 + mRecyclerView.getMeasuredHeight());
            mViewSideActionBar.layout(r - mViewSideActionBar.getMeasuredWidth(), 0,
                    r, b);
        } else {
            mRecyclerView.layout(0, 0, 0 + mRecyclerView.getMeasuredWidth(), 0 + mRecyclerView.getMeasuredHeight());
            // Portrait places the bottom bar's top edge at height minus its measured height, over
            // the bottom of the list.
            mViewBottomActionBar.layout(0, height - mViewBottomActionBar.getMeasuredHeight(), 0 + mRecyclerView.getMeasuredWidth(), mRecyclerView.getMeasuredHeight() + height - mViewBottomActionBar.getMeasuredHeight());
        }

        // The expanded preview covers the whole view in either orientation.
        mExpandedImageView.layout(0, 0, r, height);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 1200 x 800 landscape spec gives a 400-wide side bar and an 800-wide list,
        // both exactly 800 high.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int wSpec;
        // Portrait measures the bottom bar with this AT_MOST height, so it takes only what it
        // needs.
        int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);

        if (UtilOrientation.isDeviceInLandscapeMode(getContext())) {
            hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            float onethird = (w / 3f);
            int sidebarWidthSpec = MeasureSpec.makeMeasureSpec((int) onethird, MeasureSpec.EXACTLY);
            mViewSideActionBar.setVisibility(VISIBLE);
            mViewSideActionBar.measure(sidebarWidthSpec, hSpec);
            mRecyclerView.setPadding(0, 0, 0, 0);
            int recyclerWidth = MeasureSpec.makeMeasureSpec((int) (2 * onethird), MeasureSpec.EXACTLY);
            hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            mRecyclerView.measure(recyclerWidth, hSpec);
        } else {
            wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            // INVISIBLE rather than GONE, so the side bar is hidden in portrait but not removed.
            mViewSideActionBar.setVisibility(INVISIBLE);
            mViewBottomActionBar.measure(wSpec, hSpec);
            // Bottom padding equal to the bar height lets the last rows scroll clear of the bar
            // that overlaps the list.
            mRecyclerView.setPadding(0, 0, 0, mViewBottomActionBar.getBottomBarHeight());
            wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            mRecyclerView.measure(wSpec, hSpec);
        }

        mExpandedImageView.measure(widthMeasureSpec, heightMeasureSpec);

        // Takes the spec sizes whatever their mode.
        setMeasuredDimension(w, h);
    }

    protected void undoLastAction() {
        // A null descriptor means there is nothing to undo, and nothing changes.
        HistoryDescriptor result = mProject.getHistoryProvider(mProject).undo();

        // if the result is null we cannot undo, otherwise we have something
        if(result != null) {
            // The history is restored only when the current screen is this list, photo selection
            // or the print editor, and each one is refreshed in its own way after the restore.
            if (mController.getCurrentUIS() == mUIS) {
                mProject.restoreFromHistory(result);
                updateView();
            } else  if( mController.getCurrentUIS() instanceof UIS_Photoselection) {
                mProject.restoreFromHistory(result);
                ((UIS_Photoselection) mController.getCurrentUIS()).onAlienRestoreHistory();
            } else if(mController.getCurrentUIS() instanceof UIS_EditPrint) {
                mProject.restoreFromHistory(result);
                ((UIS_EditPrint) mController.getCurrentUIS()).backOnUndo();
            }
        }
    }

    public void updateView() {
        onInit(() -> {
            // Refills the same list instance the adapter holds, then resets the model, the count
            // text and the availability state.
            mPrints.clear();
            mPrints.addAll(mProject.getPrints());
            mAdapter.setModel(mPrints);
            updateSnackBarText();
            checkPrintAvailability();
        });
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The bars switch with orientation, so their text is rebuilt.
        super.onConfigurationChanged(newConfig);
        // update actionbar text when orientation changed
        updateSnackBarText();
    }

    public boolean onBackButtonPress() {

        // Dismisses any price popup first; the return value comes only from the expanded preview.
        if(mPriceDetailPopupWindow != null) {
            mPriceDetailPopupWindow.dismiss();
        }

        return mExpandedImageView.onBackButtonPress();
    }

    /**
     * Does nothing when enable is false. Queued through onInit like every other step that needs
     * the initialised view.
     */
    public void enableSnackBar(boolean enable, String message) {
        onInit(() -> {
            if (enable) {
                // Snackbar.make has to find a parent above this view, so the snackbar is skipped
                // while the view is detached.
                if (getParent() != null) {
                    Snackbar.make(ViewPrintListAdvanced.this, message, Snackbar.LENGTH_LONG)
                            .setAction(mController.getResources().getString(R.string.actionbar_undo), (view) -> {
                                undoLastAction();
                            })
                            .show();
                } else {
                    LoggerFactory.getLogger(getClass()).info("Successfully prevented nullpointer-crash! :)");
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAdapter != null) {
            // The destroy call is queued through onInit, so if the print types never arrived it
            // waits as well.
            onInit(() -> {
                mAdapter.destroy();
            });
        }
        if (mPrintsQuery != null) {
            // Stops a print-type query still running after the view has left the window.
            mPrintsQuery.interrupt();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs the print-type query behind a waiting dialog; the returned thread is kept for
        // onDetachedFromWindow.
        mPrintsQuery = WaitingDialog.forRunnable(getContext(), true, null, () -> {
            try {
                mPrintTypes.set(UtilDSError.handleErrorsOrInterrupt(getContext(), () -> mPrintTypesSupplier.getPrintTypes()));
                // Signalled before the empty check, so queued setup runs even when no print type
                // is supported; the dialog below then sends the user back once it is dismissed.
                mPrintTypesQueried.signal();
                if (mPrintTypes.get().isEmpty()) {
                    main.runNow(
                            () -> {
                                Dlg.buildMessage(getContext())
                                        .setMessage(R.string.dfm_product_unsupported)
                                        .setOnDismissListener((d, e) -> {
                                            mPrintListUpdate.goBack();
                                        })
                                        .addButton(R.string.button_okay, Dialog::dismiss).create().show();
                            }
                    );
                }
            } catch (InterruptedException e) {
                // An interrupted query, for example through detach, also leaves the screen.
                main.runNow(() -> {
                    mPrintListUpdate.goBack();
                });
            }
        });

    }

    protected void checkPrintAvailability() {
        // Disabled straight away so the button cannot be used while the recheck runs.
        setActionButtonEnabled(false);
        mChecker = ThreadUtils.switchThread(mChecker, () -> {
            List<PrintType> printTypes = mPrintTypes.get();
            // Enabled only if print types are loaded and non-empty, the list has at least one
            // print, and every print has a matching format; an empty list of prints always leaves
            // it disabled.
            boolean allSelectedPrintsAreSupported = printTypes != null
                    && !printTypes.isEmpty()
                    && !mPrints.isEmpty()
                    && Collections.all(mPrints, p -> UtilPrintTypes.getMatchingPrintFormat(p, printTypes) != null);
            final boolean result = allSelectedPrintsAreSupported;
            main.runNow(() -> setActionButtonEnabled(result));
        });
    }

    /**
     * Closes the price popup before moving to the cart.
     */
    public void onGotoShoppingCart() {
        if(mPriceDetailPopupWindow != null) {
            mPriceDetailPopupWindow.dismiss();
        }
    }

    // this is a guarded call
    protected synchronized ImagePreviews getImagePreviews() {
        // Created once, under "previews" in the project data, and shared by the adapter, the
        // editor and the long-press preview; the method is synchronized so concurrent first calls
        // get the same instance.
        if (mImagePreviews != null) {
            return mImagePreviews;
        }
        mImagePreviews = ImagePreviews.create(mProject.getData(), Path.create("previews"));
        return mImagePreviews;
    }

    /**
     * Reads the field without locking and returns null until getImagePreviews has created it,
     * which happens when the adapter is built.
     */
    protected ImagePreview getImagePreview(Print print) {
        if (mImagePreviews == null) {
            return null;
        }
        return mImagePreviews.getPreviewOf(print.resource().get());
    }
}
