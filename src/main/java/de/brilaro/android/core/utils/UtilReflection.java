/*
 * Finds and calls a constructor by matching the arguments' runtime types: areInstancesOf tests
 * each parameter type against the argument in the same position, findConstructorOrNull returns the
 * first declared constructor that passes, and newInstanceOrNull invokes it.
 */
package de.brilaro.android.core.utils;

import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class UtilReflection {

    public static boolean areInstancesOf(Class<?>[] param, Object... arguments) {
        if (param.length != arguments.length) {
            return false;
        }

        for (int i = 0; i < param.length; i++) {
            // isInstance is false for a null argument and for any primitive parameter type, so
            // such constructors never match.
            if (!param[i].isInstance(arguments[i])) {
                return false;
            }
        }

        return true;
    }

    @Nullable
    public static <T> Constructor<T> findConstructorOrNull(Class<T> clazz, Object... args) {
        // Declared constructors include non-public ones, and their order is unspecified, so which
        // of several matches wins is not defined.
        for (Constructor<?> c : clazz.getDeclaredConstructors()) {
            if (areInstancesOf(c.getParameterTypes(), args)) {
                return (Constructor<T>) c;
            }
        }

        return null;
    }

    @Nullable
    public static <T> T newInstanceOrNull(Class<T> clazz, Object... args) throws
            IllegalAccessException, InvocationTargetException, InstantiationException {
        Constructor<T> c = findConstructorOrNull(clazz, args);
        if (c == null) {
            return null;
        }

        return c.newInstance(args);
    }
}
