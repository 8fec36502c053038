/*
 * Declares, as plain floats, where and how the swapped content is drawn: position, size, rotation
 * and alpha. It also gives a float-array inner matrix, the holder object and a placeholder switch.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * An element whose content is being swapped with another's: where and how the other content is
 * drawn meanwhile.
 */
public interface ISwapElement {
	float getSwapLeft();

	float getSwapTop();

	float getSwapWidth();

	float getSwapHeight();

	float getSwapRotation();

	float getSwapAlpha();

	float[] getInnerMatrix();

	/**
	 * @return the object that holds the swapped content
	 */
	Object getSwapHolder();

	boolean isSwapPlaceholderEnabled();
}
