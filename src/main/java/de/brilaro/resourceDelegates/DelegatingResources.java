package de.brilaro.resourceDelegates;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.content.res.AppCompatResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Add a list of delegates, that will be called when fetching drawables to
 * resolve an instance of a drawable from a resource id.
 */
public class DelegatingResources extends ResourcesWrapper {
    /**
     * Delegates are asked in insertion order; the first non-null drawable wins.
     */
    protected List<DrawableDelegate> mDrawableDelegates = new ArrayList<>();
    /**
     * Held weakly so these resources do not keep the context alive; once it is collected the
     * delegates are skipped.
     */
    protected WeakReference<Context> mContextRef;

    //In order to avoid endless recursion, but at the same time to not
    //generally disable mutual recursion, we need a very synchronous way to check.
    private static final ThreadLocal<Set<Integer>> requestedIds =
            new ThreadLocal<Set<Integer>>() {
                protected Set<Integer> initialValue() {
                    return new HashSet<>();
                }
            };

    public DelegatingResources(@NonNull Context context, @NonNull Resources base) {
        super(base);
        mContextRef = new WeakReference<>(context);
    }

    protected final Drawable getDrawableFromDelegates(@DrawableRes int id) {
        // A collected context makes the method fall back to the default lookup.
        Context context = mContextRef.get();
        //first of all, check for recursion
        if (context == null || requestedIds.get().contains(id)) {
            //this id was already requested. let the default implementation
            //resume to avoid a mutual recursion loop
            return null;
        }

        try {
            // Marks the id as in progress on this thread so a delegate that asks for the same id
            // again gets null and uses the base resources instead of looping.
            requestedIds.get().add(id);
            for (DrawableDelegate delegate : mDrawableDelegates) {
                Drawable drawable = delegate.getDrawable(context, id);
                if (drawable != null) {
                    return drawable;
                }
            }
        } finally {
            // Removal in finally keeps the set consistent even when a delegate throws.
            requestedIds.get().remove(id);
            if (requestedIds.get().isEmpty()) {
                // Drops the empty set so no per-thread state remains once the outermost request
                // ends.
                requestedIds.remove();
            }
        }

        // Null means no delegate handled the id and the caller falls back to the base resources.
        return null;
    }

    @Override
    public Drawable getDrawable(@DrawableRes int id) throws Resources.NotFoundException {
        Drawable drawable = getDrawableFromDelegates(id);
        if (drawable != null) {
            return drawable;
        }

        return super.getDrawable(id);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Drawable getDrawable(@DrawableRes int id, @Nullable Resources.Theme theme)
            throws Resources.NotFoundException {
        Drawable drawable = getDrawableFromDelegates(id);
        if (drawable != null) {
            return drawable;
        }
        return super.getDrawable(id, theme);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Drawable getDrawableForDensity(@DrawableRes int id, int density)
            throws Resources.NotFoundException {
        Drawable drawable = getDrawableFromDelegates(id);
        if (drawable != null) {
            return drawable;
        }
        return super.getDrawableForDensity(id, density);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Drawable getDrawableForDensity(int id, int density, @Nullable Resources.Theme theme) {
        Drawable drawable = getDrawableFromDelegates(id);
        if (drawable != null) {
            return drawable;
        }
        return super.getDrawableForDensity(id, density, theme);
    }

    /**
     * Add a delegate that is checked after the already added ones.
     */
    public void addDelegate(DrawableDelegate delegate) {
        mDrawableDelegates.add(delegate);
    }


    /**
     * Add a delegate that is checked after the already added ones.
     */
    public DelegatingResources withDelegate(DrawableDelegate delegate) {
        addDelegate(delegate);
        return this;
    }


    /**
     * Add a delegate that resolves drawables through AppCompatResources.
     */
    public DelegatingResources withCompatDelegate() {
        // AppCompatResources may call back into getDrawable on these resources; the recursion
        // guard then makes that inner call use the base resources.
        addDelegate((context, resId) -> {
            return AppCompatResources.getDrawable(context, resId);
        });
        return this;
    }

    public interface DrawableDelegate {
        Drawable getDrawable(Context tk, @DrawableRes int id);
    }

    public static DelegatingResources wrap(Context context, Resources resources) {
        return new DelegatingResources(context, resources);
    }

}
