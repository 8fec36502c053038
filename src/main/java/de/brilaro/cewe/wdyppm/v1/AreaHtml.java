package de.brilaro.cewe.wdyppm.v1;

/**
 * An extension to the basic {@link AreaBase} which contains html information
 */
public interface AreaHtml extends AreaBase{
    /**
     * Returns the html markup
     */
    public String getMarkup();

    /**
     * Sets the html markup to be stored
     */
    public void setMarkup(String markup);

    /**
     * Copies the inner matrix into the given array.
     */
    public void getInnerMatrix(float [] target);

    /**
     * Sets the inner matrix.
     */
    public void setInnerMatrix(float [] m);

    /**
     * Checks whether the area holds only a placeholder instead of real text.
     */
    @Override
    public boolean isEmpty();

    /**
     * Marks whether the area holds only a placeholder.
     */
    public void setEmpty(boolean empty);

    /**
     * Returns the tag identifying this area.
     */
    public String getCeweTag();


    /**
     * Sets the tag returned by getCeweTag.
     */
    public void setCeweTag(String ceweTag);

    /**
     * Returns the color used for the full area
     */
    public int getBackgroundColor();

    /**
     * The color is packed into an int.
     */
    public void setBackgroundColor(int bgColor);

    public boolean isAutomaticallyManagedTextSize();

    /**
     * Turns the automatic text size on or off; getMaxAutoTextSize is the upper bound it uses.
     */
    public void setAutomaticallyManagedTextSize(boolean set);

    public float getMaxAutoTextSize();

    public void setMaxAutoTextSize(float size);
}
