/*
 * Four numeric attributes of an article: width and height as floats, and two integer values named
 * dots_permm and dpmm_yellow. There is no validation and no conversion between them.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "article_size")
public class ArticleSize implements java.io.Serializable {

    /**
     * Floats, so fractional sizes are kept. An unset width or height reads 0.0.
     */
    @Attribute(name = "width")
    protected float width;

    @Attribute(name = "height")
    protected float height;

    /**
     * Ints, so an unset value reads 0. Nothing relates this field to width or height.
     */
    @Attribute(name = "dots_permm")
    protected int dotsPermm;

    @Attribute(name = "dpmm_yellow")
    protected int dpmmYellow;


    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getDotsPermm() {
        return dotsPermm;
    }

    public void setDotsPermm(int dotsPermm) {
        this.dotsPermm = dotsPermm;
    }

    public int getDpmmYellow() {
        return dpmmYellow;
    }

    public void setDpmmYellow(int dpmmYellow) {
        this.dpmmYellow = dpmmYellow;
    }

}
