package de.brilaro.android.core.ui.dialogs.fullscreendialog;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.UtilsView;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.core.ui.lifecycle.UIToolBar;
import de.brilaro.core.lang.RefObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is a builder for a fullscreen dialog which either shows a real fullscreen dialog on tablets only, or if
 * buildAlwaysFullscreenDialog is used, it will show a fullscreen dialog from the Alc context always. By default on
 * tablets the dialog is build from a scrollview and rendered in center of screen, else stretched fullscreen.
 */
public class FullscreenDialogBuilder {
    private UIController mController;
    private de.brilaro.android.core.ui.dialogs.OnClickListener mNextButtonListener;
    private String mTitle;
    private de.brilaro.android.core.ui.dialogs.OnClickListener mBackButtonListener;
    private Dialog.ListenerOnDismiss mListenerOnDismiss;
    private View mContentView;
    private boolean mCancelable;
    private int mGravity;
    private DialogBuilderContent.SizeSpec mSizeSpecDlg;
    private boolean mCancelButtonVisible = true;
    private Rect mPaddings;
    private boolean mAlwaysFullscreen;
    private boolean mFullscreenIsWrapContent = false;
    private boolean mAutoDismiss = true;
    private boolean mCenterTitle = false;
    private String mOkayText = null;
    private boolean mScrollable = true;
    private boolean mRespectToolbarInLayout = true;
    private View mCustomActionBarOkButton = null;

    private FullscreenDialogBuilder(UIController controller, String title, View contentView, int gravity, DialogBuilderContent.SizeSpec sizespec,
                                    boolean isAlwaysFullscreenDialog) {
        mController = controller;
        mTitle = title;
        mContentView = contentView;
        mGravity = gravity;
        mSizeSpecDlg = sizespec;
        mAlwaysFullscreen = isAlwaysFullscreenDialog;
        // Default top and bottom padding is three times the shared padding unit; left and right
        // start at zero.
        mPaddings = new Rect(0, UIProperties.GetPadding() * 3, 0, UIProperties.GetPadding() * 3);
    }

    public static FullscreenDialogBuilder buildOptionalFullscreenDialog(UIController controller, String title, View contentView, int gravity,
                                                                        DialogBuilderContent.SizeSpec sizeSpec) {
        return new FullscreenDialogBuilder(controller, title, contentView, gravity, sizeSpec, false);
    }

    public static FullscreenDialogBuilder buildAlwaysFullscreenDialog(UIController controller, String title, View contentView, int gravity,
                                                                      DialogBuilderContent.SizeSpec sizeSpec) {
        return new FullscreenDialogBuilder(controller, title, contentView, gravity, sizeSpec, true);
    }

    /**
     * With this function you can set the layout type from Fullscreen dialog to 'wrap_content'. The default layout is
     * 'match_parent'.
     *
     * @param fullscreenIsWrapContent If true, set layout type from Fullscreen dialog to 'wrap_content'.
     */
    public FullscreenDialogBuilder setFullScreenModeToWrapContent(boolean fullscreenIsWrapContent) {
        mFullscreenIsWrapContent = fullscreenIsWrapContent;
        return this;
    }

    /**
     * Sets the padding values using their corresponding left,top,right,bottom padding value
     *
     * @param padding_left   left padding value
     * @param padding_top    top padding value
     * @param padding_right  right padding value
     * @param padding_bottom bottom padding value
     */
    public FullscreenDialogBuilder setPaddings(int padding_left, int padding_top, int padding_right, int padding_bottom) {
        mPaddings = new Rect(padding_left, padding_top, padding_right, padding_bottom);
        return this;
    }

    /**
     * Remove paddings
     */
    public FullscreenDialogBuilder setNoPaddings() {
        return setPaddings(0, 0, 0, 0);
    }

    public FullscreenDialogBuilder setNextButtonListener(de.brilaro.android.core.ui.dialogs.OnClickListener nextButtonListener) {
        mNextButtonListener = nextButtonListener;
        return this;
    }

    public FullscreenDialogBuilder setBackButtonListener(de.brilaro.android.core.ui.dialogs.OnClickListener backButtonListener) {
        mBackButtonListener = backButtonListener;
        return this;
    }

    public FullscreenDialogBuilder setAutoDismiss(boolean autoDismiss) {
        mAutoDismiss = autoDismiss;
        return this;
    }

    /**
     * Sets whether to align the content view (set via {@link #buildOptionalFullscreenDialog(UIController, String,
     * View, int, DialogBuilderContent.SizeSpec)} or {@link #buildAlwaysFullscreenDialog(UIController, String, View,
     * int, DialogBuilderContent.SizeSpec)}) below the toolbar. By default, the content view is situated inside the
     * available space not occupied by the toolbar. Set false, to change this behaviour.
     *
     * @param respectToolbarInLayout Toggle respecting Toolbar height in consideration of layout of contentview
     */
    public FullscreenDialogBuilder setRespectToolbarInLayout(boolean respectToolbarInLayout) {
        mRespectToolbarInLayout = respectToolbarInLayout;
        return this;
    }

