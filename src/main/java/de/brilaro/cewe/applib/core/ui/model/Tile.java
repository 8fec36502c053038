/*
 * Plain data holder for one tile of a tile grid: image sources, texts, price, colors, an
 * action-button text resource, padding values and flags. Nothing is computed apart from the
 * constructor's default padding. Setters store references as given, so a list passed to
 * setAvailableCategories is the same object its getter returns. Fields without a declared default
 * stay null, false or 0 until set.
 */
package de.brilaro.cewe.applib.core.ui.model;

import android.graphics.Bitmap;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.ArrayList;

import std.datasource.abstractions.dao.Id;

/**
 * :Description:
 * <p/>
 * Object zur Verwendung mit TileGridLayout, stellt die Daten für eine Kachel zur Verfügung
 * </p>
 */
public class Tile {
    /**
     * The image can come from three fields: this string, the datasource id below, or the bitmap
     * mImage. The class does not require that only one of them is set.
     */
    private String  mImageID;

    private Id mImageFromDatasource;


    private String mTitle;
    private String mSubtitle;
    private String mPrice;
    private boolean imageAsBackground;

    /**
     * ARGB defaults: opaque gray 0xFF666666 for the title and opaque white for its shadow.
     */
    private int mTitleColor                  = 0xFF666666;
    private int mTitleColorShadow             = 0xFFFFFFFF;
    /**
     * A string resource id, not text; defaults to uis_start_btn_create_now.
     */
    private int mBtnActionText               = R.string.uis_start_btn_create_now;

    private boolean mTextAlignedBottom       = false;

    private boolean mEnabled                 = true;

    /**
     * Like mEnabled, this flag starts true; the other boolean flags start false.
     */
    private boolean hasInfoButton = true;

    private Bitmap                           mImage;

    private int mImagePaddingLeft, mImagePaddingTop, mImagePaddingRight, mImagePaddingBottom;
    /**
     * Corrections default to 0 and are kept apart from the image padding, so setImagePadding does
     * not reset them.
     */
    private int customImagePaddingCorrectionLeftRight = 0, customImagePaddingCorrectionTopBottom = 0;

    private String mTeaser;
    private String mStaticMainText;
    private String mDeliveryTime;

    /**
     * Stays null until setAdditionalBottomRightText is called.
     */
    private String additionalBottomRightButtonText = null;

    private ArrayList<ArticleCategory> mAvailableCategories;
    /**
     * Resource id that stays 0 until setGraphicRes is called.
     */
    private int graphicRes;

    /**
     * Konstruktor
     */
    public Tile()
    {
        // Every side starts at twice UIProperties.GetPadding(); for example, a padding of 8 gives
        // 16 on all four sides.
        int imgPaddingValue = UIProperties.GetPadding() * 2;
        mImagePaddingLeft = imgPaddingValue;
        mImagePaddingTop = imgPaddingValue;
        mImagePaddingRight = imgPaddingValue;
        mImagePaddingBottom = imgPaddingValue;
    }


    /*
        GETTER und SETTER
     */
    public void setImageID(String pID)
    {
        mImageID = pID;
    }

    public Id getImageFromDatasource()
    {
        return mImageFromDatasource;
    }

    public void setImageFromDatasource(final Id value)
    {
        this.mImageFromDatasource = value;
    }

    public String getImageID()            { return mImageID;               }


    public String getTitle()            { return mTitle;               }
    public void setTitle(String mTitle) { this.mTitle = mTitle;        }

    public String getSubtitle()               { return mSubtitle;               }
    public void setSubtitle(String mSubtitle) { this.mSubtitle = mSubtitle;     }

    public String getPrice()                  { return mPrice;                  }
    public void setPrice(String price)        { mPrice = price;                 }

    public boolean isImageAsBackground()                    { return imageAsBackground;      }
    public void setImageAsBackground(boolean imageAsBackground)    { this.imageAsBackground = imageAsBackground;      }

    public Bitmap getImage()              { return mImage;                  }
    public void setImage(Bitmap pImage)   { this.mImage = pImage;               }

    public int getTitleColor()            { return mTitleColor;             }
    public void setTitleColor(int mTitleColor){ this.mTitleColor = mTitleColor;      }

    public int getmTitleColorShadow() {
        return mTitleColorShadow;
    }

    public void setTitleColorShadow(int mTitleColorShadow) {
        this.mTitleColorShadow = mTitleColorShadow;
    }

    public boolean isEnabled()            { return mEnabled;                }
    public void setEnabled(boolean mEnabled){ this.mEnabled = mEnabled;         }

    public void setBtnActionTitle(int mBtnActionText){ this.mBtnActionText = mBtnActionText;  }
    public int getBtnActionTitle()       { return mBtnActionText;           }

    /**
     * Overwrites all four sides, including the constructor defaults, so pass the current values
     * for any side that should stay the same.
     */
    public void setImagePadding(int left, int top, int right, int bottom)
    {
        this.mImagePaddingLeft = left;
        this.mImagePaddingTop = top;
        this.mImagePaddingRight = right;
        this.mImagePaddingBottom = bottom;
    }

    public int getImagePaddingLeft()  { return mImagePaddingLeft;  }
    public int getImagePaddingTop()   { return mImagePaddingTop; }
    public int getImagePaddingRight() { return mImagePaddingRight; }
    public int getImagePaddingBottom(){ return mImagePaddingBottom; }

    public String getTeaser()                { return mTeaser;                }
    public void setTeaser(String pEntry)     { this.mTeaser = pEntry;         }

    public String getStaticMainText()             { return mStaticMainText;                }
    public void setStaticMainText(String pEntry)  { this.mStaticMainText = pEntry;         }

    public String getDeliveryTime()                { return mDeliveryTime;                }
    public void setDeliveryTime(String pEntry)     { this.mDeliveryTime = pEntry;         }

    public boolean hasInfoButton() {
        return hasInfoButton;
    }

    public void setHasInfoButton(boolean hasInfoButton) {
        this.hasInfoButton = hasInfoButton;
    }

    public void setAdditionalBottomRightText(String bottomRightText){
        this.additionalBottomRightButtonText = bottomRightText;
    }

    public String getAdditionalBottomRightText(){
        return additionalBottomRightButtonText;
    }

    /**
     * Returns the stored list itself, so changes made through it are seen by the tile; it is null
     * if never set.
     */
    public ArrayList<ArticleCategory> getAvailableCategories() {
        return mAvailableCategories;
    }

    public void setAvailableCategories(ArrayList<ArticleCategory> availableCategories) {
        this.mAvailableCategories = availableCategories;
    }

    public void setGraphicRes(int graphicRes) {
        this.graphicRes = graphicRes;
    }

    public int getGraphicRes(){
        return graphicRes;
    }

    public int getCustomImagePaddingCorrectionLeftRight() {
        return customImagePaddingCorrectionLeftRight;
    }

    public void setCustomImagePaddingCorrectionLeftRight(int customImagePaddingCorrectionLeftRight) {
        this.customImagePaddingCorrectionLeftRight = customImagePaddingCorrectionLeftRight;
    }

    public int getCustomImagePaddingCorrectionTopBottom() {
        return customImagePaddingCorrectionTopBottom;
    }

    public void setCustomImagePaddingCorrectionTopBottom(int customImagePaddingCorrectionTopBottom) {
        this.customImagePaddingCorrectionTopBottom = customImagePaddingCorrectionTopBottom;
    }

    public boolean isTextAlignedBottom() {
        return mTextAlignedBottom;
    }

    public void setTextAlignedBottom(boolean textAlignedBottom) {
        mTextAlignedBottom = textAlignedBottom;
    }
}
