/*
 * Reads a design element: a required designElementId, an optional production id, name and unique
 * name, gsel and keep-aspect-ratio flags, source-to-target color mappings and an optional mirror
 * axis. The mirror axis comes from the element's own mirror-axis attribute and is overridden by a
 * non-empty one on a nested mirror child. hashOf folds the id, the mirror axis and the color
 * mappings into one long value.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredAttributeException;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Element;

@Root(name = "DesignElement")
public class DesignElement implements CustomUnmarshalling {
	@Nonnull String mDesignElementId;
	@Nullable String mProductionId;
	String mName;

	String mUniqueName;
	boolean mGsel;
	boolean mKeepAspectRatio;
	@Nullable AxisEnum mMirrorAxis;

	/**
	 * Starts as an empty array, so getColorMappings gives no null even before unmarshal.
	 */
	ColorMapping[] mColorMappings = new ColorMapping[0];


	public boolean isKeepAspectRatio() {
		return mKeepAspectRatio;
	}


	@Nullable public AxisEnum getMirrorAxis() {
		return mMirrorAxis;
	}


	public String getDesignElementId() {
		return mDesignElementId;
	}


	public void setDesignElementId(String designElementId) {
		this.mDesignElementId = designElementId;
	}


	public String getProductionId() {
		return mProductionId;
	}


	public void setProductionId(String productionId) {
		this.mProductionId = productionId;
	}


	public String getName() {
		return mName;
	}


	public String getUniqueName() {
		return mUniqueName;
	}


	public void setUniqueName(String uniqueName) {
		this.mUniqueName = uniqueName;
	}


	public boolean isGsel() {
		return mGsel;
	}


	public void setGsel(boolean gsel) {
		this.mGsel = gsel;
	}


	public ColorMapping[] getColorMappings() {
		return mColorMappings;
	}


	@Root(name = "__designElement")
	public static class XML {
		@Attribute String name;
		@Attribute String productionId;
		@Attribute String designElementId;
		@Attribute String uniqueName;
		@Attribute String gsel;
		@Attribute String keepAspectRatio;

		@ElementList(entry = "color") List<ColorMapping> colorMappings = new ArrayList<>();

	}

	@Root(name = "color")
	public static class ColorMapping implements CustomUnmarshalling {
		Color source;
		Color target;


		public Color getSource() {
			return source;
		}


		public Color getTarget() {
			return target;
		}


		@Override public void unmarshal(Element root) throws UnmarshallingException {
			try {
				XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
				XML xml = unmarshaller.unmarshal(root, XML.class);

				source = new Color(xml.source);
				target = new Color(xml.target);

			} catch (Exception e) {
				throw new UnmarshallingException(e);
			}
		}


		/**
		 * Shifts mix the source color, which is then scaled and XORed with the scaled target. For
		 * source 1 and target 0, (128 ^ 0) * 137 = 17536.
		 */
		public long hashOf() {
			long sourceColor = source.getColor();
			return (sourceColor << 7 ^ sourceColor >> 3) * 137L ^ target.getColor() * 19L;
		}


		/**
		 * Adds the per-mapping hashes, so the result does not depend on mapping order. An empty
		 * array gives 0, and two mappings give 226 plus 1119 times each hash.
		 */
		public static long hashCodeOf(ColorMapping[] cms) {
			long result = cms.length * 113;
			for (ColorMapping cm : cms) {
				result += cm.hashOf() * 1119L;
			}
			return result;
		}

		@Root(name = "__color")
		public static class XML {
			@Attribute String source;
			@Attribute String target;
		}
	}


	@Override public void unmarshal(Element root) throws UnmarshallingException {
		try {
			XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
			XML xml = unmarshaller.unmarshal(root, XML.class);

			mName = xml.name;
			mDesignElementId = xml.designElementId;
			// An empty id is treated like an absent one and rejected.
			if (mDesignElementId == null || mDesignElementId.isEmpty()) {
				throw new MissingRequiredAttributeException("designElementId");
			}

			mProductionId = xml.productionId;
			mUniqueName = xml.uniqueName;
			// gsel defaults to false and keepAspectRatio to true when the attribute is absent.
			mGsel = XMLBoolean.parseBoolean(xml.gsel, false);
			mKeepAspectRatio = XMLBoolean.parseBoolean(xml.keepAspectRatio, true);

			if (xml.colorMappings != null) {
				mColorMappings = xml.colorMappings.toArray(new ColorMapping[xml.colorMappings.size()]);
			} else {
				mColorMappings = new ColorMapping[0];
			}
			// The DOM returns an empty string for an absent attribute, so both checks below handle
			// that case.
			String axis = root.getAttribute("mirror-axis");
			if (axis != null && !axis.isEmpty()) {
				mMirrorAxis = AxisEnum.fromXML(axis);
			} else {
				mMirrorAxis = null;
			}
			// a nested <mirror> element overrides the attribute
			Element mirrorRoot = XMLHelper.getFirstImmediateChild(root, "mirror");
			if (mirrorRoot != null) {
				axis = mirrorRoot.getAttribute("mirror-axis");
				if (axis != null && !axis.isEmpty()) {
					mMirrorAxis = AxisEnum.fromXML(axis);
				}
			}
		} catch (Exception e) {
			throw new UnmarshallingException(e);
		}
	}


	/**
	 * Starts from the id's hash, which is never null after a successful unmarshal. The first axis
	 * constant adds 137^0 = 1 and the second adds 137. The mapping hash times 13 is then XORed in.
	 */
	long hashOf() {
		long result = getDesignElementId().hashCode();

		ColorMapping[] colorMappings = getColorMappings();
		if (mMirrorAxis != null) {
			result += Math.pow(137, mMirrorAxis.ordinal());
		}
		if (colorMappings != null) {
			result ^= 13 * DesignElement.ColorMapping.hashCodeOf(colorMappings);
		}

		return result;
	}
}
