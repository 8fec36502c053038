/*
 * Shows the list of events and, when the user picks one, turns that choice into the photobook
 * settings before moving on. The settings travel as an InfoAssistent: either passed in directly or
 * restored from the saved bundle under the key "settings". The same key is used when the state is
 * saved. A selection copies the event's media and title into that model and switches forward to
 * UIS_ReducePhotos with the same model instance. Layout and measuring are handed straight to the
 * single event list view, which fills the whole state.
 */
package de.brilaro.cewe.applib_book.maic.task;

import android.os.Bundle;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib_book.PhotoReduction.UIS_ReducePhotos;
import de.brilaro.cewe.applib_book.maic.model.MaicEvent;
import de.brilaro.cewe.applib_book.maic.views.ViewMaicEvents;

/**
 * UI State to select the event for which the photobook should be generated.
 *
 * <p>
 *     The List is basically a list of {@link MaicEvent}s.
 * </p>
 */
public class UIS_MaicEvents extends AbsUIS {
    /**
     * The field initializer runs after the super constructor has returned, so getContext already
     * has a value here, before the constructor body adds the view.
     */
    ViewMaicEvents content = new ViewMaicEvents(getContext());
    InfoAssistent model;

    public UIS_MaicEvents(final UIController controller, Bundle savedInstanceState) throws SwitchingException {
        // Reads the model back from the key written by onSaveInstanceState, so both must keep
        // using "settings".
        this(controller, UtilBundle.unmarshallFrom(savedInstanceState, "settings", InfoAssistent.class));
    }

    public UIS_MaicEvents(final UIController controller, InfoAssistent model) throws SwitchingException {
        super(controller, UIS_MaicEvents.class.getName());
        content.setBackground(getContext().getResources().getDrawable(R.drawable.default_structured_background));
        addView(content);

        this.model = model;

        // The list only reports which event was tapped; everything that follows is handled in
        // onEventSelected.
        content.setOnEventSelected(this::onEventSelected);

        getActionbarConfigurator().clear()
                .setHierarchyUpAction(getContext().getResources().getString(R.string.maic_events_headline),
                        it -> dispatchBackButtonClick())
                .setTitle(R.string.maic_events_headline)
                .apply();
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Only the model is saved; the event list is fetched again when the state is rebuilt.
        return UtilBundle.marshallInto(null, "settings", model);
    }

    protected void onEventSelected(final MaicEvent event) {
        // The model updates and the state switch run inside WaitingDialog.forRunnable rather than
        // directly in the click handler.
        WaitingDialog.forRunnable(getContext(), true, null, () -> {

            // The event's media list becomes the photo selection that the next state works on.
            model.setSelectedPhotos(event.getMedia());
            // using the title as name (equals what is displayed on the list)
            model.setTitle(event.getTitle());
            model.setName(event.getTitle());

            // The supplier delays building UIS_ReducePhotos until UIStates performs the forward
            // switch, and it hands over the same, already updated model.
            UIStates.setGoing(UIStates.UIDirection.Forward, getController(),
                    () -> new UIS_ReducePhotos(getController(), model));
        });
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Passes this state's own bounds unchanged to the content view, which is its only child.
        content.layout(left, top, right, bottom);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        content.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Back, whether from the hardware key or the action bar's up action, leaves this state;
        // returning true marks the click as handled.
        goBackToPriorUIState();
        return true;
    }

    @Override
    protected boolean releasePriorStateChange(final Runnable runnable) {
        return false;
    }
}
