/*
 * Spinner adapter for wall-holder addons that takes each label from the owning editor's
 * getWallHolderName, so a null item shows the no-holder text; the editor builds a new one whenever
 * it refills the holder spinner.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.views.DefaultSpinnerStyleArrayAdapter;
import de.brilaro.cewe.resources.AddonCategory;

import java.util.List;

class WallHolderAdapter extends DefaultSpinnerStyleArrayAdapter<AddonCategory> {
	final UIS_EditorWallDeco owner;

	WallHolderAdapter(UIS_EditorWallDeco owner, Context context, int textViewResourceId, final List<AddonCategory> objects) {
		super(context, textViewResourceId, objects);

		this.owner = owner;
	}

	@Override
	protected String getStringForItem(AddonCategory item) {
		return owner.getWallHolderName(item);
	}
}
