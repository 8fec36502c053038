/*
 * Starts a drag of a design-style text preset from the editor bar. canExport accepts every source
 * and target. createTransferable reads the view currently pressed in the bar and wraps the text
 * settings of that preview item, together with the view itself, into a DnDTransferableText.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook;

import android.content.Context;
import android.view.View;

import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDTransferableText;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.IBarDnD;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.adapter.AdapterPhotobookDesignStyleTexts;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;

public class DnDEHandlerDesignStyleText extends ExportHandler
{

    IBarDnD barDnD;

    public DnDEHandlerDesignStyleText(Context context, IBarDnD barDnD)
    {
        super(context);
        this.barDnD = barDnD;
    }

    @Override
    public boolean canExport(DragSource dragSource, DropTarget target)
    {
        return true;
    }

    @Override
    public Transferable createTransferable(DragSource dragSource)
    {
        // The drag source argument is not used. The data comes from whichever view the bar's
        // pressed handler reports.
        View view = barDnD.getPressedHandler().getPressedView();
        if (view instanceof AdapterPhotobookDesignStyleTexts.TextBoxPreview)
        {
            AdapterPhotobookDesignStyleTexts.TextBoxPreview tbp = (AdapterPhotobookDesignStyleTexts.TextBoxPreview) view;
            Text textSetting = tbp.getItem().textSettings;
            return new DnDTransferableText(mContext, textSetting, tbp);
        }
        // When the pressed view is not a text box preview, no transferable is produced.
        return null;
    }
}
