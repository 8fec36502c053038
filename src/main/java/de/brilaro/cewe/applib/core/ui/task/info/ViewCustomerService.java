/*
 * Builds the customer service page: a header row with an image and teaser text, a wait indicator,
 * and then, once loaded, the service text and a version footer. initUI adds the header and the
 * placeholder at once and forks a task that fetches the service text. On the main thread it then
 * hides the placeholder and appends the text and the footer. A long press on the header image
 * opens a code prompt that runs management console actions, and a click on the footer toggles
 * between short and detailed version text. On a configuration change the layout is emptied and
 * rebuilt only while mModule reports Running.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.IAppLibSpecifics;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlineDynamic;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlineUtils;
import de.brilaro.cewe.applib.core.ui.views.IActionBarConfigurable;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import std.services.ServiceContainer;

import java.util.List;

/**
 * Shows the customer service text with a header image and a footer with the app version.
 */
public class ViewCustomerService extends AbsInfoView implements IActionBarConfigurable {
    /**
     * Side length in pixels of the header image, computed once from 100 dip. In landscape it is
     * also the left indent of the text, the placeholder and the footer, so they line up past the
     * image column.
     */
    public static int INFO_IMAGE_SIZE = UIProperties.dipToPix(100);

    public ViewCustomerService(final Context context) {
        super(context);
    }

    @Override
    public View createView() {
        // Padding is turned off before the inherited createView runs.
        setNoPadding();
        return super.createView();
    }

    /**
     * Root of the page, kept so onConfigurationChanged can clear and refill it.
     */
    private LinearLayout mLayout;

    @Override
    protected View getUI() {
        mLayout = new LinearLayout(getContext());
        return initUI(mLayout);
    }

