/*
 * Keeps an ordered list of DTO containers for a list of ids and fills it in the background.
 * setFiles appends one null placeholder per id, and jobs in the mAdders thread group then fetch
 * each DTO through SM and write it into its slot. Readers either block in getDTO until a slot is
 * filled or poll isEntryReady. Both use the FileList monitor, which guards mItems and is what
 * loaders and updateItem notify. Listeners are told in batches as loading goes on, a
 * source-manager callback swaps in alternative DTOs by id, and destroy stops loading and drops
 * that callback.
 */
package de.brilaro.android.filelist;

import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.lang.InterruptedRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

public class FileList implements IFileList
{
	/**
	 * Batch size for change notifications: waiters and listeners are woken once more than this
	 * many slots have loaded since the last wake-up.
	 */
	private       int              mPageSize = 30;
	/**
	 * Guarded by this; a null element is a slot whose DTO is still loading.
	 */
	protected     List<DTOContainer>    mItems = new ArrayList<DTOContainer>();
	private final List<FileListListener> mListeners = new ArrayList<FileList.FileListListener>();
	/**
	 * Holds the loader threads of every setFiles call, so destroy can interrupt them together.
	 */
	ThreadGroup mAdders = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), toString());

	/**
	 * Registered while the object is built; the first DTO of the found list replaces the needle's
	 * entry.
	 */
	private final ISourceManager.OnAlternativeDTOFoundListener mOnAlternativeDTOFoundListener = SM
			.get().registerOnAlternativeDTOFoundListener(new ISourceManager.OnAlternativeDTOFoundListener()
	{
		@Override
		public void onAlternativeDTOFound(Id needle, List<DTO> foundIn)
		{
			updateItem(needle, foundIn.get(0));
		}
	});

	public FileList()
	{

	}

	public FileList(List<Id> list)
	{
		this();
		setFiles(list);
	}

	@Override
	public int getCount()
	{
		synchronized(this)
		{
			return mItems.size();
		}
	}

	/**
	 * The loop rechecks the slot after each wake-up because notifyAll fires for any slot, not just
	 * this one. An index outside the list throws from ArrayList.get, and an interrupt while
	 * waiting is rethrown unchecked.
	 */
	@Override
	public synchronized DTOContainer getDTO(int index)
	{
		// blocks until the entry has been loaded
		while(true)
		{
			DTOContainer ret;
			ret = mItems.get(index);
			if(ret != null)
			{
				return ret;
			}
			else
			{
				try
				{
					wait();
				}
				catch(InterruptedException e)
				{
					throw new InterruptedRuntimeException(e);
				}
			}
		}
	}

	@Override
	public synchronized boolean isEntryReady(int idx)
	{
		// The size check makes indexes past the end report false instead of throwing.
		return idx < mItems.size() && mItems.get(idx) != null;
	}

	public synchronized Task<None> setFiles(final List<Id> list)
	{
		final Task.SettableTask<None> task = Task.SettableTask.create();
		// New slots start at the current size, so a second call appends after earlier files
		// instead of replacing them; with 10 existing items, 5 ids fill slots 10 to 14.
		final int size = mItems.size();
		for(int i = 0; i < list.size(); i++)
		{
			mItems.add(null);
		}

		Forked.forkIgnoreInterruptInto(mAdders, new Forked.Job()
		{

			@Override
			public void run()
			{

				try
				{
					final AtomicInteger completed = new AtomicInteger();

					final List<Forked.Job> entries = new ArrayList<Forked.Job>(list.size());
					for(int i = 0; i < list.size(); i++)
					{
						final int _i = i;
						entries.add(new Forked.Job()
						{

							@Override
							public void run()
							{
								try
								{
									Interrupt.check();
									final Id key = list.get(_i);
									Result<DTO, DSErr> dto = SM.getDTO(key);
									// A failed lookup still fills the slot, with a missing
									// container that keeps the key and the error, so waiters are
									// released either way.
									DTOContainer value = dto.isOk() ? DTOContainer.CreateOk(dto.get()) : DTOContainer.CreateMissing(key, dto.getErr());

									synchronized(FileList.this)
									{
										mItems.set(size + _i, value);
									}

									synchronized(completed)
									{
										// With the batch size of 30 this fires on the 31st
										// completion and then restarts counting; 100 ids give
										// wake-ups after 31, 62 and 93 loads.
										if(completed.incrementAndGet() > mPageSize)
										{
											synchronized(FileList.this)
											{
												FileList.this.notifyAll();
												dispatchOnListChanged();
											}
											completed.set(0);
										}
									}
								}
								catch(InterruptedException e)
								{
									// canceled
								}
							}
						});
					}
					// Runs the per-id jobs with at most one per processor, so slots fill out of
					// order.
					Forked.forked(entries, Runtime.getRuntime().availableProcessors());
					// Wakes waiters for a tail that did not reach a full batch, the last 7 in the
					// example above; a count of exactly zero means the last batch already
					// notified.
					if(completed.get() != 0)
					{
						synchronized(FileList.this)
						{
							FileList.this.notifyAll();
							dispatchOnListChanged();
						}
					}

					task.set(Result.<AsyncErr>none());
				}
				catch(Throwable e)
				{
					// An interrupt, as from destroy, resolves the task as interrupted rather than
					// failed.
					if(Interrupt.traceContainsInterrupt(e))
					{
						task.interrupt();
					}
					else
					{
						task.set(Result.<None, AsyncErr>err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e)));
					}
				}

			}
		});

		return task;
	}

	/**
	 * @return if old was found and replaced.
	 */
	@Override
	public synchronized boolean updateItem(Id old, DTO replacement)
	{
		final int size = mItems.size();
		for(int i = 0; i < size; i++)
		{
			// Null placeholders are skipped, so an id still loading is not matched; only the first
			// matching entry is replaced, and waiters are woken but listeners are not.
			DTOContainer item = mItems.get(i);
			if(item != null && item.getId().equals(old))
			{
				mItems.set(i, DTOContainer.CreateOk(replacement));
				this.notifyAll();
				return true;
			}
		}

		return false;
	}

	@Override
	public synchronized FileListListener registerListener(FileListListener l)
	{
		mListeners.add(l);
		return l;
	}

	@Override
	public synchronized void unregisterListener(FileListListener l)
	{
		mListeners.remove(l);
	}

	@Override
	public synchronized void clearListener()
	{
		mListeners.clear();
	}

	/**
	 * Not synchronized itself; the callers in this class hold the monitor, so listeners run on the
	 * loader thread with the lock held.
	 */
	protected void dispatchOnListChanged()
	{
		for(FileListListener l : mListeners)
		{
			l.onListChanged();
		}
	}

	@Override
	public void destroy()
	{
		// Interrupts the loaders of all setFiles calls at once.
		mAdders.interrupt();
		SM.get().unregisterListener(mOnAlternativeDTOFoundListener);
	}
}
