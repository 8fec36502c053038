/*
 * Keeps the registered sources in a list sorted by preferred location, and caches which source
 * owns each data-source id. It holds one data source pool and three listener lists for
 * login-status changes, alternative DTOs and fixed errors. Listeners are held through weak
 * references, so a listener that the caller no longer references can be collected; cleared entries
 * are dropped during unregister and notify. The notify methods must run on the main thread and
 * lock their own list. The source list and the id cache are used without locking.
 */
package de.brilaro.android.sourcemanager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

class ImplSourceManager implements ISourceManager {
	
	//--------Fields--------
	/**
	 * Collection of registered listeners on login status change
	 */
	private LinkedList<WeakReference<OnLoginStatusChangedListener>> mOnLoginStatusChangedListeners = new LinkedList<>();
	/**
	 * Collection of registered listeners on the appearance of AlternativeDTOs
	 */
	private LinkedList<WeakReference<OnAlternativeDTOFoundListener>> mOnAlternativeDTOFoundListeners = new LinkedList<>();
	/**
	 * Collection of registered listeners on ErrState fix
	 */
	private LinkedList<WeakReference<OnErrFixedListener>> mOnDSErrFixedListeners = new LinkedList<>();
	
	
	/**
	 * The sources
	 */
	private List<ISourceManager.ISource> mSources = new ArrayList<>();
	
	/**
	 * The ds-pool
	 */
	private DataSourcePool mDSP     = DataSourcePool.create();
	
	/**
	 * A mapping between dataSourceId and its source
	 */
	private Map<String, ISourceManager.ISource> dataSourceIdToSource = new HashMap<>();
	
	
	//--------Methods--------
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ISourceManager.ISource> getSources() {
		return mSources;
	}
	
	
	@Override
	public void addSource(ISource source) {
		// A DataSourceMissingException from a BaseSource check is rethrown wrapped in an unchecked
		// IllegalStateException.
		mSources.add(source);
		try {
			if (source instanceof BaseSource) {
				((BaseSource) source).checkDataSource();
			}
		} catch (BaseSource.DataSourceMissingException e) {
			throw new IllegalStateException(e);
		}
		// Sorts ascending by preferred location, e.g. locations 30, 10, 20 become 10, 20, 30.
		// Collections.sort is stable, so sources with equal locations keep the order in which they
		// were added.
		Collections.sort(mSources, (o1, o2) -> o1.getPreferredLocation() - o2.getPreferredLocation());
		LoggerFactory.getLogger(getClass()).info("Source successfully added: " + source.getId());
	}
	
	
	@Override
	public void removeSource(ISource source) {
		// Store the source in a variable, prevents modification of mSources during iteration
		ISource sourceToRemove = null;
		// Matches by id equality rather than identity, so a different instance with the same id
		// removes the registered one. Only the first match is removed, and an unknown id changes
		// nothing.
		for (ISource s : mSources) {
			if (s.getId().equals(source.getId())) {
				sourceToRemove = s;
				break;
			}
		}
		if (sourceToRemove != null) {
			mSources.remove(sourceToRemove);
			LoggerFactory.getLogger(getClass()).info("Source successfully removed: " + sourceToRemove.getId());
		}
	}
	
	
	@Override
	public void removeSourceBySourceId(String sourceId) {
		// Store the source in a variable, prevents modification of mSources during iteration
		ISource sourceToRemove = null;
		// Same lookup as removeSource, but by the id string directly; the id cache is left
		// untouched and guessSourceByDataSourceId checks against mSources instead.
		for (ISource s : mSources) {
			if (s.getId().equals(sourceId)) {
				sourceToRemove = s;
				break;
			}
		}
		if (sourceToRemove != null) {
			mSources.remove(sourceToRemove);
			LoggerFactory.getLogger(getClass()).info("Source successfully removed: " + sourceToRemove.getId());
		}
	}
	
