package de.brilaro.cewe.applib.postcard.ui.task.editor.dndbars.layouts;

import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.xtci.model.InnerElementString;

import java.util.List;

public class UtilLayouts {
	/**
	 * <p>Calculates whether the given template relates to the front or back of the product by analyzing
	 * the embedded layout and its IntendedAlignment</p>
	 */
	static boolean isFront(Template template) {
		List<InnerElementString> intendedAlignment = template.getFilter().getIntendedAlignments();

		// Default to front if intendedAlignment is null
		if (intendedAlignment == null) {
			return true;
		}

		// A template without any alignment is treated as front.
		if (intendedAlignment.isEmpty()) {
			return true;
		}

		String orientationBase = intendedAlignment.get( 0 ).getValue();

		// Only the first alignment decides the side: "BOTTOM" or "RIGHT" means front, and any
		// other value means back.
		return orientationBase.equals( "BOTTOM" ) || orientationBase.equals( "RIGHT" );
	}
}
