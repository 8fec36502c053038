package de.brilaro.cewe.applib.core.ui.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.ImageViewCompat;

import de.brilaro.android.core.R;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.ViewPercentContentHor;
import de.brilaro.cewe.applib.core.utils.Runnables;

/**
 * Helper class for creating dialogs
 */
public class UtilDialog {


    /**
     * Creates a new fullscreen dialog if the screen size is too small, but creates
     * an non fullscreen dialog if the screen is big enough.
     */
    public static FullscreenDialogBuilder createOptionalFullscreenWrapped(UIController controller, View content, String title, float minWidthPercent, DialogBuilderContent.SizeSpec sizeSpec) {
        // Tablets get the content directly; on other screens it is wrapped for width control.
        if (UIProperties.IsScreenTablet()) {
            //not a small screen, we do not need an additional view containing the content view
            FullscreenDialogBuilder builder = FullscreenDialogBuilder.buildOptionalFullscreenDialog(controller, title, content, Gravity.FILL, sizeSpec);
            builder.setNoPaddings();
            builder.setCancelable(true);

            return builder;

        } else {
            return createFullscreenWrapped(controller, content, title, minWidthPercent);

        }
    }

    /**
     * Creates a new fullscreen dialog which contains the given content.
     * Note that it wraps the content in a view to be able to set the width of the content view.
     */
    public static FullscreenDialogBuilder createFullscreenWrapped(UIController controller, View content, String title, float minWidthPercent) {
        //wrap the content with an extra view since we can set using the layout params of the wrapper
        ViewPercentContentHor.ContentParams contentParams = new ViewPercentContentHor.ContentParams();
        // Only the landscape width is set from this value; a value of 0.6 would give the content
        // 60 percent of the width.
        contentParams.widthPercentLandscape = minWidthPercent;

        ViewPercentContentHor wrappingContainer = new ViewPercentContentHor(controller.getContext(), content, contentParams);
        FullscreenDialogBuilder builder = FullscreenDialogBuilder.buildAlwaysFullscreenDialog(controller, title, wrappingContainer, Gravity.NO_GRAVITY, null);
        builder.setNoPaddings();
        // The dialog fills the screen instead of wrapping its content.
        builder.setFullScreenModeToWrapContent(false);
        builder.setCancelable(true);

        return builder;
    }

    /**
     * Creates a new fullscreen dialog which contains the given content.
     */
    public static FullscreenDialogBuilder createFullscreen(UIController controller, View content, String title) {
        FullscreenDialogBuilder builder = FullscreenDialogBuilder.buildAlwaysFullscreenDialog(controller, title, content, Gravity.NO_GRAVITY, null);
        builder.setNoPaddings();
        // Unlike the wrapped variants, the scroll view is disabled, so the content must handle its
        // own scrolling.
        builder.disableScrollview();
        builder.setFullScreenModeToWrapContent(false);
        builder.setCancelable(true);

        return builder;
    }


    /**
     * Create a toolbar action button for dialogs.
     *
     * @param context             The current activity context
     * @param icon                The icon for the action include padding and size
     * @param resultHandleClicked is run after click
     * @return A button view which can be added to the dialogs toolbar like view.
     */
    public static View createDialogActionButton(Context context, Drawable icon, @Nullable Runnable resultHandleClicked) {
        //determine the toolbar height from the attributes
        TypedArray a = context.obtainStyledAttributes(R.styleable.AppCompatTheme);
        // Falls back to 56dp when the theme defines no action bar size.
        int lineHeight = a.getDimensionPixelSize(R.styleable.AppCompatTheme_actionBarSize, UIProperties.dipToPix(48 + 8));
        // TypedArray must be recycled after its values are read.
        a.recycle();

        //Compile the action button using its underlying (Image)Button
        AppCompatImageButton actionButton = new AppCompatImageButton(context);
        actionButton.setBackgroundColor(Color.TRANSPARENT);
        actionButton.setImageDrawable(icon);
        Resources resources = context.getResources();
        ColorStateList colorStateList = resources.getColorStateList(de.brilaro.cewe.applib.core.R.color.actionbar_icon_color);
        ImageViewCompat.setImageTintList(actionButton, colorStateList);

        // Centres the icon vertically, for example a 56px bar and 24px icon give 16px above and
        // below; an icon taller than the bar makes this negative.
        int vSpace = (lineHeight - icon.getIntrinsicHeight()) / 2;
        actionButton.setPadding(UIProperties.GetPadding(), vSpace, UIProperties.GetMargin(), vSpace);

        //invoke the result handler on a click
        actionButton.setOnClickListener(view -> Runnables.runIfNotNull(resultHandleClicked));

        //centered icon on righthand
        FrameLayout frameWrapper = new FrameLayout(context);
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        frameWrapper.addView(actionButton, lParams);


        return frameWrapper;
    }


    /**
     * Show the message text if AppType is set to DEVELOPMENT
     */
    public static void showMessageOnDevelopmentMode(Context context, String text) {
        // The dialog is shown only in development mode and is always shown on the main thread.
        AbsApplicationCewe.onDevelopmentMode(context, () -> main.runNow(() -> Dlg.showMessage(context, text)));
    }

}
