/*
 * Exposes two non-public operations of AppCompat's shared drawable manager: loading a drawable by
 * resource id and registering an inflater for a custom XML drawable tag. The hidden interface
 * class and the needed methods are looked up by reflection once, in the static initializer, and
 * the manager singleton is fetched there; later calls only invoke the cached Method objects. A
 * public InflateDelegate is adapted to the hidden interface through a dynamic proxy.
 */
package de.brilaro.resourceDelegates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatDrawableManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.xmlpull.v1.XmlPullParser;

public class DelegatingDrawableManager {
    private static Method getDrawableMethod;
    private static Method addDelegateMethod;
    private static Class inflateDelegateClass;
    @SuppressLint("RestrictedApi") private static AppCompatDrawableManager drawableManager;

    static {
        try {
            // Any lookup failure is rethrown as RuntimeException, so the class fails to initialize
            // and every later use of it fails too.
            inflateDelegateClass =
                    Class.forName("androidx.appcompat.widget.AppCompatDrawableManager$InflateDelegate");
            addDelegateMethod =
                    AppCompatDrawableManager.class.getDeclaredMethod("addDelegate", String.class,
                            inflateDelegateClass);
            addDelegateMethod.setAccessible(true);
            Method getInstanceMethod = AppCompatDrawableManager.class.getDeclaredMethod("get");
            getInstanceMethod.setAccessible(true);
            // get is static, so the receiver passed to invoke is ignored.
            drawableManager = (AppCompatDrawableManager) getInstanceMethod.invoke(AppCompatDrawableManager.class);
            getDrawableMethod = AppCompatDrawableManager.class.getDeclaredMethod("getDrawable", Context.class,
                    int.class);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Drawable getDrawable(Context context, @DrawableRes int resId) {
        try {
            return (Drawable) getDrawableMethod.invoke(drawableManager, context, resId);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    protected static Object wrapDelegate(@NonNull InflateDelegate delegate) {
        // The proxy is built in AppCompat's class loader and passes the four call arguments by
        // position to createFromXmlInner.
        return Proxy.newProxyInstance(AppCompatDrawableManager.class.getClassLoader(),
                new Class[]{inflateDelegateClass}, (proxy, method, args) -> delegate.createFromXmlInner(
                        (Context) args[0], (XmlPullParser) args[1], (AttributeSet) args[2],
                        (Resources.Theme) args[3]));
    }

    public static void addDelegate(@NonNull String tagName, @NonNull InflateDelegate delegate) {
        try {
            // The delegate is registered on the shared manager instance fetched at class load, not
            // on a per-call one.
            addDelegateMethod.invoke(drawableManager, tagName, wrapDelegate(delegate));
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }


    public interface InflateDelegate {
        Drawable createFromXmlInner(@NonNull Context context, @NonNull XmlPullParser parser,
                                    @NonNull AttributeSet attrs, @Nullable Resources.Theme theme);
    }
}
