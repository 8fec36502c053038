/*
 * Mutable bean with an id and two independent order numbers, one for display position and one for
 * selection position; both default to 0.
 */
package de.brilaro.cewe.resources;

/**
 * An entry of a selectable list (e.g. the design styles an assistant offers): its id, its
 * position in the view and its position in the selection order.
 */
public class Item {
    private String id;
    private int viewOrder;
    private int selectOrder;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getViewOrder() {
        return viewOrder;
    }

    public void setViewOrder(int viewOrder) {
        this.viewOrder = viewOrder;
    }

    public int getSelectOrder() {
        return selectOrder;
    }

    public void setSelectOrder(int selectOrder) {
        this.selectOrder = selectOrder;
    }

    @Override
    public String toString() {
        // Debug text; for example, id abc with view order 2 gives Item[abc, view 2, select 0].
        return "Item[" + id + ", view " + viewOrder + ", select " + selectOrder + "]";
    }
}
