/*
 * Assistant step where the user enters the photobook's title. It builds a ViewProjectTitle
 * prefilled from the shared InfoAssistent. Pressing next or the keyboard's go key writes the title
 * into both title and name, then moves forward to UIS_AssistentStylePB_V2. The settings survive
 * recreation through a Bundle under the key "settings".
 */
package de.brilaro.cewe.applib_book.assistent.photobook;

import android.os.Bundle;
import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.ViewProjectTitle;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib_book.assistent.AbsUISAssistentPhotoworld;

import java.text.DateFormat;
import java.util.Date;

import std.Optional;

public class UIS_AssistentTitlePB extends AbsUISAssistentPhotoworld {

    private ViewProjectTitle mViewProjectTitle;

    /**
     * Passes true for notifyCreated, unlike the shorter constructor of the base class.
     */
    public UIS_AssistentTitlePB(UIController controller, InfoAssistent input) throws SwitchingException {
        super(controller, input, true);
        mController.getActivity().getWindow().getDecorView().setBackgroundDrawable(controller.getContext().getResources().getDrawable(R.drawable.default_structured_background));
    }

    public UIS_AssistentTitlePB(UIController controller, Bundle savedInstanceState) throws SwitchingException {
        // Restores the settings under the same "settings" key that onSaveInstanceState writes, so
        // the two keys must stay the same.
        this(controller, UtilBundle.unmarshallFrom(savedInstanceState, "settings", InfoAssistent.class));
    }


    @Override
    public Bundle onSaveInstanceState() {
        return UtilBundle.marshallInto(null, "settings", getSettings());
    }

    @Override
    public String getName() {
        return "assistent title";
    }

    @Override
    protected void createContentView() {
        mViewProjectTitle = createAssientTitleProject();
        setContentView(mViewProjectTitle);
    }

    @Override
    protected boolean isPriceInformationVisible() {
        return false;
    }

    @Override
    protected void nextView(View v) {
        String title = mViewProjectTitle.getSelectedInformation();
        // A missing title, or one equal to the calendar title string, is replaced by a "created
        // at" text with today's date in the device's locale date format.
        if (title == null || title.equals(mContext.getString(de.brilaro.cewe.applib.book.R.string.as_title_project_calendar))) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
            // use the created date as name, if no information is selected
            title = getContext().getString(de.brilaro.cewe.applib.book.R.string.sc_created_at, dateFormat.format(new Date()));
        }
        // Title and name get the same value. The empty-book path in the style step passes both to
        // initEmpty.
        mSettings.setTitle(title);
        mSettings.setName(title);
        // Passing null for the filter reference does not matter, because the style state loads its
        // layout filters from the resources module.
        setGoingForward(() -> new UIS_AssistentStylePB_V2(getController(), "", mSettings, Optional.none(), null));
    }

    @Override
    public boolean dispatchBackButtonClick() {
        mController.goBackward();
        return true;
    }

    @Override
    protected boolean goBack() {
        // Up navigation and the hardware back button both move the controller backward.
        return dispatchBackButtonClick();
    }

    @Override
    protected int getResIdActionBar() {
        return de.brilaro.cewe.applib.book.R.string.assistant_book_adapt_title;
    }

    private ViewProjectTitle createAssientTitleProject() {
        ViewProjectTitle title = new ViewProjectTitle(getController(), -1);
        String hint = getRString(de.brilaro.cewe.applib.book.R.string.assistant_title_field_hint);
        // Prefills the field only when settings and a title exist, for example after returning
        // from the style step or after a restore.
        if (mSettings != null) {
            if (mSettings.getTitle() != null) {
                title.setSelectedInformation(mSettings.getTitle());
            }
        }
        title.setHintText(hint);
        // The keyboard's go action runs the same nextView as the next button, so both apply the
        // date fallback.
        title.setOnKeyboardGoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextView(v);
            }
        });
        return title;
    }

    @Override
    public int getTimelineProgress() {
        // Reports 1 as this step's position in the assistant's timeline.
        return 1;
    }
}
