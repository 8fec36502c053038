/*
 * Adapts an IFileList to an Android list adapter whose item views are built by an
 * IDataSourceViewGetter, optionally with per-item objects prepared ahead on background threads.
 * When preparation is on, each list change builds a new array of empty PreparedObject holders
 * covering the loaded prefix. That array is posted to the main thread as the new count, then
 * filled on a preparator thread, followed by a second notify. getView takes the prepared object
 * for a position, computing it on the spot if still empty, and passes it with the item to the view
 * getter.
 */
package de.brilaro.android.filelistview;

import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.filelist.IFileList;
import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;

import java.util.ArrayList;

import std.Destroyable;
import std.Err;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

class FileListAdapter extends MVAbsAdapter implements IAdapterViewSize, Destroyable
{
	private final IFileList           mFileList;
	private final IDataSourceViewGetter     mViewGetter;
	/**
	 * Parallelism for filling prepared objects, one job per processor.
	 */
	private static final int              sMaxPrepareThreads = Runtime.getRuntime()
																			.availableProcessors();
	/**
	 * When false, mPreparedObjects stays null, the count comes from the file list, and objects are
	 * prepared on each getView.
	 */
	private final        boolean            mPrepareViewsEnabled;
	private              Thread    mPreparator;
	/**
	 * Replaced as a whole on every list change; the holders inside are filled concurrently, each
	 * under its own lock.
	 */
	private              ArrayList<PreparedObject> mPreparedObjects;

