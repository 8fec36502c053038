/*
 * Adapts an AsyncIterator over a DataSource query to the paging interface IAsyncDTOIterator. It
 * tracks the start index of the last requested window and the entry count of the last delivered
 * list. Request methods move the window by calling provideIndex or nextPage on the wrapped
 * iterator. Results arrive asynchronously through registered observers, whose wrapped events also
 * update that entry count. Changing the additional size rewrites the query's page size and
 * replaces the wrapped iterator.
 */
package de.brilaro.android.filepicker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Optional;
import std.Result;
import std.concurrent.Executor;
import std.datasource.AsyncIterator;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;

class AsyncDTOIterator implements IAsyncDTOIterator
{
	private final Executor mExec;
	private final DataSource mDataSource;
	/**
	 * Starts at 4, but the constructor sets it to 4 * 2 + 1 = 9, so after construction it holds 9.
	 */
	private long mRequestAdditionalSize = 4;
	private DSQuery.Query mQuery;

	/**
	 * Replaced on every setRequestAdditionalSize call; the constructor makes it non-null before
	 * any other method can run.
	 */
	private AsyncIterator mIterator;
	/**
	 * Maps each caller observer to the wrapper actually registered on mIterator, so unregistering
	 * can hand back that same instance.
	 */
	private Map<IDataSetObserver, AsyncIterator.DataSetObserver> mRefMap = new HashMap<IDataSetObserver, AsyncIterator
			.DataSetObserver>();
	/**
	 * Start index of the last requested window; hasNext, hasPrevious and the size estimates read
	 * it.
	 */
	private long mLastRequestIndex = 0;
	/**
	 * Only set when an observer asks an Invalidated or Appended event for its type.
	 */
	long mSizeCurrentEntries;

	public AsyncDTOIterator(final Executor exec, final DataSource dataSource, final DSQuery.Query query)
	{
		mDataSource = dataSource;
		mExec = exec;
		mQuery = query;
		try
		{
			// Builds the first iterator with a page size of 9. The checked exception is rethrown
			// unchecked as IllegalStateException.
			setRequestAdditionalSize(mRequestAdditionalSize * 2 + 1);
		}
		catch (UnsupportedByDataSourceException e)
		{
			throw new IllegalStateException();
		}
	}

	@Override
	public void requestFirst()
	{
		mIterator.provideIndex(0);
		mLastRequestIndex = 0;
	}

	@Override
	public void requestLast() throws UnsupportedByDataSourceException
	{
		// Aims so one full window of mRequestAdditionalSize * 2 + 1 entries ends at the estimated
		// size. With size 100 and additional size 9 this requests index 81. The result is
		// clamped to 0 when the size is below the window.
		mLastRequestIndex = Math.max(0, mIterator.getEstimatedSize() - (mRequestAdditionalSize * 2 + 1));
		mIterator.provideIndex(mLastRequestIndex);
	}

	@Override
	public void requestSpecific(Id id) throws UnsupportedByDataSourceException
	{
		throw new UnsupportedByDataSourceException();
	}

	@Override
	public void requestNext()
	{
		// Leaves mLastRequestIndex unchanged, so hasPrevious and getEstimatedSizeTillFirst still
		// refer to the earlier request.
		mIterator.nextPage();
	}

	@Override
	public void requestPrevious() throws UnsupportedByDataSourceException
	{
		//We get the last entry visible by the user
		mLastRequestIndex -= mRequestAdditionalSize;
		// Below zero the index is clamped to 0 and the first page is requested.
		if (mLastRequestIndex < 0)
		{
			mLastRequestIndex = 0;
			mIterator.provideIndex(mLastRequestIndex);
			return;
		}
		//Request a DSPage(that now is shown before the last visible element)
		mIterator.provideIndex(mLastRequestIndex);
	}

	@Override
	public boolean hasNext()
	{
		// With an estimated size of 100, index 81 and 19 current entries, this is 100 > 100, which
		// is false.
		return mIterator.getEstimatedSize() > mLastRequestIndex + mSizeCurrentEntries;
	}

	@Override
	public boolean hasPrevious()
	{
		return mLastRequestIndex > 0;
	}

	@Override
	public void requestRefresh()
	{
		mIterator.update();
	}

	@Override
	public long getEstimatedSizeTillFirst()
	{
		return mLastRequestIndex;
	}

	@Override
	public long getEstimatedSizeTillLast()
	{
		// With size 100, index 10 and additional size 9 this gives 100 - 10 - 18 - 1 = 71. Near
		// the end the result can be negative.
		return mIterator.getEstimatedSize() - mLastRequestIndex - mRequestAdditionalSize * 2 - 1;
	}

	@Override
	public long getEstimatedSizeTotal()
	{
		return mIterator.getEstimatedSize();
	}

	@Override
	public void setRequestAdditionalSize(long additionalSize) throws UnsupportedByDataSourceException
	{
		// The page size is additionalSize itself, while requestLast and getEstimatedSizeTillLast
		// count a window of additionalSize * 2 + 1.
		mQuery = mQuery.setPageSize(Optional.some(additionalSize));
		mRequestAdditionalSize = additionalSize;
		if (mIterator != null)
		{
			// Observers registered on the old iterator are not re-registered on the new one here.
			mIterator.destroy();
		}
		mIterator = AsyncIterator.withCachedEntries(mExec, mDataSource, mQuery);
	}

	@Override
	public long getRequestAdditionalSize() throws UnsupportedByDataSourceException
	{
		return mRequestAdditionalSize;
	}

	@Override
	public void setRequestMaxTotalSize(int maxTotalSize) throws UnsupportedByDataSourceException
	{
		throw new UnsupportedByDataSourceException();
	}

	@Override
	public void registerDataSetObserver(IDataSetObserver observer)
	{
		// The wrapper reads from the original event only when asked. getType also records the
		// entry count, and assertOk requires a successful result for that.
		AsyncIterator.DataSetObserver observer1 = event -> observer.onDataSetChanged(new IDataSetChangedEvent()
		{
			@Override
			public IAsyncDTOIterator getIterator()
			{
				return AsyncDTOIterator.this;
			}

			@Override
			public Result<List<DTO>, DSErr> getEntries()
			{
				return event.getEntries();
			}

			@Override
			public long getToken()
			{
				return event.getToken();
			}


			@Override
			public DataSetChangedSignal getType()
			{
				switch (event.getType())
				{
					case NoChanges:
						return DataSetChangedSignal.NoChanges;
					case Failed:
						return DataSetChangedSignal.Failed;
					case Invalidated:
						mSizeCurrentEntries = event.getEntries().assertOk().get().size();
						return DataSetChangedSignal.Invalidated;
					case Appended:
						mSizeCurrentEntries = event.getEntries().assertOk().get().size();
						return DataSetChangedSignal.Appended;
				}
				// Reached only for an event type outside the four cases handled above.
				throw new IllegalStateException();
			}
		});
		mRefMap.put(observer, observer1);
		mIterator.registerDataSetObserver(observer1);
	}

	@Override
	public void unregisterDataSetObserver(IDataSetObserver observer)
	{
		// An observer that was never registered maps to null, and that null is passed on.
		mIterator.unregisterDataSetObserver(mRefMap.get(observer));
		mRefMap.remove(observer);
	}

	@Override
	public void destroy()
	{
		mRefMap.clear();
		mIterator.destroy();
	}

	public void setProgressCallback(AsyncIterator.ProgressCallback progress)
	{
		mIterator.setProgressCallback(progress);
	}
}
