/*
 * Builds the standard icon-and-text button for editor menu bars, with one icon for the normal
 * state and a differently tinted icon for the active state.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.content.Context;
import android.graphics.Bitmap;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.android.views.filepicker.IconFactory;

public class UtilMenuBar {
    public static final ViewIconTextFixedWidth createButton(Context ctx, int iconID, int textID,
                                                            int id) {
        // Both icons are rendered 40dp wide in pixels while the button is laid out 60dp wide;
        // 0xffffffff, opaque white, is the normal colour and 0xffbd0000 the active one, for icon
        // and text alike.
        int BUTTON_WIDTH = UIProperties.dipToPix(40);
        Bitmap iconNorm = IconFactory.createIconSimple(ctx, BUTTON_WIDTH,
                0xffffffff, iconID);
        Bitmap iconActiv = IconFactory.createIconSimple(ctx, BUTTON_WIDTH,
                0xffbd0000, iconID);

        ViewIconTextFixedWidth btn = new ViewIconTextFixedWidth(ctx, iconNorm, iconActiv,
                UIProperties.dipToPix(60), id);
        btn.setText(textID);
        btn.setTextColor(0xffffffff, 0xffbd0000);
        btn.setTextSize(10);

        return btn;
    }

}
