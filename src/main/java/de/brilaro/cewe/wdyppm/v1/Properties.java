/*
 * Holds one property record written as a properties XML element: an id attribute, a type hint
 * under the attribute name th, and the data as element text. All three are strings stored as
 * given, with nulls allowed. Equals, hashCode and the Hashable digest use id, type hint and data
 * in that order.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.Text;

@Root(name = "properties")
class Properties implements Hashable {
    @Attribute
    private String id;

    @Attribute(name = "th")
    private String typeHint;

    @Text
    private String data;

    public String getId() {
        return id;
    }


    public String getTypeHint() {
        return typeHint;
    }

    public String getData() {
        return data;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTypeHint(String typeHint) {
        this.typeHint = typeHint;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Copies the three strings through the setters, so the result equals the source, and later
     * setter calls on one do not affect the other.
     */
    public static Properties createCopy(Properties other) {
        Properties properties = new Properties();
        properties.setData(other.getData());
        properties.setTypeHint(other.getTypeHint());
        properties.setId(other.getId());
        return properties;
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(id);
        c.update(typeHint);
        c.update(data);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Properties that = (Properties) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (typeHint != null ? !typeHint.equals(that.typeHint) : that.typeHint != null) return false;
        return data != null ? data.equals(that.data) : that.data == null;
    }

    @Override
    public int hashCode() {
        // Uses 0 for a null field and the factor 31 between fields, so objects that equals accepts
        // get the same hash.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (typeHint != null ? typeHint.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }
}
