/*
 * Orders wall-holder addons by their position in a fixed array: null, the no-holder entry, comes
 * first, then the simple, aluminium, metal plate, edgewise and bored holders.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import de.brilaro.cewe.resources.AddonCategory;

import java.util.Comparator;

class WallHolderComparator implements Comparator<AddonCategory> {
	final UIS_EditorWallDeco owner;

	AddonCategory order[];

	WallHolderComparator(UIS_EditorWallDeco owner) {
		this.owner = owner;
		order = new AddonCategory[6];
		order[0] = null;
		order[1] = AddonCategory.WallHolderSimple;
		order[2] = AddonCategory.WallHolderAluminium;
		order[3] = AddonCategory.WallHolderMetalPlate;
		order[4] = AddonCategory.WallHolderEdgeWise;
		order[5] = AddonCategory.WallHolderBored;

	}

	/**
	 * Matches by identity and returns -1 for any holder not in the array, so such a holder sorts
	 * even before null; for example index(null) is 0 and WallHolderBored is 5.
	 */
	int index(AddonCategory a) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == a) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int compare(AddonCategory lhs, AddonCategory rhs) {
		return new Integer(index(lhs)).compareTo(index(rhs));
	}
}
