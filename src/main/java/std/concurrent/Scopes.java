/*
 * Keeps a registry from owner objects to their open scopes, guarded by the map's monitor. enter
 * adds a fresh scope to the owner's list; leave removes one scope or all of an owner's scopes and
 * then invalidates them.
 */
package std.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Enters and leaves {@link Scope}s of owner objects.
 */
public final class Scopes {
    private static final Map<Object, List<Scope>> sScopes = new WeakHashMap<>();

    private Scopes() {
        throw new InternalError();
    }

    /**
     * @return a new valid scope of the owner
     */
    public static Scope enter(Object owner) {
        Scope s = new Scope(owner);
        synchronized (sScopes) {
            // An owner may enter several times, and each call adds another independent scope to
            // its list.
            sScopes.computeIfAbsent(owner, k -> new ArrayList<>()).add(s);
        }
        return s;
    }

    /**
     * Leaves the given scope, or, if an owner is given, all scopes it entered.
     */
    public static void leave(Object scopeOrOwner) {
        List<Scope> toLeave = new ArrayList<>();
        synchronized (sScopes) {
            // A Scope argument is never treated as an owner: leave(scope) removes just that scope
            // and drops the owner's entry once the list is empty.
            if (scopeOrOwner instanceof Scope) {
                Scope s = (Scope) scopeOrOwner;
                toLeave.add(s);
                List<Scope> l = sScopes.get(s.getOwner());
                if (l != null) {
                    l.remove(s);
                    if (l.isEmpty()) {
                        sScopes.remove(s.getOwner());
                    }
                }
            } else {
                List<Scope> l = sScopes.remove(scopeOrOwner);
                if (l != null) {
                    toLeave.addAll(l);
                }
            }
        }
        // Invalidation runs after the registry lock is released, so listeners may enter or leave
        // scopes themselves; a scope that was already left is ignored by invalidate.
        for (Scope s : toLeave) {
            s.invalidate();
        }
    }
}
