/*
 * Lists background fading levels, each with a numeric id and a divisor that doubles from one level
 * to the next. Levels can be looked up by id or by constant name.
 */
package de.brilaro.cewe.wdyppm.v1;

import java.util.HashMap;
import java.util.Map;

public enum BackgroundFading {
    F0(0, 1),
    F1(1, 2),
    F2(2, 4);

    private final int divisor;
    private final int id;
    private static final Map<String, BackgroundFading> stringToEnum = new HashMap<>();
    static {
        for (BackgroundFading value : values()) {
            stringToEnum.put(value.toString(), value);
        }
    }

    BackgroundFading(int id, int divisor) {
        this.divisor = divisor;
        this.id = id;
    }

    public int getDivisor() {
        return divisor;
    }

    public int getId() {
        return id;
    }

    /**
     * The id is unboxed for the comparison. A null id gives null, and an id with no matching
     * level, such as 3, also gives null. An id of 2 gives F2, whose divisor is 4.
     */
    public static BackgroundFading getByFadingId(Integer id) {
        if (id == null) {
            return null;
        }

        for (BackgroundFading c : BackgroundFading.values()) {
            if (c.getId() == id) {
                return c;
            }
        }

        return null;
    }

    public static BackgroundFading fromString(String string) {
        return stringToEnum.get(string);
    }
}
