/*
 * Plain holder for one page of an order: its size, page position, background, supplements and
 * placed objects. No list is created here, so objects and supplements are null until set. The
 * setters keep the caller's list instance itself, so later changes to that list show up in the
 * page.
 */
package de.brilaro.cewe.ordertxt.model;

import com.brilaro.wdg.Scalar;

import java.util.List;

public class TxTPage {
	private Scalar<Scalar.UnitLength> width;
	private Scalar<Scalar.UnitLength> height;
	private List<TxTObject> objects;
	private int position;
	private TxTBackground background;
	private List<TxTSupplement> supplements;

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

	public List<TxTObject> getObjects() {
		return objects;
	}

	public void setObjects(List<TxTObject> objects) {
		this.objects = objects;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public TxTBackground getBackground() {
		return background;
	}

	public void setBackground(TxTBackground background) {
		this.background = background;
	}

	public List<TxTSupplement> getSupplements() {
		return supplements;
	}

	public void setSupplements(List<TxTSupplement> supplements) {
		this.supplements = supplements;
	}

	/**
	 * Lists size, position, objects and background for debugging; supplements are left out.
	 */
	@Override
	public String toString() {
		return "TxTPage [width=" + width + ", height=" + height + ", position=" + position + ", objects=" + objects + ", background=" + background + "]";

	}
}
