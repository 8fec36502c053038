/*
 * Book project document of the v20141215 model, extending the generic project document with a
 * design style id and a product variant, both serialized as XML attributes under the root element
 * book. Copying, set, hash, equals and hashCode each delegate to the superclass first and then
 * handle these two fields, so a new field must be added to all five.
 */
package de.brilaro.cewe.book.migration.v20141215;

import de.brilaro.cewe.wdyppm.v20141215.Group;
import de.brilaro.cewe.wdyppm.v20141215.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "book")
public class ProjectDocumentBookV20141215 extends ProjectDocument {

	@Attribute
	private String idDesignStyle;

	@Attribute
	private String productVariant;

	public static ProjectDocumentBookV20141215 createEmpty() {
		return new ProjectDocumentBookV20141215();
	}

	@SuppressWarnings("unchecked")
	public static ProjectDocumentBookV20141215 createCopy(ProjectDocumentBookV20141215 src) {
		// The base copy is filled into a fresh instance first; the two book fields are then copied
		// over by reference.
		ProjectDocumentBookV20141215 copy = createCopyInternal(src, new ProjectDocumentBookV20141215());
		copy.idDesignStyle = src.idDesignStyle;
		copy.productVariant = src.productVariant;
		return copy;
	}

	public void setDesignStyle(String designStyle) {
		idDesignStyle = designStyle;
	}

	public String getDesignStyle() {
		return idDesignStyle;
	}

	public void setProductVariant(String variant) {
		productVariant = variant;
	}

	public String getProductVariant() {
		return productVariant;
	}

	/**
	 * Package-private accessor that returns the inherited groups list itself, so changes made
	 * through it change this document.
	 */
	List<Group> getGroupsInternal() {
		return groups;
	}

	@Override
	public void hash(HashCalculator s) {
		super.hash(s);
		s.update(idDesignStyle);
		s.update(productVariant);
	}

	public void set(ProjectDocumentBookV20141215 obj) {
		super.set(obj);
		idDesignStyle = obj.idDesignStyle;
		productVariant = obj.productVariant;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		ProjectDocumentBookV20141215 that = (ProjectDocumentBookV20141215) o;

		if (idDesignStyle != null ? !idDesignStyle.equals(that.idDesignStyle) : that.idDesignStyle != null)
			return false;
		return !(productVariant != null ? !productVariant.equals(that.productVariant) : that.productVariant != null);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Worked example: with a superclass hash of 1 and both fields null, the result is 31 * (31
		// * 1 + 0) + 0 = 961.
		result = 31 * result + (idDesignStyle != null ? idDesignStyle.hashCode() : 0);
		result = 31 * result + (productVariant != null ? productVariant.hashCode() : 0);
		return result;
	}
}
