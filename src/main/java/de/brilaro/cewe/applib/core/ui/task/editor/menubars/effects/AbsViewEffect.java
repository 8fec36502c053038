/*
 * Binds the generic generated-view base to FilterSettings, so an effect panel edits filter
 * settings. It adds nothing but the Context constructor handed to AbsGenView.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui.AbsGenView;
import com.brilaro.wdg.filter.FilterSettings;

/**
 * The settings panel of one image effect: sliders and switches for the effect's filter settings
 * (built by the subclass from {@link #getUIProperties}).
 */
public abstract class AbsViewEffect extends AbsGenView<FilterSettings> {
	public AbsViewEffect(Context context) {
		super(context);
	}
}
