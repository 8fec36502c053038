/*
 * Text box adapter whose font color comes from a photobook design style, looked up by id in the
 * constructor. If the lookup fails, a warning is logged, the style stays null and the superclass
 * color is used. setupFonts runs after that lookup.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.adapter;

import com.brilaro.wdg.Color;

import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import org.slf4j.LoggerFactory;

public class AdapterPhotobookTextboxes extends AdapterTextboxes {
    private DesignStyle mDesignStyle;

	public AdapterPhotobookTextboxes(final UIS_Editor editor, String designStyleId) {
        super(editor);
        try {
            mDesignStyle = editor.getCEWE().getModule(CWMResources.class).getFactory().getStyleProvider().getDesignStylePhotobook(designStyleId);
        } catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(AdapterPhotobookTextboxes.class).warn("failed to retrieve photobook design style for id: " + designStyleId , e);
        }
        setupFonts();
    }

    @Override
    protected int getFontColor() {
        if(mDesignStyle != null){
        	try {
        		// A color string that fails to parse yields opaque black, 0xFF000000, instead of
        		// the superclass color.
        		return Color.parseColor(mDesignStyle.getFonts().getColor());
			}catch (Exception e){
				return 0xFF000000;
			}
        }
        return super.getFontColor();
    }
}