	private final int sMaxObjectPrepareThreads = Runtime.getRuntime().availableProcessors();
	/**
	 * Holds the preparator threads so destroy can interrupt them.
	 */
	private ThreadGroup mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), toString());

	private final ISourceManager.OnErrFixedListener mOnErrFixedListenerListener;

	FileListAdapter(IFileList list, IDataSourceViewGetter pp, boolean prepareViewsEnabled)
	{
		mFileList = list;

		mViewGetter = pp;
		mPrepareViewsEnabled = prepareViewsEnabled;
		if(mPrepareViewsEnabled)
		{
			mPreparedObjects = new ArrayList<PreparedObject>();
		}
		else
		{
			mPreparedObjects = null;
		}

		// Any resolved error invalidates the whole data set so all views are rebuilt.
		mOnErrFixedListenerListener = SourceManager.get().registerOnDSErrFixed(new ISourceManager.OnErrFixedListener()
		{
			@Override
			public void onErrFixed(Id id, DTO dto, Err resolved)
			{
				notifyDataSetInvalidated();
			}
		});

		// This first pass covers entries already loaded; later passes run from the listener below,
		// on the file list's loader thread.
		onPrepareObjects(list);

		mFileList.registerListener(new IFileList.FileListListener()
		{
			@Override
			public void onListChanged()
			{
				onPrepareObjects(list);
			}
		});
	}

	private void onPrepareObjects(final IFileList list)
	{
		try
		{
			if(mPreparedObjects == null)
			{
				return;
			}
			// Only the holder array is built here; the slow preparation runs later, off this
			// thread.
			final ArrayList<PreparedObject> prepared = prepareEntriesArray(list);
			// The replacement is posted to the main thread because adapters must change their
			// count and notify there.
			main.run(()->
			{
				mPreparedObjects = prepared;
				FileListAdapter.this.notifyDataSetChanged();
			});

			// The new job is handed to ThreadUtils.switchThread along with the previous
			// preparator, and the returned thread is kept for the next change.
			mPreparator = ThreadUtils.switchThread(mThreads, mPreparator, ()->
			{
				try
				{
					prepareEntriesSync(prepared);
					// Skips the second notify when the preparator has been interrupted.
					Interrupt.check();
					main.run(()->
					{
						FileListAdapter.this.notifyDataSetChanged();
					});

				}
				catch(InterruptedException e)
				{
					// ignore
				}
			});

		}
		catch(InterruptedException e)
		{
			//ignore
		}

	}

	@Override
	public int getCount()
	{
		// Read once into a local because the field is replaced on every list change.
		final ArrayList<PreparedObject> prepared = mPreparedObjects;
		// With preparation on, the count is the size of the loaded prefix, which can be smaller
		// than the file list count.
		if(prepared != null)
		{
			return prepared.size();
		}
		else
		{
			return mFileList.getCount();
		}
	}

	@Override
	public DTOContainer getItem(int i)
	{
		// Blocks until the entry has loaded.
		return mFileList.getDTO(i);
	}

	@Override
	public long getItemId(int i)
	{
		// The position serves as the id, so ids do not follow an entry across list changes.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getView(position, convertView, parent, false);
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public View getSize(int i, View convertView, ViewGroup parent)
	{
		return getView(i, convertView, parent, true);
	}

	/**
	 * Counts the unbroken run of loaded entries from index 0 and stops at the first unloaded one;
	 * because loaders finish out of order, entries 0 to 4 and 6 loaded with 5 pending give five
	 * holders.
	 */
	private static ArrayList<PreparedObject> prepareEntriesArray(final IFileList list)
			throws InterruptedException
	{
		ArrayList<PreparedObject> ret = new ArrayList<PreparedObject>(
				list.getCount());

			int i = 0;
			while(true)
			{
				Interrupt.check();
				if(!list.isEntryReady(i))
				{
					break;
				}

				ret.add(new PreparedObject());

				i++;
			}
		return ret;
	}

	private void prepareEntriesSync(final ArrayList<PreparedObject> work) throws InterruptedException
	{
		if(work == null)
		{
			return;
		}

		final ArrayList<Forked.Job> jobs = new ArrayList<Forked.Job>(work.size());
		for(int i = 0; i < work.size(); i++)
		{
			final int idx = i;
			jobs.add(new Forked.Job()
			{
				@Override
				public void run()
				{
					prepareObjectIfNeeded(work, idx);
				}
			});
		}
		Forked.forked(jobs, sMaxPrepareThreads);
	}

	private Object prepareObjectRaw(int i)
	{
		DTO dto;

		// getDTO blocks until the slot is filled; a missing container holds no DTO and so yields
		// no prepared object.
		dto = mFileList.getDTO(i).getDto().asNullable();
		if(dto == null)
		{
			return null;
		}

		return mViewGetter.prepareImageObject(i, dto);

	}

	private Object prepareObjectIfNeeded(ArrayList<PreparedObject> work, int i)
	{
		if(work != null)
		{
			PreparedObject obj;
			// The holder is read under the array lock and then filled under its own lock.
			// Different positions can prepare in parallel, but two threads asking for one position
			// do not both prepare it. A null result is not kept, so that position is tried again
			// on the next call.
			synchronized(work)
			{
				obj = work.get(i);

			}

			synchronized(obj)
			{
				if(obj.reference == null)
				{
					obj.reference = prepareObjectRaw(i);
				}

				return obj.reference;
			}
		}
		else
		{
			return prepareObjectRaw(i);
		}
	}

	private Object getPreparedObject(int i)
	{
		// Uses whichever array is current; with preparation off it is null, and every call
		// prepares afresh.
		return prepareObjectIfNeeded(mPreparedObjects, i);
	}

	public View getView(int position, View convertView, ViewGroup parent, boolean checkSize)
	{
		final Object po = getPreparedObject(position);

		// checkSize is true only when reached through getSize.
		return mViewGetter.getViewImage(position, getItem(position), convertView, parent, checkSize, po);
	}

	@Override
	public void destroy()
	{
		mThreads.interrupt();
		// Clears every listener on the file list, not only the one this adapter registered.
		mFileList.clearListener();
		SM.get().unregisterListener(mOnErrFixedListenerListener);
	}

	/**
	 * Mutable holder for one position's prepared object; null means not yet prepared, or
	 * preparation gave null.
	 */
	private static class PreparedObject
	{
		Object reference;
	}
}