    private LinearLayout initUI(final LinearLayout layout) {
        // Orientation is read once per build; a rotation goes through onConfigurationChanged,
        // which rebuilds with the new value.
        boolean landscape = UtilOrientation.isDeviceInLandscapeMode(getContext());
        layout.setPadding(0, 0, 0, UIProperties.GetPadding());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(getHeader(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Shown until the service text arrives, then hidden rather than removed.
        final ViewPleaseWait placeHolder = new ViewPleaseWait(getContext());
        placeHolder.setPadding(landscape ? INFO_IMAGE_SIZE : UIProperties.GetPadding(), UIProperties.dipToPix(25), 0, UIProperties.dipToPix(25));
        layout.addView(placeHolder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The service text is fetched in a forked task; views are only added back inside main.run.
        Forked.fork(() -> {
            UIController controller = UIController.getInstance(getContext());
            Spanned text = HotlineUtils.getServiceText(controller, new HotlineDynamic(controller));

            main.run(() -> {
                placeHolder.setVisibility(View.GONE);

                TextView content = new AppCompatTextView(getContext());
                content.setPadding(landscape ? INFO_IMAGE_SIZE : UIProperties.GetPadding(), UIProperties.dipToPix(25), 0, UIProperties.dipToPix(25));
                // Links in the service text are handled by OmnitureTrackingLinkMovementMethod with
                // the controller.
                content.setMovementMethod(OmnitureTrackingLinkMovementMethod.getInstance(controller));
                content.setLinkTextColor(getContext().getResources().getColor(R.color.href));
                content.setText(text);

                layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The footer is added only after the text, so it always sits below it.
                layout.addView(getFooter(landscape), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            });
        });

        return layout;
    }


    private View getHeader() {
        final UIController controller = UIController.getInstance(getContext());
        final LinearLayout headerLayout = new LinearLayout(getContext());
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);

        headerLayout.setBackgroundColor(controller.getContext().getResources().getColor(R.color.view_customer_header_color));

        headerLayout.setPadding(0, 0, 0, 0);

        final ImageView image = new AppCompatImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(((AndroidBitmap) AndroidGraphics.getInstance().decodeStream(getContext().getResources().openRawResource(R.drawable.uis_info_customer_service))).unwrap());
        // Hidden entry point: the lowercased input must start with an action's code. The first
        // match closes the keyboard, dismisses the prompt and runs that action with the full typed
        // text.
        image.setOnLongClickListener(view -> {// hidden code entry for the management console actions
            final AppCompatEditText editText = new AppCompatEditText(getContext());
            // Visible plain input without suggestions.
            editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            editText.setMinimumWidth(UIProperties.dipToPix(200));

            final Dialog dialog = Dlg.buildContent(getContext())
                .setTitle(TextRes.from(R.string.message_title_hint))
                .setContent(editText)
                .addButton(TextRes.from(R.string.button_okay), new de.brilaro.android.core.ui.dialogs.OnClickListener() {

                    @Override
                    public void onClick(final Dialog dialog) {

                        // The model is built on each click, and its actions get a callback that
                        // dismisses this prompt.
                        final List<ViewManagementConsole.Action> model = ViewManagementConsole.createModel(controller, new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });

                        final String text = editText.getText().toString();
                        // Empty input does nothing and leaves the prompt open; input that matches
                        // no code does the same.
                        if (text == null || text.isEmpty()) {
                            return;
                        }
                        for (ViewManagementConsole.Action action : model) {
                            // Actions without a code cannot be triggered from here.
                            if (action.getCode() != null && text.toLowerCase().startsWith(action.getCode())) {
                                UtilsAndroid.closeKeyboard(getContext(), editText.getWindowToken());
                                dialog.dismiss();
                                action.getAction().run(text);
                                return;
                            }
                        }

                    }
                })
                .create();
            dialog.show();
            // Consumes the long press.
            return true;
        });

        headerLayout.addView(image, new LinearLayout.LayoutParams(INFO_IMAGE_SIZE, INFO_IMAGE_SIZE));
        TextView headerText = new TextView(getContext());
        headerText.setText(R.string.hotline_detail_teaser);
        headerText.setTextColor(0xFF000000);
        headerLayout.addView(headerText);

        return headerLayout;
    }

    private View getFooter(final boolean landscape) {
        final RelativeLayout footerlineLayout = new RelativeLayout(getContext());
        // Left padding follows the landscape indent, so the footer lines up with the text.
        footerlineLayout.setPadding(landscape ? INFO_IMAGE_SIZE : UIProperties.GetPadding(), 0, UIProperties.GetPadding(), 0);

        final TextView footerVersionNumber = new TextView(getContext());

        // The footer starts with the short version name; the click listener below switches between
        // the two forms.
        String qualifier = AppLibSpecificsFactory.getAppSpecifics().getVersionName();
        footerVersionNumber.setText(getContext().getString(R.string.view_about_version, qualifier));
        footerVersionNumber.setGravity(Gravity.RIGHT);
        // clicking toggles between the short version and the full version details
        footerVersionNumber.setOnClickListener(new View.OnClickListener() {
            // Starts false, so the first click shows the full details and the second click
            // restores the short form.
            private boolean showFull;

            @Override
            public void onClick(final View v) {
                IAppLibSpecifics appSpecifics = AppLibSpecificsFactory.getAppSpecifics();
                showFull = !showFull;
                if (showFull) {
                    PackageInfo pi = null;
                    try {
                        // A missing package entry is only logged; the text then omits the version
                        // code.
                        pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e(getClass(), "Couldn't fetch PackageInfo", e);
                    }
                    // Strips the two fixed package prefixes so only the rest of the package name
                    // is shown, on a new line under the full version name.
                    String packageName = appSpecifics.getPackageName().replaceFirst("de.brilaro.photiety.", "").replaceFirst("de.brilaro.", "");
                    if (pi != null) {
                        footerVersionNumber.setText(getContext().getString(R.string.view_about_version, appSpecifics.getCEWEVersionName() + "\n" + packageName) + " versionCode: " + pi.versionCode);
                    } else {
                        footerVersionNumber.setText(getContext().getString(R.string.view_about_version, appSpecifics.getCEWEVersionName() + "\n" + packageName));
                    }
                } else {
                    footerVersionNumber.setText(getContext().getString(R.string.view_about_version, appSpecifics.getVersionName()));
                }
            }
        });

        final RelativeLayout.LayoutParams footerVersionNumberParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the bottom right of the footer.
        footerVersionNumberParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        footerVersionNumberParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footerVersionNumberParams.topMargin = UIProperties.GetMargin();
        footerlineLayout.addView(footerVersionNumber, footerVersionNumberParams);

        return footerlineLayout;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Clears the old children; if getUI never ran, a new empty layout is created instead.
        if (mLayout != null) {
            mLayout.removeAllViews();
        } else {
            mLayout = new LinearLayout(getContext());
        }

        // Without a running mModule the layout stays empty; otherwise it is rebuilt with the
        // current orientation.
        if (mModule == null || mModule.getStatus() != ServiceContainer.ServiceStatus.Running) {
            return;
        }

        initUI(mLayout);
    }

    /**
     * Action mode changes nothing on this page; both interface methods are empty.
     */
    @Override
    public void enterActionMode() {

    }

    @Override
    public void exitActionMode() {

    }
}
