/*
 * A plain data holder for one add-on: three text attributes and a numeric id, plus two price
 * blocks and a block of linked articles, each read and written through a matching getter and
 * setter. The annotations give each field its XML attribute or element name, and the element order
 * numbers 5 to 7. The class keeps no rules of its own, so every field can be null except the id.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "add_on")
public class AddOn implements PricesContainer, java.io.Serializable {

    /**
     * A primitive int, so a new AddOn has id 0 until setId is called. It can never be null.
     */
    @Attribute(name = "id")
    protected int id;

    @Attribute(name = "name")
    protected String name;

    @Attribute(name = "editor_name")
    protected String editorName;

    @Attribute(name = "product_class")
    protected String productClass;

    /**
     * This field and discountPrices hold separate Prices objects. Nothing here checks that either
     * one is set before it is read.
     */
    @Element(name = "base_prices", order = 5)
    protected Prices basePrices;

    @Element(name = "discount_prices", order = 6)
    protected Prices discountPrices;

    /**
     * Stays null until it is set, so callers of getLinkedArticles must handle null.
     */
    @Element(name = "linked_articles", order = 7)
    protected LinkedArticles linkedArticles;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEditorName() {
        return editorName;
    }

    public void setEditorName(String editorName) {
        this.editorName = editorName;
    }

    public String getProductClass() {
        return productClass;
    }

    public void setProductClass(String productClass) {
        this.productClass = productClass;
    }

    public Prices getBasePrices() {
        return basePrices;
    }

    public void setBasePrices(Prices basePrices) {
        this.basePrices = basePrices;
    }

    public Prices getDiscountPrices() {
        return discountPrices;
    }

    public void setDiscountPrices(Prices discountPrices) {
        this.discountPrices = discountPrices;
    }

    public LinkedArticles getLinkedArticles() {
        return linkedArticles;
    }

    public void setLinkedArticles(LinkedArticles linkedArticles) {
        this.linkedArticles = linkedArticles;
    }

}
