/*
 * Builds the assistant's input view: the inherited title field with a start-date block below it,
 * both centred and limited to mWidth pixels. createContent sets up the vertical container
 * mLlContent and adds the title view. The constructor then creates an anonymous
 * EditorSettingsCalendar, whose getViewConfiguration builds the start-date block and, as a side
 * effect, writes the preselected start month and year into that settings object. getConfigurations
 * exposes this settings object to the assistant, which reads the user's choices from it.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.cewe.applib.calendar.ui.task.editor.settings.EditorSettingsCalendar;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.ViewProjectTitle;

import java.util.Calendar;

/**
 * View to enter the project name and the calendar start date. It is used by the assistent.
 */
public class ViewProjectTitleCAL extends ViewProjectTitle {
    private EditorSettingsCalendar mConfig;
    private UIController mController;
    private LinearLayout mLlContent;
    /**
     * Content width: 400 dp on tablets and 250 dp otherwise, converted to pixels. It is shared by
     * the title field and the start-date block.
     */
    int mWidth = UIProperties.dipToPix(UIProperties.IsScreenTablet() ? 400:250);

    public ViewProjectTitleCAL(UIController controller) {
        super(controller, -1);
        mController = controller;
        // The anonymous subclass supplies this view's own layout for the settings object, while
        // month and year values are still stored in the EditorSettingsCalendar base.
        mConfig = new EditorSettingsCalendar(mController) {

            @Override
            public View getViewConfiguration() {
                final Context context = ViewProjectTitleCAL.this.getContext();
                LinearLayout result = new LinearLayout(context);

                LinearLayout llTime = new LinearLayout(context);
                llTime.setOrientation(LinearLayout.VERTICAL);
                ViewStartDate mStartDateView = new ViewStartDate(ViewProjectTitleCAL.this.getContext());

                // preselect the next sensible start month
                final Calendar sCal = Calendar.getInstance();
                int month = sCal.get(Calendar.MONTH);
                // Picks the next sensible start: in January or February the start is January of
                // this year; from September through December it is January of the next year; in
                // any other month it is the following month, so in May it becomes June.
                switch (month) {
                    case Calendar.JANUARY:
                    case Calendar.FEBRUARY:
                        sCal.set(Calendar.MONTH, Calendar.JANUARY);
                        break;
                    case Calendar.SEPTEMBER:
                    case Calendar.OCTOBER:
                    case Calendar.NOVEMBER:
                    case Calendar.DECEMBER:
                        sCal.set(Calendar.MONTH, Calendar.JANUARY);
                        sCal.add(Calendar.YEAR, 1);
                        break;
                    default:
                        sCal.add(Calendar.MONTH, 1);
                }

                // Stores the month as a Calendar month constant and the year taken after any year
                // rollover above.
                mConfig.setMonthValue(sCal.get(Calendar.MONTH));
                int year = sCal.get(Calendar.YEAR);
                mConfig.setYearValue(year);

                llTime.addView(mStartDateView);

                result.addView(llTime, new LinearLayout.LayoutParams(ViewProjectTitleCAL.this.mWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

                ViewHoliday holidayRegionView = new ViewHoliday(ViewProjectTitleCAL.this.getContext());
                ViewHolidayConfiguration holidayConfiguration = new ViewHolidayConfiguration(ViewProjectTitleCAL.this.getContext());

                return result;
            }
        };
        // Calling getViewConfiguration here also applies the month preselection, so
        // getConfigurations returns preselected values as soon as the constructor finishes.
        View configurationView = mConfig.getViewConfiguration();
        final int pad = UIProperties.GetPadding();
        configurationView.setPadding(pad, pad, pad, pad);
        int width = LayoutLinear.LayoutParams.WRAP_CONTENT;
        int height = LayoutLinear.LayoutParams.WRAP_CONTENT;
        LayoutLinear.LayoutParams layoutParams = new LayoutLinear.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Relies on createContent having already created mLlContent before this point in the
        // constructor.
        mLlContent.setGravity(Gravity.CENTER_HORIZONTAL);
        mLlContent.addView(configurationView, layoutParams);
    }

    @Override
    protected View createContent(UIController controller) {
        // mWidth is computed here as well as at its declaration, so the width is available
        // whenever this method runs.
        mWidth = UIProperties.dipToPix(UIProperties.IsScreenTablet() ? 400 : 250);
        Context context = getContext();
        FrameLayout flContent = new FrameLayout(context);
        mLlContent = new LinearLayout(context);
        mLlContent.setOrientation(LinearLayout.VERTICAL);
        // The superclass builds the title input; its padding is cleared and its width set to
        // mWidth so it lines up with the start-date block.
        View titleView = super.createContent(controller);
        titleView.setPadding(0, 0, 0, 0);
        mLlContent.addView(titleView, new LinearLayout.LayoutParams(mWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        flContent.addView(mLlContent);
        return flContent;
    }

    public EditorSettingsCalendar getConfigurations() {
        return mConfig;
    }
}
