/*
 * Hands out one shared instance per QueryMaster class. Each instance is created lazily through
 * that class's no-argument constructor and kept in a static identity map for later calls.
 */
package std.datasource.cts.queries;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.IdentityHashMap;
import java.util.Map;

import std.Panic;
import std.datasource.cts.QueryMaster;

public class Queries {

    private static Map<Class, Object> sCache = new IdentityHashMap<>();

    private Queries() {
        throw new InternalError();
    }

    @SuppressWarnings("unchecked")
    public static <T extends QueryMaster> T getMaster(Class<T> clz) {
        // Lookup and creation both run under the map's lock, so concurrent first calls for one
        // class still create a single instance.
        synchronized (sCache) {
            Object result = sCache.get(clz);
            if (result == null) {
                try {
                    Constructor<T> declaredConstructor = clz.getDeclaredConstructor();
                    // Lets the package-private constructors of the query classes be called from
                    // here.
                    declaredConstructor.setAccessible(true);
                    result = declaredConstructor.newInstance();
                    sCache.put(clz, result);
                } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                    throw new Panic("failed to create query master", e);
                }
            }
            return (T) result;
        }
    }
}
