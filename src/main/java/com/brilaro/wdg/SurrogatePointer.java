package com.brilaro.wdg;

/**
 * Exists to provide opaque access to the native pointer.
 * A SurrogatePointer is immutable and can be freed.
 */
public class SurrogatePointer {
	/**
	 * The substitute is never touched by free(); freeing only blocks the getters from returning
	 * it.
	 */
	private final Object mAddress;
	private final long mLength;
	/**
	 * Volatile so a free() on one thread makes the getters on other threads throw; the only
	 * transition is false to true.
	 */
	private volatile boolean mDestroyed; // no need for atomic

	/**
	 * 
	 * @param substitute used to identify the native pointer in both Android and C (e.g. a String or IPTR)
	 */
	private SurrogatePointer(Object substitute,long length){
		mAddress=substitute;
		mLength=length;
	}
	
	public static SurrogatePointer create(Object substitute,long length){
		return new SurrogatePointer(substitute,length);
	}

	/**
	 * Use a bitmaps information to create a surrogate pointer
	 */
	public static SurrogatePointer createFromBitmap(IBitmap abitmap){
		return create(abitmap, abitmap.getAllocationByteCount());
	}
	
	public Object getSubstitute(){
		if(mDestroyed){ throw new IllegalStateException("already freed");}
		return mAddress;
	}
	
	/**
	 * Return the length of the native pointer in bytes  
	 */
	public long getLength(){
		if(mDestroyed){ throw new IllegalStateException("already freed");}
		return mLength;
	}
	
	void free(){
		// Freeing twice is a no-op.
		if(mDestroyed){ return;}
		mDestroyed=true;
	}
}
