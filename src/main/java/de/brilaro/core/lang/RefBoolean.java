/*
 * Mutable boolean holder that can be passed by reference, serialized and ordered.
 */
package de.brilaro.core.lang;

import java.io.Serializable;

public class RefBoolean implements Serializable, Comparable<RefBoolean> {
	private static final long	serialVersionUID	= 6463865463091071493L;
	private boolean				value;
	
	public RefBoolean() {
	}
	
	public RefBoolean(boolean value) {
		this.value = value;
	}
	
	@Override
	public int compareTo(RefBoolean another) {
		// Orders false before true: true against false gives 1, false against true gives -1; a
		// null argument throws NullPointerException.
		return another.value == value ? 0 : value ? 1 : -1;
	}
	
	public void set(boolean b) {
		this.value = b;
	}
	
	public boolean get() {
		return value;
	}
	
}
