/*
 * A mutable float holder. It lets a value be written from an anonymous class or lambda and read by
 * the enclosing code.
 */
package de.brilaro.core.lang;

/**
 * A mutable float holder, e.g. for results of inner classes.
 */
public class RefFloat {

    private float value;

    public RefFloat() {
        // The value starts at 0.
        this(0f);
    }

    public RefFloat(float value) {
        this.value = value;
    }

    public float get() {
        return value;
    }

    public void set(float value) {
        this.value = value;
    }
}
