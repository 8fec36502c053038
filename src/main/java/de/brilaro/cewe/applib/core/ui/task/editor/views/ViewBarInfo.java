/*
 * Horizontal info bar made of groups of views (splitter line, icon, optional title, content text
 * and optional extra view), each group a ViewsInfo appended to this layout in creation order. The
 * constructor creates four groups: position, size, rotation and resolution, the last carrying a
 * warning icon. setInfoType chooses which groups are visible for the kind of modification in
 * progress, setInfoArea and setInfoAreaImage fill in the values, and setWarningResState colours
 * the resolution text and toggles the warning icon. Visibility changes go through ViewsInfo show
 * and hide, so splitters and extra views change together with their group.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;

import java.util.ArrayList;

public class ViewBarInfo extends LinearLayout {

    /**
     * Content text colours applied by setWarningResState for low and medium resolution quality.
     */
    public static final int WARNING_RED_COLOR = 0xFFC0002A;
    public static final int WARNING_YELLOW_COLOR = 0xFFE9DC21;
    private ViewsInfo mInfoPosition;
    private ViewsInfo mInfoSize;
    private ViewsInfo mInfoRotation;

    private ViewsInfo mInfoResolution;
    private ImageView mIvWarning;

    /**
     * Every group added so far, in order; both setInfoType variants hide each one before showing
     * the chosen groups.
     */
    private ArrayList<ViewsInfo> mInfoViews;

    public ViewBarInfo(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        mInfoViews = new ArrayList<ViewsInfo>();

        mInfoPosition = addInfo(null, R.drawable.icons_infobar_move, null);
        mInfoSize = addInfo(R.string.pb_infobar_size_label, R.drawable.icons_infobar_size, null);
        mInfoRotation = addInfo(null, R.drawable.icons_infobar_rotation, null);

        // create warning icon ( for DPI quality )
        mIvWarning = new ImageView(context);
        mIvWarning.setAdjustViewBounds(true);
        // The warning icon starts hidden; setWarningResState makes it visible only for low or
        // medium quality.
        mIvWarning.setVisibility(View.GONE);
        mIvWarning.setMaxWidth(UIProperties.dipToPix(24));
        mIvWarning.setMaxHeight(UIProperties.dipToPix(24));
        // Passed as the resolution group's extra view, so it is laid out directly after the
        // resolution text.
        mInfoResolution = addInfo(R.string.pb_infobar_resolution, R.drawable.icons_infobar_dpi, mIvWarning);

    }


    /**
     * @param contentTitleRes if null, no title text is shown
     * @param additionalView  null if not used
     * @return info view
     */
    public ViewsInfo addInfo(Integer contentTitleRes, int contentIcon, View additionalView) {
        // The ViewsInfo constructor adds its child views to this layout at once, so the order of
        // addInfo calls fixes the on-screen order.
        ViewsInfo infoText = new ViewsInfo(contentTitleRes, contentIcon, additionalView);
        mInfoViews.add(infoText);
        return infoText;
    }

    public void setInfoAreaImage(double posX, double posY, double w, double h, int rot, Integer res, boolean showResoultion) {
        // Values are divided by 10 and shown with one decimal, e.g. posX 1234 becomes 123.4;
        // String.format uses the default locale, so the decimal separator follows it.
        mInfoPosition.setText(getResources()
                .getString(R.string.pb_infobar_positions, String.format("%.1f", posX / 10), String.format("%.1f", posY / 10)));
        mInfoSize.setText(getResources().getString(R.string.pb_infobar_size,
                String.format("%.1f", w / 10), String.format("%.1f", h / 10)));
        mInfoRotation.setText(getResources().getString(R.string.pb_infobar_rotation, rot));
        // A null resolution hides the resolution group; a value shows it with its previous
        // splitter choice, e.g. 300 becomes a leading space, 300, a space and the unit string.
        if (res != null) {
            mInfoResolution.show();
            mInfoResolution.setText(" " + res + " " + getContext().getString(R.string.pb_infobar_resolution_unit));
        } else {
            mInfoResolution.hide();
        }
    }


    public void setInfoArea(double posX, double posY, double w, double h, int rot, boolean showResoultion) {
        // Delegates with a null resolution, so this variant always hides the resolution group.
        setInfoAreaImage(posX, posY, w, h, rot, null, showResoultion);
    }


    public void setWarningResState(AreaHelper.ResQuality quality) {
        // Provisionally shows the warning icon and lets show() reveal it; the final branch undoes
        // both for any other quality, including null.
        mIvWarning.setVisibility(View.VISIBLE);
        mInfoResolution.mShowAdditional = true;

        if (quality == AreaHelper.ResQuality.LOW) {
            mIvWarning.setImageResource(R.drawable.uis_editor_ico_tool_warning);
            mInfoResolution.setTextColor(WARNING_RED_COLOR);
        } else if (quality == AreaHelper.ResQuality.MEDIUM) {
            mIvWarning.setImageResource(R.drawable.uis_editor_ico_tool_warning_active);
            mInfoResolution.setTextColor(WARNING_YELLOW_COLOR);
        } else {
            mIvWarning.setVisibility(View.GONE);
            mInfoResolution.mShowAdditional = false;
            mInfoResolution.setTextColor(0xFF000000);
        }
    }

    /**
     * Each call appends a 2dp-wide, full-height divider with 8dp side margins to this layout and
     * returns it; ViewsInfo uses it as the splitter in front of its group.
     */
    private View createLine() {
        final int margin = UIProperties.dipToPix(8);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UIProperties.dipToPix(2), LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        View line = new View(getContext());
        line.setBackgroundColor(0xFF68656E);
        addView(line, lp);
        return line;
    }

    public void setInfoType(AbsPrjEngineCtrl.ListenerOnModifyArea.ModifyType ccType) {
        // All groups are hidden first, so only those named in the matching case end up visible; a
        // type without a case leaves everything hidden.
        for (ViewsInfo i : mInfoViews) {
            i.hide();
        }
        switch (ccType) {
            case INNER_MATRIX:
                // The first group shown gets no splitter and later ones do, so dividers appear
                // only between visible groups.
                mInfoPosition.show(false);
                mInfoSize.show(true);
                mInfoResolution.show(true);
                break;
            case ROTATION:
                mInfoRotation.show(false);
                break;
            case MOVE:
                mInfoPosition.show(false);
                break;
            case SCALE:
                mInfoPosition.show(false);
                mInfoSize.show(true);
                mInfoResolution.show(true);
                break;
        }
    }


    /**
     * Hides every group, then shows the given ones with a splitter in front of all but the first
     * argument; visibility does not reorder views, so groups still appear in creation order.
     */
    public void setInfoType(ViewsInfo... viewsInfos) {

        for (ViewsInfo i : mInfoViews) {
            i.hide();
        }

        int c = 0;
        for (ViewsInfo vi : viewsInfos) {
            vi.show(c++ > 0);
        }


    }


    /**
     * Inner class, so it uses this layout's addView and getContext; its constructor appends
     * splitter, icon, optional title, content text and optional extra view in that order.
     */
    public class ViewsInfo {
        public TextView textTitle, textContent;
        public ImageView icon;
        public View splitter;
        public View additional;
        public boolean mShowSplitter;
        /**
         * Gate for the extra view in show(); setWarningResState clears it when there is no
         * warning, so showing the group keeps the warning icon hidden.
         */
        private boolean mShowAdditional = true;

        public ViewsInfo(Integer contentTitleRes, int contentIcon, View additionalView) {
            additional = additionalView;
            final Context context = getContext();
            final int size = UIProperties.dipToPix(30);
            final int margin = UIProperties.dipToPix(5);
            mShowSplitter = false;
            // The splitter is created first so it sits left of the icon, and it starts hidden.
            splitter = createLine();
            splitter.setVisibility(View.GONE);

            icon = new ImageView(context);
            icon.setAdjustViewBounds(true);
            icon.setImageResource(contentIcon);
            final LinearLayout.LayoutParams liPara = new LinearLayout.LayoutParams(size, size);
            liPara.leftMargin = margin;
            liPara.rightMargin = margin;

            addView(icon, liPara);

            if (contentTitleRes != null) {
                textTitle = new TextView(context);
                textTitle.setGravity(Gravity.RIGHT);
                textTitle.setText(contentTitleRes);
                final LinearLayout.LayoutParams liPara0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                liPara0.rightMargin = UIProperties.dipToPix(2);
                addView(textTitle, liPara0);
            }

            textContent = new TextView(context);
            final LinearLayout.LayoutParams liPara1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            liPara1.rightMargin = margin;
            addView(textContent, liPara1);

            if (additionalView != null) {
                final LinearLayout.LayoutParams liPara2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                liPara2.rightMargin = margin;
                addView(additionalView, liPara2);
            }

        }

        public void setIcon(int iconRes) {
            icon.setImageResource(iconRes);
        }

        public void setText(String text) {
            textContent.setText(text);
        }

        /**
         * The null checks matter for textTitle and additional, which are absent when no title or
         * extra view was given.
         */
        public void hide() {
            if (splitter != null) {
                splitter.setVisibility(View.GONE);
            }
            if (icon != null) {
                icon.setVisibility(View.GONE);
            }
            if (textTitle != null) {
                textTitle.setVisibility(View.GONE);
            }
            if (textContent != null) {
                textContent.setVisibility(View.GONE);
            }
            if (additional != null) {
                additional.setVisibility(View.GONE);
            }
        }

        public void show() {
            // Reuses the last splitter choice, which is how setInfoAreaImage reshows the
            // resolution group without changing its divider.
            show(mShowSplitter);
        }

        public void show(boolean showSplitter) {
            mShowSplitter = showSplitter;
            if (showSplitter) {
                splitter.setVisibility(View.VISIBLE);
            } else {
                splitter.setVisibility(View.GONE);
            }
            if (icon != null) {
                icon.setVisibility(View.VISIBLE);
            }
            if (textTitle != null) {
                textTitle.setVisibility(View.VISIBLE);
            }
            if (textContent != null) {
                textContent.setVisibility(View.VISIBLE);
            }
            // hide() always hides the extra view, but this reveals it only while mShowAdditional
            // allows it.
            if (additional != null && mShowAdditional) {
                additional.setVisibility(View.VISIBLE);
            }
        }

        public void setTextColor(int color) {
            // Only the content text is recoloured; the title keeps its own colour.
            textContent.setTextColor(color);
        }
    }


}
