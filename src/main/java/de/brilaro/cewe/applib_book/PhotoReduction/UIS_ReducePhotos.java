/*
 * Hosts a ViewReducePhotos screen as a UI state and wires up its next, disclaimer and file-list
 * callbacks. The InfoAssistent model arrives through a constructor or setInfoAssistant and is
 * pushed into the view. On save, a model carrying the view's current page count is marshalled
 * under "settings", and the Bundle constructor unmarshalls it back. Next runs under a waiting
 * dialog, takes the view's updated model and switches to the photobook title state. Back and
 * hierarchy-up both go backward.
 */
package de.brilaro.cewe.applib_book.PhotoReduction;

import android.os.Bundle;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilBundle;
import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;

import java.util.Arrays;

public class UIS_ReducePhotos extends AbsUIS
{

    /**
     * Created during field initialization, before the constructor body runs, from the state's
     * context.
     */
    ViewReducePhotos mView = new ViewReducePhotos(getContext());
    InfoAssistent mSettings;

    public UIS_ReducePhotos(UIController controller) throws SwitchingException
    {
        super(controller, UIS_ReducePhotos.class.getName());

        addView(mView);

        // Action bar: hierarchy up should make no difference -> go backward
        getActionbarConfigurator().clear().setHierarchyUpAction((item) ->
        {
            getController().goBackward();
        }).apply();

        mView.setOnClickNext(this::goToNextScreen);

        mView.setOnClickDisclaimer(() ->
        {
            // The price list is limited to the photobook category and opens at the category held
            // in mSettings.
            ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, getController(), "pricelist",
                    Arrays.asList(PriceListCategories.PHOTOBOOK), mSettings.getCategory(), null);
        });

        mView.setOnNewFileList((l) ->
        {
            // The title uses the size of the new list both to pick the plural form and as its
            // argument; a list of 3 selects the form for 3 and shows 3.
            getActionbarConfigurator().setTitle(getContext().getResources()
                    .getQuantityString(R.plurals.foto_x, l.size(), l.size())).apply();
        });
    }


    public UIS_ReducePhotos(UIController controller, InfoAssistent settings) throws SwitchingException
    {
        this(controller);

        setInfoAssistant(settings);
    }

    // --> called if this app is killed and the ui will be recreated afterwards (from the os)
    public UIS_ReducePhotos(UIController controller, Bundle savedInstanceState) throws SwitchingException
    {
        this(controller, UtilBundle.unmarshallFrom(savedInstanceState, "settings", InfoAssistent.class));

    }


    @Override
    public Bundle onSaveInstanceState()
    {
        // A new InfoAssistent built from mSettings gets the view's current page count before it is
        // marshalled under "settings", the key the Bundle constructor reads.
        InfoAssistent t = new InfoAssistent(mSettings);

        t.setNumTotalPages(mView.getCurrentNumPages());

        return UtilBundle.marshallInto(null, "settings", t);
    }

    protected void goToNextScreen()
    {
        // The model update and the state switch run inside WaitingDialog.forRunnable; an
        // InterruptedException from getUpdatedModel skips the switch without any notice.
        WaitingDialog.forRunnable(getContext(), true, null, () ->
        {
            try
            {
                InfoAssistent a = mView.getUpdatedModel();

                ProjectSpecifics.switchToUISPhotobookTitle(UIStates.UIDirection.Forward, getController(), a);
            }
            catch (InterruptedException e)
            {
            }

        });
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // simply set all to full size
        mView.layout(left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // simply set all to full size
        mView.measure(widthMeasureSpec, heightMeasureSpec);
    }


    public void setInfoAssistant(InfoAssistent as)
    {
        mSettings = as;
        // Both the disclaimer action and onSaveInstanceState read mSettings, so it must be set
        // before they run.
        mView.setModel(mSettings);
    }

    public InfoAssistent getSettings()
    {
        return mSettings;
    }

    @Override
    protected boolean releasePriorStateChange(Runnable runnable)
    {
        return false;
    }

    @Override
    public boolean dispatchBackButtonClick()
    {
        // Back is always reported as handled once the controller has been asked to go backward.
        getController().goBackward();
        return true;
    }
}