	@Override
	public Optional<ISource> guessSourceByDataSourceId(String id) {
		// null means nothing has been found yet and is replaced by none() before returning.
		Optional<ISourceManager.ISource> sourceOptional = null;
		if (this.dataSourceIdToSource.containsKey(id)) {
			final ISource iSource = this.dataSourceIdToSource.get(id);
			// The cache is not cleared when a source is removed, so a cached entry only counts if
			// that source is still in mSources.
			if (this.mSources.contains(iSource)) {
				sourceOptional = Optional.some(iSource);
			}
		}
		if (sourceOptional == null) {
			// On a cache miss, scans the sorted sources and caches the first one whose data source
			// has this id.
			for (ISourceManager.ISource source : mSources) {
				if (source.getDataSource()
						  .getId()
						  .equals(id)) {
					sourceOptional = Optional.some(source);
					this.dataSourceIdToSource.put(id, source);
					break;
				}
			}
		}
		if (sourceOptional == null) {
			sourceOptional = Optional.none();
		}
		return sourceOptional;
	}
	
	
	@Override
	public Optional<ISource> getSourceBySourceId(String sourceId) {
		// Returns the first match in sorted order.
		for (ISourceManager.ISource source : mSources) {
			if (source.getId().equals(sourceId)) {
				return Optional.some(source);
			}
		}
		return Optional.none();
	}
	
	
	@Override
	public DataSourcePool getDataSourcePool() {
		return mDSP;
	}
	
	
	@Override
	public Task<IErrorHandler> getErrHandler(ContextProvider contextProvider, Id id, Throwable err) {
		return getErrHandler(contextProvider, id, err, new ErrHandlerSettings());
	}
	
	
	@Override
	public Task<IErrorHandler> getErrHandler(ContextProvider contextProvider, Id id, Throwable err, ErrHandlerSettings errHandlerSettings) {
		// The builder runs on a background executor; its result is unwrapped with get() and
		// wrapped in an ok Result for the Task.
		return Task.create(Exec.inBackground(), () -> Result.ok(new ErrHandlerBuilder(contextProvider, errHandlerSettings).build(id, err).get()));
	}
	
	
	@Override
	public List<String> getDataSourceIds() {
		// The LinkedHashSet drops duplicates but keeps source order, e.g. sources with data
		// sources x, x, y give [x, y].
		java.util.Set<String> result = new LinkedHashSet<>();
		for (ISource s : getSources()) {
			result.add(s.getDataSource()
						.getId());
		}
		
		return new ArrayList<>(result);
	}
	
	
	@Override
	public OnLoginStatusChangedListener registerOnLoginStatusChangedListener(final OnLoginStatusChangedListener listener) {
		// Only a weak reference is stored, so the caller must keep its own strong reference or the
		// listener silently stops receiving events. The same listener registered twice is stored
		// twice.
		synchronized (mOnLoginStatusChangedListeners) {
			mOnLoginStatusChangedListeners.add(new WeakReference<>(listener));
			return listener;
		}
	}
	
	
	@Override
	public boolean unregisterListener(OnLoginStatusChangedListener listener) {
		synchronized (mOnLoginStatusChangedListeners) {
			for (Iterator<WeakReference<OnLoginStatusChangedListener>> iterator = mOnLoginStatusChangedListeners.iterator(); iterator.hasNext();) {
				WeakReference<OnLoginStatusChangedListener> w = iterator.next();
				// Cleared references found on the way are pruned; the match is by identity, and
				// only the first entry for the listener is removed.
				if (w.get() == null) {
					iterator.remove();
				} else if (w.get() == listener) {
					iterator.remove();
					return true;
				}
			}
		}
		return false;
	}
	
	
	@Override
	public void notifyOnLoginStatusChanged(String sourceId, boolean loggedIn) {
		Exec.assertMainThread();
		final ISource source = getSourceBySourceId(sourceId).get();
		synchronized (mOnLoginStatusChangedListeners) {
			// Iterates over a copy so cleared references can be removed from the live list without
			// breaking the iterator. The lock is reentrant and held during callbacks, so a
			// callback may register on the same list, but a listener it adds is not called in this
			// round.
			for (Iterator<WeakReference<OnLoginStatusChangedListener>> iterator = new ArrayList<>(mOnLoginStatusChangedListeners).iterator(); iterator.hasNext();) {
				WeakReference<OnLoginStatusChangedListener> w = iterator.next();
				if (w.get() == null) {
					mOnLoginStatusChangedListeners.remove(w);
				} else {
					w.get().onLoginStatusChanged(source, loggedIn);
				}
			}
			
		}
	}
	
	
	@Override
	public OnAlternativeDTOFoundListener registerOnAlternativeDTOFoundListener(final OnAlternativeDTOFoundListener listener) {
		synchronized (mOnAlternativeDTOFoundListeners) {
			mOnAlternativeDTOFoundListeners.add(new WeakReference<>(listener));
			return listener;
		}
	}
	
	
	@Override
	public boolean unregisterListener(OnAlternativeDTOFoundListener listener) {
		synchronized (mOnAlternativeDTOFoundListeners) {
			for (Iterator<WeakReference<OnAlternativeDTOFoundListener>> iterator = mOnAlternativeDTOFoundListeners.iterator(); iterator.hasNext();) {
				WeakReference<OnAlternativeDTOFoundListener> w = iterator.next();
				if (w.get() == null) {
					iterator.remove();
				} else if (w.get() == listener) {
					iterator.remove();
					return true;
				}
			}
		}
		return false;
	}
	
	
	@Override
	public void notifyOnAlternativeDTOFound(Id id, List<DTO> alternatives) {
		Exec.assertMainThread();
		synchronized (mOnAlternativeDTOFoundListeners) {
			// Same copy-and-prune loop as notifyOnLoginStatusChanged; listeners get the id and
			// alternatives unchanged.
			for (Iterator<WeakReference<OnAlternativeDTOFoundListener>> iterator = new ArrayList<>(mOnAlternativeDTOFoundListeners).iterator(); iterator.hasNext();) {
				WeakReference<OnAlternativeDTOFoundListener> w = iterator.next();
				if (w.get() == null) {
					mOnAlternativeDTOFoundListeners.remove(w);
				} else {
					w.get().onAlternativeDTOFound(id, alternatives);
					
				}
			}
		}
	}
	
	
	@Override
	public OnErrFixedListener registerOnDSErrFixed(final OnErrFixedListener listener) {
		synchronized (mOnDSErrFixedListeners) {
			mOnDSErrFixedListeners.add(new WeakReference<>(listener));
			return listener;
		}
	}
	
	
	@Override
	public boolean unregisterListener(OnErrFixedListener listener) {
		synchronized (mOnDSErrFixedListeners) {
			for (Iterator<WeakReference<OnErrFixedListener>> iterator = mOnDSErrFixedListeners.iterator(); iterator.hasNext();) {
				WeakReference<OnErrFixedListener> w = iterator.next();
				if (w.get() == null) {
					iterator.remove();
				} else if (w.get() == listener) {
					iterator.remove();
					return true;
				}
			}
		}
		return false;
	}
	
	
	@Override
	public void notifyOnErrFixed(Id id, DTO dto, Err err) {
		Exec.assertMainThread();
		synchronized (mOnDSErrFixedListeners) {
			// Same copy-and-prune loop; the dto is passed through as given.
			for (Iterator<WeakReference<OnErrFixedListener>> iterator = new ArrayList<>(mOnDSErrFixedListeners).iterator(); iterator.hasNext();) {
				WeakReference<OnErrFixedListener> w = iterator.next();
				if (w.get() == null) {
					mOnDSErrFixedListeners.remove(w);
				} else {
					w.get().onErrFixed(id, dto, err);
					
				}
			}
		}
	}
	
}
