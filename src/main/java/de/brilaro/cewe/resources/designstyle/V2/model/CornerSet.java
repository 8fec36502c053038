/*
 * Reads a cornerset element into four fixed slots indexed by corner position, running clockwise
 * from top-left (0) to bottom-left (3). unmarshal clears all slots, then places each parsed corner
 * through cornerPositionToIndex and rejects a second corner for the same position. Positions with
 * no corner stay null, so getters may return null.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.NotUniqueException;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.List;

import org.w3c.dom.Element;

@Root(name = "__cornerset")
public class CornerSet implements CustomUnmarshalling {
	Corner[] mCorners = new Corner[4];


	public Corner getLeftTop() {
		return mCorners[0];
	}


	public Corner getRightTop() {
		return mCorners[1];
	}


	public Corner getRightBottom() {
		return mCorners[2];
	}


	public Corner getLeftBottom() {
		return mCorners[3];
	}


	/**
	 * Returns the internal array itself, so changes by the caller alter this set.
	 */
	public Corner[] getCorners() {
		return mCorners;
	}


	public static int cornerPositionToIndex(CornerPositionEnum protection) throws UnknownEnumException {
		// A null argument fails in the switch; the default branch covers any enum constant beyond
		// the four corners.
		switch (protection) {
			case TOP_LEFT:
				return 0;
			case TOP_RIGHT:
				return 1;
			case BOTTOM_RIGHT:
				return 2;
			case BOTTOM_LEFT:
				return 3;
			default:
				throw new UnknownEnumException(protection.name());
		}
	}

	@Root(name = "__corner")
	public static class XML {
		@ElementList(entry = "corner") List<Corner> corners;
	}


	@Override public void unmarshal(Element root) throws UnmarshallingException {
		try {
			XMLUnmarshaller xml = new XMLUnmarshaller();
			XML built = xml.unmarshal(root, XML.class);

			// Clearing first means a repeated unmarshal keeps no corners from an earlier element,
			// and the uniqueness check below sees only this element's corners.
			for (int i = 0; i < 4; i++) {
				mCorners[i] = null;
			}

			if (built.corners != null) {
				for (final Corner c : built.corners) {
					int idx = cornerPositionToIndex(c.getPosition());
					if (mCorners[idx] != null) {
						throw new NotUniqueException("two corner-defs for " + c.mPosition.name());
					}
					mCorners[idx] = c;
				}
			}
		} catch (Exception e) {
			throw new UnmarshallingException(e);
		}
	}
}
