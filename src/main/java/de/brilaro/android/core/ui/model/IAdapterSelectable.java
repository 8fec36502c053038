package de.brilaro.android.core.ui.model;

import java.util.List;

import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * The interface is used by adapters with MultiSelectionList for {@link android.widget.GridView} and
 * {@link android.widget.ListView}
 *
 */
public interface IAdapterSelectable
{
    /**
     * Returns the item which is contained in the adapter.
     *
     * @param position the index of the array storing the item, starts at 0.
     */
    public DTO getItem(int position);

    /**
     * Tests whether the item at given position is in the selection list
     *
     * @param position {@code position < getCount()}.
     */
    public boolean isSelected(int position);

    /**
     * Tests whether there is some element selected
     *
     * @return {@code true} if there is a value otherwise {@code false}.
     */
    public boolean isSelectedAnyItem();

    /**
     * Tests whether the item with the given id is in the selection list
     *
     * @param id the item id.
     */
    public boolean isSelected(Id id);

    /**
     * Adds the item at given position to the selection list
     *
     * @param position {@code position < getCount()}.
     * @return it success full added {@code true} otherwise {@code false}.
     */
    public boolean addToSelection(int position);

    /**
     * Adds the ItemDTO-item to the selection list
     *
     * @param item {@code ItemDTO}.
     * @return it success full added {@code true} otherwise {@code false}.
     */
    public boolean addToSelection(DTO item);

    /**
     * Adds the item with the given id to the selection list
     *
     * @param itemId the item id.
     */
    public boolean addToSelection(Id itemId);

    /**
     * Removes the item at given position of the the selection list
     *
     * @param position {@code position < getCount()}.
     * @return it success full removed {@code true} otherwise {@code false}.
     */
    public boolean removeFromSelection(int position);

    /**
     * Removes the ItemDTO-item of the selection list
     *
     * @param item {@code ItemDTO}.
     * @return it success full removed {@code true} otherwise {@code false}.
     */
    public boolean removeFromSelection(DTO item);

    /**
     * Removes every listed item from the selection list.
     */
    public boolean removeFromSelection(List<DTO> item);
}
