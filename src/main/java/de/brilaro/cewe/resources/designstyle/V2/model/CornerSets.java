/*
 * Reads a cornersets element: a required type attribute and the cornerset children, stored as an
 * array. join merges two sets of equal type by taking the other set's corner sets. Name references
 * are not resolved here, because processReferences does nothing.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredAttributeException;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

@Root(name = "cornersets")
public class CornerSets extends IterableList implements JoinableElement<CornerSets> {
	CornerSet[] mCornerSets = new CornerSet[0];
	AreaTypeEnum mType;


	public CornerSet[] getCornerSets() {
		return mCornerSets;
	}


	public int getCornerSetCount() {
		return mCornerSets.length;
	}


	/**
	 * Valid indices run from 0 to count minus 1; with three sets, index 3 throws
	 * IllegalArgumentException.
	 */
	public CornerSet getCornerSet(int index) {
		if (index < 0 || index >= mCornerSets.length) {
			throw new IllegalArgumentException("index out of range");
		}
		return mCornerSets[index];
	}


	public AreaTypeEnum getType() {
		return mType;
	}


	public void setType(AreaTypeEnum type) {
		this.mType = type;
	}


	@Override public CornerSets join(CornerSets other) throws CustomUnmarshalling.UnmarshallingException {
		if (!(getType() == other.getType())) {
			return null;
		}
		CornerSets result = new CornerSets();
		result.joinOf(this, other);
		result.setType(getType());

		// Only the other set's array is copied into a fresh array, and the CornerSet objects are
		// shared. This set's own corner sets do not reach the result.
		result.mCornerSets = Arrays.copyOf(other.getCornerSets(), other.getCornerSetCount());
		return result;

	}


	@Override public void unmarshal(Element root) throws CustomUnmarshalling.UnmarshallingException {
		super.unmarshal(root);
		try {
			XMLUnmarshaller xml = new XMLUnmarshaller();
			XML built = xml.unmarshal(root, XML.class);

			// A missing or empty type fails before the children are converted. The value is
			// trimmed before enum lookup below.
			if (built.type == null || built.type.isEmpty()) {
				throw new MissingRequiredAttributeException("type");
			}

			mCornerSets = built.mCornerSets.toArray(new CornerSet[built.mCornerSets.size()]);

			mType = AreaTypeEnum.fromXML(built.type.trim());
		} catch (Exception e) {
			throw new CustomUnmarshalling.UnmarshallingException(e);
		}
	}


	@Override public void processReferences(DesignStyleV2 designStyleV2) throws InvalidReferenceException {

	}


	@Root(name = "__cornersets")
	public static class XML {
		@Attribute String type;
		@ElementList(entry = "cornerset") List<CornerSet> mCornerSets;
	}
}
