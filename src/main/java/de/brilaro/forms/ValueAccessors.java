/*
 * Keeps a static, synchronized table that maps a view class to a value class to the accessor that
 * reads that value from a view. register fills the table, starting with a text accessor and a text
 * paint accessor for TextView. get resolves a view class by trying it and then each superclass in
 * turn.
 */
package de.brilaro.forms;

import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the ways to read a value (e.g. the text) of a view class. A lookup walks up the class hierarchy,
 * so an accessor registered for TextView serves EditText as well.
 */
public final class ValueAccessors {
    private static final Map<Class<?>, Map<Class<?>, Accessor<?, ?>>> sAccessors = new LinkedHashMap<>();

    static {
        // A view with null text yields null rather than the string null.
        register(TextView.class, String.class, view -> view.getText() == null ? null : view.getText().toString());
        register(TextView.class, TextPaint.class, TextView::getPaint);
    }

    private ValueAccessors() {
    }

    public static synchronized <V, T extends View> void register(Class<T> viewClass, Class<V> valueClass, Accessor<V, T> accessor) {
        Map<Class<?>, Accessor<?, ?>> byValue = sAccessors.get(viewClass);
        if (byValue == null) {
            byValue = new LinkedHashMap<>();
            sAccessors.put(viewClass, byValue);
        }
        // Registering the same view class and value class again replaces the earlier accessor.
        byValue.put(valueClass, accessor);
    }

    /**
     * @return the accessor for values of the value class of the view class or of its nearest superclass, or null
     */
    public static synchronized <V> Accessor<V, ? extends View> get(Class<?> viewClass, Class<V> valueClass) {
        // Only superclasses are walked, not interfaces, and the first class with an entry wins, so
        // an accessor for EditText would shadow the one for TextView. The cast below is sound
        // because register binds the value class to the accessor's value type.
        for (Class<?> c = viewClass; c != null; c = c.getSuperclass()) {
            Map<Class<?>, Accessor<?, ?>> byValue = sAccessors.get(c);
            if (byValue != null && byValue.containsKey(valueClass)) {
                @SuppressWarnings("unchecked")
                Accessor<V, ? extends View> a = (Accessor<V, ? extends View>) byValue.get(valueClass);
                return a;
            }
        }
        return null;
    }

    public interface Accessor<V, T extends View> {
        V get(T view);
    }
}
