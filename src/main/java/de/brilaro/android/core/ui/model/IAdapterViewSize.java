package de.brilaro.android.core.ui.model;

import android.view.View;
import android.view.ViewGroup;

/**
 * An adapter that can give a cheap view of an item's size only, used for measuring.
 */
public interface IAdapterViewSize {
    View getSize(int index, View reuse, ViewGroup parent);
}
