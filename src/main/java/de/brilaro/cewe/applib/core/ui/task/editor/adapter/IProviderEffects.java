/*
 * Supplies the effect bar's entries; implementations choose which effects and borders appear and
 * in what order.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;

/**
 * The effects (and borders) the effect bar of the editor offers.
 */
public interface IProviderEffects {
	AdapterEffects.Effect[] getEffects(Context context);
}
