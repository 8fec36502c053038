/*
 * Holds optional style values for a TextView and copies them onto a view in apply. Each property
 * is a nullable object, and null means apply leaves that attribute of the view unchanged. A style
 * made with the no-argument constructor therefore changes nothing until its setters fill it.
 */
package de.brilaro.cewe.applib.core.ui.model;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * :Description:
 * <p/>
 * Easy way to change style of textviews
 * <p/>
 * <p/>
 */
public class TextViewStyle {

    private Integer drawableResourceBackground;
    private Integer textColor;
    private Float textSize;
    private Typeface typeface;
    /**
     * Used only as four padding values in pixels for left, top, right and bottom, not as a
     * rectangle.
     */
    private Rect paddings;


    /**
     * contructor
     *
     * @param drawableResourceBackground
     * @param textColor
     * @param textSize
     * @param typeface
     * @param paddings
     */
    public TextViewStyle(Integer drawableResourceBackground, Integer textColor, Float textSize, Typeface typeface, Rect paddings)
    {
        this.typeface = typeface;
        this.paddings = paddings;
        this.textColor = textColor;
        this.textSize = textSize;
        this.drawableResourceBackground = drawableResourceBackground;
    }

    /**
     * empty contructor
     */
    public TextViewStyle()
    {

    }

    /**
     * this applies changes to the new textview
     *
     * @param view
     */
    public void apply(TextView view)
    {
        // Properties are applied in a fixed order. Setting the background first matters, because a
        // background drawable with its own padding can change the view's padding, and the padding
        // step at the end then overrides it.
        if(drawableResourceBackground != null)
        {
            view.setBackgroundResource(drawableResourceBackground);
        }
        if(textColor != null)
        {
            view.setTextColor(textColor);
        }

        if(textSize != null)
        {
            // The stored size is read as density-independent pixels, so 14f becomes 14 dp scaled
            // by screen density, and the user's font-scale setting does not change it.
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }

        if(typeface != null)
        {
            view.setTypeface(typeface);
        }

        if(paddings != null)
        {
            view.setPadding(paddings.left, paddings.top, paddings.right, paddings.bottom);
        }
    }


    /**
     * getter
     *
     * @return
     */
    public Integer getDrawableResourceBackground() {
        return drawableResourceBackground;
    }

    /**
     * setter
     *
     * @param drawableResourceBackground
     */
    public void setDrawableResourceBackground(Integer drawableResourceBackground) {
        this.drawableResourceBackground = drawableResourceBackground;
    }

    /**
     * getter
     *
     * @return
     */
    public Integer getTextColor() {
        return textColor;
    }

    /**
     * setter
     *
     * @param textColor
     */
    public void setTextColor(Integer textColor) {
        this.textColor = textColor;
    }

    /**
     * getter
     *
     * @return
     */
    public Float getTextSize() {
        return textSize;
    }

    /**
     * setter
     *
     * @param textSize
     */
    public void setTextSize(Float textSize) {
        this.textSize = textSize;
    }

    /**
     * getter
     *
     * @return
     */
    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * setter
     *
     * @param typeface
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * getter
     *
     * @return
     */
    public Rect getPaddings() {
        return paddings;
    }

    /**
     * setter
     *
     * @param paddings
     */
    public void setPaddings(Rect paddings) {
        // Passing null makes apply skip padding again.
        this.paddings = paddings;
    }

}
