/*
 * Keeps an in-memory undo/redo history of object snapshots. pushVersion copies the data through
 * the CopyHistorySerializer into a slot with a fresh descriptor, drops the slots after the current
 * one, appends the new slot and trims the oldest slot once the limit is passed. undo and redo move
 * mCurrent along the list. readVersion returns a deserialized copy of the slot whose descriptor is
 * the very object asked for. Most methods lock the instance, but getCurrent reads mCurrent without
 * the lock.
 */
package de.brilaro.cewe.project;

import de.brilaro.history.History;
import de.brilaro.history.HistoryDescriptor;
import de.brilaro.history.HistoryException;
import de.brilaro.history.HistorySlot;
import de.brilaro.property.Properties;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.LoggerFactory;

class MemHistory implements History
{

    /**
     * Turns pushed data into the stored form and back: MemHistory calls serialize once per push
     * and deserialize once per successful read.
     */
    public static interface CopyHistorySerializer
    {
        Object serialize(Object data)
                throws HistoryException;

        Object deserialize(Object bytes)
                throws HistoryException;
    }

    /**
     * Both directions go through copy, so a slot keeps whatever copy returned, and a read copies
     * that stored object again instead of returning it.
     */
    public static class CopyConstructorHistorySerializer implements
            CopyHistorySerializer
    {
        @Override
        public Object serialize(Object data)
        {
            return copy(data);
        }

        @Override
        public Object deserialize(Object bytes)
                throws HistoryException
        {
            return copy(bytes);
        }

        /**
         * Objects managed by Properties are copied by Properties.createCopy. Any other object
         * needs a createCopy method declared on its exact runtime class that takes that class as
         * its parameter, because getDeclaredMethod ignores inherited methods and matches parameter
         * types exactly. Reflection failures, including an exception thrown inside createCopy, are
         * rethrown as HistoryException, which needs no throws clause here.
         */
        private Object copy(Object data)
        {
            if (Properties.isManaged(data))
            {
                return Properties.createCopy(data);
            }

            try
            {
                try
                {
                    // calls a static createCopy(T) method declared by the data's class
                    Method createCopy = data.getClass().getDeclaredMethod("createCopy",
                            data.getClass());
                    Object res = createCopy.invoke(data.getClass(), data);
                    return res;
                }
                catch (NoSuchMethodException e)
                {
                    throw new HistoryException(e);
                }
            }
            catch (IllegalAccessException e)
            {
                throw new HistoryException(e);
            }
            catch (InvocationTargetException e)
            {
                throw new HistoryException(e);
            }
        }
    }

    /**
     * Pairs one stored copy with the descriptor that identifies it in lookups.
     */
    private static class MemHistorySlot implements HistorySlot
    {
        private final Object                  mSerializedData;
        private final HistoryDescriptor mDescriptor;

        private MemHistorySlot(Object serializedData,
        		HistoryDescriptor desc)
        {
            mSerializedData = serializedData;
            mDescriptor = desc;
        }

        @Override
        public HistoryDescriptor getDescriptor()
        {
            return mDescriptor;
        }

        @Override
        public InputStream read()
        {
            throw new RuntimeException("unused");
        }

        @Override
        public OutputStream write()
        {
        	throw new RuntimeException("unused");
        	
        }

        public Object getData()
        {
            return mSerializedData;
        }
    }

    private final LinkedList<MemHistorySlot> mHistoryItems;
    private final CopyHistorySerializer      mSerializer;
    private final int                        mAvailableSteps;
    private int                              mNextDescCounter;
    
    /**
     * When true, a push whose data hash equals the hash of the current slot's stored data is
     * skipped, and the current descriptor is returned.
     */
    private boolean							 mIgnorePushingSameVersion = true;

    private MemHistorySlot                   mCurrent; // the item is always (if
                                                          // != null) in mHistory
    private boolean mDebug = true;
    
    public MemHistory(int availableSteps, CopyHistorySerializer serializer)
    {
        mAvailableSteps = availableSteps;
        mSerializer = serializer;
        mHistoryItems = new LinkedList<MemHistorySlot>();
    }

