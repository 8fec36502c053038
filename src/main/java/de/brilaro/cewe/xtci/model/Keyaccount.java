/*
 * Describes one keyaccount: an int id, a short name, an ad description and three logo URLs, each
 * paired with the date of its last change. Every field is an XML attribute, and the three dates
 * are written and read in the XTCIDates.PATTERN format. Keyaccount entries arrive in lists inside
 * GenericKeyaccountsResponseContent.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.Date;

@Root(name = "keyaccount")
public class Keyaccount implements java.io.Serializable {

    /**
     * A primitive int, so an absent id reads as 0.
     */
    @Attribute(name = "id")
    protected int id;

    @Attribute(name = "short_name")
    protected String shortName;

    @Attribute(name = "ad_description")
    protected String adDescription;

    @Attribute(name = "landscape_logo_url")
    protected String landscapeLogoURL;

    /**
     * Each last-changed date belongs to the logo URL declared just above it and is held by
     * reference, so the setter stores the caller's Date object itself.
     */
    @Attribute(name = "landscape_logo_url_last_changed", datePattern = XTCIDates.PATTERN)
    protected Date landscapeLogoUrlLastChanged;

    @Attribute(name = "square_logo_url")
    protected String squareLogoURL;

    @Attribute(name = "square_logo_url_last_changed", datePattern = XTCIDates.PATTERN)
    protected Date squareLogoUrlLastChanged;

    /**
     * The getter for this pair spells Url, while the landscape and square getters spell URL, so
     * code that looks members up by name must match the exact case.
     */
    @Attribute(name = "menubar_logo_url")
    protected String menubarLogoUrl;

    @Attribute(name = "menubar_logo_url_last_changed", datePattern = XTCIDates.PATTERN)
    protected Date menubarLogoUrlLastChanged;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public void setAdDescription(String adDescription) {
        this.adDescription = adDescription;
    }

    public String getLandscapeLogoURL() {
        return landscapeLogoURL;
    }

    public void setLandscapeLogoURL(String landscapeLogoURL) {
        this.landscapeLogoURL = landscapeLogoURL;
    }

    /**
     * Returns the stored Date without copying it, so changing the returned object changes this
     * keyaccount.
     */
    public Date getLandscapeLogoUrlLastChanged() {
        return landscapeLogoUrlLastChanged;
    }

    public void setLandscapeLogoUrlLastChanged(Date landscapeLogoUrlLastChanged) {
        this.landscapeLogoUrlLastChanged = landscapeLogoUrlLastChanged;
    }

    public String getSquareLogoURL() {
        return squareLogoURL;
    }

    public void setSquareLogoURL(String squareLogoURL) {
        this.squareLogoURL = squareLogoURL;
    }

    public Date getSquareLogoUrlLastChanged() {
        return squareLogoUrlLastChanged;
    }

    public void setSquareLogoUrlLastChanged(Date squareLogoUrlLastChanged) {
        this.squareLogoUrlLastChanged = squareLogoUrlLastChanged;
    }

    public String getMenubarLogoUrl() {
        return menubarLogoUrl;
    }

    public void setMenubarLogoUrl(String menubarLogoUrl) {
        this.menubarLogoUrl = menubarLogoUrl;
    }

    public Date getMenubarLogoUrlLastChanged() {
        return menubarLogoUrlLastChanged;
    }

    public void setMenubarLogoUrlLastChanged(Date menubarLogoUrlLastChanged) {
        this.menubarLogoUrlLastChanged = menubarLogoUrlLastChanged;
    }

}
