/*
 * Fixes the postcard text box font: every text box gets one constant color value, its name comes
 * from the localized blue string resource, and the color is reported as final.
 */
package de.brilaro.cewe.applib.postcard.ui.task.editor.adapter;

import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.applib.postcard.R;

public class AdapterPostcardTextboxes extends AdapterTextboxes {
    public AdapterPostcardTextboxes(UIS_Editor editor) {
        super(editor);
    }

    @Override
    protected int getFontColor() {
        return -16762755;
    }

    @Override
    protected String getColorName() {
        return mContext.getString(R.string.blue);
    }

    @Override
    protected boolean isColorFinal() {
        return true;
    }
}
