/*
 * Builds the start screen action bar, showing either an HTML title or a centered corporate logo,
 * plus an optional shopping cart icon on the right. A boolean resource makes the choice in
 * createMain. The cart badge shows the number of projects in the cart at creation time. Tapping
 * the cart switches to the cart state in a background task behind a non-cancelable progress
 * dialog. After each normal layout, the logo is moved so that it is centered on the controller's
 * full width rather than on this bar.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import de.brilaro.android.core.R;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class ViewActionbarStartScreen extends RelativeLayout {
    private ImageView mLogo;

    private ViewIconShoppingCart mRight;
    private UIController mController;
    private int mActionBarHeight;

    protected ViewActionbarStartScreen(UIController c) {
        super(c.getContext());
        mController = c;

        // The height is 1.5 times the toolbar height from the controller. It is used only as the
        // title's right padding.
        mActionBarHeight = (int) (c.getActionbarConfigurator().getToolbarHeight() * 1.5f);
    }

    protected void addTitle(String msg) {
        TextView t = new TextView(getContext());
        t.setTextColor(getContext().getResources().getColor(R.color.actionbar_text_color));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The message is parsed as compact-mode HTML with the custom tag handler, so it may
        // contain markup.
        t.setText(WDYHtml.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT, null,
                new CustomTagHandler()));

        // Reserves mActionBarHeight pixels to the right of the text.
        t.setPadding(0, 0, mActionBarHeight, 0);
        t.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(t, lp);
    }

    protected void addLogo() {
        mLogo = new AppCompatImageView(getContext());
        ImageView logo = mLogo;
        // With adjusted bounds and FIT_CENTER, the logo scales to the bar height and keeps its
        // aspect ratio.
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);

        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(logo, lp);

        logo.setImageResource(de.brilaro.cewe.applib.core.R.drawable.start_logo_corporate_topbar);
    }

    protected void addCartIcon() {
        mRight = new ViewIconShoppingCart(getContext());
        // The count is read once here. Later cart changes do not update this icon through this
        // class.
        mRight.setNumberOfItems(mController.getCEWE().getModule(CWMCart.class).getNrOfProjectsInCart());

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, UIProperties.dipToPix(44));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(mRight, lp);

        mRight.setOnClickListener(v -> {
            // The state switch runs as a background task, and the dialog blocks the screen until
            // the task finishes.
            Task t = Task.create(Exec.inBackground(),
                    () -> {
                        mController.switchToUIStateShoppingCart(UIStates.UIDirection.Forward);
                        return Result.none();
                    });
            Dlg.showTask(mController.getContext(), Optional.none(),
                    ViewProgressTaskList.TaskType.NOT_CANCELABLE, t).show();
        });

    }

    /**
     * Set the padding (in pixels) for the logo image.
     *
     * @param padding the padding in pixels.
     */
    public ViewActionbarStartScreen addLogoPadding(int padding) {
        // In bars built with a title there is no logo, so the call does nothing. It returns this
        // either way, for chaining.
        if (mLogo != null) {
            mLogo.setPadding(padding, padding, padding, padding);
        }
        return this;
    }

    public static ViewActionbarStartScreen createWithTitle(UIController c, boolean cart, String s) {
        ViewActionbarStartScreen v = new ViewActionbarStartScreen(c);
        v.addTitle(s);

        if (cart) {
            v.addCartIcon();
        }
        return v;
    }

    public static ViewActionbarStartScreen createWithLogo(UIController c, boolean cart) {
        ViewActionbarStartScreen v = new ViewActionbarStartScreen(c);
        v.addLogo();

        if (cart) {
            v.addCartIcon();
        }
        return v;
    }

    public static ViewActionbarStartScreen createMain(UIController c, boolean cart) {
        // The resource decides between the logo and the app name as the title.
        boolean logoInsteadTitle =
                c.getResources().getBoolean(de.brilaro.cewe.applib.core.R.bool.startscreen_show_logo_in_topbar);
        if (logoInsteadTitle) {
            return createWithLogo(c, cart);
        }
        return createWithTitle(c, cart,
                c.getContext().getString(de.brilaro.cewe.applib.core.R.string.app_name));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mLogo != null) {
            // center the logo relative to the whole screen width
            int zeroPadding = (UIController.getInstance(getContext()).getWidth() - mLogo.getMeasuredWidth()) / 2;
            int left = zeroPadding - l;
            int right = left + mLogo.getMeasuredWidth();
            // This overrides the position set by super.onLayout, so the rule-based horizontal
            // centering is replaced. Vertically, the logo spans the t to b range passed in.
            mLogo.layout(left, t, right, b);
        }
    }
}
