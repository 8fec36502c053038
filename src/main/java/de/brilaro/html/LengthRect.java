/*
 * Holds one Length per edge. The two-int constructor gives all four edges the same type and value.
 * The copy constructor uses Length's copy constructor, which copies only type and value, not the
 * parser binding.
 */
package de.brilaro.html;

public class LengthRect {
    public Length left = new Length();
    public Length top = new Length();
    public Length right = new Length();
    public Length bottom = new Length();

    public LengthRect() {

    }

    public LengthRect(int type, int value) {
        left.setRawValue(type, value);
        top.setRawValue(type, value);
        right.setRawValue(type, value);
        bottom.setRawValue(type, value);
    }

    public LengthRect(LengthRect rect) {
        left = new Length(rect.left);
        top = new Length(rect.top);
        right = new Length(rect.right);
        bottom = new Length(rect.bottom);
    }
}