    public FullscreenDialogBuilder setOnDismissListener(Dialog.ListenerOnDismiss listenerOnDismiss) {
        mListenerOnDismiss = listenerOnDismiss;
        return this;
    }

    public FullscreenDialogBuilder setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    /**
     * Removes scrollable capabilities from the dialog
     */
    public FullscreenDialogBuilder disableScrollview() {
        mScrollable = false;
        return this;
    }

    /**
     * @param visible If true, set the visibility to true. If false, set the visibility to false.
     */
    public FullscreenDialogBuilder setCancelButtonVisible(boolean visible) {
        mCancelButtonVisible = visible;
        return this;
    }

    /**
     * Lets you insert a View to replace the "ok"-button in the title
     *
     * @param view a view that will be inflated instead of the regular ok button string
     */
    public FullscreenDialogBuilder setCustomActionBarOkButton(View view) {
        mCustomActionBarOkButton = view;
        return this;
    }

    /**
     * Expands the dialog size and prevents scrolling
     */
    public FullscreenDialogBuilder noScroll() {
        disableScrollview();
        // Forces match_parent sizing so the content fills the space once scrolling is off.
        return setFullScreenModeToWrapContent(false);
    }

    /**
     * Checks whether the title is set to be centered
     *
     * @return true, if dialog has centered title; false, if the title has left alignment
     */
    public boolean doCenterTitle() {
        return mCenterTitle;
    }

    /**
     * Set a centered title. If true the title will be centered horizontal. Otherwise it will be horizontal stretched
     * dependent on the back button.
     *
     * @param centerTitle if true, title will be centered
     *
     */
    public FullscreenDialogBuilder setCenterTitle(boolean centerTitle) {
        this.mCenterTitle = centerTitle;
        return this;
    }

    public FullscreenDialogBuilder setTextOk(String text) {
        mOkayText = text;
        return this;
    }

    public FullscreenDialogBuilder setTextOk(int stringRes) {
        return setTextOk(mController.getContext().getResources().getString(stringRes));
    }

    public FullscreenDialog create() {
        // Phones, or any device when the always variant was chosen, get the toolbar based window;
        // tablets fall through to a centred dialog from Dlg.
        if (!UIProperties.IsScreenTablet() || mAlwaysFullscreen) {
            DialogContent ret = createDlgWithAnchor();
            ret.setTitle(mTitle);
            return new FullscreenDialog(ret, mController);
        }
        DialogBuilderContent fullscreenBuilder = Dlg.buildContent(mController.getContext()).setTitle(mTitle).setContent(mContentView,
                mGravity).setSizeSpec(mSizeSpecDlg);

        RefObject<Button> okButtonRefObject = new RefObject<>();
        RefObject<Button> cancelButtonRefObject = new RefObject<>();
        // The cancel button needs both flags; a non-cancelable dialog never shows it.
        if (mCancelable && mCancelButtonVisible) {
            fullscreenBuilder.addButton(TextRes.from(R.string.cancel), mBackButtonListener, cancelButtonRefObject);
        }
        // The ok button is always added on the tablet path, even with a null next listener, unlike
        // the toolbar path which removes it.
        fullscreenBuilder.addButton(
                TextRes.from(mOkayText == null ? R.string.button_okay : mOkayText), mNextButtonListener,
                okButtonRefObject);
        // A device may be neither tablet nor smartphone, in which case title and buttons stay
        // outside the scroll view.
        if (UIProperties.IsScreenSmarphone()) {
            // Phone - We scroll title and buttons inside dialoglayout and use the whole available screen.
            fullscreenBuilder = fullscreenBuilder.putTitleIntoScrollView().putButtonsIntoScrollView();
        }
        fullscreenBuilder.setOnDismissListener(mListenerOnDismiss);
        if (!mScrollable) {
            fullscreenBuilder.disableScrollView();
        }
        // Applied last; the reassignment relies on the builder returning itself or a replacement.
        fullscreenBuilder = (DialogBuilderContent) fullscreenBuilder.setCancelable(mCancelable);
        return new FullscreenDialog(fullscreenBuilder.create(), mController);
    }

