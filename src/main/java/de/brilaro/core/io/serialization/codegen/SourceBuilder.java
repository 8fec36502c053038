/*
 * Collects Java source text in one buffer. Callers chain appendLine calls, close blocks with
 * endMethod or endClass, and read the finished text with toString.
 */
package de.brilaro.core.io.serialization.codegen;

/**
 * Builds Java source text line by line; {@link #endMethod()} and {@link #endClass()} close a block.
 */
public class SourceBuilder {

    private final StringBuilder mSource = new StringBuilder();

    /**
     * Appends the parts (each by its string form) as one line.
     */
    public SourceBuilder appendLine(Object... parts) {
        // A null part is appended as the text null, and a call with no parts still writes an empty
        // line.
        for (Object p : parts) {
            mSource.append(p);
        }
        mSource.append('\n');
        return this;
    }

    public SourceBuilder endMethod() {
        return appendLine("}");
    }

    public SourceBuilder endClass() {
        return appendLine("}");
    }

    @Override
    public String toString() {
        return mSource.toString();
    }
}
