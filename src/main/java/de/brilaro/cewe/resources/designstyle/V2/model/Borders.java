/*
 * Reads a borders element into a list of Border entries and an area type. The apply mode and name
 * references come from IterableList. With BY_LIST the borders are given inline and at least one is
 * required. With BY_NAME the list is rebuilt by processReferences, which looks each name up in the
 * whole DesignStyleV2. join merges two border sets that share an area type. Each nested Border
 * holds one parsed border: name, position, color, a non-negative width and a gsel flag.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidLengthException;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredElementException;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

@Root(name = "borders")
public class Borders extends IterableList implements CustomUnmarshalling, JoinableElement<Borders> {
	List<Border> mBorderList = new ArrayList<>();
	AreaTypeEnum mAreaType;


	public List<Border> getBorderList() {
		return mBorderList;
	}


	public void setBorderList(List<Border> borderList) {
		this.mBorderList = borderList;
	}


	public AreaTypeEnum getAreaType() {
		return mAreaType;
	}


	public void setAreaType(AreaTypeEnum areaType) {
		this.mAreaType = areaType;
	}


	@Override public Borders join(Borders other) throws UnmarshallingException {
		// Enum values are compared by identity, so two null area types count as a match; any
		// mismatch returns null instead of a merged object.
		if (!(getAreaType() == other.getAreaType())) {
			return null;
		}
		Borders result = new Borders();
		result.joinOf(this, other);
		result.setAreaType(getAreaType());

		// The other set's list wins whenever it is non-null, and this set's list is used only as a
		// fallback. Either way the result gets its own ArrayList, while the Border objects inside
		// are shared.
		if (other.getBorderList() != null) {
			result.setBorderList(new ArrayList<Border>(other.getBorderList()));
		} else {
			result.setBorderList(new ArrayList<>(getBorderList()));
		}
		return result;
	}


	@Override public void unmarshal(Element root) throws UnmarshallingException {
		// The superclass reads its part first, so getApply below already reflects this element
		// when the BY_LIST check runs.
		super.unmarshal(root);
		try {
			XMLUnmarshaller xml = new XMLUnmarshaller();
			XML built = xml.unmarshal(root, XML.class);

			mBorderList = unmarshallList(xml, root, "border", Border.class);
			if (getApply() == ApplyEnum.BY_LIST) {
				if (mBorderList == null || mBorderList.isEmpty()) {
					throw new MissingRequiredElementException("border");
				}
			}

			// Unlike CornerSets, the type attribute is passed on untrimmed, and any parse failure
			// ends in the catch below.
			mAreaType = AreaTypeEnum.fromXML(built.type);

		} catch (Exception e) {
			throw new UnmarshallingException(e);
		}
	}


	/**
	 * A linear scan where the first border with an equal name wins if names repeat. A null name
	 * throws once the list holds any entry.
	 */
	public Border findBorder(String name) {
		if (mBorderList != null) {
			for (final Border b : mBorderList) {
				if (name.equals(b.getName())) {
					return b;
				}
			}
		}
		return null;
	}


	/**
	 * Must run after the whole style is parsed. Names are resolved in order, and the first unknown
	 * name throws after the list has already been replaced by the partly filled one.
	 */
	@Override public void processReferences(DesignStyleV2 style) throws InvalidReferenceException {
		if (getApply() == ApplyEnum.BY_NAME && mNameReferences != null) {
			mBorderList = new ArrayList<>();
			for (final String br : mNameReferences) {
				final Border b = style.findBorder(br);
				if (b == null) {
					throw new InvalidReferenceException("border " + br);
				}
				mBorderList.add(b);
			}
		}

	}


	@Root(name = "__borders")
	public static class XML {
		@Attribute String type;
	}

	@Root(name = "border")
	public static class Border implements CustomUnmarshalling {
		String mName;
		BorderPositionEnum mPosition;
		Color mColor;
		float mWidth;
		boolean mGsel;


		public String getName() {
			return mName;
		}


		public BorderPositionEnum getPosition() {
			return mPosition;
		}


		public Color getColor() {
			return mColor;
		}


		public float getWidth() {
			return mWidth;
		}


		public boolean isGsel() {
			return mGsel;
		}


		@Override public void unmarshal(Element root) throws UnmarshallingException {
			try {
				XMLUnmarshaller xml = new XMLUnmarshaller();
				XML built = xml.unmarshal(root, XML.class);

				mName = built.name;
				mPosition = BorderPositionEnum.fromXML(built.position);

				mColor = new Color(built.color);

				// The width must parse as a float; negative values are rejected and zero is
				// allowed.
				mWidth = Float.parseFloat(built.width);
				if (mWidth < 0) {
					throw new InvalidLengthException(built.width);
				}

				// An absent gsel attribute yields false.
				mGsel = XMLBoolean.parseBoolean(built.gsel, false);
			} catch (Exception e) {
				throw new UnmarshallingException(e);
			}
		}


		@Root(name = "__border")
		public static class XML {
			@Attribute String name;
			@Attribute String position;
			@Attribute String color;
			@Attribute String width;
			@Attribute String gsel;
		}
	}
}
