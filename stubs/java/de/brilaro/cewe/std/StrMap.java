// Stand-in for the native (Go, gomobile-bound) std library behind de.brilaro.cewe.vfs: a string-keyed map
// of Box values. Typed readers give zero values (0, "", null map) for missing keys.
package de.brilaro.cewe.std;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public final class StrMap {
    private final Map<String, Box> map = new LinkedHashMap<>();

    public StrMap put(String key, Box value) {
        map.put(key, value);
        return this;
    }

    @Nullable
    public Box get(String key) {
        return map.get(key);
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public String string(String key) {
        Box b = map.get(key);
        return b == null ? "" : b.string();
    }

    public long int64(String key) {
        Box b = map.get(key);
        return b == null ? 0 : b.int64();
    }

    public int int32(String key) {
        return (int) int64(key);
    }

    @Nullable
    public StrMap strMap(String key) {
        Box b = map.get(key);
        return b == null ? null : b.asStrMap();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
