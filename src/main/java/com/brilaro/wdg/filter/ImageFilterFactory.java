/*
 * Builds, on first use, a map from filter id to Filter by loading each listed class by name,
 * creating a throwaway prototype and filing its presets; every lookup goes through filters(). A
 * Filter later creates fresh instances through the no-argument constructor, and classes missing
 * from the class path are simply left out.
 */
package com.brilaro.wdg.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import de.brilaro.property.Properties;

/**
 * The known image filters, by the filter ids of their presets' settings. Filters of other modules (Android,
 * PerfectlyClear) are found by class name when present.
 */
public final class ImageFilterFactory {
    /**
     * Loaded in this order; a later class whose presets name an id already held by another class
     * replaces that entry.
     */
    private static final String[] FILTER_CLASSES = {
            "com.brilaro.wdg.filter.effects.BoostUp",
            "com.brilaro.wdg.filter.effects.Grayscale",
            "com.brilaro.wdg.filter.effects.Hue",
            "com.brilaro.wdg.filter.effects.Sepia",
            "com.brilaro.wdg.filter.effects.TuneImage",
            "com.brilaro.wdg.filter.effects.Vignette",
            "com.brilaro.wdg.filter.effects.WhiteBalance",
            "com.brilaro.wdg.filter.effects.FilmStrip",
            "de.brilaro.wdg.android.SepiaACV",
            "de.brilaro.athentech.perfectlyclear.PerfectlyClearPro"
    };

    private static volatile Map<String, Filter> sFilters;

    private ImageFilterFactory() {
    }

    /**
     * Double-checked: the unlocked volatile read serves every call after the first, and the second
     * read under the class lock makes sure one thread builds the map. It is published only after
     * every class was registered and is never changed afterwards.
     */
    private static Map<String, Filter> filters() {
        Map<String, Filter> res = sFilters;
        if (res == null) {
            synchronized (ImageFilterFactory.class) {
                res = sFilters;
                if (res == null) {
                    res = new LinkedHashMap<>();
                    for (String name : FILTER_CLASSES) {
                        register(res, name);
                    }
                    sFilters = res;
                }
            }
        }
        return res;
    }

    /**
     * Files each preset under the filter id its own settings name, then the prototype's id if no
     * preset used it. Presets of the same class under one id are appended in order, e.g. presets
     * naming a, a, b give a with two presets and b with one; an id held by another class is
     * replaced.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void register(Map<String, Filter> map, String className) {
        try {
            Class<? extends ImageFilter> type = (Class<? extends ImageFilter>) Class.forName(className);
            ImageFilter<?> prototype = type.getDeclaredConstructor().newInstance();
            for (Template<?> t : prototype.getTemplates()) {
                String id = t.getSettings().filterId().get();
                List<Template<?>> templates = new ArrayList<>();
                Filter existing = map.get(id);
                if (existing != null && existing.getFilterClass() == type) {
                    templates.addAll(existing.getTemplates());
                }
                templates.add(t);
                map.put(id, new Filter(id, type, templates));
            }
            if (!map.containsKey(prototype.getId())) {
                map.put(prototype.getId(), new Filter(prototype.getId(), type, (List) prototype.getTemplates()));
            }
            // The prototype is released here, so a stateful filter's unprepare must cope with
            // never having been prepared.
            if (prototype instanceof com.brilaro.wdg.IDestroyable) {
                ((com.brilaro.wdg.IDestroyable) prototype).destroy();
            }
            if (prototype instanceof ImageFilterStateful) {
                ((ImageFilterStateful<?>) prototype).unprepare();
            }
        } catch (ClassNotFoundException e) {
            LoggerFactory.getLogger(ImageFilterFactory.class).debug("filter {} not available", className);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any other failure, linkage errors included, skips this class with a warning; presets
            // it filed before failing stay in the map.
            LoggerFactory.getLogger(ImageFilterFactory.class).warn("cannot register filter {}", className, e);
        }
    }

    /**
     * A new instance of the filter with the id.
     *
     * @throws FilterException if there is no such filter
     */
    public static ImageFilter<?> createFilter(String id) throws FilterException {
        // Each call returns a new instance, so per-run state such as WhiteBalance's weights is
        // never shared.
        Filter f = getFilter(id);
        if (f == null) {
            throw new FilterException("unknown filter " + id);
        }
        return f.newInstance();
    }

    /**
     * The filter with the id, or null.
     */
    @Nullable
    public static Filter getFilter(String id) {
        return filters().get(id);
    }

    /**
     * New settings of the contract with its defaults.
     */
    public static <S extends FilterSettings> S modifiableTemplate(Class<S> settings) {
        return Properties.create(settings);
    }

    /**
     * A registered filter: its class and the presets registered under its id.
     */
    public static final class Filter {
        private final String mId;
        private final Class<? extends ImageFilter> mType;
        /**
         * A read-only copy, so later changes to the list passed in don't show here.
         */
        private final List<Template<?>> mTemplates;

        Filter(String id, Class<? extends ImageFilter> type, List<Template<?>> templates) {
            mId = id;
            mType = type;
            mTemplates = Collections.unmodifiableList(new ArrayList<>(templates));
        }

        public String getId() {
            return mId;
        }

        public List<Template<?>> getTemplates() {
            return mTemplates;
        }

        /**
         * The settings of the presets (not to be changed).
         */
        public List<FilterSettings> getTemplateSettings() {
            List<FilterSettings> res = new ArrayList<>();
            for (Template<?> t : mTemplates) {
                res.add(t.getSettings());
            }
            return res;
        }

        /**
         * The marker interfaces of the filter class, e.g. {@link FilterCreatesAlpha}.
         */
        public Set<Class<?>> getTraits() {
            // Collects only the interfaces each class in the superclass chain declares directly,
            // not those they extend: BoostUp yields ImageFilter via AbsPixelFilter, but a class
            // implementing ImageFilterStateful would not also yield ImageFilter.
            Set<Class<?>> traits = new LinkedHashSet<>();
            for (Class<?> c = mType; c != null; c = c.getSuperclass()) {
                Collections.addAll(traits, c.getInterfaces());
            }
            return traits;
        }

        public Class<? extends ImageFilter> getFilterClass() {
            return mType;
        }

        /**
         * Needs an accessible no-argument constructor; any reflective failure, including an
         * exception thrown by the constructor, becomes a FilterException naming the id.
         */
        ImageFilter<?> newInstance() throws FilterException {
            try {
                return mType.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new FilterException("cannot create filter " + mId, e);
            }
        }
    }
}