    @Override
    public synchronized HistoryDescriptor pushVersion(Object data, String mthd)
            throws HistoryException
    {
        long currenttime = System.currentTimeMillis();
        
        HistoryDescriptor desc = createDescriptor(mthd);

        // The descriptor and the copy are made before the duplicate check below, so a skipped push
        // still advances mNextDescCounter.
        MemHistorySlot newItem = new MemHistorySlot(mSerializer.serialize(data),desc);

        // Compares the pushed object's hash with the stored copy's hash, so equal hashes are
        // enough to skip the push even when the objects differ.
        if(mIgnorePushingSameVersion && (mCurrent != null) && (data.hashCode() == mCurrent.getData().hashCode())){
	        //current state is the same as the pushed one
	        if(mDebug)LoggerFactory.getLogger(getClass()).debug("ignoring pushing into History, current state is equal. Took {}ms",System.currentTimeMillis()-currenttime);
	        return mCurrent.getDescriptor();
        }
        
        // destroy all potential redo items
        if (mCurrent != null)
        {
            // After an undo, the slots past mCurrent are redo states. For example, [A,B,C] with A
            // current becomes [A] before the new slot is appended.
            while ((mHistoryItems.size() > 0) && (mCurrent != mHistoryItems.getLast()))
            {
                MemHistorySlot junk = mHistoryItems.removeLast();
            }
        }

        mCurrent = newItem;
        // New slots always go to the end, so the list runs from oldest to newest. For example,
        // with mAvailableSteps 3, a fifth slot makes the size 5, which is above 4, and the oldest
        // slot is removed.
        mHistoryItems.add(mCurrent);

        // Trimming happens after the push, so the list can hold up to mAvailableSteps plus one
        // slots and the trimmed oldest slot is never mCurrent.
        if (mHistoryItems.size() > mAvailableSteps + 1)
        {
            // prevent overflow of history
            mHistoryItems.removeFirst();
        }
        
        if (mDebug) LoggerFactory.getLogger(getClass()).debug("serialize into History took {}ms",System.currentTimeMillis()-currenttime);

        return mCurrent.getDescriptor();
    }

    @Override
    public synchronized Object readVersion(HistoryDescriptor descriptor)
            throws HistoryException
    {
        
        long currenttime = System.currentTimeMillis();
        
        // Matches descriptors by identity, so only descriptor objects this history handed out find
        // a slot. Any failure while deserializing, even a HistoryException, is wrapped in a new
        // HistoryException.
        for (MemHistorySlot item : mHistoryItems)
        {
            if (item.getDescriptor() == descriptor)
            {
                try
                {
                    Object data = mSerializer.deserialize(item.getData());
                    
                    if (mDebug) LoggerFactory.getLogger(getClass()).debug("deserialize from History took {}ms",System.currentTimeMillis()-currenttime);
                    
                    return data;
                }
                catch (Exception e)
                {
                    throw new HistoryException(e);
                }
            }
        }
        throw new HistoryException("no such descriptor " + descriptor);
    }

    @Override
    public synchronized List<HistoryDescriptor> getVersions()
            throws HistoryException
    {
        ArrayList<HistoryDescriptor> res = new ArrayList<HistoryDescriptor>(mHistoryItems.size());
        for (MemHistorySlot item : mHistoryItems)
        {
            res.add(item.getDescriptor());
        }
        return res;
    }

    @Override
    public HistoryDescriptor getCurrent() throws HistoryException {
    	MemHistorySlot current = mCurrent;
    	return current == null ? null : current.getDescriptor();
    }

    @Override
    public synchronized HistoryDescriptor undo() throws HistoryException
    {
        // Returns null when nothing was pushed or the current slot is already the first. Otherwise
        // it moves one slot back, so current C in [A,B,C] becomes B.
        if ((mCurrent == null) || (mHistoryItems.size() == 0))
            return null;

        // indexOf throws if mCurrent is not in the history.
        int pos = indexOf(getCurrent());
        if (pos - 1 >= 0)
        {
            pos = pos - 1;
            mCurrent = mHistoryItems.get(pos);
            return mCurrent.getDescriptor();
        }
        return null;
    }

    @Override
    public synchronized HistoryDescriptor redo() throws HistoryException
    {
        // Works like undo in the other direction: from B in [A,B,C], redo makes C current, and at
        // the last slot it returns null.
        if ((mCurrent == null) || (mHistoryItems.size() == 0))
            return null;

        int pos = indexOf(getCurrent());
        if (pos + 1 < mHistoryItems.size())
        {
            pos = pos + 1;
            mCurrent = mHistoryItems.get(pos);
            return mCurrent.getDescriptor();
        }
        return null;

    }

    private int indexOf(HistoryDescriptor desc)
    {
        int pos = 0;
        for (MemHistorySlot item : mHistoryItems)
        {
            if (item.getDescriptor() == desc)
                return pos;
            pos++;
        }

        throw new HistoryException("no such desc " + desc);
    }

    @Override
    public synchronized boolean canUndo() throws HistoryException
    {
        // True exactly when undo would return a descriptor, that is, something was pushed and the
        // current slot is not the first.
        return !((mCurrent == null) || (mHistoryItems.size() == 0) || (mCurrent == mHistoryItems
                .getFirst()));
    }

    @Override
    public synchronized boolean canRedo() throws HistoryException
    {
        return !((mCurrent == null) || (mHistoryItems.size() == 0) || (mCurrent == mHistoryItems
                .getLast()));
    }

    @Override
    public long getSize() throws HistoryException
    {
        // Reports the configured step limit, not the number of slots held, which can be one more
        // than this.
        return mAvailableSteps;
    }
    
    private HistoryDescriptor createDescriptor(String mthd){
    	// The counter is increased before use, so the first descriptor gets 1. Undo, redo and
    	// trimming never reset it.
    	mNextDescCounter++;
    	return  new HistoryDescriptor(mNextDescCounter, mthd,
                System.currentTimeMillis(), mNextDescCounter);
    }
}
