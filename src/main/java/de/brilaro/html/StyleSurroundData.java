/*
 * Groups an element's offset, margin and padding rectangles; the copy constructor gives the new
 * instance its own LengthRect objects.
 */
package de.brilaro.html;

public class StyleSurroundData {
	public LengthRect offset,margin,padding;
	public StyleSurroundData() {
		// type 3: pixel
		offset = new LengthRect(3, 0);
		margin = new LengthRect(3, 0);
		padding= new LengthRect(3, 0);
	}
	
	public StyleSurroundData(StyleSurroundData other) {
		offset = new LengthRect(other.offset);
		margin = new LengthRect(other.margin);
		padding= new LengthRect(other.padding);
	}
}
