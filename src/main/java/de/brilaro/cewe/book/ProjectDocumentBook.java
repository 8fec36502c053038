/*
 * Extends the generic project document with two book-level strings, a design style id and a
 * product variant, which the serializer writes as attributes of a book root element. Each
 * operation that walks the document's state (copying, set, hash, equals, hashCode, dependency
 * gathering) first delegates to the superclass and then handles these two fields, so a new field
 * has to be added to every one of them to keep them in step.
 */
package de.brilaro.cewe.book;

import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

import org.slf4j.LoggerFactory;

@Root(name = "book")
public class ProjectDocumentBook extends ProjectDocument {

    @Attribute
    private String idDesignStyle;
    @Attribute
    private String productVariant;

    public static ProjectDocumentBook createEmpty() {
        return new ProjectDocumentBook();
    }

    public static ProjectDocumentBook createCopy(ProjectDocumentBook doc) {
        // createCopyInternal handles the inherited state; the two book fields are then copied as
        // references, which is enough because strings are immutable.
        ProjectDocumentBook out = createCopyInternal(doc, new ProjectDocumentBook());
        out.idDesignStyle = doc.idDesignStyle;
        out.productVariant = doc.productVariant;
        return out;
    }

    public void setDesignStyle(String id) {
        idDesignStyle = id;
    }

    public String getDesignStyle() {
        return idDesignStyle;
    }

    public void setProductVariant(String id) {
        productVariant = id;
    }

    public String getProductVariant() {
        return productVariant;
    }

    /**
     * Returns the inherited groups list itself rather than a copy, so changes made through it
     * alter this document.
     */
    List<Group> getGroupsInternal() {
        return groups;
    }

    @Override
    public void hash(HashCalculator hc) {
        super.hash(hc);
        hc.update(idDesignStyle);
        hc.update(productVariant);
    }

    public void set(ProjectDocumentBook other){
        super.set(other);
        idDesignStyle = other.idDesignStyle;
        productVariant = other.productVariant;
    }

    @Override
    public synchronized void gatherDependencies(DTDependencies.CCWDependencies reg) {
        super.gatherDependencies(reg);

        // A missing design style is registered through the no-argument form instead of passing
        // null; a set id is registered on its own.
        if (getDesignStyle() == null) {
            LoggerFactory.getLogger(getClass()).info("Designstyle is null");
            reg.setDesignStyles();
        } else {
            reg.setDesignStyles(getDesignStyle());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ProjectDocumentBook that = (ProjectDocumentBook) o;

        // Null-safe comparison: two null ids count as equal, null against non-null does not.
        if (idDesignStyle != null ? !idDesignStyle.equals(that.idDesignStyle) : that.idDesignStyle != null)
            return false;
        return productVariant != null ? productVariant.equals(that.productVariant) : that.productVariant == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Null fields contribute 0, which matches equals treating two nulls as equal.
        result = 31 * result + (idDesignStyle != null ? idDesignStyle.hashCode() : 0);
        result = 31 * result + (productVariant != null ? productVariant.hashCode() : 0);
        return result;
    }
}
