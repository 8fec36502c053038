/*
 * Describes one part of an order family as XML attributes: a string id, this part's number, the
 * total part count, and product quantity and sum totals.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "order_declaration_family")
public class OrderDeclarationFamily implements java.io.Serializable {

    @Attribute(name = "id")
    protected String id;

    /**
     * The part number and the part count are plain ints that are not checked against each other
     * here; unset values read as 0.
     */
    @Attribute(name = "current_part")
    protected int currentPart;

    @Attribute(name = "total_parts")
    protected int totalParts;

    @Attribute(name = "total_products_quantity")
    protected int totalProductsQuantity;

    /**
     * The sum is an int, so it holds whole numbers only, and its range ends at Integer.MAX_VALUE.
     */
    @Attribute(name = "total_products_sum")
    protected int totalProductsSum;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCurrentPart() {
        return currentPart;
    }

    public void setCurrentPart(int currentPart) {
        this.currentPart = currentPart;
    }

    public int getTotalParts() {
        return totalParts;
    }

    public void setTotalParts(int totalParts) {
        this.totalParts = totalParts;
    }

    public int getTotalProductsQuantity() {
        return totalProductsQuantity;
    }

    public void setTotalProductsQuantity(int totalProductsQuantity) {
        this.totalProductsQuantity = totalProductsQuantity;
    }

    public int getTotalProductsSum() {
        return totalProductsSum;
    }

    public void setTotalProductsSum(int totalProductsSum) {
        this.totalProductsSum = totalProductsSum;
    }

}
