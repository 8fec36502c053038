/*
 * Index counter starting at 0. onAdd advances it, and a delete at or before it moves it back.
 */
package de.brilaro.history.impl;

public class SimplePointer {
	private volatile int pointer;

	public void onDelete(int index) {
		if (index <= pointer) {
			pointer--;
		}
	}

	public void onAdd() {
		pointer++;
	}

	public int getPointerPosition() {
		return this.pointer;
	}
}
