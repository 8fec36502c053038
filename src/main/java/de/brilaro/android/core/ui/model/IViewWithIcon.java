/*
 * Lets adapters set the icon color resource and icon size of item views.
 */
package de.brilaro.android.core.ui.model;

import androidx.annotation.ColorRes;

public interface IViewWithIcon
{
    public void setIconColorRes(final @ColorRes int colorRes);

    public void setIconSize(int iconSize);
}