    /**
     * Create a dialog with a toolbar holding the title and an optional ok button which calls the next button listener,
     * and the content view below it.
     *
     * @return the created dlg
     */
    private DialogContent createDlgWithAnchor() {
        return new DialogContent() {
            private RelativeLayout mDialogLayout;
            private ScrollView mDialogScrollView;
            private android.app.Dialog mDlg;
            @Nullable
            private MenuItem mOkButton;
            private UIToolBar mToolbar;
            private boolean mIsCanceled;
            private boolean mBackListenerCalled;

            {
                Context ctx;

                // Fails early because every view and the window below are built from this context.
                if (mController.getContext() == null) {
                    throw new NullPointerException();
                }

                final TypedArray fullscreenDlgTheme = mController.getContext().getTheme().obtainStyledAttributes(R.styleable
                        .wdyThemeWithFullscreenDialogTheme);
                // Zero means the theme does not define a fullscreen dialog theme, which selects
                // the plain context and Theme_NoTitleBar below.
                final int dlgThemeResId = fullscreenDlgTheme.getResourceId(R.styleable.wdyThemeWithFullscreenDialogTheme_wdyFullscreenDialogTheme,
                        0);
                if (dlgThemeResId == 0) {
                    // take default
                    ctx = mController.getContext();
                } else {
                    // take explicitly set theme
                    ctx = new ContextThemeWrapper(mController.getContext(), dlgThemeResId);
                }
                // Recycled after the only read; the TypedArray must not be used past here.
                fullscreenDlgTheme.recycle();

                mDialogLayout = new RelativeLayout(ctx);
                // Inflated with the layout as parent but not attached, so RelativeLayout params
                // apply before addView.
                mToolbar = (UIToolBar) LayoutInflater.from(ctx).inflate(R.layout.alc_fullscreen_dialog_toolbar, mDialogLayout, false);
                mDialogLayout.addView(mToolbar);

                // build button
                if (mNextButtonListener != null) {
                    // Assumes the inflated toolbar menu contains this item; a layout without it
                    // would make mOkButton null and the next lines throw.
                    mOkButton = mToolbar.getMenu().findItem(R.id.fullscreen_dialog_ok_button);
                    if (mOkayText != null) {
                        mOkButton.setTitle(mOkayText);
                    }
                    mOkButton.setOnMenuItemClickListener(item -> {
                        mNextButtonListener.onClick(this);
                        return true;
                    });
                    if (mCustomActionBarOkButton != null) {
                        mOkButton.setActionView(mCustomActionBarOkButton);
                    }
                } else {
                    // remove default items, the user wants no button
                    mToolbar.getMenu().clear();
                    mOkButton = null;
                }

                // back button?
                if (mBackButtonListener != null) {
                    mToolbar.setNavigationOnClickListener(v -> {
                        mBackButtonListener.onClick(this);
                        // With auto dismiss off, the back listener alone must close the dialog.
                        if (mAutoDismiss) {
                            dismiss();
                        }
                    });
                } else {
                    // invisible placeholder icon
                    mToolbar.setNavigationIcon(new Drawable() {
                        @Override
                        public void draw(@NonNull Canvas canvas) {
                        }

                        @Override
                        public void setAlpha(int i) {
                        }

                        @Override
                        public void setColorFilter(@Nullable ColorFilter colorFilter) {
                        }

                        @Override
                        public int getOpacity() {
                            return 0;
                        }
                    });
                }

                RelativeLayout.LayoutParams layoutParamsTitle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParamsTitle.addRule(RelativeLayout.CENTER_VERTICAL);

                // layout depending on backbutton
                if (mBackButtonListener != null) {
                    if (!mCenterTitle) {
                        // Places the title relative to the view with this id.
                        layoutParamsTitle.addRule(RelativeLayout.RIGHT_OF, 1234);
                    } else {
                        layoutParamsTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    }
                    layoutParamsTitle.setMargins(UIProperties.GetMargin(), 0, 0, 0);
                }

                // Padding is reapplied on every measure so rotation takes effect: portrait drops
                // the top padding, landscape keeps all four sides. Height is limited to the space
                // above the keyboard.
                mDialogScrollView = new ScrollView(mController.getContext()) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        switch (getContext().getResources().getConfiguration().orientation) {
                            case Configuration.ORIENTATION_PORTRAIT:
                                setPadding(mPaddings.left, 0, mPaddings.right, mPaddings.bottom);
                                break;
                            case Configuration.ORIENTATION_LANDSCAPE:
                                setPadding(mPaddings.left, mPaddings.top, mPaddings.right, mPaddings.bottom);
                                break;
                        }
                        super.onMeasure(widthMeasureSpec, UtilsView.getHeightMeasureSpecAboveKeyboard(this, heightMeasureSpec));
                    }
                };

                if (!mFullscreenIsWrapContent) {
                    // With match_parent sizing the content is stretched to at least the viewport
                    // height.
                    mDialogScrollView.setFillViewport(true);
                }

                RelativeLayout.LayoutParams paramsWrapContent;
                if (!mFullscreenIsWrapContent) {
                    paramsWrapContent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    paramsWrapContent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                if (mRespectToolbarInLayout) {
                    // Keeps the content below the toolbar; without it the content may lie under
                    // the toolbar, which is brought to front at the end.
                    paramsWrapContent.addRule(RelativeLayout.BELOW, R.id.toolbar);
                }
                paramsWrapContent.addRule(RelativeLayout.CENTER_IN_PARENT);
                // Without scrolling the content view is added directly and its size follows
                // paramsWrapContent.
                mDialogLayout.addView((mScrollable ? mDialogScrollView : mContentView), paramsWrapContent);
                mDialogLayout.setBackgroundColor(Color.WHITE);
                if (mScrollable) {
                    if (!mFullscreenIsWrapContent) {
                        mDialogScrollView.addView(mContentView, new LayoutLinear.LayoutParams(LayoutLinear.LayoutParams.MATCH_PARENT,
                                LayoutLinear.LayoutParams.MATCH_PARENT));
                    } else {
                        mDialogScrollView.addView(mContentView, new LayoutLinear.LayoutParams(LayoutLinear.LayoutParams.WRAP_CONTENT,
                                LayoutLinear.LayoutParams.WRAP_CONTENT));
                    }
                }

                // Captured so the window callbacks below report this content object, not the
                // platform dialog.
                DialogContent dialog = this;

                mDlg = new android.app.Dialog(mController.getContext(), dlgThemeResId == 0 ? android.R.style.Theme_NoTitleBar : dlgThemeResId) {
                    @Override
                    public void onBackPressed() {
                        // Back goes to the back listener only when cancelable and a listener is
                        // set; otherwise the default handling cancels if cancelable.
                        if (FullscreenDialogBuilder.this.mCancelable && mBackButtonListener != null) {
                            mBackButtonListener.onClick(dialog);
                            // Marked so the dismiss listener does not call the back listener a
                            // second time.
                            mBackListenerCalled = true;
                            mIsCanceled = true;
                            if (mAutoDismiss) {
                                dialog.dismiss();
                            }
                        } else {
                            super.onBackPressed();
                        }
                    }
                };

                mDlg.getWindow();

                mDlg.setContentView(mDialogLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                        .MATCH_PARENT));
                mDlg.setCancelable(mCancelable);
                mDlg.setCanceledOnTouchOutside(mCancelable);

                mDlg.setOnDismissListener(dialogInterface -> {
                    // Cancels through touch outside or the default back set mIsCanceled, so the
                    // back listener still runs exactly once per dialog.
                    if (mIsCanceled && mBackButtonListener != null) {
                        if (!mBackListenerCalled) {
                            mBackButtonListener.onClick(dialog);
                        }
                        mBackListenerCalled = true;
                    }
                    if (mListenerOnDismiss != null) {
                        mListenerOnDismiss.onDismiss(dialog, mIsCanceled);
                    }
                });
                // Runs before the dismiss listener, so the dismiss callback sees the cancel flag.
                mDlg.setOnCancelListener(dialogInterface -> {
                    mIsCanceled = true;
                });

                // The toolbar is added first but must draw above the content, which may overlap it
                // when centred or not kept below.
                mToolbar.bringToFront();
            }

