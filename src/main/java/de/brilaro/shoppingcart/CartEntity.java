package de.brilaro.shoppingcart;

/**
 * Identity of an item in a cart.
 */
public interface CartEntity {
    /**
     * Returns the content id. Does never return null.
     * @return
     */
    public String getContentId();
    /**
     * Returns the id. Does always return a unique id.
     * @return
     */
    public long getId();
}
