// Stand-in for the native (Go, gomobile-bound) std library behind de.brilaro.cewe.vfs: a call context.
// The native library carried cancellation and deadlines; this stand-in only carries a name.
package de.brilaro.cewe.std;

public final class Context {
    private final String name;

    Context(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Context(" + name + ")";
    }
}
