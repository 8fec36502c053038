package de.brilaro.android.core.ui.model;

/**
 * Paging contract whose navigation methods return null while loading asynchronously, true on
 * success, false at a boundary.
 */
public interface IAdapterPageable
{
    /**
     * Advances the current page-index and loads the next page
     *
     * @param requestedPageIndex will set the next known pageIndex
     * @param limit              the limit of stored values in the buffer
     * @return <code>null</code> - data is loading async,<br>
     * <code>true</code> - on success<br>
     * <code>false</code> - if last page is set
     */
    public Boolean pagingGotoNext(int requestedPageIndex, int limit);

    /**
     * Goes back to the specific page before the current and loads the buffer
     *
     * @param requestedPageIndex will set the previously known pageIndex
     * @param limit              the limit of stored values in the buffer
     * @return <code>null</code> - data is loading async,<br>
     * <code>true</code> - on success<br>
     * <code>false</code> - if first page is set
     */
    public Boolean pagingGotoPrevious(int requestedPageIndex, int limit);

    /**
     * Sets the specific pageIndex and loads the buffer
     *
     * @param requestedPageIndex will set the specific pageIndex
     * @param limit              the limit of stored values in the buffer
     * @return <code>null</code> - data is loading async,<br>
     * <code>true</code> - on success<br>
     * <code>false</code> - if pageIndex is unreachable
     */
    public Boolean pagingGotoSpecific(int requestedPageIndex, int limit);

    /**
     * Returns <code>true</code> if paging is enabled, otherwise <code>false</code>
     */
    public boolean isPagingEnabled();

    /**
     * Will set and load the last page
     *
     * @return the <code>true</code> - on success<br>
     * <code>false</code> - if last page is set
     */
    public Boolean pagingGotoLast();
}
