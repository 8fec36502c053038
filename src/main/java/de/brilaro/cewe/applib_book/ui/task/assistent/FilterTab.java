package de.brilaro.cewe.applib_book.ui.task.assistent;

import java.io.Serializable;

/**
 * Serializable without a serialVersionUID, so changing fields changes the default serialized form.
 */
public class FilterTab implements Serializable{
    private String mDescription;
    private int mBackgroundColor;
    private int mTextColor;
    private String mFilterTagForRequest;

    /**
     * Returns the description/name of this tab
     * @return description/name of this tab
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Set the description/name of this tab
     * @param description description/name of this tab
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Returns the color for the background of this tab when selected
     * @return color for the background of this tab when selected
     */
    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Set the color for the background of this tab when selected
     */
    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    /**
     * Returns the color for the textColor of this tab
     * @return color for the textColor of this tab
     */
    public int getTextColor() {
        return mTextColor;
    }

    /**
     * Set the color for the textColor of this tab
     */
    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    /**
     * Returns the filterTag for a request
     * @return filterTag for a request
     */
    public String getFilterTagForRequest() {
        return mFilterTagForRequest;
    }

    /**
     * Set the filterTag for a request
     */
    public void setFilterTagForRequest(String filterTagForRequest) {
        mFilterTagForRequest = filterTagForRequest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also accepts subclasses, so equality may be asymmetric if a subclass adds
        // fields.
        if (!(o instanceof FilterTab)) return false;

        FilterTab filterTab = (FilterTab) o;

        if (mTextColor != filterTab.mTextColor) return false;
        if (mBackgroundColor != filterTab.mBackgroundColor) return false;
        // Null-safe comparison: two null descriptions or two null filter tags count as equal.
        if (mDescription != null ? !mDescription.equals(filterTab.mDescription) : filterTab.mDescription != null)
            return false;
        // hashCode is not overridden, so equal tabs can hash differently and misbehave in
        // hash-based collections.
        return mFilterTagForRequest != null ? mFilterTagForRequest.equals(filterTab.mFilterTagForRequest) : filterTab.mFilterTagForRequest == null;

    }

}
