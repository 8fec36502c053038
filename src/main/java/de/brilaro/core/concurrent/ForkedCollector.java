package de.brilaro.core.concurrent;

import de.brilaro.core.app.UtilSystem;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.lang.ProgressCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

/**
 * ForkedCollector is great when retrieving multiple query results concurrently into a combined result set.
 * @param <E> any type
 */
public class ForkedCollector<E>
    {
    public interface Supplier<T>
        {
        T supply() throws InterruptedException;
        }


    public interface CollectionSupplier<T>
        {
        Collection<T> supply() throws InterruptedException;
        }

    private List<E> mSyncValues = new ArrayList<E>();
    private List<CollectionSupplier<E>> mCollectionSuppliers = new ArrayList<CollectionSupplier<E>>();

    /**
     * Adds the new value directly to the result set.
     */
    public boolean add(E e)
        {
        return mSyncValues.add(e);
        }

    /**
     * Adds a list of elements directly to the result set.
     */
    public boolean  addAll(Collection<E> e)
        {
        return mSyncValues.addAll(e);
        }


    /**
     * Adds a supplier to this ForkedCollector. The supplier will be executed in a separate thread.
     */
    public void addSupplier(final Supplier<E> supplier)
        {
        mCollectionSuppliers.add(new CollectionSupplier<E>()
        {
        @Override
        public Collection<E> supply() throws InterruptedException
            {
            // A null result from the supplier is turned into an empty list so the collector never
            // adds null.
            List<E> elemente = Arrays.toList(supplier.supply());
            if (elemente == null)
                elemente = new ArrayList<E>();

            return elemente;
            }
        });
        }

    /**
     * Adds a CollectionSupplier to this ForkedCollector. If more than one supplier is added
     * the suppliers are executed concurrently.
     */
    public void addCollectionSupplier(CollectionSupplier<E> collectionSupplier)
        {
        mCollectionSuppliers.add(collectionSupplier);
        }

    protected void notifyCallbacks(Collection<E> allElements,
                                   Collection<E> newElements,
                                   float progress,
                                   @Nullable ProgressCallback<Float> progressCallback,
                                   @Nullable CollectorCallback<E> collectorCallback)
            throws
            InterruptedException
        {
        // Callbacks receive copies, so they may keep or change the lists without touching the
        // collector's own state.
        if (collectorCallback != null)
            collectorCallback
                    .onSupplied(new ArrayList<E>(allElements), new ArrayList<E>(newElements));

        if (progressCallback != null)
            {
            progressCallback.notifyProgress(progress);
            // The progress callback can cancel collection by reporting itself interrupted; this
            // InterruptedException stops the forked jobs.
            if (progressCallback.isInterrupted())
                throw new InterruptedException();
            }
        }

    public List<E> collect(@Nullable final ProgressCallback<Float> progressCallback,
                           @Nullable final CollectorCallback<E> collectorCallback)
            throws
            InterruptedException
        {
        final List<E> alleElemente = new ArrayList<E>();

        // at start add all Elements put internal via add
        alleElemente.addAll(mSyncValues);
        // Directly added values are reported first with progress 0.
        notifyCallbacks(alleElemente, mSyncValues, 0, progressCallback, collectorCallback);

        final Object lock = new Object();

        List<Forked.Job> jobs = new ArrayList<Forked.Job>();

        final List<Forked.Job> finalJobs = jobs;
        final AtomicInteger counter = new AtomicInteger();

        for (final CollectionSupplier<E> supplier : mCollectionSuppliers)
            {
            jobs.add(new Forked.Job()
            {
            @Override
            public void run() throws InterruptedException
                {
                Collection<E> values = supplier.supply();

                // Appending and notifying under one lock keeps the result list consistent and
                // delivers callbacks one at a time, with increasing progress.
                synchronized (lock)
                    {
                    alleElemente.addAll(values);
                    // Progress is completed suppliers over all suppliers; e.g. 3 of 4 done gives
                    // 0.75.
                    notifyCallbacks(alleElemente, values, 1.f * counter.incrementAndGet() / finalJobs.size(),
                            progressCallback, collectorCallback);
                    }
                }
            });
            }

        // Parallelism is capped by the maximum number of simultaneous network requests; this call
        // blocks until all suppliers finish.
        Forked.forked(jobs, UtilSystem.getMaxSimultaneousNetworkRequests());


        return alleElemente;
        }
    }