            @Override
            public DialogContent setTitle(CharSequence s) {
                mToolbar.setTitle(s);
                return this;
            }

            @Override
            public DialogContent setTitle(int id) {
                mToolbar.setTitle(id);
                return this;
            }

            @Override
            public DialogContent show() {
                mDlg.show();
                return this;
            }

            @Override
            public DialogContent dismiss() {
                // dismiss the real dialog after a few main loop passes
                Handler h = new Handler(Looper.getMainLooper());
                // Fifteen main loop passes delay the real dismiss, for example letting a click on
                // the toolbar finish before the window goes away.
                AtomicInteger cnt = new AtomicInteger(15);
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cnt.decrementAndGet() <= 0) {
                            mDlg.dismiss();
                        } else {
                            h.post(this);
                        }
                    }
                });
                return this;
            }

            @Override
            public boolean isShowing() {
                return mDlg.isShowing();
            }

            @Override
            public void setOnDismissListener(Dialog.ListenerOnDismiss listenerOnDismiss) {
                // Replaces the builder's dismiss listener while keeping the back listener handling
                // on cancel and reporting the real cancel state.
                mDlg.setOnDismissListener(dialogInterface -> {
                    if (mIsCanceled && mBackButtonListener != null) {
                        if (!mBackListenerCalled) {
                            mBackButtonListener.onClick(this);
                        }
                        mBackListenerCalled = true;
                    }
                    listenerOnDismiss.onDismiss(this, mIsCanceled);
                });
            }

        };
    }
}
