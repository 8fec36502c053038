/*
 * Holds one placed item of an order layout (position, size, stacking order, rotation, source file,
 * optional file splits, text, id links and name/value properties) and converts it into an
 * OrderPositionPart through asOrderPositionPart. The setters only store values, except that text
 * passes through UtilText.sanitize and the id setters log a debug line. Lengths stay unit-bearing
 * Scalars until conversion, where they become integer thousandths of a millimetre and the rotation
 * is folded into 0 to 359.
 */
package de.brilaro.cewe.ordertxt.model;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.xtci.enums.OrderPartType;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.OrderPositionProperties;
import de.brilaro.cewe.xtci.model.OrderPositionProperty;
import de.brilaro.cewe.xtci.model.Split;
import de.brilaro.cewe.xtci.model.Splits;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class TxTObject {
	private Scalar<Scalar.UnitLength> x;
	private Scalar<Scalar.UnitLength> y;
	private int z;
	private Scalar<Scalar.UnitLength> width;
	private Scalar<Scalar.UnitLength> height;
	private int rotation;
	private File file;
	private Splits splits;
	private String text;
	private Integer uniqueId;
	private Integer refObject;
	/**
	 * Starts empty and grows only through addProperty; while it is empty the part gets no
	 * properties element.
	 */
	private List<TxTProperty> properties = new ArrayList<TxTProperty>();

	public Scalar<Scalar.UnitLength> getX() {
		return x;
	}

	public void setX(Scalar<Scalar.UnitLength> x) {
		this.x = x;
	}

	public Scalar<Scalar.UnitLength> getY() {
		return y;
	}

	public void setY(Scalar<Scalar.UnitLength> y) {
		this.y = y;
	}

	public int getZ() {
		return z;
	}

	public void setZ(int z) {
		this.z = z;
	}

	public Scalar<Scalar.UnitLength> getWidth() {
		return width;
	}

	public void setWidth(Scalar<Scalar.UnitLength> width) {
		this.width = width;
	}

	public Scalar<Scalar.UnitLength> getHeight() {
		return height;
	}

	public void setHeight(Scalar<Scalar.UnitLength> height) {
		this.height = height;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * The file must be set before calling, since its type and absolute path are always read, and
	 * x, y, width and height must be set because each is converted. Unique id, reference, text,
	 * splits and properties are copied only when present.
	 */
	public OrderPositionPart asOrderPositionPart() {
		OrderPositionPart part = new OrderPositionPart();
		part.setPositionZ(this.getZ());
		// When splits exist, the file size is the sum of the split sizes rather than the length of
		// the file: splits of 100 and 250 bytes give 350.
		if (this.splits != null) {
			long size = 0;
			for (Split split : this.splits.getSplits()) {
				size += split.getFilesize();
			}
			part.setFilesize((int) size);
		} else {
			part.setFilesize((int) this.getFile().length());
		}
		part.setType(this.getXTCIType().getId());
		part.setFilename(this.getFile().getAbsolutePath());
		part.setPositionX(convertTo1000OfAmm(getX()));
		part.setPositionY(convertTo1000OfAmm(getY()));
		part.setWidth(convertTo1000OfAmm(getWidth()));
		part.setHeight(convertTo1000OfAmm(getHeight()));
		part.setPositionZ(getZ());
		part.setRotation(fixOrientation(this.getRotation()));
		if (this.uniqueId != null) {
			part.setUniqueIdTag(this.uniqueId);
		}
		if (this.refObject != null) {
			part.setReferenceOrderPartId(this.refObject);
		}
		if (this.text != null) {
			part.setText(this.text);
		}

		if (this.splits != null) {
			part.setSplits(this.splits);
		}

		if (this.properties.size() > 0) {
			OrderPositionProperties properties = new OrderPositionProperties();
			ArrayList<OrderPositionProperty> p = new ArrayList<OrderPositionProperty>();
			for (TxTProperty property : this.properties) {
				p.add(property.asOrderPositionProperty());
			}
			properties.setProperties(p);

			part.setProperties(properties);
		}
		return part;
	}

	/**
	 * The type is derived from the file alone, so getFile must be non-null here.
	 */
	public OrderPartType getXTCIType() {
		return OrderPartType.determineType(this.getFile());
	}

	public void setSplits(Splits splits) {
		this.splits = splits;
	}

	public Splits getSplits() {
		return splits;
	}

	/**
	 * The float is truncated to int before the remainder, and a negative result is shifted up one
	 * turn: -90 stays -90 after % 360 and becomes 270, 450 becomes 90, and 359.7 becomes 359.
	 */
	private int fixOrientation(float rotation) {
		int normalized = (int) rotation % 360;
		if (normalized < 0) {
			normalized += 360;
		}
		return normalized;
	}

	/**
	 * Reads the value in tenths of a millimetre and multiplies by 100, giving thousandths: 1.5 mm
	 * is 15 tenths, so 1500. The int cast drops anything finer than a thousandth.
	 */
	private int convertTo1000OfAmm(Scalar<Scalar.UnitLength> value) {
		return (int) (value.getAs(Scalar.UnitLength.TenthsOfAMillimeter).doubleValue() * 100);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = UtilText.sanitize(text);
	}

	public Integer getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(Integer uniqueId) {
		this.uniqueId = uniqueId;
		Log.d(this.getClass(), this.toString() + ".setUniqueId(" + uniqueId + ")");
	}

	public Integer getRefObject() {
		return refObject;
	}

	public void setRefObject(Integer refObjectId) {
		this.refObject = refObjectId;
		Log.d(this.getClass(), this.toString() + ".setRefObject(" + refObjectId + ")");
	}

	public void addProperty(String name, String value) {
		// Each call appends a new entry, so adding the same name twice yields two properties.
		TxTProperty property = new TxTProperty(null, name, value);
		this.properties.add(property);
	}

}
